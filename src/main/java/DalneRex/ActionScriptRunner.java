/*
 * Interprets per-item animation scripts from a byte-code resource that is loaded once into a
 * static array shared by every runner. Each runActions call advances one Item. It restarts the
 * item when its animation or sequence changed, ticks any chained item, and locates the script
 * through offset tables on first use. It then either counts down the frame wait or executes
 * instructions until one ends the run. Instructions update the item's image, cell, timing and flag
 * bits and, when an Actor is passed, its collision, attack and depth boxes and its vertical
 * position. runEffectActions and runActionsSimple wrap runActions with a shared scratch actor or
 * with none.
 */
package DalneRex;

import nokia20.LzRecordStore;

final class ActionScriptRunner
{
    LzRecordStore resources;
    /**
     * Shared by every runner and every effect call; runEffectActions loads only an effect's box
     * into it, so its other fields carry over from earlier runs.
     */
    static Actor scratchActor = new Actor();
    /**
     * Whole contents of the action resource, null until loadActions has run.
     */
    static byte[] actionData;

    final void loadActions(LzRecordStore res)
    {
        this.resources = res;
        // Cleared before the read so the previous array is no longer referenced while the new one
        // is loaded.
        actionData = null;
        actionData = this.resources.readResource("/ACT.bin");
    }

    /**
     * Returns false when there is nothing to run (a null item or animId 0) and true otherwise,
     * including while waiting and when an exception is caught. actor may be null; opcodes that
     * target the actor then only skip their operands.
     */
    final boolean runActions(Item item, Actor actor)
    {
        try
        {
            byte[] data = actionData;
            if (item == null)
                return false;
            if (item.animId == 0)
                return false;

            // A changed animation or sequence restarts the item. resetState clears all playback
            // state, including scriptStart and the chained item, so the script is located afresh
            // below; only the new ids are put back.
            if (item.animId != item.lastAnimId || item.sequence != item.lastSequence)
            {
                int oldAnimId = item.animId;
                int oldSequence = item.sequence;
                resetState(item);
                item.animId = oldAnimId;
                item.sequence = oldSequence;
            }

            // Recorded so the next call can detect a change of animation or sequence.
            item.lastAnimId = item.animId;
            item.lastSequence = item.sequence;

            // The chained item is advanced first and always without an actor, so it cannot touch
            // this actor's boxes.
            if (item.next != null)
                runActionsSimple(item.next);

            // An attack box set by opcode 9 lasts one run: it is zeroed here unless the script
            // reaches opcode 9 again and sets bit 4 anew.
            if (actor != null && (item.animFlags & 4) != 0)
            {
                actor.attackBottom = 0;
                actor.attackRight = 0;
                actor.attackTop = 0;
                actor.attackLeft = 0;
                item.animFlags &= ~4;
            }


            if (item.scriptStart == 0)
            {
                // Finds the script's start through a two-level offset table.
                int tableOffset = 2 + (LzRecordStore.toUnsignedShort(LzRecordStore.readShort(data, 0)) << 1)
                        + LzRecordStore.toUnsignedShort(LzRecordStore.readShort(data, 2 + (item.animId << 1)));
                // Example: a first table of 3 entries, with entry 10 for this animId, gives
                // tableOffset 2+6+10 = 18; if the entry at 18 + 2*sequence is 4, the script starts
                // at byte 22.
                item.scriptStart = tableOffset
                        + LzRecordStore.toUnsignedShort(LzRecordStore.readShort(data, tableOffset + (item.sequence << 1)));
                if (item.scriptStart == 0)
                {
                    item.scriptPos = 0;
                    return false;
                }
                item.scriptPos = 0;
            }

            // While a frame delay is pending, each call only counts it down and reports the item
            // as still running.
            if (item.waitLeft > 0)
            {
                item.waitLeft--;   // waiting
                return true;
            }

            boolean continueLoop = true;
            // Instructions run back to back within one call until 'w', 'q', 'p' or 127 ends the
            // run. Each opcode's operands begin two bytes after it, and its length is the amount
            // added to scriptPos.
            while (continueLoop)
            {
                byte opcode = data[item.scriptStart + item.scriptPos];  // the 1-byte opcode

                // the animation script interpreter
                if (opcode == 119)  // 'w'
                {
                    // The current frame is held for frameDelay calls before the script repeats
                    // from the start.
                    item.waitLeft = item.frameDelay;
                    item.scriptPos = 0;             // back to the first instruction
                    continueLoop = false;               // ends this run
                }
                else if (opcode == 113)  // 'q'
                {
                    // 'q' never advances scriptPos, so the script stays on it. The loop repeats
                    // it, counting waitLeft down to zero or below, then rearms the delay and sets
                    // bit 1. The last frame is thus held, and bit 1 is raised again after every
                    // delay.
                    item.waitLeft--;
                    if (item.waitLeft <= 0)
                    {
                        item.waitLeft = item.frameDelay;
                        item.animFlags |= 1;
                        continueLoop = false;
                    }
                }
                else if (opcode == 112)  // 'p'
                {
                    item.waitLeft = item.frameDelay;
                    // The new sequence is the signed byte at +2. The item is relocated on the next
                    // call, where the sequence change triggers the restart above.
                    item.sequence = data[item.scriptStart + item.scriptPos + 2];
                    item.scriptPos = 0;
                    item.animFlags |= 1;
                    continueLoop = false;
                }
                else
                {
                    short param;
                    switch (opcode)
                    {
                        case 3:
                            // Opcode 3 is 6 bytes: a signed 16-bit image id at +2, then unsigned
                            // cell width and height at +4 and +5.
                            param = LzRecordStore.readShort(data, item.scriptStart + item.scriptPos + 2);
                            item.imageId = param;
                            param = (short) LzRecordStore.toUnsignedByte(data[item.scriptStart + item.scriptPos + 4]);
                            item.cellWidth = param;
                            param = (short) LzRecordStore.toUnsignedByte(data[item.scriptStart + item.scriptPos + 5]);
                            item.cellHeight = param;
                            item.scriptPos += 6;
                            break;
                        case 4:
                            item.cell = data[item.scriptStart + item.scriptPos + 2];
                            item.scriptPos += 3;
                            break;
                        case 5:
                            // The value is a signed byte. Setting waitLeft as well makes the new
                            // delay apply to the frame now being built.
                            item.frameDelay = data[item.scriptStart + item.scriptPos + 2];
                            item.waitLeft = item.frameDelay;
                            item.scriptPos += 3;
                            break;
                        case 6:
                            // Offsets are signed bytes, so each ranges from -128 to 127.
                            param = (short) data[item.scriptStart + item.scriptPos + 2];
                            item.offsetX = param;
                            param = (short) data[item.scriptStart + item.scriptPos + 3];
                            item.offsetY = param;
                            item.scriptPos += 4;
                            break;
                        case 7:
                            // Same layout as opcode 3, but imageId is kept and bytes +2 and +3 are
                            // skipped.
                            param = (short) LzRecordStore.toUnsignedByte(data[item.scriptStart + item.scriptPos + 4]);
                            item.cellWidth = param;
                            param = (short) LzRecordStore.toUnsignedByte(data[item.scriptStart + item.scriptPos + 5]);
                            item.cellHeight = param;
                            item.scriptPos += 6;
                            break;
                        case 8:
                            if (actor != null)
                            {
                                actor.boxLeft = data[item.scriptStart + item.scriptPos + 2];
                                actor.boxTop = data[item.scriptStart + item.scriptPos + 3];
                                actor.boxRight = data[item.scriptStart + item.scriptPos + 4];
                                actor.boxBottom = data[item.scriptStart + item.scriptPos + 5];
                                // Bit 2 records that the box was written; runEffectActions copies
                                // the box back to the effect only when this bit is set.
                                item.animFlags |= 2;
                                // An all-zero box sets status bit 128 and any other box clears it
                                // (-129 is ~128).
                                if (actor.boxLeft == 0 && actor.boxTop == 0 && actor.boxRight == 0 && actor.boxBottom == 0)
                                    actor.statusFlags |= 128;
                                else
                                    actor.statusFlags &= -129;
                            }
                            item.scriptPos += 6;
                            break;
                        case 9:
                            if (actor != null)
                            {
                                actor.attackLeft = data[item.scriptStart + item.scriptPos + 2];
                                actor.attackTop = data[item.scriptStart + item.scriptPos + 3];
                                actor.attackRight = data[item.scriptStart + item.scriptPos + 4];
                                actor.attackBottom = data[item.scriptStart + item.scriptPos + 5];
                                // Bit 4 makes the next run clear this attack box unless opcode 9
                                // comes again.
                                item.animFlags |= 4;
                            }
                            item.scriptPos += 6;
                            break;
                        case 10:
                            if (actor != null)
                            {
                                actor.depthLeft = data[item.scriptStart + item.scriptPos + 2];
                                actor.depthTop = data[item.scriptStart + item.scriptPos + 3];
                                actor.depthRight = data[item.scriptStart + item.scriptPos + 4];
                                actor.depthBottom = data[item.scriptStart + item.scriptPos + 5];
                                item.animFlags |= 8;
                            }
                            item.scriptPos += 6;
                            break;
                        case 11:
                            // Selects image ids 1000 to 1255 from one unsigned byte; for example,
                            // 0x05 gives 1005. This instruction is 5 bytes long.
                            param = (short) (LzRecordStore.toUnsignedByte(data[item.scriptStart + item.scriptPos + 2]) + 1000);
                            item.imageId = param;
                            param = (short) LzRecordStore.toUnsignedByte(data[item.scriptStart + item.scriptPos + 3]);
                            item.cellWidth = param;
                            param = (short) LzRecordStore.toUnsignedByte(data[item.scriptStart + item.scriptPos + 4]);
                            item.cellHeight = param;
                            item.scriptPos += 5;
                            break;
                        case 15:  // a chained animation
                            // A chained item is created only once and persists until a restart
                            // clears next. It takes its animation from the unsigned byte at +2 and
                            // its sequence from +3. It is run once immediately, and only then are
                            // the signed bytes at +4 and +5 added to its attach point, because
                            // that first run restarts the new item and zeroes the attach point.
                            if (item.next == null)
                            {
                                item.next = new Item();
                                item.next.animId = LzRecordStore.toUnsignedByte(data[item.scriptStart + item.scriptPos + 2]);
                                item.next.sequence = data[item.scriptStart + item.scriptPos + 3];
                                runActionsSimple(item.next);
                                item.next.attachX += data[item.scriptStart + item.scriptPos + 4];
                                item.next.attachY += data[item.scriptStart + item.scriptPos + 5];
                            }
                            item.scriptPos += 6;
                            break;
                        case 20:
                            // Opcodes 20 and 21 clear and set bit 2 of drawTransform.
                            item.drawTransform &= ~2;
                            item.scriptPos += 2;
                            break;
                        case 21:
                            item.drawTransform |= 2;
                            item.scriptPos += 2;
                            break;
                        case 31:
                            item.animFlags |= 32;
                            item.scriptPos += 2;
                            break;
                        case 32:
                            item.animFlags |= 64;
                            item.scriptPos += 2;
                            break;
                        case 33:
                            item.animFlags |= 128;
                            // Bit 128 marks that flagC and flagD, the signed bytes at +2 and +3,
                            // are set.
                            param = (short) data[item.scriptStart + item.scriptPos + 2];
                            item.flagC = (byte) param;
                            param = (short) data[item.scriptStart + item.scriptPos + 3];
                            item.flagD = (byte) param;
                            item.scriptPos += 4;
                            break;
                        case 34:
                            item.animFlags |= 16;
                            item.scriptPos += 2;
                            break;
                        case 42:
                            // A boolean byte sets or clears bit 256 (-257 is ~256).
                            if (data[item.scriptStart + item.scriptPos + 2] != 0)
                                item.animFlags |= 256;
                            else
                                item.animFlags &= -257;
                            item.scriptPos += 3;
                            break;
                        case 43:
                            item.animFlags |= 512;
                            item.extraParam = data[item.scriptStart + item.scriptPos + 2];
                            item.scriptPos += 3;
                            break;
                        case 44:
                            // -6145 is ~(2048|4096), so both bits are cleared first. A mode byte
                            // of 1 then sets 2048, 2 sets 4096, and any other value leaves both
                            // bits clear.
                            item.animFlags &= -6145;
                            if (data[item.scriptStart + item.scriptPos + 2] != 1)
                                if (data[item.scriptStart + item.scriptPos + 2] == 2)
                                    item.animFlags |= 4096;
                                else
                                    item.animFlags &= -2049;
                            else
                                item.animFlags |= 2048;
                            item.kind = data[item.scriptStart + item.scriptPos + 3];
                            item.scriptPos += 4;
                            break;
                        case 47:
                            // A boolean byte sets or clears render bit 512 on the actor.
                            if (actor != null)
                                if (data[item.scriptStart + item.scriptPos + 2] != 0)
                                    actor.renderFlags |= 512;
                                else
                                    actor.renderFlags &= -513;
                            item.scriptPos += 3;
                            break;
                        case 48:
                            // The sense is inverted: a nonzero byte clears bit 1<<28 (268435456)
                            // and zero sets it.
                            if (data[item.scriptStart + item.scriptPos + 2] != 0)
                                item.animFlags &= -268435457;
                            else
                                item.animFlags |= 268435456;
                            item.scriptPos += 3;
                            break;
                        case 50:
                            if (actor != null)
                            {
                                // The first lift saves the resting y and marks it with bit 1<<28,
                                // so later lifts add to y without overwriting groundY. Example: y
                                // 100 with offsets -4 twice gives groundY 100 and y 92, and opcode
                                // 51 then restores 100.
                                if ((actor.mutateFlags & 268435456) == 0)
                                {
                                    actor.groundY = actor.y;
                                    actor.mutateFlags |= 268435456;
                                }
                                actor.y += data[item.scriptStart + item.scriptPos + 2];
                            }
                            item.scriptPos += 3;
                            break;
                        case 51:
                            if (actor != null)
                            {
                                actor.y = actor.groundY;
                                actor.mutateFlags &= -268435457;
                            }
                            item.scriptPos += 2;
                            break;
                        case 127:  // 0x7F
                            // 127 ends this frame. Unlike 'w', it advances past itself, so after
                            // the delay the script resumes at the next instruction.
                            item.waitLeft = item.frameDelay;
                            item.scriptPos += 2;
                            continueLoop = false;
                            break;
                        default:
                            break;
                    }
                }
            }
            return true;
        }
        catch (Exception e)
        {
            // Any failure, such as an offset past the end of the data, is printed and the item is
            // reported as still running.
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Runs an effect's animation against the shared scratch actor. The effect's box is loaded
     * first and is written back only if bit 2 shows that opcode 8 set it since the item's last
     * restart. With a null effect, the scratch actor keeps whatever box it last held.
     */
    final boolean runEffectActions(Item item, SavedState effect)
    {
        boolean hasEffect = false;
        if (effect != null)
        {
            scratchActor.boxLeft = effect.boxLeft;
            scratchActor.boxTop = effect.boxTop;
            scratchActor.boxRight = effect.boxRight;
            scratchActor.boxBottom = effect.boxBottom;
            hasEffect = true;
        }

        boolean result = runActions(item, scratchActor);

        if (hasEffect == true)
        {
            if ((item.animFlags & 2) != 0)
            {
                effect.boxLeft = scratchActor.boxLeft;
                effect.boxTop = scratchActor.boxTop;
                effect.boxRight = scratchActor.boxRight;
                effect.boxBottom = scratchActor.boxBottom;
            }
        }
        return result;
    }

    /**
     * Without an actor, opcodes that target the actor only skip their operands.
     */
    final boolean runActionsSimple(Item item)
    {
        return runActions(item, null);
    }

    /**
     * Zeroes every playback field and drops the chained item; afterwards, animId 0 makes
     * runActions return false until an animation is assigned.
     */
    static void resetState(Item item)
    {
        item.animId = 0;
        item.sequence = 0;
        item.drawTransform = 0;
        item.animFlags = 0;
        item.imageId = 0;
        item.cell = 0;
        item.cellWidth = 0;
        item.cellHeight = 0;
        item.offsetX = 0;
        item.offsetY = 0;
        item.attachX = 0;
        item.attachY = 0;
        item.frameDelay = 0;
        item.waitLeft = 0;
        item.lastAnimId = 0;
        item.lastSequence = 0;
        item.scriptStart = 0;
        item.scriptPos = 0;
        item.next = null;
    }
}
