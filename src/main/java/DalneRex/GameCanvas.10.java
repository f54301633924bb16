package DalneRex;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import nokia20.FramePacer;
import nokia20.LzRecordStore;
import nokia20.ScreenHelper;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {

    // <editor-fold defaultstate="collapsed" desc="游戏常量">
    public static final int MAX_STAGE_LEVEL;
    // </editor-fold>

    static int[][] regions;

    static int[] effectIds;

    static int[] effectKind;

    static int effectCapacity;

    static General gameState;

    static ActionScriptRunner renderer;

    static TileMap camera;

    public static int frameTick;

    static Actor[] actors;

    static int actorCount;

    static Actor heldActor;

    static int regionCount;

    static byte[] buffer;

    static int[] effectTimers;

    int tileHeight;

    int tileWidth;

    static int[] effectFrame;

    static SavedState[] effects;

    int lastKey3;

    int frameCounter;

    int cameraY;

    int menuY;

    static int currentKey;

    int lastKey2;

    int focusIndex;

    static int cooldown;

    int flashTimer;

    static int randomSeed;

    static int coinTotal;

    static final byte[] fontBytes;

    static int delayFrames;

    static final byte[] dirTableY;

    int focusY;

    static LzRecordStore recordStore = new LzRecordStore();

    int bonusTimer;

    int focusX;

    int[] itemStates;

    int pendingAction;
    public boolean exitOnQuit;

    private void reloadAiData() {
        GameCanvas.loadAiData();
    }

    /** 处理单位的隐藏与重生计时 */
    private static boolean advanceActor(Actor o) {
        // Returns true when hiding or respawning uses up the actor's frame. Actors with offsetX 0,
        // or without any bit of renderFlags 0xe, never take part.
        if (o.offsetX == 0) {
            return false;
        }
        if ((o.renderFlags & 0xe) == 0) {
            return false;
        }
        // This is the respawn step: position, timers and spawnDelay are restored from the saved
        // fields. 2129920 is 0x200000|0x8000. It returns true even when offsetX is negative and
        // nothing is restored.
        if ((o.renderFlags & 0x200000) != 0) {
            if (o.offsetX > 0) {
                o.offsetY = o.offsetX;
                o.rangeMax = o.rangeMin;
                o.statusFlags &= LzRecordStore.invert(1);
                o.renderFlags &= LzRecordStore.invert(2129920);
                o.savedRight = o.attackType;
                o.healTimer = o.buffTimer;
                o.counter = o.debuffTimer;
                o.accX = 0;
                if ((o.renderFlags & 8) == 0) {
                    o.spawnDelay = o.defense;
                }
                // The mask -65536 covers the upper 16 flag bits, so only the low 16 bits survive
                // respawn.
                o.renderFlags = o.renderFlags & LzRecordStore.invert(-65536);
                o.currentAction.flags &= LzRecordStore.invert(1);
                o.currentAction.frameIndex = 0 + (o.savedRight & 1);
                renderer.runActions(o.currentAction, o);
            }
            return true;
        }
        // When the hidden countdown reaches 0, only 0x200000 is set, so the respawn runs on the
        // next frame.
        if ((o.statusFlags & 1) != 0) {
            o.offsetY--;
            if (o.offsetY <= 0) {
                o.statusFlags &= LzRecordStore.invert(1);
                o.renderFlags |= 0x200000;
                return true;
            }
        }
        return false;
    }

    private boolean updateCombatState(Actor actorA) {
        Actor o = actorA;
        boolean flag2 = false;
        // Runs only while 0x10000 or 0x800000 is set, and a bit of renderFlags 7 or mutateFlags 4
        // is present. Returns true when it handled the actor.
        if ((o.renderFlags & 0x810000) == 0) {
            return false;
        } else if ((o.renderFlags & 7) == 0 && (o.mutateFlags & 4) == 0) {
            return false;
        } else {
            if ((o.renderFlags & 2) != 0 || (o.mutateFlags & 4) != 0) {
                heldActor = o;
            }
            if ((o.mutateFlags & 4) != 0) {
                o.age = 0;
            }
            o.renderFlags = o.renderFlags & LzRecordStore.invert(131072);
            o.extraFlags = 0;
            o.renderFlags |= 0x8000000;
            o.mutateFlags = o.mutateFlags & LzRecordStore.invert(268435456);
            o.moveCounter = 0;
            o.stateTime = 0;
            // Age 22 or above without 0x10000 is clamped to 21 with hp 21, so the push below runs
            // for ages 21 down to 18.
            if (o.age >= 22 && (o.renderFlags & 0x10000) == 0) {
                o.hp = 21;
                o.age = 21;
                o.renderFlags |= 0x810000;
                if ((o.renderFlags & 3) != 0) {
                    o.currentAction.frameIndex = 6 + (o.savedRight & 1);
                }
            }
            if ((o.renderFlags & 0x10000) != 0) {
                o.renderFlags |= 0x800000;
                flag2 = true;
                if ((o.statusFlags & 0x10) != 0 && (o.renderFlags & 1) != 0) {
                    // mirror is lowered before the drop, so the dropped item carries one less.
                    o.mirror -- ;
                    handleGrab(o, 0);
                }
                if (o.age >= 18 && o.age <= 22) {
                    // This reads as (age + 2) & 3, because + binds tighter than &. Age 20 gives
                    // index 2, age 19 gives 1, age 21 gives 3, and ages 18 and 22 both give 0.
                    int n = o.age + 2 & 3;
                    byte byte0 = dirTableY[n];
                    int k = fontBytes[n];
                    if ((o.savedRight & 1) != 0) {
                        tryMoveActor(o, k, byte0);
                    } else {
                        tryMoveActor(o, -k, byte0);
                    }
                } else if (o.spawnDelay <= 0) {
                    o.age = 0;
                }
                // Once age drops below 0, the 0x10000 phase ends and age stays at -1 until hp runs
                // out.
                o.age -- ;
                if (o.age < 0) {
                    o.renderFlags = o.renderFlags & LzRecordStore.invert(65536);
                    o.age = -1;
                    flag2 = true;
                }
            } else if (o.spawnDelay <= 0) {
                onActorDefeated(o);
                return true;
            }
            o.hp -- ;
            // hp reaching 0 ends the state and releases heldActor. 8388608 is 0x800000.
            if (o.hp <= 0) {
                if ((o.renderFlags & 2) != 0 || (o.mutateFlags & 4) != 0) {
                    heldActor = null;
                }
                if (o.age < 0) {
                    if ((o.renderFlags & 1) != 0) {
                        gameState.xpPenalty = 15;
                        o.statusFlags |= 4;
                    }
                    o.age = 0;
                }
                o.hp = 0;
                o.renderFlags = o.renderFlags & LzRecordStore.invert(8388608);
                if ((o.renderFlags & 2) != 0 && !flag2 && (gameState.secondaryTask.renderFlags & 0x40000000) == 0) {
                    int l = o.velX;
                    int l1 = o.velY;
                    // posY is compared with randomBelow(100) as a percentage. The box spans velX
                    // by velY around (healTimer, counter).
                    if (overlapsRect(o.healTimer - l, o.counter - l1, o.healTimer + l, o.counter + l1, gameState.secondaryTask) && randomBelow(100) < o.posY) {
                        o.bonus = 0;
                        o.rage = o.posX;
                        updateUnitAction(o, 0);
                        o.statusFlags |= 0x404;
                    }
                }
                if ((o.statusFlags & 0x400) == 0) {
                    o.currentAction.frameIndex = 0 + (o.savedRight & 1);
                    // 8519680 is 0x800000|0x20000.
                    o.renderFlags = o.renderFlags & LzRecordStore.invert(8519680);
                }
            }
            if ((o.mutateFlags & 4) == 0) {
                renderer.runActions(o.currentAction, o);
            }
            return true;
        }
    }

    private boolean updateActorPhase(Actor actorA) {
        Actor o = actorA;
        if ((o.renderFlags & 0x200000) != 0) {
            return false;
        }
        // For bit 8, 0x2000 is set every fourth tick from 40 frames left and every second tick
        // from 20. The unit is removed at 0.
        if ((o.renderFlags & 8) != 0 && o.offsetY > 0) {
            o.offsetY--;
            if (o.offsetY <= 0x28) {
                o.renderFlags = o.renderFlags & ~0x2000;
                if (o.offsetY <= 0x14) {
                    if ((frameTick & 1) == 0) {
                        o.renderFlags |= 0x2000;
                    }
                } else if ((frameTick & 3) == 0) {
                    o.renderFlags |= 0x2000;
                }
            }
            if (o.offsetY <= 0) {
                removeUnit(o);
                return false;
            }
            return false;
        } else if ((o.renderFlags & 0x2000000) != 0 && (o.renderFlags & 0x1000000) == 0) {
            renderer.runActions(o.currentAction, o);
            if ((o.currentAction.flags & 1) != 0) {
                if ((o.renderFlags & 2) != 0) {
                    addScore(o.nextFrame);
                    gameState.exp += o.boundHeight;
                    if (o.nextFrame > 0 || o.boundHeight > 0) {
                        gameState.mapY++;
                        gameState.age++;
                        gameState.attackRange++;
                        gameState.spouse++;
                        // debt keeps the highest value spouse has reached.
                        if (gameState.debt < gameState.spouse) {
                            gameState.debt = gameState.spouse;
                        }
                        gameState.mother = 75;
                    }
                }
                if ((o.renderFlags & 0x800) != 0 && (o.renderFlags & 0x10000000) == 0) {
                    o.renderFlags = o.renderFlags & LzRecordStore.invert(33554432);
                    registerTalkActor(o, o.moveSpeed);
                }
                if (gameState.charm > 0 && gameState.mapY >= gameState.charm) {
                    registerTalkActor(o, gameState.wisdom);
                }
                // With offsetX > 0 and neither 0x10 nor 0x40, the actor enters the hidden
                // countdown run by advanceActor instead of being removed.
                if (o.offsetX > 0 && (o.renderFlags & 0x50) == 0) {
                    o.rangeMax = o.rangeMin;
                    o.renderFlags = o.renderFlags & LzRecordStore.invert(33554432);
                    o.renderFlags |= 0x8000;
                    o.statusFlags |= 1;
                    o.age = 0;
                    o.currentAction.frameIndex = 0 + (o.savedRight & 1);
                    renderer.runActions(o.currentAction, o);
                } else {
                    o.renderFlags |= 0x1000000;
                }
            }
            return true;
        } else if ((o.renderFlags & 0x1000000) != 0) {
            removeUnit(o);
            return true;
        } else if (o.rangeMin == 0) {
            return false;
        } else {
            o.rangeMax--;
            if (o.rangeMax <= 0) {
                o.renderFlags |= 0x2000000;
                if ((o.renderFlags & 0xc) != 0) {
                    o.currentAction.frameIndex = 1;
                } else {
                    o.currentAction.frameIndex = 8 + (o.savedRight & 1);
                }
                renderer.runActions(o.currentAction, o);
                return true;
            }
            return false;
        }
    }

    /** 移动(dx,dy)距离
     * @return 是否完成移动
     */
    private int tryMoveActor(Actor a, int dx, int dy) {
        Actor a2;
        // Returns 1 when (dx, dy) was applied and 0 otherwise.
        int aPart = 1;
        int newY;
        // With mutateFlags 0x10000000, the target y is pinned to groundY for every check, only x
        // is tested against tiles, and dy is still added.
        if ((a.mutateFlags & 0x10000000) != 0) {
            aPart = 0;
            newY = a.groundY;
        } else {
            newY = a.counter + dy;
        }
        int newX = a.healTimer + dx;

        // Status bit 0x200 applies the move with no region, bound, actor or tile check.
        if ((a.statusFlags & 0x200) != 0) {
            a.healTimer += dx;
            a.counter += dy;
            return 1;
        }

        // 已在区域内的单位不能移出该区域
        if (effectCapacity > 0) {
            for (int i = 0; i < effectCapacity; i++) {
                int sx1 = effectIds[i], sy1 = effectFrame[i],
                        sx2 = effectTimers[i], sy2 = effectKind[i];
                if (a.healTimer > sx1 && a.counter > sy1 && a.healTimer < sx2 && a.counter < sy2) {
                    if (newX <= sx1 || newX >= sx2 || newY <= sy1 || newY >= sy2) {
                        return 0;
                    }
                }
            }
        }

        // Bounds and actor collision apply only if renderFlags has a bit of 0x100003. Other actors
        // block only if they have 0x100 and lack 0x8000.
        if ((a.renderFlags & 0x100003) != 0) {
            // 到达边界
            if (newX < camera.boundLeft || newX > camera.boundRight || newY < camera.boundTop || newY > camera.boundBottom) {
                return 0;
            }
            for (int i = actorCount - 1; i >= 0; i--) {
                a2 = actors[i];
                if ((a2.renderFlags & 0x100) != 0 && (a2.renderFlags & 0x8000) == 0) {
                    if (aPart == 0) {
                        int tempBoundUp = newY - a.currentAction.anchorOffset;
                        int tempBoundDown = newY;
                        if (overlapsRect(newX + a.boundLeft, tempBoundUp, newX + a.boundTop, tempBoundDown, a2)) {
                            return 0;
                        }
                    } else {
                        int yBoundTop = newY + a.hitFlags;
                        int yBoundBottom = newY + a.guard;
                        if (overlapsVertically(yBoundTop, yBoundBottom, a2)) {
                            int xBoundLeft = newX + a.boundLeft;
                            int yBoundLeft = newY + a.boundRight;
                            int xBoundRight = newX + a.boundTop;
                            int yBoundRight = newY + a.boundBottom;
                            if (overlapsRect(xBoundLeft, yBoundLeft, xBoundRight, yBoundRight, a2)) {
                                return 0;
                            }
                        }
                    }
                }
            }
        }

        // Only the tile probe is capped at 16 from the current x; the full dx is still applied.
        // With dx = 40, the tile at x+16 is tested and the actor moves 40.
        if (aPart == 0) {
            if (dx >= 0x10) {
                newX = a.healTimer + 0x10;
            } else if (dx <= -0x10) {
                newX = a.healTimer - 0x10;
            }
            if (tileAt(newX, newY) == 0) {
                a.healTimer += dx;
            }
            a.counter += dy;
            return 1;
        }
        // Both probe offsets are capped at 16, but the full dx and dy are added on success.
        if (dx >= 16) {
            newX = a.healTimer + 16;
        } else if (dx <= -16) {
            newX = a.healTimer - 16;
        }
        if (dy >= 16) {
            newY = a.counter + 16;
        } else if (dy <= -16) {
            newY = a.counter - 16;
        }

        // Both newY and newY + hitFlags must be on tiles of 0 or below.
        if (tileAt(newX, newY) <= 0 && tileAt(newX, newY + a.hitFlags) <= 0) {
            a.healTimer += dx;
            a.counter += dy;
            return 1;
        }

        // The sidestep is tried only for pure horizontal moves. It may shift counter by 8 and
        // still returns 0, so callers see a blocked move.
        if (dy != 0) {
            return 0;
        }
        // 横向受阻时，尝试上下错开8点绕过障碍
        int curX = a.healTimer;
        int curY = a.counter;

        if (dx < 0) {
            int neighborRightTopY = curY - 16 + a.hitFlags;
            int neighborRightTopTile = tileAt(curX, neighborRightTopY);
            if (neighborRightTopTile > 0) {
                if (tileAt(curX, curY + 0x10) == 0) {
                    a.counter += 8;
                }
            } else if (tileAt(curX, curY - 8 + a.hitFlags) == 0) {
                a.counter -= 8;
            }
        } else {
            if (dx > 0) {
                int neighborLeftTopY = curY + 0x10;
                int neighborLeftTopTile = tileAt(curX, neighborLeftTopY);
                if (neighborLeftTopTile > 0) {
                    if (tileAt(curX, curY - 0x10) == 0) {
                        a.counter -= 8;
                    }
                } else if (tileAt(curX, curY + 8) == 0) {
                    a.counter += 8;
                }
            }
        }

        return 0;
    }

    private void clearActors() {
        // Expects actors to have at least 256 slots.
        for (int i = 255; i >= 0; i--) {
            clearUnitSlots(actors[i]);
        }
        actorCount = 0;
    }

    /** 放下举着的物件，或举起找到的物件
     * @param a
     * @param flag
     */
    private void handleGrab(Actor a, int flag) {
        // flag 0 with a held item drops it. Any other call tries a pickup.
        if ((a.statusFlags & 0x10) != 0 && flag == 0) {
            a.statusFlags = a.statusFlags & LzRecordStore.invert(16);
            // Drops happen only for animId above 40, the ids 43 to 45 set on pickup. The shield
            // changes undo the pickup ones, so a pickup followed by a drop leaves shield
            // unchanged.
            if (a.currentAction.animId > 40) {
                int i = a.lifetime;
                if (i == 20 || i == 22) {
                    a.shield -= 2;
                } else {
                    a.shield += 2;
                }
                a.currentAction.animId = 3;
                renderer.runActions(a.currentAction, a);
                a.cooldown = 1;
                addProjectileEntry(a, a.healTimer, a.counter, a.savedRight, a.mirror, i);
            }
        } else {
            int i = findDefenderIndex(a);
            if (i >= 0 && actors[i].mirror > 0) {
                a.lifetime = actors[i].currentAction.animId;
                a.statusFlags |= 0x10;
                if (actors[i].currentAction.animId == 20) {
                    a.currentAction.animId = 43;
                    a.cooldown = 2;
                    a.shield += 2;
                } else if (actors[i].currentAction.animId == 21) {
                    a.currentAction.animId = 44;
                    a.cooldown = 3;
                    a.shield -= 2;
                } else if (actors[i].currentAction.animId == 22) {
                    a.currentAction.animId = 45;
                    a.cooldown = 2;
                    a.shield += 2;
                }
                renderer.runActions(a.currentAction, a);
                // actors[i] is read before removeUnitAt(i).
                a.mirror = actors[i].mirror;
                removeUnitAt(i);
            }
        }
    }

    /** 单位倒下：放下举着的物件、播放倒下动画，并处理玩家命数或掉落
     * @param a
     */
    private void onActorDefeated(Actor a) {
        // A carried item is dropped with mirror - 1, matching the decrement in updateCombatState.
        if ((a.statusFlags & 0x10) != 0) {
            a.statusFlags = a.statusFlags & LzRecordStore.invert(16);
            int k = a.lifetime;
            if ((a.renderFlags & 0x80) != 0) {
                addProjectileEntry(a, a.healTimer, a.counter, a.savedRight, a.mirror - 1, k);
            } else if ((a.mutateFlags & 8) != 0) {
                addProjectileEntry(a, a.healTimer, a.counter, a.savedRight, a.mirror - 1, k);
            } else {
                addProjectileEntry(a, a.healTimer, a.counter, a.savedRight, a.mirror - 1, k);
            }
        }
        if ((a.renderFlags & 2) != 0 || (a.mutateFlags & 4) != 0) {
            heldActor = null;
        }
        // 10682368 is 0xA30000. Setting 0x2000000 hands the actor to the dying phase in
        // updateActorPhase.
        a.renderFlags = a.renderFlags & LzRecordStore.invert(10682368);
        a.renderFlags |= 0x2000000;
        if ((a.renderFlags & 4) != 0) {
            a.currentAction.frameIndex = 2;
        } else {
            a.currentAction.frameIndex = 8 + (a.savedRight & 1);
        }
        renderer.runActions(a.currentAction, a);
        if ((a.renderFlags & 1) != 0) {
            gameState.routeLength++;
            gameState.status--;
            int l;
            // When status goes below 0 it is clamped to 0, resetIdle runs, and the delay is 1000
            // instead of 70.
            if (gameState.status < 0) {
                gameState.status = 0;
                resetIdle();
                l = 1000;
            } else {
                l = 70;
            }
            delayFrames = l;
        } else if (randomBelow(100) < a.keyState[0]) {
            addEntityEntry(a, a.keyState[1], a.healTimer, a.counter);
        }
    }

    /**
     * 更新場景物件
     */
    private void updateActors() {
        Actor o = gameState.secondaryTask;

        if ((o.renderFlags & 0x4000) != 0) {
            return;
        }

        // While horses > 0, wageRate counts down. At 0 the talk fires and no actor updates this
        // frame.
        if (gameState.horses > 0) {
            gameState.wageRate--;
            if (gameState.wageRate <= 0) {
                gameState.wageRate = 0;
                registerTalkActor(gameState.secondaryTask, gameState.horses);
                return;
            }
        }

        // A nonzero maxHp is treated as an actor id. The talk fires on the first frame no such
        // actor exists.
        if (gameState.maxHp > 0) {
            Actor o2 = findActorById(gameState.maxHp);
            if (o2 == null) {
                gameState.maxHp = 0;
                registerTalkActor(gameState.secondaryTask, gameState.attack);
                return;
            }
        }

        cooldown--;
        if (cooldown <= 0) {
            cooldown = 0;
        }

        for (int i = actorCount - 1; i >= 0; i--) {
            Actor a2 = actors[i];
            if (a2.lastFrame <= 0) {
                continue;
            }

            if (advanceActor(a2)) {
                continue;
            }

            if (updateActorPhase(a2)) {
                continue;
            }

            // Hidden actors (0x8000) skip hits and updates once the phase checks are done.
            if ((a2.renderFlags & 0x8000) != 0) {
                continue;
            }

            // 命中处理
            int j2 = findHitTarget(a2);
            boolean cantPlay = true;
            Actor collision = a2;
            if (j2 >= 0) {
                // If the effect's owner has 0x10000000, cantPlay is passed as false. A null target
                // passes the hit actor as both arguments.
                if ((effects[j2].owner.flags & 0x10000000) != 0) {
                    cantPlay = false;
                }
                if (effects[j2].target == null) {
                    applyAttack(collision, collision, effects[j2].kind, cantPlay);
                } else {
                    applyAttack(effects[j2].target, collision, effects[j2].kind, cantPlay);
                }
                // Effects with 0x40 hit once: bit 2 is cleared, x is set to -1, and with 0x8000
                // next is dropped.
                if ((effects[j2].flags & 0x40) != 0) {
                    if ((effects[j2].flags & 0x8000) != 0) {
                        effects[j2].next = null;
                    }
                    effects[j2].flags &= LzRecordStore.invert(2);
                    effects[j2].x = -1;
                }
            }

            if (collision.angle != 0) {
                runScript(collision);
            }

            updateActor(collision);

            updateCombatState(collision);

            if ((collision.renderFlags & 0xc) != 0 || (collision.mutateFlags & 4) != 0) {
                renderer.runActions(collision.currentAction, collision);
            }

            if ((collision.renderFlags & 0x1000) != 0 && (collision.renderFlags & 0x10000000) == 0) {
                Actor act1 = o;
                Actor act2 = collision;
                if (actorsOverlap(act1, act2)) {
                    registerTalkActor(collision, collision.moveSpeed);
                }
            }

            // Flags 0x200, 0x80 and 0x10 are cleared when handled. 0x1800 is not, so addSlot
            // repeats every frame while it is set.
            if ((collision.currentAction.flags & 0x200) != 0) {
                flashTimer = collision.currentAction.eventArg;
                collision.currentAction.flags &= ~0x200;
            }

            if ((collision.currentAction.flags & 0x1800) != 0) {
                addSlot(collision.currentAction, collision.healTimer, collision.counter);
            }

            if ((collision.currentAction.flags & 0x80) != 0) {
                collision.currentAction.flags &= LzRecordStore.invert(128);
                tryMoveActor(collision, collision.currentAction.anchorX, collision.currentAction.anchorY);
            }

            if ((collision.currentAction.flags & 0x10) != 0) {
                collision.currentAction.flags &= LzRecordStore.invert(16);
                addHitEffect(collision);
            }
        }
    }

    /**
     * Layout from dataOffset: the count byte is at +2, then from +3 come records of a 2-byte type
     * plus 6 bytes. Reading stops at the first type other than 5 or when regions is full. A record
     * is kept only when its first byte equals i. With both tile sizes 16, bytes 2, 3, 4, 5 become
     * {32, 48, 64, 80}, and the sixth byte is stored as is. Bytes are signed, so values above 127
     * read as negative.
     */
    private void buildRegionList(int i) {
        int j = 0;
        int k = LzRecordStore.unsignedByte(GameData.miscData[GameData.dataOffset + j + 2]);
        j += 3;
        regionCount = 0;
        for (int l = 0; l < k; l++) {
            int fType = LzRecordStore.readShort(GameData.miscData, GameData.dataOffset + j);
            j += 2;
            if (fType != 5 || regionCount >= regions.length) {
                break;
            }
            if (GameData.miscData[GameData.dataOffset + j + 0] == i) {
                regions[regionCount][0] = GameData.miscData[GameData.dataOffset + j + 1] * tileWidth;
                regions[regionCount][1] = GameData.miscData[GameData.dataOffset + j + 2] * tileHeight;
                regions[regionCount][2] = GameData.miscData[GameData.dataOffset + j + 3] * tileWidth;
                regions[regionCount][3] = GameData.miscData[GameData.dataOffset + j + 4] * tileHeight;
                regions[regionCount][4] = GameData.miscData[GameData.dataOffset + j + 5];
                regionCount++;
            }
            j += 6;
        }
    }

    public final void run() {
        long l = 0L;
        long l2 = 0L;
        long l4 = 0L;
        while (exitOnQuit == false) {
            long l1 = System.currentTimeMillis();
            FramePacer.poll();
            if (!ScreenHelper.isPaused()) {
                recordStore.updateAll(FramePacer.state());
                update();
                runStateMachine();
                advanceTick();
                recordStore.clearSecondaryFlags();
            }
            long l3 = System.currentTimeMillis();
            long l5 = l3 - l1;
            // 每帧至少约66毫秒
            if (l5 < 66L) {
                try {
                    Thread.sleep(66L - l5);
                } catch (Exception _ex) {
                }
            }
        }
    }
}
