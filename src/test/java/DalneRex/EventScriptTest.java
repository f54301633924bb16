package DalneRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The event scripts' commands, run by the canvas's interpreter on scripts written here, with the
 * game paused at the title menu. A command is a little-endian opcode and its bytes; 0 yields.
 */
public class EventScriptTest
{
    static GameCanvas canvas;
    static Method run;

    @BeforeClass
    public static void start() throws Exception
    {
        canvas = Emulated.start();
        Emulated.waitFor("the title menu", 240000, Emulated::onTitleMenu);
        canvas.pause();
        Thread.sleep(200); // the frame under way ends
        run = GameCanvas.class.getDeclaredMethod("runEventScript", Actor.class);
        run.setAccessible(true);
    }

    /** Runs the actor's script until it yields. */
    static void run(Actor actor) throws Exception
    {
        run.invoke(canvas, actor);
    }

    /** A scene actor with this id. */
    static Actor add(int id)
    {
        Actor actor = new Actor();
        actor.id = id;
        GameCanvas.actors[GameCanvas.actorCount++] = actor;
        return actor;
    }

    @Test
    public void commands91And92SetARowAndAColumnOfCells() throws Exception
    {
        GameCanvas.firstMap = TileMapTest.map(); // 8x4 cells
        // 91: column 1, row 2, three cells, attribute 3; 92: column 6, row 0, two cells, attribute 1
        canvas.script = new byte[] {91, 0, 1, 2, 3, 3, 92, 0, 6, 0, 2, 1, 0, 0};
        run(new Actor());
        TileMap map = GameCanvas.firstMap;
        assertEquals(0, map.getAttribute(0, 32));
        assertEquals(3, map.getAttribute(16, 32));
        assertEquals(3, map.getAttribute(48, 32));
        assertEquals(0, map.getAttribute(64, 32));
        assertEquals(1, map.getAttribute(96, 0));
        assertEquals(1, map.getAttribute(96, 16));
        assertEquals(0, map.getAttribute(96, 32));
    }

    @Test
    public void twoMoversEndingInOneFrameAdvanceTheWaitOnce() throws Exception
    {
        int count = GameCanvas.actorCount;
        Actor[] movers = {add(101), add(102)};
        for (Actor mover : movers)
        {
            mover.renderFlags = Integer.MIN_VALUE; // moved by command 62
            mover.ticksLeft = 1; // its last frame
            mover.destX = 40;
            mover.destY = 24;
        }
        canvas.script = new byte[] {65, 0, 0, 0};
        Actor actor = new Actor();
        run(actor); // 65 starts waiting
        run(actor); // both movers end
        GameCanvas.actorCount = count;
        assertEquals(2, actor.scriptPos);
        assertEquals(65, canvas.script[0]);
        assertEquals(0, canvas.script[2]); // the next command is left as it was
        assertEquals(40, movers[1].x);
    }

    @Test
    public void command68SkipsAnActorWithNoAction() throws Exception
    {
        int count = GameCanvas.actorCount;
        add(103); // currentAction not set
        canvas.script = new byte[] {68, 0, 103, 0, 0, 0};
        Actor actor = new Actor();
        run(actor);
        GameCanvas.actorCount = count;
        assertEquals(6, actor.scriptPos);
    }

    @Test
    public void command56AddsAnEffectWithTheAnimationAndFrameNamed() throws Exception
    {
        canvas.script = new byte[] {56, 0, 7, 2, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0};
        run(new Actor());
        SavedState effect = GameCanvas.effects[GameCanvas.effectCount - 1];
        GameCanvas.effectCount = 0;
        assertEquals(7, effect.anim.animId);
        assertEquals(2, effect.anim.sequence);
    }

    @Test
    public void aSpentEffectWithNoAnchorLeavesItsCellFree() throws Exception
    {
        Method free = GameCanvas.class.getDeclaredMethod("isEffectDone", int.class, int.class);
        free.setAccessible(true);
        GameCanvas.effects[0] = new SavedState(); // no owner, life and linger used up
        GameCanvas.effectCount = 1;
        assertTrue((Boolean) free.invoke(null, 181, 8));
        GameCanvas.effectCount = 0;
    }
}
