package DalneRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import nokia20.LzRecordStore;

/**
 * New game from the title menu: stage 1 with the actors of maps.dat, a fight, the run's ranking, and
 * the last life lost, then "Continue?" answered yes (the scene again) and no (the ranking, its best
 * kept in chart_66). One game, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
	static GameCanvas canvas;

	static Actor player()
	{
		return GameCanvas.gameState.player;
	}

	static Actor enemy()
	{
		for (int i = 0; i < GameCanvas.actorCount; i++)
			if ((GameCanvas.actors[i].renderFlags & 2) != 0)
				return GameCanvas.actors[i];
		return null;
	}

	static int count(int flag)
	{
		int n = 0;
		for (int i = 0; i < GameCanvas.actorCount; i++)
			if ((GameCanvas.actors[i].renderFlags & flag) != 0)
				n++;
		return n;
	}

	/** Plays on (FIRE closes the stage's opening talk) until the stage is in play. */
	static void playUntilStage() throws Exception
	{
		Emulated.waitFor("the stage", 60000, () -> {
			if (GameCanvas.mainState == 60)
				Emulated.press(-5);
			Thread.sleep(500); // a press closer than 150 ms to the last is a double tap; the talk starts in 20
			return GameCanvas.mainState == 20;
		});
	}

	/** Puts the actor beside the player, on the side the player faces. */
	static void besidePlayer(Actor a)
	{
		a.x = player().x + ((player().facing & 1) != 0 ? 24 : -24);
		a.y = player().y;
	}

	static void loseLastLife() throws Exception
	{
		GameCanvas.gameState.lives = 0;
		player().health = 1;
		Emulated.waitFor("the game-over picture", 90000, () -> {
			if (enemy() != null && GameCanvas.mainState == 20)
				besidePlayer(enemy());
			return GameCanvas.mainState == 1000;
		});
		Emulated.waitFor("Continue?", 20000, () -> GameCanvas.mainState == 2000 && canvas.continueState == 20);
	}

	@Test(timeout = 300000)
	public void a_newGameEntersStageOneWithTheActorsOfMapsDat() throws Exception
	{
		Emulated.start();
		for (int[] slot : GameCanvas.gameState.inventory)
			slot[1] = 0x100; // flags an earlier game left
		canvas = Emulated.newGame();
		Emulated.waitFor("the stage", 10000, () -> GameCanvas.mainState == 20);
		assertEquals(1, GameCanvas.currentLevel);
		General g = GameCanvas.gameState;
		assertEquals(2097154, g.inventory[g.partyRows[0]][1]); // the armour item 13's flags alone
		assertTrue((player().renderFlags & 1) != 0);
		assertEquals(100, player().health);
		assertEquals(2, count(2)); // the two enemies of group 1
		assertEquals(2, count(8)); // and its two items
	}

	@Test(timeout = 60000)
	public void aa_thePatrolTurnsAtTheEndOfItsRange() throws Exception
	{
		Actor patrol = GameCanvas.actors[2]; // AI script 3: op 21, four cells either side
		patrol.x = patrol.spawnX - 4 * 16; // at the left end
		Emulated.waitFor("the turn", 20000, () -> (patrol.facing & 1) != 0);
		int x = patrol.x;
		Emulated.waitFor("the way back", 20000, () -> patrol.x > x);
	}

	@Test(timeout = 60000)
	public void ab_fireOnThePotionHealsAndRemovesIt() throws Exception
	{
		Actor potion = GameCanvas.actors[3]; // maps.dat order: player, two enemies, the potion
		player().health = 40;
		Emulated.waitFor("the potion taken", 30000, () -> {
			potion.x = player().x;
			potion.y = player().y;
			Emulated.press(-5);
			return player().health > 40;
		});
		assertEquals(1, count(8)); // the potion is gone
	}

	@Test(timeout = 60000)
	public void ac_helpersCostGoldAndHitTheEnemyOnScreen() throws Exception
	{
		Actor target = enemy();
		int hp = target.health;
		GameCanvas.gameState.pendingScore = 100;
		Emulated.press('7');
		Emulated.waitFor("the helper list", 10000, () -> canvas.helperMenuStep == 20);
		Emulated.press(-5); // the first helper
		Emulated.waitFor("the helpers' hit", 30000, () -> GameCanvas.mainState == 20 && target.health < hp);
		assertEquals(99, GameCanvas.gameState.pendingScore);
	}

	@Test(timeout = 30000)
	public void ad_experienceRaisesTheLevelByTheLevelRecord() throws Exception
	{
		GameCanvas.gameState.exp = GameCanvas.gameState.nextLevelExp;
		Emulated.waitFor("level 2", 10000, () -> GameCanvas.gameState.level == 2);
		assertEquals(120, player().maxHealth); // max HP 100 plus the record's 20
		assertEquals(0, GameCanvas.gameState.exp);
	}

	@Test(timeout = 60000)
	public void ae_oneGrabsTheObjectAndDropsItAgain() throws Exception
	{
		Actor object = GameCanvas.actors[GameCanvas.actorCount - 1]; // maps.dat's last: the throwable
		object.x = player().x;
		object.y = player().y;
		Emulated.press('1');
		assertTrue((player().statusFlags & 0x10) != 0);
		assertEquals(0, count(0x40)); // the object left the scene
		Emulated.press('1');
		assertEquals(0, player().statusFlags & 0x10);
		assertEquals(1, count(0x40));
	}

	@Test(timeout = 60000)
	public void af_zeroFiresTheSuperMoveOnlyWhenCharged() throws Exception
	{
		Emulated.press('0');
		assertEquals(0, player().renderFlags & 0x40000000);
		player().charge = player().maxCharge;
		Emulated.waitFor("the charge", 5000, () -> (player().statusFlags & 0x20) != 0);
		canvas.keyPressed('0');
		Emulated.waitFor("the super move", 5000, () -> (player().renderFlags & 0x40000000) != 0);
		canvas.keyReleased('0');
		Emulated.waitFor("the move's end", 20000, () -> (player().renderFlags & 0x40000000) == 0);
	}

	@Test(timeout = 120000)
	public void b_attacksHurtAnEnemyUntilItIsRemoved() throws Exception
	{
		Actor target = enemy();
		int hp = target.health;
		Emulated.waitFor("a hit", 30000, () -> {
			besidePlayer(target);
			Emulated.press(-5);
			return target.health < hp;
		});
		Emulated.waitFor("the enemy removed", 60000, () -> {
			for (int i = 0; i < GameCanvas.actorCount; i++)
				if (GameCanvas.actors[i] == target) {
					besidePlayer(target);
					Emulated.press(-5);
					return false;
				}
			return true;
		});
		assertEquals(1, count(2));
	}

	@Test(timeout = 120000)
	public void bb_aWaveHoldsTheScrollUntilItsEnemiesAreDown() throws Exception
	{
		canvas.keyPressed(-4); // walk right to the wave's map tile
		Emulated.waitFor("the wave", 30000, () -> GameCanvas.gameState.scrollLevel == 1);
		canvas.keyReleased(-4);
		Actor wave = GameCanvas.actors[GameCanvas.actorCount - 1];
		assertEquals(200, wave.kindId); // maps.dat group 121
		assertTrue(GameCanvas.camera.boundLeft > 0); // no way back
		wave.health = 1;
		GameCanvas.gameState.killTalkCount = 0; // talk 1's kill trigger would end the stage at this kill
		Emulated.waitFor("the wave down", 60000, () -> {
			besidePlayer(wave);
			Emulated.press(-5);
			return GameCanvas.gameState.scrollLevel == 0;
		});
	}

	@Test(timeout = 120000)
	public void bc_aLifeLostWithLivesLeftDropsThePlayerBackIn() throws Exception
	{
		int lives = GameCanvas.gameState.lives;
		player().health = 1;
		Emulated.waitFor("the drop-in", 90000, () -> {
			if (enemy() != null && GameCanvas.mainState == 20)
				besidePlayer(enemy());
			return GameCanvas.mainState == 71;
		});
		Emulated.waitFor("the landing", 10000, () -> GameCanvas.mainState == 20);
		assertEquals(lives - 1, GameCanvas.gameState.lives);
		assertEquals(player().maxHealth, player().health);
		assertTrue((player().statusFlags & 4) != 0); // a short while out of harm's way
		Emulated.waitFor("harm again", 5000, () -> (player().statusFlags & 4) == 0);
	}

	@Test(timeout = 60000)
	public void bd_thePauseMenuRankingShowsTheRunsKillsAndScore() throws Exception
	{
		GameCanvas.nickname = "rex"; // with none, the ranking asks for it first
		PauseMenuTest.open(42, 5);
		Emulated.press(-5); // ranking of this run
		Emulated.waitFor("the ranking", 5000, () -> canvas.rankState == 20);
		assertEquals(2, canvas.shownRecord[2]); // the enemy of b and the wave's
		assertEquals(GameCanvas.gameState.score, canvas.shownRecord[3]); // the HUD's score
		Emulated.press(-1); // the current run's column again
		assertEquals(2, canvas.shownRecord[2]);
		assertEquals(GameCanvas.gameState.score, canvas.shownRecord[3]);
		PauseMenuTest.leaveRanking();
		Emulated.press(51);
		Emulated.waitFor("play", 5000, () -> GameCanvas.mainState == 20 && !canvas.menuOpen);
	}

	@Test(timeout = 300000)
	public void c_lastLifeLostAsksToContinueYesRetriesNoGoesToRanking() throws Exception
	{
		loseLastLife();
		Emulated.press(-3); // yes
		Emulated.press(-5);
		Emulated.waitFor("the scene again", 20000, () -> GameCanvas.mainState == 18);
		playUntilStage();
		assertEquals(2, GameCanvas.gameState.lives);
		assertEquals(2, count(2));

		loseLastLife();
		Emulated.press(-4); // no
		Emulated.press(-5);
		Emulated.waitFor("the ranking", 20000, () -> GameCanvas.mainState == 3000);
		assertEquals(2, LzRecordStore.readInt(TitleMenuTest.newestRecord("chart_66"), 8));
	}
}
