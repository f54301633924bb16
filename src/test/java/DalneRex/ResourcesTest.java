/*
 * Loads the shipped data files through the game's own loaders and checks a few values in each, so
 * a broken resource fails here rather than in play. All tests share one LzRecordStore and need the
 * emulated device that the class setup starts first. The tests don't depend on each other's order:
 * each makes its own loader objects from that store.
 */
package DalneRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import nokia20.LzRecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

// The shipped data files load through the game's own loaders.
public class ResourcesTest
{
    /**
     * One store serves every test, and each resource is read through it.
     */
    static LzRecordStore store = new LzRecordStore();

    // Image.createImage needs a device with a display; no window is opened.
    @BeforeClass
    public static void device() throws Exception
    {
        nokia20.Emulator.start();
    }

    @Test
    public void tablesTextAndShopsLoad()
    {
        GameData data = new GameData();
        // load fills static tables, which the lines below read through the class rather than
        // through data.
        data.load(store, new MessageBox());
        byte[][] stages = GameData.stageTable;
        assertTrue((stages[2][11] & 0x80) != 0);
        assertEquals(3, GameData.questTexts.length);
        // Byte 1 of stage row 1 is a one-based index into questTexts, hence the minus one.
        assertEquals("Stage 1", GameData.questTexts[stages[1][1] - 1]);
        assertEquals(GameData.itemTable.length, GameData.nameList.length);
        for (int slot = 10; slot <= 14; slot++) {
            // Entry 7 of each item row is an index into effectTable, so start slots 10 to 14 must
            // name items whose effect exists.
            short[] item = GameData.itemTable[GameData.startItemIds[slot]];
            assertNotNull(GameData.effectTable[item[7]]);
        }
        int[] ids = new int[99];
        // readSequence fills ids and returns how many it wrote; the check needs two items whose
        // entry 2 differs.
        int count = data.readSequence(0, ids);
        assertTrue(count >= 2 && GameData.itemTable[ids[0]][2] != GameData.itemTable[ids[1]][2]);
        // getRecord also sets matchCount as a side effect, which is checked next.
        short[] level = GameData.getRecord(store, 3, 1);
        assertTrue(level[0] > 0 && GameData.matchCount >= 2);
        assertTrue(GameData.findRecords(store, 3) > 0);
        assertTrue(new MessageBox().getMessage(6).indexOf("Help 2/2") > 0);
        assertNotNull(GameData.caption);
    }

    @Test
    public void stageMapsLoad()
    {
        TileMap map = new TileMap();
        map.init(store, null, null);
        map.loadMap(1);
        assertEquals(16, map.halfTileW);
        assertEquals(0, map.getAttribute(100, 100));
        assertNotNull(TileMap.loadPakImage(1, TileMap.tileOffset + 1));
    }

    @Test
    public void animationScriptSetsBoxAndFrame()
    {
        ActionScriptRunner runner = new ActionScriptRunner();
        runner.loadActions(store);
        Item item = new Item();
        item.animId = 1;
        Actor actor = new Actor();
        // An item with animId 1 run through the action script gets both its image and the actor's
        // box set.
        runner.runActions(item, actor);
        assertEquals(1001, item.imageId);
        assertEquals(-12, actor.boxLeft);
    }

    @Test
    public void everyImageChunkEntryDecodes()
    {
        SpriteCache sprites = new SpriteCache();
        sprites.attach(store, null);
        // Image ids 1 to 383 are each decoded, so one bad chunk entry names itself in the failure
        // message.
        for (int i = 1; i < 384; i++) {
            assertNotNull("image " + i, sprites.getImage(i));
        }
    }

    // Each AI id and talk id that maps.dat and the stage rows name has a script.
    @Test
    public void spawnListsPointAtScripts()
    {
        byte[] maps = store.readResource("/maps.dat");
        byte[] ai = store.readResource("/AI.dat");
        byte[] talks = store.readResource("/talks.dat");
        int enemies = 0;
        // The spawn list starts at the offset held in the short at byte 2, plus 2; entries are 19
        // bytes, and the loop stops when the short just before an entry is 32767. Bit 2 of byte 13
        // marks an enemy, and byte 9 is its AI id, whose entry at id times 2 in AI.dat must be
        // positive.
        for (int pos = LzRecordStore.readShort(maps, 2) + 2; LzRecordStore.readShort(maps, pos - 2) != 32767; pos += 19) {
            if ((maps[pos + 13] & 2) != 0) {
                enemies++;
                assertTrue(LzRecordStore.readShort(ai, maps[pos + 9] * 2) > 0);
            }
        }
        assertEquals(2, enemies);
        // The short at byte 2 of talks.dat is an offset, and the short found there is read.
        assertEquals(10, LzRecordStore.readShort(talks, LzRecordStore.readShort(talks, 2)));
    }
}
