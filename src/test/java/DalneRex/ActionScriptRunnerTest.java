/*
 * Runs hand-built action scripts through ActionScriptRunner: run puts a script behind an
 * eight-byte header in the static actionData and runs it once on a new Item with animation id 1.
 * The tests check the draw transform left over two ticks and the hit box passed into a SavedState.
 */
package DalneRex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ActionScriptRunnerTest
{
    // ACT.bin with two animation ids: id 1, frame 0 starts its script at byte 8.
    static Item run(byte[] script, SavedState state)
    {
        byte[] data = new byte[8 + script.length];
        data[0] = 2;
        data[6] = 2;
        System.arraycopy(script, 0, data, 8, script.length);
        // actionData is static, so the runner made afterwards in the mirror test reads this same
        // script.
        ActionScriptRunner.actionData = data;
        Item item = new Item();
        item.animId = 1;
        new ActionScriptRunner().runEffectActions(item, state);
        return item;
    }

    @Test
    public void mirrorIsSetThenClearedOnTheNextTick()
    {
        Item item = run(new byte[] {21, 0, 127, 0, 20, 0, 127, 0}, null);
        assertEquals(2, item.drawTransform);
        new ActionScriptRunner().runActionsSimple(item);
        assertEquals(0, item.drawTransform);
    }

    @Test
    public void hitBoxReachesTheEffectAsLeftTopRightBottom()
    {
        SavedState state = new SavedState();
        run(new byte[] {8, 0, -8, -20, 8, 0, 127, 0}, state);
        assertEquals(-8, state.boxLeft);
        assertEquals(-20, state.boxTop);
        assertEquals(8, state.boxRight);
        assertEquals(0, state.boxBottom);
    }
}
