package DalneRex;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import nokia20.LzRecordStore;

public final class GameCanvas extends FullCanvas
        implements Runnable, CommandListener {

    int boundLeft;
    int pendingAction;
    int boundTop;
    int boundBottom;
    int bonusTimer;
    int lastKey3;
    int frameCounter;
    static int randomSeed;
    int tileWidth;
    int tileHeight;
    int flashTimer;
    int focusIndex;
    int rowHeight;
    int cameraY;
    static Renderer renderer;
    static LayerGrid camera;
    static byte[] aiData;
    static int effectCapacity;
    static int[] effectIds;
    static GameState gameState;
    static Actor[] actors;
    static int actorCount;
    static int cooldown;

    // Steps the actor's AI script in aiData; returns false when the script does not run this tick.
    private boolean runScript(Actor actor) {
        // A flash pauses every script without counting state down.
        if (flashTimer > 0) {
            return false;
        }
        // While a dash is in progress (0x400000, set by opcodes 13 and 15 through 0x480000), the
        // countdown is zeroed, so the script runs on every call instead of waiting paletteIndex
        // calls.
        if ((actor.renderFlags & 0x400000) != 0) {
            actor.state = 0;
        }
        if ((actor.renderFlags & 0x34000) != 0) {
            return false;
        }
        if ((actor.renderFlags & 0x800000) != 0) {
            return false;
        }
        // state counts the calls left until the next run and is reloaded from paletteIndex. A
        // paletteIndex of 3 runs the script on every third call; 0 or less runs it on every call.
        actor.state--;
        if (actor.state > 0) {
            return false;
        }
        actor.state = actor.paletteIndex;
        byte[] data = aiData;
        // accY of 0 means no script is loaded. The start offset is read as a 16-bit entry at
        // angle*2 (angle 5 reads bytes 10 and 11), and accX restarts at 0. Jumps therefore only
        // set angle and zero accY.
        if (actor.accY == 0) {
            actor.accY = LzRecordStore.readShort(data, actor.angle << 1);
            actor.accX = 0;
        }
        boolean cont = true;
        while (cont) {
            int cp = actor.accY + actor.accX;
            // Each opcode starts at data[cp] and adds its length to accX when done. Opcodes that
            // leave cont true chain into the next opcode in the same tick. Those that clear it end
            // the tick. Bytes read straight from data are signed, so values above 127 read
            // negative.
            switch (data[cp]) {
                case 16: {
                    // defense must be nonzero, or the division throws ArithmeticException.
                    // Example: 30 of 120 gives 25, so a threshold byte of 25 passes and 24 does
                    // not.
                    int hpPct = actor.spawnDelay * 100 / actor.defense;
                    if (hpPct <= data[cp + 2]) {
                        actor.currentAction.sequence = data[cp + 3];
                        renderer.applyFrame(actor.currentAction, actor);
                    }
                    actor.accX += 4;
                    break;
                }
                case 17: {
                    int hpPct = actor.spawnDelay * 100 / actor.defense;
                    if (hpPct <= data[cp + 2]) {
                        if (data[cp + 7] != 0) {
                            actor.age = 22;
                            actor.renderFlags |= 0x800000;
                        }
                        if (data[cp + 6] != 0) {
                            actor.renderFlags &= LzRecordStore.invert(205915135);
                            actor.renderFlags &= ~0x80;
                            actor.mutateFlags &= ~0x18;
                            actor.statusFlags &= ~0x10;
                            actor.renderFlags |= data[cp + 6];
                        }
                        if (data[cp + 5] != 0) {
                            actor.angle = (short) data[cp + 5];
                            actor.accY = 0;
                            actor.accX = 0;
                        }
                        if (data[cp + 4] != 0) {
                            actor.currentAction.sequence = data[cp + 4];
                            renderer.applyFrame(actor.currentAction, actor);
                        }
                        if (data[cp + 3] != 0) {
                            actor.waitTicks = (short) data[cp + 3];
                            loadActorData(actor, actor.waitTicks);
                        }
                    }
                    // A jump at cp+5 is still followed by this +8, but accY is 0, so the next run
                    // reloads the script and zeroes accX.
                    actor.accX += 8;
                    cont = false;
                    break;
                }
                case 18: {
                    int hpPct = actor.spawnDelay * 100 / actor.defense;
                    int effectId = 20;
                    if (hpPct <= data[cp + 2]) {
                        // Variant 1 uses effect 21, variant 2 uses effect 22, and any other value
                        // keeps 20.
                        if (data[cp + 4] == 1) {
                            effectId = 21;
                        }
                        if (data[cp + 4] == 2) {
                            effectId = 22;
                        }
                        addProjectileEntry(actor,
                                actor.healTimer, actor.counter,
                                actor.savedRight, data[cp + 3], effectId);
                    }
                    actor.accX += 5;
                    cont = false;
                    break;
                }
                case 19: {
                    int hpPct = actor.spawnDelay * 100 / actor.defense;
                    if (hpPct <= data[cp + 2]) {
                        // The count is a signed byte, so a negative count spawns nothing.
                        int numProjs = data[cp + 3];
                        for (int p = 0; p < numProjs; p++) {
                            drawSprite(actor.lastFrame, data[cp + 4],
                                    actor.healTimer, actor.counter,
                                    actor.savedRight);
                        }
                        // With a zero in cp+4, the actor removes itself and accX stays on this
                        // opcode.
                        if (data[cp + 4] == 0) {
                            actor.renderFlags |= 0x2008000;
                            removeUnit(actor);
                            cont = false;
                            break;
                        }
                    }
                    actor.accX += 5;
                    cont = false;
                    break;
                }
                case 11: {
                    if ((actor.renderFlags & 0x500000) == 0) {
                        int arTileDx = data[cp + 2] * tileWidth;
                        int arXdist = Math.abs(
                                gameState.secondaryTask.healTimer - actor.healTimer);
                        int arRand = randomBelow(100);
                        // Flag 0x4000000 (set by opcode 14) forces the approach and skips both the
                        // chance roll and the reach test.
                        if ((actor.renderFlags & 0x4000000) != 0 ||
                                (arRand <= data[cp + 5] && arXdist <= arTileDx)) {

                            int arTileDxRng = data[cp + 3] * tileWidth;
                            int arTileDyRng = data[cp + 4] * tileHeight;
                            int arYdist = Math.abs(
                                    gameState.secondaryTask.counter - actor.counter);
                            // Inside range on both axes, the approach stops and the next opcode
                            // runs in the same tick. The break below skips the +6 at the end of
                            // the case, so accX is not advanced twice.
                            if (arXdist < arTileDxRng && arYdist < arTileDyRng) {
                                actor.renderFlags &= LzRecordStore.invert(786432);
                                actor.accX += 6;
                            } else {
                                // Bit 0 of savedRight is the facing, set to 1 when the target is
                                // to the right. The high nibble is kept for opcode 22.
                                if ((actor.healTimer - gameState.secondaryTask.healTimer) < 0) {
                                    actor.savedRight = (byte) ((actor.savedRight & 0xf0) | 1);
                                } else {
                                    actor.savedRight = (byte) ((actor.savedRight & 0xf0) | 0);
                                }
                                if (actor.shield > 0) {
                                    int arXstep;
                                    // arXsum is twice the x gap, so horizontal movement starts
                                    // once the gap exceeds half the x range.
                                    int arXsum = arXdist + Math.abs(gameState.secondaryTask.healTimer - actor.healTimer);
                                    if (arXsum > arTileDxRng ||
                                            (actor.renderFlags & 0x4000000) != 0) {
                                        // The horizontal step is capped at shield pixels per run.
                                        // A smaller gap is closed in one step.
                                        if (arXsum > actor.shield) {
                                            arXstep = gameState.secondaryTask.healTimer - actor.healTimer;
                                            if (arXstep < 0) {
                                                arXstep = -actor.shield;
                                            } else {
                                                arXstep = actor.shield;
                                            }
                                        } else {
                                            arXstep = gameState.secondaryTask.healTimer - actor.healTimer;
                                        }
                                        nudgeActor(actor, arXstep, 0);
                                    }
                                    arYdist = Math.abs(gameState.secondaryTask.counter - actor.counter);
                                    if (arYdist > arTileDyRng ||
                                            (actor.renderFlags & 0x4000000) != 0) {
                                        int arYoffset = gameState.secondaryTask.counter - actor.counter;
                                        // The vertical gap is split into arYdist/shield parts. An
                                        // offset of 40 with shield 8 gives 5 parts and a step of
                                        // 8. A gap below shield gives 0 parts, and the whole
                                        // offset is moved. shield is positive here, so the
                                        // division is defined.
                                        int arYstep = arYdist / actor.shield;
                                        if (arYstep > 0) {
                                            nudgeActor(actor, 0, arYoffset / arYstep);
                                        } else {
                                            nudgeActor(actor, 0, arYoffset);
                                        }
                                    }
                                }
                                // Directions 2 and 3 are the moving frames picked by the facing
                                // bit. Directions 0 and 1 are used after the idle count at the end
                                // of the method.
                                actor.currentAction.direction = 2 + (actor.savedRight & 1);
                                renderer.applyFrame(actor.currentAction, actor);
                                actor.renderFlags |= 0xc0000;
                                actor.bonus = 0;
                                actor.accX += 6;
                                cont = false;
                            }
                            break;
                        }
                        actor.renderFlags &= LzRecordStore.invert(786432);
                    }
                    actor.accX += 6;
                    break;
                }
                case 12: {
                    if ((actor.renderFlags & 0x400000) != 0) {
                        actor.accX += 5;
                        break;
                    }
                    int arTileDx = data[cp + 2] * tileWidth;
                    int arXdist = Math.abs(
                            gameState.secondaryTask.healTimer - actor.healTimer);
                    int arRand = randomBelow(100);
                    // With 0x100000 set, the roll is forced to 100, so a retreat only starts when
                    // the chance byte is 100 or more.
                    if ((actor.renderFlags & 0x100000) != 0) {
                        arRand = 100;
                    }
                    if (arRand > data[cp + 4] || arXdist > arTileDx) {
                        actor.renderFlags &= LzRecordStore.invert(1572864);
                        actor.accX += 5;
                        break;
                    }
                    if ((actor.healTimer - gameState.secondaryTask.healTimer) < 0) {
                        actor.savedRight = (byte) ((actor.savedRight & 0xf0) | 1);
                    } else {
                        actor.savedRight = (byte) ((actor.savedRight & 0xf0) | 0);
                    }
                    int arTileDxRng = data[cp + 3] * tileWidth;
                    int arXstep;
                    if (actor.shield > 0) {
                        if (arXdist < arTileDxRng) {
                            // Moves away from the target: a step of shield pixels away from the
                            // target's side, or the whole gap again when the gap is no larger than
                            // shield.
                            if (arXdist > actor.shield) {
                                arXstep = gameState.secondaryTask.healTimer - actor.healTimer;
                                if (arXstep > 0) {
                                    arXstep = -actor.shield;
                                } else {
                                    arXstep = actor.shield;
                                }
                            } else {
                                arXstep = -(gameState.secondaryTask.healTimer - actor.healTimer);
                            }
                            nudgeActor(actor, arXstep, 0);
                            actor.currentAction.direction = 2 + (actor.savedRight & 1);
                            renderer.applyFrame(actor.currentAction, actor);
                            actor.renderFlags |= 0x180000;
                            actor.bonus = 0;
                        } else {
                            actor.renderFlags &= LzRecordStore.invert(1048576);
                        }
                    }
                    actor.accX += 5;
                    cont = false;
                    break;
                }
                case 13: {
                    if ((actor.renderFlags & 0x100000) != 0) {
                        actor.accX += 5;
                        break;
                    }
                    if (randomBelow(100) > data[cp + 3] &&
                            (actor.renderFlags & 0x400000) == 0) {
                        actor.accX += 5;
                        break;
                    }
                    // Indexed by the facing bit. Bit 1 gives +2, so the dash covers twice shield
                    // (or twice the byte at cp+4) per run.
                    int[] arXoffset = new int[]{-2, 2};
                    int hpPct;
                    if ((actor.renderFlags & 0x40) != 0) {
                        // With 0x40 set, mirror is compared against the threshold instead of the
                        // health percentage, and the facing is left as it is.
                        hpPct = actor.mirror;
                    } else {
                        hpPct = actor.spawnDelay * 100 / actor.defense;
                    }
                    // While 0x400000 is set, the chance and threshold tests are skipped and the
                    // actor dashes on every run.
                    if ((actor.renderFlags & 0x400000) != 0) {
                        if (data[cp + 4] > 0) {
                            actor.healTimer += data[cp + 4]
                                    * arXoffset[actor.savedRight & 1];
                        } else {
                            actor.healTimer += actor.shield
                                    * arXoffset[actor.savedRight & 1];
                        }
                        actor.currentAction.direction = 2 + (actor.savedRight & 1);
                        renderer.applyFrame(actor.currentAction, actor);
                        actor.renderFlags |= 0x480000;
                        actor.bonus = 0;
                        if ((actor.savedRight & 1) != 0) {
                            // Once the actor is more than 32 px past the camera bound, it is reset
                            // in place if debuffTimer is positive, otherwise it is removed.
                            if (actor.healTimer > camera.boundRight + 32) {
                                if (actor.debuffTimer > 0) {
                                    actor.rangeMax = actor.rangeMin;
                                    actor.renderFlags &= LzRecordStore.invert(33554432);
                                    actor.renderFlags |= 0x8000;
                                    actor.statusFlags |= 1;
                                    actor.age = 0;
                                    actor.currentAction.direction = 0 + (actor.savedRight & 1);
                                    renderer.applyFrame(actor.currentAction, actor);
                                } else {
                                    removeUnit(actor);
                                }
                            }
                        } else if (actor.healTimer < camera.boundLeft - 32) {
                            if (actor.debuffTimer > 0) {
                                actor.rangeMax = actor.rangeMin;
                                actor.renderFlags &= LzRecordStore.invert(33554432);
                                actor.renderFlags |= 0x8000;
                                actor.statusFlags |= 1;
                                actor.age = 0;
                                actor.currentAction.direction = 0 + (actor.savedRight & 1);
                                renderer.applyFrame(actor.currentAction, actor);
                            } else {
                                removeUnit(actor);
                            }
                        }
                        cont = false;
                    } else if (hpPct <= data[cp + 2]) {
                        actor.renderFlags |= 0x480000;
                        if ((actor.renderFlags & 0x40) == 0) {
                            if ((actor.healTimer - gameState.secondaryTask.healTimer) < 0) {
                                actor.savedRight = (byte) ((actor.savedRight & 0xf0) | 0);
                            } else {
                                actor.savedRight = (byte) ((actor.savedRight & 0xf0) | 1);
                            }
                        }
                    }
                    actor.accX += 5;
                    break;
                }
                case 14: {
                    int arTileDxRng = data[cp + 2] * tileWidth;
                    int arXdist = Math.abs(
                            gameState.secondaryTask.healTimer - actor.healTimer);
                    if (arXdist < arTileDxRng) {
                        actor.renderFlags |= 0x4000000;
                    }
                    actor.accX += 3;
                    break;
                }
                case 21: {
                    if ((actor.renderFlags & 0x540000) != 0) {
                        actor.accX += 3;
                        break;
                    }
                    actor.bonus = 0;
                    int arTileDxRng = data[cp + 2] * tileWidth;
                    if ((actor.savedRight & 1) == 0) {
                        // Patrols horizontally between buffTimer minus and plus the range. Turning
                        // assigns the whole byte, which also clears the nibble used by opcode 22.
                        if (actor.healTimer <= actor.buffTimer - arTileDxRng) {
                            actor.savedRight = 1;
                        } else {
                            nudgeActor(actor, -actor.shield, 0);
                        }
                    } else if (actor.healTimer >= actor.buffTimer + arTileDxRng) {
                        actor.savedRight = 0;
                    } else {
                        nudgeActor(actor, -actor.shield, 0);
                    }
                    actor.renderFlags |= 0x80000;
                    actor.currentAction.direction = 2 + (actor.savedRight & 1);
                    renderer.applyFrame(actor.currentAction, actor);
                    actor.accX += 3;
                    cont = false;
                    break;
                }
                case 22: {
                    if ((actor.renderFlags & 0x540000) != 0) {
                        actor.accX += 3;
                        break;
                    }
                    actor.bonus = 0;
                    int arTileDyRng = data[cp + 2] * tileHeight;
                    // A high nibble of 0x10 moves up (counter decreasing) until origin minus
                    // range, then switches to 0x20. Otherwise it moves down until origin plus
                    // range. The facing nibble is kept.
                    if ((actor.savedRight & 0xf0) == 0x10) {
                        if (actor.counter <= actor.patrolOriginY - arTileDyRng) {
                            actor.savedRight = (byte) ((actor.savedRight & 0xf) + 0x20);
                        } else {
                            nudgeActor(actor, 0, -actor.shield);
                        }
                    } else if (actor.counter >= actor.patrolOriginY + arTileDyRng) {
                        actor.savedRight = (byte) ((actor.savedRight & 0xf) + 0x10);
                    } else {
                        nudgeActor(actor, 0, actor.shield);
                    }
                    actor.renderFlags |= 0x80000;
                    actor.currentAction.direction = 2 + (actor.savedRight & 1);
                    renderer.applyFrame(actor.currentAction, actor);
                    actor.accX += 3;
                    cont = false;
                    break;
                }
                case 32: {
                    if ((actor.renderFlags & 0x400000) == 0) {
                        // While score stays at 0 or above, accX is not advanced, so this opcode
                        // repeats on each run and moves by exp and gold each time. A score of 3
                        // gives four moves before the script moves on. The values come from opcode
                        // 31.
                        actor.score--;
                        actor.healTimer += actor.exp;
                        actor.counter += actor.gold;
                        actor.renderFlags |= 0x80000;
                        actor.bonus = 0;
                        actor.currentAction.direction = 2 + (actor.savedRight & 1);
                        renderer.applyFrame(actor.currentAction, actor);
                        cont = false;
                        if (actor.score < 0) {
                            actor.exp = 0;
                            actor.gold = 0;
                            actor.accX += 2;
                        }
                        // With action flag 4, the actor's box is built from its saved offsets,
                        // kept in the canvas fields and passed to resolveCollision.
                        if ((actor.currentAction.flags & 4) != 0) {
                            boundLeft = actor.healTimer + actor.savedOffsetX;
                            pendingAction = actor.healTimer + actor.savedOffsetY;
                            boundTop = actor.counter + actor.savedLeft;
                            boundBottom = actor.counter + actor.savedTop;
                            resolveCollision(actor, boundLeft, boundTop,
                                    pendingAction, boundBottom, false, false);
                        }
                        break;
                    }
                    actor.accX += 2;
                    cont = false;
                    break;
                }
                case 41: {
                    // The cooldown drops on every run, even when nothing triggers. Once it reaches
                    // 0 or below, a trigger resets it to dirX, so with dirX 10 it fires at most
                    // once in 10 runs.
                    actor.dirY--;
                    // The half sizes are read through toUnsignedByte. The chance and rage bytes
                    // are signed.
                    int arHalfW = LzRecordStore.toUnsignedByte(data[cp + 2]);
                    int arHalfH = LzRecordStore.toUnsignedByte(data[cp + 3]);
                    if (overlapsRect(actor.healTimer - arHalfW,
                            actor.counter - arHalfH,
                            actor.healTimer + arHalfW,
                            actor.counter + arHalfH,
                            gameState.secondaryTask)
                            && randomBelow(100) < data[cp + 4]
                            && actor.dirY <= 0) {
                        actor.dirY = actor.dirX;
                        actor.bonus = 0;
                        actor.rage = data[cp + 5];
                        updateUnitAction(actor, 0);
                    }
                    actor.accX += 6;
                    cont = false;
                    break;
                }
                // Same as opcode 13 without the threshold or the dash length byte. cp+2 is the
                // chance.
                case 15: {
                    if ((actor.renderFlags & 0x100000) != 0) {
                        actor.accX += 3;
                        break;
                    }
                    if (randomBelow(100) > data[cp + 2] &&
                            (actor.renderFlags & 0x400000) == 0) {
                        actor.accX += 3;
                        break;
                    }
                    int[] arXoffset = new int[]{-2, 2};
                    if ((actor.renderFlags & 0x400000) != 0) {
                        actor.healTimer += actor.shield
                                * arXoffset[actor.savedRight & 1];
                        actor.currentAction.direction = 2 + (actor.savedRight & 1);
                        renderer.applyFrame(actor.currentAction, actor);
                        actor.renderFlags |= 0x480000;
                        actor.bonus = 0;
                        if ((actor.savedRight & 1) != 0) {
                            if (actor.healTimer > camera.boundRight + 32) {
                                if (actor.debuffTimer > 0) {
                                    actor.rangeMax = actor.rangeMin;
                                    actor.renderFlags &= LzRecordStore.invert(33554432);
                                    actor.renderFlags |= 0x8000;
                                    actor.statusFlags |= 1;
                                    actor.age = 0;
                                    actor.currentAction.direction = 0 + (actor.savedRight & 1);
                                    renderer.applyFrame(actor.currentAction, actor);
                                } else {
                                    removeUnit(actor);
                                }
                            }
                        } else if (actor.healTimer < camera.boundLeft - 32) {
                            if (actor.debuffTimer > 0) {
                                actor.rangeMax = actor.rangeMin;
                                actor.renderFlags &= LzRecordStore.invert(33554432);
                                actor.renderFlags |= 0x8000;
                                actor.statusFlags |= 1;
                                actor.age = 0;
                                actor.currentAction.direction = 0 + (actor.savedRight & 1);
                                renderer.applyFrame(actor.currentAction, actor);
                            } else {
                                removeUnit(actor);
                            }
                        }
                        actor.accX += 3;
                        cont = false;
                        break;
                    }
                    // A positive global cooldown blocks starting a new dash. A dash already
                    // running was handled above and is not affected.
                    if (cooldown > 0) {
                        actor.accX += 3;
                        break;
                    }
                    actor.renderFlags |= 0x480000;
                    if ((actor.renderFlags & 0x40) == 0) {
                        if ((actor.healTimer - gameState.secondaryTask.healTimer) < 0) {
                            actor.savedRight = (byte) ((actor.savedRight & 0xf0) | 0);
                        } else {
                            actor.savedRight = (byte) ((actor.savedRight & 0xf0) | 1);
                        }
                    }
                    actor.accX += 3;
                    break;
                }
                case 31: {
                    if ((actor.renderFlags & 0x400000) != 0) {
                        actor.accX += 5;
                        break;
                    }
                    // Sets the velocity and run count read by opcode 32. It is skipped during a
                    // dash.
                    actor.exp = data[cp + 2];
                    actor.gold = data[cp + 3];
                    actor.score = data[cp + 4];
                    actor.bonus = 0;
                    actor.accX += 5;
                    cont = false;
                    break;
                }
                case 2: {
                    // Jumps to the script numbered by the unsigned byte. Zeroing accY makes the
                    // next run reload from the offset table.
                    actor.angle = (short) LzRecordStore.toUnsignedByte(data[cp + 2]);
                    actor.accY = 0;
                    actor.accX = 0;
                    cont = false;
                    break;
                }
                case 42: {
                    // Four unsigned bytes. This ends the tick.
                    actor.velX = LzRecordStore.toUnsignedByte(data[cp + 2]);
                    actor.velY = LzRecordStore.toUnsignedByte(data[cp + 3]);
                    actor.posY = LzRecordStore.toUnsignedByte(data[cp + 4]);
                    actor.posX = LzRecordStore.toUnsignedByte(data[cp + 5]);
                    actor.accX += 6;
                    cont = false;
                    break;
                }
                case 35: {
                    // Same as opcode 41 without the area test.
                    actor.dirY--;
                    if (randomBelow(100) < data[cp + 2] && actor.dirY <= 0) {
                        actor.dirY = actor.dirX;
                        actor.bonus = 0;
                        actor.rage = data[cp + 3];
                        updateUnitAction(actor, 0);
                    }
                    actor.accX += 4;
                    cont = false;
                    break;
                }
                case 36: {
                    // A platform boundTop tiles wide and boundBottom tiles high. It moves by exp
                    // and gold for a 16-bit count of runs through opcode 37. The rectangle is
                    // registered only while the effect table has room, and its entry is kept in
                    // mana.
                    actor.boundLeft = 0;
                    actor.boundRight = 0;
                    actor.boundTop = data[cp + 2];
                    actor.boundBottom = data[cp + 3];
                    actor.exp = data[cp + 4];
                    actor.gold = data[cp + 5];
                    actor.score = LzRecordStore.readShort(data, cp + 6);
                    if (effectCapacity < effectIds.length) {
                        actor.mana = addEntry(actor.healTimer, actor.counter,
                                actor.healTimer + actor.boundTop * tileWidth,
                                actor.counter + actor.boundBottom * tileHeight);
                    }
                    cont = false;
                    actor.accX += 8;
                    break;
                }
                case 37: {
                    actor.score--;
                    if (actor.score >= 0) {
                        int bninterval = actor.healTimer;
                        int bnmaxInterval = actor.counter;
                        int bnstep = actor.healTimer + actor.boundTop * tileWidth + 32;
                        int bnmaxStep = actor.counter + actor.boundBottom * tileHeight + 32;
                        // Carries every other actor whose position lies in the platform rectangle
                        // grown 32 px right and down. Actors with any 0xa000 flag, or with none of
                        // 0x5f, are skipped. Passengers move by the same delta as the platform.
                        for (int bncount = actorCount; bncount > 0; bncount--) {
                            Actor bntarget;
                            if ((bntarget = actors[actorCount - bncount]) == actor
                                    || (bntarget.renderFlags & 0xa000) != 0
                                    || (bntarget.renderFlags & 0x5f) == 0
                                    || bntarget.healTimer < bninterval
                                    || bntarget.counter < bnmaxInterval
                                    || bntarget.healTimer > bnstep
                                    || bntarget.counter > bnmaxStep) {
                                continue;
                            }
                            bntarget.healTimer += actor.exp;
                            bntarget.counter += actor.gold;
                        }
                        actor.healTimer += actor.exp;
                        actor.counter += actor.gold;
                        updateBounds(actor.mana, actor.healTimer, actor.counter,
                                actor.healTimer + actor.boundTop * tileWidth,
                                actor.counter + actor.boundBottom * tileHeight);
                        cont = false;
                        break;
                    }
                    // When the count runs out, the rectangle's slot is cleared, score is zeroed
                    // and the script moves past this opcode.
                    clearUnitSlots(actor.mana);
                    actor.score = 0;
                    actor.accX += 2;
                    cont = false;
                    break;
                }
                case 50: {
                    stopActor(actor);
                    actor.accX += 2;
                    cont = false;
                    break;
                }
                // Restarts the loaded script at its first opcode. accY is unchanged, so no reload
                // happens.
                case 127: {
                    actor.accX = 0;
                    cont = false;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // bonus counts the runs since the actor last moved. Moving opcodes reset it. After 6 idle
        // runs, unless a 0x880000 bit is set, the standing frame 0 or 1 is shown.
        actor.bonus++;
        if (actor.bonus >= 6 && (actor.renderFlags & 0x880000) == 0) {
            actor.currentAction.direction = 0 + (actor.savedRight & 1);
            renderer.applyFrame(actor.currentAction, actor);
        }
        return true;
    }
}
