package DalneRex;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * A slot written by saveSlot is read back by loadSaveSlot into the members it was written from.
 */
public class SaveSlotTest
{
    static void set(Object target, String name, Object value) throws Exception
    {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    static Object call(Object target, String name, int slot) throws Exception
    {
        Method m = GameCanvas.class.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        return m.invoke(target, slot);
    }

    @Test
    public void slotRoundTrip() throws Exception
    {
        final RecordStoreManager stores = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator(new MicroEmulator()
        {
            public RecordStoreManager getRecordStoreManager() { return stores; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return null; }
            public InputStream getResourceAsStream(String name) { return null; }
            public void notifyDestroyed(MIDletContext context) { }
            public void destroyMIDletContext(MIDletContext context) { }
            public int checkPermission(String permission) { return 1; }
            public boolean platformRequest(String url) { return false; }
        });
        // The canvas is made without its constructor, which needs a running MIDlet.
        Class<?> unsafe = Class.forName("sun.misc.Unsafe");
        Field u = unsafe.getDeclaredField("theUnsafe");
        u.setAccessible(true);
        GameCanvas canvas = (GameCanvas) unsafe.getMethod("allocateInstance", Class.class).invoke(u.get(null), GameCanvas.class);
        set(canvas, "saveSlots", new General[10]);
        set(null, "bestRecord", new int[4]);
        set(null, "flagBits", new byte[3]);
        set(null, "bestLevel", 77);
        General hero = new General();
        Actor unit = hero.secondaryTask = new Actor();
        set(null, "gameState", hero);
        hero.faceId = 1; hero.level = 2; hero.rank = 3; hero.troopType = 4; hero.formation = 5; hero.title = 6;
        hero.exp = 7; hero.soldiers = 8; hero.morale = 9; hero.troops = 10; hero.gold = 5;
        hero.weapon = 11; hero.weaponLevel = 12; hero.armor = 13; hero.armorLevel = 14;
        hero.horse = 15; hero.horseLevel = 16; hero.accessory = 17;
        unit.health = 18; unit.maxHealth = 19; unit.attackStat = 20; unit.defenseStat = 21; unit.walkSpeed = 22; unit.statusFlags = 23;
        unit.charge = 24; unit.maxCharge = 25; unit.skill = 26; unit.luck = 27; unit.weaponId = 28;
        hero.skillGrid[98][3] = 29; hero.father = 30; hero.actionFlag = 31; hero.retreatFlag = 32;
        hero.statBuffer[4] = 33; hero.bonusBuffer[4] = 34; hero.attackBuffer[3] = 35; hero.defenseBuffer[3] = 36;
        hero.storyFlags[31] = 37; hero.traits[39] = 38; hero.hobby = 39; hero.casing = 40; hero.debt = 41;
        hero.battleCount = 42; hero.difficulty = 43; hero.mode = 44; hero.orderTotal = 45; hero.attackRange = 46;
        hero.lastAction = 47;
        call(canvas, "saveSlot", 2);
        set(null, "flagBits", new byte[3]);
        int length = ((Integer) call(canvas, "loadSaveSlot", 2)).intValue();
        General s = ((General[]) get(canvas, "saveSlots"))[2];

        assertEquals(1756 + 32 + 40 * 4 + 3, length);
        assertEquals(77, s.turn);
        int[] got = { s.faceId, s.level, s.rank, s.troopType, s.formation, s.title, s.exp, s.soldiers, s.morale,
                s.money, s.weapon, s.weaponLevel, s.armor, s.armorLevel, s.horse, s.horseLevel, s.accessory,
                s.maxTroops, s.reputation, s.loyalty, s.hp, s.army, s.actionPoints, s.troops, s.fame, s.tactic,
                s.mood, s.province, s.skillGrid[98][3], s.father, s.actionFlag, s.retreatFlag, s.statBuffer[4],
                s.bonusBuffer[4], s.attackBuffer[3], s.defenseBuffer[3], s.storyFlags[31], s.traits[39], s.hobby,
                s.casing, s.debt, s.battleCount, s.difficulty, s.mode, s.orderTotal, s.attackRange, s.lastAction };
        for (int i = 0; i < got.length; i++)
            assertEquals("member " + i, i == 9 ? 15 : i + 1, got[i]); // money: 10 plus the banked gold 5
    }

    static Object get(Object target, String name) throws Exception
    {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
