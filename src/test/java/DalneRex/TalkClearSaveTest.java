package DalneRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One game, in order: stage 1's opening talk (messages 20 and 21, with portraits) runs to its end;
 * talk 3 (which talk 1 sets to start at the second kill) clears the stage: it tallies, keeps the item found and leads to the
 * save prompt, which writes a slot; the title menu's slot screen refuses the empty slot and loads
 * the saved one into the same state and stats.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TalkClearSaveTest
{
	static GameCanvas c;
	static int coins, level, items, item, hp, maxHp, attack, score;

	/** Presses a key, then waits past the 150 ms in which another press counts as a repeat. */
	@Test(timeout = 300000)
	public void a_theOpeningTalkRunsToItsEnd() throws Exception
	{
		c = Emulated.start();
		Emulated.waitFor("the title menu", 240000, Emulated::onTitleMenu);
		for (int slot = 0; slot < 2; slot++) // slots 1 and 2 start empty
			try { javax.microedition.rms.RecordStore.deleteRecordStore("save_66_" + slot); } catch (Exception e) { }
		Emulated.press(-5); // new game
		Emulated.waitFor("message 20", 60000, () -> GameCanvas.mainState == 60 && c.messageId == 20);
		assertTrue(c.talkActors[0] != null);
		Emulated.waitFor("the text typed", 5000, () -> (GameCanvas.messageBox.flags & 0x10000000) != 0);
		assertTrue((GameCanvas.messageBox.flags & 0x4000) != 0); // with portraits
		Emulated.press(-5);
		Emulated.waitFor("message 21", 5000, () -> c.messageId == 21 && (GameCanvas.messageBox.flags & 0x10000000) != 0);
		Emulated.press(-5);
		Emulated.waitFor("play again", 5000, () -> GameCanvas.mainState == 20 && c.talkActors[0] == null);
		assertEquals(2, GameCanvas.gameState.killTalkCount); // op 81: talk 3 after two kills
		assertEquals(3, GameCanvas.gameState.killTalkId);
	}

	@Test(timeout = 60000)
	public void b_talkThreeClearsTheStageAndLeadsToTheSavePrompt() throws Exception
	{
		General g = GameCanvas.gameState;
		Method talk = GameCanvas.class.getDeclaredMethod("registerTalkActor", Actor.class, int.class);
		talk.setAccessible(true);
		c.pause(); // what the second kill does, with a Gem found
		g.lootIds[0] = 9;
		g.lootCount = 1;
		items = g.inventoryCount;
		coins = g.coins;
		talk.invoke(c, g.player, g.killTalkId);
		c.resume();
		Emulated.waitFor("the item list", 30000, () -> {
			if (GameCanvas.mainState == 60 && c.messageId == 23)
				Emulated.press(-5);
			return c.stageResultStep == 41;
		});
		assertEquals(2, GameCanvas.currentLevel); // op 31's scene
		Emulated.press(-5); // the Gem
		Emulated.press(-5); // keep
		Emulated.waitFor("the save prompt", 10000, () -> GameCanvas.mainState == 300 && c.saveMode && c.slotState == 22);
		assertTrue(g.coins > coins); // the bonus tally
		assertEquals(items + 1, g.inventoryCount);
		assertEquals(9, g.inventory[items][0]);

		Actor p = g.player;
		p.maxHealth = 50;
		p.health = 40;
		p.attackStat += 7;
		hp = p.health;
		maxHp = p.maxHealth;
		attack = p.attackStat;
		g.totalKills = 2; // the run's enemies defeated
		score = g.score; // the HUD's score, with the tally's
		Emulated.press(-5); // yes
		Emulated.waitFor("the slots", 5000, () -> c.slotState == 30 && c.slotOffsetX[2] == 0);
		Emulated.press(-2);
		Emulated.press(-5); // slot 2, empty: written at once
		Emulated.waitFor("the next scene", 10000, () -> GameCanvas.mainState == 18);
		coins = g.coins;
		level = g.level;
		items = g.inventoryCount;
		item = g.inventory[items - 1][0];
	}

	@Test(timeout = 60000)
	public void c_theTitleSlotScreenRefusesAnEmptySlotAndLoadsTheSavedOne() throws Exception
	{
		General g = GameCanvas.gameState;
		c.pause(); // quit to the title, as the pause menu does
		GameCanvas.mainState = 0;
		c.resume();
		Emulated.waitFor("the title menu", 30000, Emulated::onTitleMenu);
		g.coins = 0;
		g.level = 9;
		g.inventoryCount = 0;
		g.savedMaxHp = g.savedAttack = g.savedHp = 1;
		g.totalKills = g.score = 0;
		Emulated.press(-4);
		Emulated.press(-5); // load
		Emulated.waitFor("the slots", 10000, () -> GameCanvas.mainState == 300 && !c.saveMode && c.slotState == 30 && c.slotOffsetX[2] == 0);
		assertEquals(0, c.slotStatus[0]);
		assertTrue(c.slotStatus[1] > 0);
		Emulated.press(-5); // slot 1, empty
		assertEquals(30, c.slotState);
		Emulated.press(-2);
		Emulated.press(-5); // slot 2
		Emulated.waitFor("yes or no", 5000, () -> c.slotState == 40);
		Emulated.press(-5); // yes
		Emulated.waitFor("the saved scene", 20000, () -> GameCanvas.mainState == 18);
		assertEquals(2, GameCanvas.currentLevel);
		assertEquals(coins, g.coins);
		assertEquals(level, g.level);
		assertEquals(items, g.inventoryCount);
		assertEquals(item, g.inventory[items - 1][0]);
		assertEquals(2, g.totalKills);
		assertEquals(score, g.score);
		Emulated.waitFor("the hero's stats", 20000, () -> g.player != null && g.player.maxHealth != 0);
		assertEquals(hp, g.player.health);
		assertEquals(maxHp, g.player.maxHealth);
		assertEquals(attack, g.player.attackStat);
	}
}
