/*
 * Round-trips one save slot without a running MIDlet. An in-memory RecordStoreManager is handed to
 * MIDletBridge so that record stores stay in memory, and the canvas is built without its
 * constructor. Statics and the hero's members get distinct values, saveSlot(2) writes them and
 * loadSaveSlot(2) reads them into saveSlots[2], whose members are then compared with what was
 * written. The reflection helpers reach private members, and a null target means a static field.
 */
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
    /**
     * Sets a declared field of GameCanvas even when it is private; with a null target, the field
     * must be static.
     */
    static void set(Object target, String name, Object value) throws Exception
    {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /**
     * Invokes a private GameCanvas method that takes one int slot and returns its result boxed.
     */
    static Object call(Object target, String name, int slot) throws Exception
    {
        Method m = GameCanvas.class.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        return m.invoke(target, slot);
    }

    @Test
    public void slotRoundTrip() throws Exception
    {
        // Every record store opened during the test lives in this manager; the other emulator
        // methods are stubs.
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
        // allocateInstance runs no constructor, so every field starts at its default, which is why
        // saveSlots and the statics are set by hand.
        GameCanvas canvas = (GameCanvas) unsafe.getMethod("allocateInstance", Class.class).invoke(u.get(null), GameCanvas.class);
        set(canvas, "saveSlots", new General[10]);
        set(null, "bestRecord", new int[4]);
        set(null, "flagBits", new byte[3]);
        set(null, "currentLevel", 77);
        General hero = new General();
        // The saved combat stats come from hero.player, so it must exist before the save.
        Actor unit = hero.player = new Actor();
        set(null, "gameState", hero);
        // Each member gets the number of its place in the got list below (1 to 47), so a member
        // read back into the wrong place shows as the wrong number.
        hero.faceId = 1; hero.level = 2; hero.rank = 3; hero.troopType = 4; hero.formation = 5; hero.title = 6;
        hero.exp = 7; hero.soldiers = 8; hero.savedPower = 9; hero.coins = 10; hero.pendingScore = 5;
        hero.weapon = 11; hero.weaponLevel = 12; hero.boxHeight = 13; hero.armorLevel = 14;
        hero.horse = 15; hero.horseLevel = 16; hero.accessory = 17;
        unit.health = 18; unit.maxHealth = 19; unit.attackStat = 20; unit.defenseStat = 21; unit.walkSpeed = 22; unit.statusFlags = 23;
        unit.charge = 24; unit.maxCharge = 25; unit.skill = 26; unit.luck = 27; unit.weaponId = 28;
        hero.inventory[98][3] = 29; hero.inventoryCount = 30; hero.mainEquipRow = 31; hero.mainEquipId = 32;
        hero.sideEquipRows[4] = 33; hero.sideEquipIds[4] = 34; hero.partyRows[3] = 35; hero.partyIds[3] = 36;
        hero.storyFlags[31] = 37; hero.lootIds[39] = 38; hero.lootCount = 39; hero.casing = 40; hero.maxCombo = 41;
        hero.battleCount = 42; hero.difficulty = 43; hero.mode = 44; hero.score = 45; hero.totalKills = 46;
        hero.questIndex = 47;
        // Writes slot 2 from the current gameState, currentLevel and statics.
        call(canvas, "saveSlot", 2);
        set(null, "flagBits", new byte[3]);
        // The returned Integer is the slot's length; the slot is read into saveSlots[2].
        int length = ((Integer) call(canvas, "loadSaveSlot", 2)).intValue();
        General s = ((General[]) get(canvas, "saveSlots"))[2];

        // 1756 + 32 + 160 + 3 gives 1951.
        assertEquals(1756 + 32 + 40 * 4 + 3, length);
        // sceneId comes back from currentLevel, 77.
        assertEquals(77, s.sceneId);
        // The loaded slot keeps values under its own names: hero.coins 10 comes back in s.money,
        // and the player's charge 24 comes back in s.coins.
        int[] got = { s.faceId, s.level, s.rank, s.troopType, s.formation, s.title, s.exp, s.soldiers, s.savedPower,
                s.money, s.weapon, s.weaponLevel, s.boxHeight, s.armorLevel, s.horse, s.horseLevel, s.accessory,
                s.savedHp, s.savedMaxHp, s.savedAttack, s.savedDefense, s.savedSpeed, s.savedStatusFlags, s.coins, s.savedMaxPower, s.savedSkill,
                s.savedLuck, s.savedWeaponId, s.inventory[98][3], s.inventoryCount, s.mainEquipRow, s.mainEquipId, s.sideEquipRows[4],
                s.sideEquipIds[4], s.partyRows[3], s.partyIds[3], s.storyFlags[31], s.lootIds[39], s.lootCount,
                s.casing, s.maxCombo, s.battleCount, s.difficulty, s.mode, s.score, s.totalKills, s.questIndex };
        for (int i = 0; i < got.length; i++)
            assertEquals("member " + i, i == 9 ? 15 : i + 1, got[i]); // money: 10 plus the banked pendingScore 5
    }

    /**
     * Reads a declared field of GameCanvas; with a null target, the field must be static.
     */
    static Object get(Object target, String name) throws Exception
    {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
