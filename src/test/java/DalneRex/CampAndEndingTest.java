package DalneRex;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The camp stage (scene flag 0x80) opens the shop: buying with enough gold adds the item and takes
 * its price, with too little nothing changes, and the weapon chosen changes the player's attack.
 * Then the last stage: its boss's death starts the ending text, which leads to the ranking.
 */
public class CampAndEndingTest
{
    static GameCanvas c;

    /** Enters a scene through state 31, the game's own way (enterScene(currentLevel)). */
    static void enter(int scene)
    {
        c.pause();
        GameCanvas.currentLevel = scene;
        GameCanvas.mainState = 31;
        c.resume();
    }

    /** Presses UP or DOWN until the cursor (row 0: columns, row 1: list) is on the row. */
    static void moveTo(int cursor, int row) throws Exception
    {
        for (int i = 0; i < 12 && c.cursorRow[cursor] != row; i++)
            Emulated.press(c.cursorRow[cursor] < row ? -2 : -1);
        assertEquals(row, c.cursorRow[cursor]);
    }

    @Test(timeout = 300000)
    public void shopEquipmentAndEnding() throws Exception
    {
        c = Emulated.newGame();
        General player = GameCanvas.gameState;
        enter(2); // the camp
        Emulated.waitFor("the camp menu", 10000, () -> c.stageIntroState == 31 && c.itemMenuState == 10 && GameCanvas.screenTransition.mode == 10);
        player.coins = 200;
        int items = player.inventoryCount;
        moveTo(0, 3); // buy: Axe 150, Bow 250, then the owned Herb and Elixir
        Emulated.press(-5);
        Emulated.press(-5); // Axe
        assertEquals(30, c.itemMenuState);
        Emulated.press(-5); // yes
        assertEquals(50, player.coins);
        assertEquals(items + 1, player.inventoryCount);
        assertEquals(15, player.inventory[items][0]);
        moveTo(1, 3);
        Emulated.press(-2); // the list holds four: the cursor stays on the last
        assertEquals(3, c.cursorRow[1]);
        moveTo(1, 1);
        Emulated.press(-5); // Bow: too dear, refused
        assertEquals(20, c.itemMenuState);
        assertEquals(50, player.coins);
        assertEquals(items + 1, player.inventoryCount);

        Emulated.press(51); // back to the columns, up to the weapon
        moveTo(0, 0);
        Emulated.press(-5);
        int attack = player.player.attackStat;
        moveTo(1, 1);
        Emulated.press(-5); // Axe (+10) in place of the Sword (+5)
        assertEquals(15, player.mainEquipId);
        assertEquals(attack + 5, player.player.attackStat);

        Emulated.press(51); // leave: column 4, yes
        moveTo(0, 4);
        Emulated.press(-5);
        Emulated.press(-5);
        Emulated.waitFor("play after the camp", 20000, () -> GameCanvas.mainState == 20);

        enter(3); // the last stage; its boss dies
        Emulated.waitFor("the last stage", 20000, () -> GameCanvas.mainState == 20 && c.stageIntroState == 110);
        Actor boss = null;
        for (int i = 0; i < GameCanvas.actorCount; i++)
            if ((GameCanvas.actors[i].renderFlags & 0x800) != 0)
                boss = GameCanvas.actors[i];
        Method defeat = GameCanvas.class.getDeclaredMethod("onActorDefeated", Actor.class);
        defeat.setAccessible(true);
        c.pause();
        defeat.invoke(c, boss);
        c.resume();
        Emulated.waitFor("the boss's last words", 20000, () -> GameCanvas.mainState == 60);
        while (GameCanvas.mainState == 60)
            Emulated.press(-5);
        Emulated.waitFor("the ending", 5000, () -> GameCanvas.mainState == 9999);
        c.keyPressed(-5); // held: the text rolls faster
        Emulated.waitFor("the end of the text", 60000, () -> c.endingPhase == 1);
        c.keyReleased(-5);
        Thread.sleep(400);
        Emulated.press(-5);
        Emulated.waitFor("the ranking", 5000, () -> GameCanvas.mainState == 3000);
        assertEquals(1, c.rankMode);
    }
}
