package DalneRex;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;

/**
 * A FullCanvas whose script interpreter reads and writes shared static state (actors, actorCount,
 * gameState, camera) as well as per-instance fields.
 */
public final class GameCanvas
        extends FullCanvas
        implements Runnable, CommandListener {

    public static final int MAX_STAGE_LEVEL;
    int bonusTimer;
    int frameCounter;
    static int randomSeed;
    int[] hitMinX;
    int[] hitMinY;
    static int actorCount;
    int scriptOffset;
    int lastKey2;
    int flags;
    boolean attackActive;
    int pendingAction;
    static int delayFrames;
    static int battleTurn;
    int tileWidth;
    int tileHeight;
    String levelName;
    static Sequencer effectPanel;
    static LayerGrid battleMenu;
    static LayerGrid camera;
    static int bestLevel;
    static Actor[] actors;
    static byte[] buffer;
    byte script[];
    static int currentKey;
    final int attackTable[][];
    final int defendTable[][];
    static final byte fontBytes[];
    static int cooldown;
    static Painter battleScene;
    static Renderer renderer;
    static GameState gameState;
    static nokia20.SoundPlayer soundPlayer;

    // Runs the actor's event script from its current position until a command yields.
    // Returns true when the script has ended or there is nothing to run.
    private boolean findActor(Actor actor) {
        // If done is false after a command, the next command runs in this same call; if it is
        // true, that command is the last one this call. A jump loop made only of non-yielding
        // commands never returns. Commands that continue without touching done, such as 58 and 120
        // to 132, also run on, since done is always false inside the loop.
        boolean done = false;
        if (actor == null) {
            return true;
        } else if (script == null) {
            return true;
        } else {
            // Every step moves pos and actor.scriptPos by the same amount, so a yielding command
            // leaves scriptPos where the next call resumes.
            int pos = actor.scriptBase + actor.scriptPos;

            while (!done) {
                short opcode;
                // Opcodes raised by 8000 mark a command that has started and waits to finish
                switch (opcode = nokia20.ByteUtil.readShort(script, pos)) {
                    case 1: {
                        pos = resetActorTimer(actor, nokia20.ByteUtil.readInt(script, pos + 2));
                        done = false;
                        continue;
                    }
                    case 2: {
                        // Flag jumps are 7 bytes: opcode, flag index and 4-byte target. Opcode 2
                        // jumps when the flag is set, and opcode 3 jumps when it is clear.
                        if (isFlagSet(nokia20.ByteUtil.toUnsigned(script[pos + 2]))) {
                            pos = resetActorTimer(actor, nokia20.ByteUtil.readInt(script, pos + 3));
                        } else {
                            pos += 7;
                            actor.scriptPos += 7;
                        }
                        done = false;
                        continue;
                    }
                    case 3: {
                        if (!isFlagSet(nokia20.ByteUtil.toUnsigned(script[pos + 2]))) {
                            pos = resetActorTimer(actor, nokia20.ByteUtil.readInt(script, pos + 3));
                        } else {
                            pos += 7;
                            actor.scriptPos += 7;
                        }
                        done = false;
                        continue;
                    }
                    case 4: {
                        setFlag(nokia20.ByteUtil.toUnsigned(script[pos + 2]));
                        pos += 3;
                        actor.scriptPos += 3;
                        done = false;
                        continue;
                    }
                    case 5: {
                        clearFlag(nokia20.ByteUtil.toUnsigned(script[pos + 2]));
                        pos += 3;
                        actor.scriptPos += 3;
                        done = false;
                        continue;
                    }
                    case 10: {
                        int cameraMode = 0;
                        int cameraFlags = 0;
                        if (script[pos + 2] == 1) {
                            cameraFlags = 512;
                        }
                        // Byte 4 picks the camera mode. A value of 1 gives mode 3; 2 and 3 give
                        // modes 0 and 1 with extra flags. Any other value gives mode 0 with only
                        // the 512 from byte 2.
                        if (script[pos + 4] <= 0 || script[pos + 4] >= 2) {
                            if (script[pos + 4] == 2) {
                                cameraMode = 0;
                                cameraFlags |= 151552;
                            } else if (script[pos + 4] == 3) {
                                cameraMode = 1;
                                cameraFlags |= 131072;
                            }
                        } else {
                            cameraMode = 3;
                            cameraFlags |= 32;
                        }
                        setCamera(cameraMode, nokia20.ByteUtil.toUnsigned(script[pos + 3]), cameraFlags);
                        delayFrames = 60;
                        pos += 5;
                        actor.scriptPos += 5;
                        done = true;
                        continue;
                    }
                    case 11: {
                        if (battleScene.isDone()) {
                            pos += 2;
                            actor.scriptPos += 2;
                        }
                        done = true;
                        continue;
                    }
                    case 12:
                    case 8012: {
                        if (opcode < 8000) {
                            // The rewrite is made in the script bytes themselves, so the opcode
                            // must be set back to 12 before moving on. Otherwise a later pass
                            // through this position, such as after a jump back, would skip the
                            // start and only wait.
                            nokia20.Timer.start(nokia20.ByteUtil.readShort(script, pos + 2));
                            nokia20.ByteUtil.writeShort((short) 8012, script, pos);
                        } else if (!nokia20.Timer.isRunning()) {
                            nokia20.ByteUtil.writeShort((short) 12, script, pos);
                            pos += 4;
                            actor.scriptPos += 4;
                        }
                        done = true;
                        continue;
                    }
                    case 23: {
                        flags = script[pos + 2];
                        // Bit 8 picks one of three random rows and builds twelve bounds. Entry k
                        // gets the table value minus 16, and entry k + 6 gets the value plus 64
                        // for x or plus 104 for y, so an x of 40 gives 24 and 104. hitMinX and
                        // hitMinY need at least twelve entries, and each table needs at least
                        // three rows of six.
                        if ((flags & 8) != 0) {
                            int row = randomBelow(3);
                            for (int k = 0; k < 6; ++k) {
                                hitMinX[k] = attackTable[row][k] - 16;
                                hitMinY[k] = defendTable[row][k] - 16;
                                hitMinX[k + 6] = attackTable[row][k] + 64;
                                hitMinY[k + 6] = defendTable[row][k] + 104;
                            }
                        }
                        pos += 3;
                        actor.scriptPos += 3;
                        done = true;
                        continue;
                    }
                    case 24: {
                        attackActive = false;
                        if (script[pos + 2] == 1) {
                            attackActive = true;
                        }
                        pos += 3;
                        actor.scriptPos += 3;
                        done = true;
                        continue;
                    }
                    case 25: {
                        Actor target = findActorById((short) nokia20.ByteUtil.toUnsigned(script[pos + 2]));
                        if (script[pos + 3] == 1) {
                            startMoveTo(target, 1);
                        } else {
                            startMoveTo(target, 0);
                        }
                        pos += 4;
                        actor.scriptPos += 4;
                        done = true;
                        continue;
                    }
                    case 26: {
                        startMove(script[pos + 2] * tileWidth, script[pos + 3] * tileHeight, tileHeight, 0);
                        pos += 4;
                        actor.scriptPos += 4;
                        done = true;
                        continue;
                    }
                    case 27:
                    case 8027: {
                        if (opcode < 8000) {
                            setMoveTarget(script[pos + 2], script[pos + 3], script[pos + 4]);
                            nokia20.ByteUtil.writeShort((short) 8027, script, pos);
                        } else if (!isScriptWaiting()) {
                            nokia20.ByteUtil.writeShort((short) 27, script, pos);
                            pos += 5;
                            actor.scriptPos += 5;
                        }
                        done = true;
                        continue;
                    }
                    case 28: {
                        startMove(script[pos + 2] * tileWidth, script[pos + 3] * tileHeight, script[pos + 4], 1);
                        pos += 5;
                        actor.scriptPos += 5;
                        done = true;
                        continue;
                    }
                    case 29: {
                        if (!isScriptWaiting()) {
                            pos += 2;
                            actor.scriptPos += 2;
                        }
                        done = true;
                        continue;
                    }
                    case 30: {
                        soundPlayer.play(script[pos + 2], script[pos + 3]);
                        pos += 4;
                        actor.scriptPos += 4;
                        done = true;
                        continue;
                    }
                    case 31: {
                        bestLevel = script[pos + 2];
                        if (script[pos + 3] == 1) {
                            clearRender();
                            delayFrames = 200;
                        } else if (DataTables.twelveByteTable[bestLevel][10] > 0) {
                            setCameraParams(1, true, -1);
                            delayFrames = 300;
                        } else {
                            effectPanel.start(13);
                            delayFrames = 30;
                        }
                        pos += 4;
                        actor.scriptPos += 4;
                        done = true;
                        continue;
                    }
                    case 32: {
                        setCameraParams(1, true, -1);
                        delayFrames = 300;
                        break;
                    }
                    case 39: {
                        initLayout();
                        delayFrames = 9999;
                        break;
                    }
                    case 51: {
                        Actor target;
                        if ((target = findActorById((short) nokia20.ByteUtil.toUnsigned(script[pos + 2]))) == null) {
                            pos += 4;
                            actor.scriptPos += 4;
                            done = true;
                            continue;
                        }
                        if (target.currentAction != null) {
                            target.currentAction.frame = nokia20.ByteUtil.toUnsigned(script[pos + 3]);
                            renderer.update(target.currentAction);
                        }
                        pos += 4;
                        actor.scriptPos += 4;
                        done = true;
                        continue;
                    }
                    case 52: {
                        Actor target;
                        if ((target = findActorById((short) nokia20.ByteUtil.toUnsigned(script[pos + 2]))) == null) {
                            pos += 4;
                            actor.scriptPos += 4;
                            done = true;
                            continue;
                        }
                        if (target.currentAction != null) {
                            target.currentAction.delay = -1;
                            target.currentAction.direction = nokia20.ByteUtil.toUnsigned(script[pos + 3]);
                        }
                        pos += 4;
                        actor.scriptPos += 4;
                        done = true;
                        continue;
                    }
                    case 55:
                    case 8055: {
                        Actor target;
                        if ((target = findActorById((short) nokia20.ByteUtil.toUnsigned(script[pos + 2]))) == null) {
                            pos += 3;
                            actor.scriptPos += 3;
                            done = true;
                            continue;
                        }
                        if (target.currentAction == null) {
                            pos += 3;
                            actor.scriptPos += 3;
                            done = true;
                            continue;
                        }
                        // The first call only marks the command as started. Later calls update the
                        // action every frame and finish once bit 1 of its flags is set, clearing
                        // that bit so the next wait starts fresh. A missing target or action skips
                        // the command at once.
                        if (opcode < 8000) {
                            nokia20.ByteUtil.writeShort((short) 8055, script, pos);
                        } else {
                            renderer.update(target.currentAction);
                            if ((target.currentAction.flags & 1) != 0) {
                                target.currentAction.flags &= nokia20.ByteUtil.invert(1);
                                nokia20.ByteUtil.writeShort((short) 55, script, pos);
                                pos += 3;
                                actor.scriptPos += 3;
                            }
                        }
                        done = true;
                        continue;
                    }
                    case 56: {
                        Effect effect;
                        effect = new Effect();
                        effect.animation = new Animation();
                        effect.animation.frameIndex = nokia20.ByteUtil.toUnsigned(script[pos + 2]);
                        effect.animation.sequence = nokia20.ByteUtil.toUnsigned(script[pos + 3]);
                        effect.posX = nokia20.ByteUtil.readShort(script, pos + 4);
                        effect.posY = nokia20.ByteUtil.readShort(script, pos + 6);
                        // The width and height bytes count 8-pixel units, so 5 gives 40. The
                        // command length of 13 includes byte 12, which is not read.
                        effect.width = script[pos + 8] << 3;
                        effect.height = script[pos + 9] << 3;
                        effect.duration = nokia20.ByteUtil.readShort(script, pos + 10);
                        effect.state = 0;
                        addEffect(effect);
                        pos += 13;
                        actor.scriptPos += 13;
                        done = true;
                        continue;
                    }
                    case 57:
                    case 8057: {
                        if (opcode < 8000) {
                            nokia20.ByteUtil.writeShort((short) 8057, script, pos);
                        } else if (isCellFree(nokia20.ByteUtil.toUnsigned(script[pos + 2]), nokia20.ByteUtil.toUnsigned(script[pos + 3]))) {
                            nokia20.ByteUtil.writeShort((short) 57, script, pos);
                            pos += 4;
                            actor.scriptPos += 4;
                        }
                        done = true;
                        continue;
                    }
                    case 58: {
                        short x = nokia20.ByteUtil.readShort(script, pos + 2);
                        short y = nokia20.ByteUtil.readShort(script, pos + 4);
                        byte count = script[pos + 6];
                        // This stores the spawn point in slot 0 of equipSlots and itemSlots and
                        // resets the phase that opcode 59 relies on. Because done is not set, the
                        // next command runs in the same call. A negative count byte spawns no
                        // extra effects.
                        gameState.equipSlots[0] = x;
                        gameState.itemSlots[0] = y;
                        gameState.intellect = 0;
                        spawnEffect(gameState.secondaryTask, 181, 7, 10, x, y);
                        for (int i = 0; i < count; ++i) {
                            spawnEffect(gameState.secondaryTask, 181, 8, 1, x, y);
                        }
                        pos += 7;
                        actor.scriptPos += 7;
                        continue;
                    }
                    case 59:
                    case 8059: {
                        if (opcode < 8000) {
                            nokia20.ByteUtil.writeShort((short) 8059, script, pos);
                        } else if (gameState.intellect == 0) {
                            if (isCellFree(181, 8)) {
                                resetEffectsByKind(181, 7);
                                spawnEffect(gameState.secondaryTask, 181, 9, 2, gameState.equipSlots[0], gameState.itemSlots[0]);
                                gameState.intellect = 10;
                            }
                        } else if (gameState.intellect == 10 && isCellFree(181, 9)) {
                            nokia20.ByteUtil.writeShort((short) 59, script, pos);
                            pos += 2;
                            actor.scriptPos += 2;
                        }
                        done = true;
                        continue;
                    }
                    case 60: {
                        Actor target;
                        if ((target = findActorById((short) nokia20.ByteUtil.toUnsigned(script[pos + 2]))) != null) {
                            // Targets are tile centres: column 3 with 16-pixel tiles gives 3 × 16
                            // + 8 = 56.
                            target.rangeX = script[pos + 3] * tileWidth + tileWidth / 2;
                            target.rangeY = script[pos + 4] * tileHeight + tileHeight / 2;
                        }
                        pos += 5;
                        actor.scriptPos += 5;
                        done = false;
                        continue;
                    }
                    case 61: {
                        Actor target;
                        if ((target = findActorById((short) nokia20.ByteUtil.toUnsigned(script[pos + 2]))) != null) {
                            // rangeX and rangeY of -1 stop opcode 65 from recomputing exp and gold
                            // from a target.
                            target.rangeX = -1;
                            target.rangeY = -1;
                            target.exp = script[pos + 3];
                            target.gold = script[pos + 4];
                            target.score = script[pos + 5];
                            target.renderFlags |= 524288;
                        }
                        pos += 6;
                        actor.scriptPos += 6;
                        done = false;
                        continue;
                    }
                    case 62: {
                        Actor target;
                        if ((target = findActorById((short) nokia20.ByteUtil.toUnsigned(script[pos + 2]))) != null) {
                            byte speed = script[pos + 5];
                            int targetX = target.rangeX = script[pos + 3] * tileWidth + tileWidth / 2;
                            int targetY = target.rangeY = script[pos + 4] * tileHeight + tileHeight / 2;
                            // Frames are the larger of |dx / speed| and |dy / speed|, plus one.
                            // For example, dx 36 and dy 10 at speed 4 give 9 and 2, so score is
                            // 10. A speed byte of 0 throws ArithmeticException. exp and gold start
                            // at 0 because opcode 65 recomputes them every frame.
                            int stepsX = Math.abs((targetX - target.healTimer) / speed);
                            int stepsY = Math.abs((targetY - target.counter) / speed);
                            target.score = stepsX;
                            if (stepsY > stepsX) {
                                target.score = stepsY;
                            }
                            ++target.score;
                            target.exp = 0;
                            target.gold = 0;
                            target.renderFlags |= Integer.MIN_VALUE;
                        }
                        pos += 6;
                        actor.scriptPos += 6;
                        done = false;
                        continue;
                    }
                    case 63: {
                        Actor target;
                        if ((target = findActorById((short) nokia20.ByteUtil.toUnsigned(script[pos + 2]))) != null) {
                            target.renderFlags |= 16384;
                        }
                        setControlMode(8);
                        pos += 3;
                        actor.scriptPos += 3;
                        done = false;
                        continue;
                    }
                    case 64: {
                        Actor target;
                        if ((target = findActorById((short) nokia20.ByteUtil.toUnsigned(script[pos + 2]))) != null) {
                            target.renderFlags &= nokia20.ByteUtil.invert(16384);
                        }
                        pos += 3;
                        actor.scriptPos += 3;
                        done = false;
                        continue;
                    }
                    case 65:
                    case 8065: {
                        if (opcode < 8000) {
                            nokia20.ByteUtil.writeShort((short) 8065, script, pos);
                        } else {
                            Actor moving;
                            for (int k = actorCount - 1; k >= 0; --k) {
                                moving = actors[k];
                                // This serves movers started by opcode 62 (sign bit of
                                // renderFlags) and by opcode 69 (bit 268435456 of mutateFlags).
                                // score counts each mover's remaining frames.
                                if ((moving.renderFlags & Integer.MIN_VALUE) != 0 || (moving.mutateFlags & 268435456) != 0) {
                                    --moving.score;
                                    // On the last frame healTimer and counter, which act as x and
                                    // y here, snap to the stored target centre, so rounding in the
                                    // per-frame steps cannot leave the mover off target. A mover
                                    // reaching zero restores the opcode and advances the script by
                                    // 2.
                                    if (moving.score <= 0) {
                                        moving.healTimer = moving.rangeX;
                                        moving.counter = moving.rangeY;
                                        moving.renderFlags &= nokia20.ByteUtil.invert(Integer.MIN_VALUE);
                                        moving.mutateFlags &= nokia20.ByteUtil.invert(268435456);
                                        nokia20.ByteUtil.writeShort((short) 65, script, pos);
                                        pos += 2;
                                        actor.scriptPos += 2;
                                    } else {
                                        // This is the arc step. Velocities are in eighths of a
                                        // pixel, so an exp of 24 moves 3 pixels a frame. gold
                                        // grows by tempSpeed every frame, which bends the vertical
                                        // path.
                                        if ((moving.mutateFlags & 268435456) != 0) {
                                            moving.exp += moving.pose;
                                            moving.gold = (byte) (moving.gold + moving.tempSpeed);
                                            moving.healTimer += moving.exp >> 3;
                                            moving.counter += moving.gold >> 3;
                                        } else {
                                            // A negative rangeX or rangeY, as opcode 61 sets,
                                            // keeps the stored exp and gold instead of recomputing
                                            // them from a target.
                                            if (moving.rangeX >= 0 && moving.rangeY >= 0) {
                                                // The linear step is recomputed each frame from the
                                                // remaining distance over the remaining frames, so
                                                // errors do not build up: 36 pixels over 10 frames
                                                // gives 3. Multiplying and then dividing by 1000
                                                // yields the same truncated quotient as a plain
                                                // division. The cast to byte wraps any step outside
                                                // -128..127.
                                                moving.exp = (byte) ((moving.rangeX - moving.healTimer) * 1000 / moving.score / 1000);
                                                moving.gold = (byte) ((moving.rangeY - moving.counter) * 1000 / moving.score / 1000);
                                            }
                                            // Facing follows the x step. A leftward step gives
                                            // savedRight 0 and direction 2; any other step gives 1
                                            // and direction 3.
                                            if (moving.exp < 0) {
                                                moving.savedRight = 0;
                                            } else {
                                                moving.savedRight = 1;
                                            }
                                            adjustFrame(moving, moving.exp, moving.gold);
                                            moving.renderFlags |= Integer.MIN_VALUE;
                                            moving.currentAction.direction = 2 + (moving.savedRight & 1);
                                        }
                                        renderer.update(moving.currentAction);
                                    }
                                }
                            }
                        }
                        done = true;
                        continue;
                    }
                    case 66: {
                        Actor target;
                        if ((target = findActorById((short) nokia20.ByteUtil.toUnsigned(script[pos + 2]))) != null) {
                            // This clears bit 32768, which opcode 95 checks before carrying an
                            // actor.
                            target.renderFlags &= nokia20.ByteUtil.invert(32768);
                        }
                        pos += 3;
                        actor.scriptPos += 3;
                        done = false;
                        continue;
                    }
                    case 67: {
                        Actor target;
                        if ((target = findActorById((short) nokia20.ByteUtil.toUnsigned(script[pos + 2]))) != null) {
                            target.renderFlags |= 32768;
                        }
                        pos += 3;
                        actor.scriptPos += 3;
                        done = false;
                        continue;
                    }
                    case 68: {
                        Actor target;
                        if ((target = findActorById((short) nokia20.ByteUtil.toUnsigned(script[pos + 2]))) != null) {
                            // This keeps the direction pair and takes the side from savedRight:
                            // direction 5 with savedRight 0 becomes 4.
                            target.currentAction.direction = target.currentAction.direction / 2 * 2 + (target.savedRight & 1);
                            renderer.update(target.currentAction);
                        }
                        pos += 4;
                        actor.scriptPos += 4;
                        done = false;
                        continue;
                    }
                    case 69: {
                        Actor target;
                        if ((target = findActorById((short) nokia20.ByteUtil.toUnsigned(script[pos + 2]))) != null) {
                            byte speed = script[pos + 5];
                            int targetX = target.rangeX = script[pos + 3] * tileWidth + tileWidth / 2;
                            int targetY = target.rangeY = script[pos + 4] * tileHeight + tileHeight / 2;
                            target.savedAxPosition = target.counter;
                            // Frames are |dx / speed| + 1, and the x step is dx / frames in
                            // eighths of a pixel. A speed byte of 0 throws ArithmeticException. So
                            // does |dx| below speed, because frames is then 1 and frames / 2 is 0.
                            int stepsX = Math.abs((targetX - target.healTimer) / speed);
                            int stepY = (targetY - target.counter) / speed;
                            target.score = stepsX;
                            ++target.score;
                            target.exp = (byte) ((targetX - target.healTimer) / target.score << 3);
                            // gold starts at -120, and on level ground tempSpeed cancels it
                            // halfway. For example, dx 40 at speed 4 gives 11 frames, an x step of
                            // 24 (3 pixels), and tempSpeed 120 / 5 = 24, so the upward speed is
                            // gone after 5 frames. A higher target (negative stepY) adds stepY × 8
                            // to the starting speed. gold is a byte, so the sum must stay at or
                            // above -128.
                            target.gold = -120;
                            if (stepY < 0) {
                                target.gold = (byte) (target.gold + (stepY << 3));
                            }
                            // pose is the per-frame change of the x step; 0 keeps the horizontal
                            // speed constant.
                            target.pose = 0;
                            target.tempSpeed = (short) (120 / (target.score / 2) + ((stepY / (target.score / 2)) << 3));
                            target.mutateFlags |= 268435456;
                        }
                        pos += 6;
                        actor.scriptPos += 6;
                        done = false;
                        continue;
                    }
                    case 70: {
                        Actor target;
                        if ((target = findActorById((short) nokia20.ByteUtil.toUnsigned(script[pos + 2]))) != null) {
                            if (script[pos + 3] == 0) {
                                // Bits 16 to 19 of statusFlags hold a 4-bit field. A byte of 3
                                // stores 0x30000, 0 clears the field, and higher bits of the byte
                                // are dropped.
                                target.statusFlags &= nokia20.ByteUtil.invert(983040);
                            } else {
                                target.statusFlags &= nokia20.ByteUtil.invert(983040);
                                target.statusFlags |= script[pos + 3] << 16 & 983040;
                            }
                        }
                        pos += 4;
                        actor.scriptPos += 4;
                        done = false;
                        continue;
                    }
                    case 71: {
                        updateCameraScroll(script[pos + 2], script[pos + 3]);
                        pos += 4;
                        actor.scriptPos += 4;
                        done = false;
                        continue;
                    }
                    case 72: {
                        spawnSparks(null, script[pos + 2], script[pos + 3]);
                        pos += 4;
                        actor.scriptPos += 4;
                        done = false;
                        continue;
                    }
                    case 75: {
                        clampViewport(nokia20.ByteUtil.toUnsigned(script[pos + 2]) * camera.tileWidth, camera.boundMinY, nokia20.ByteUtil.toUnsigned(script[pos + 3]) * camera.tileWidth, camera.mapHeightPx);
                        pos += 4;
                        actor.scriptPos += 4;
                        done = false;
                        continue;
                    }
                    case 81: {
                        gameState.charm = nokia20.ByteUtil.toUnsigned(script[pos + 2]);
                        gameState.wisdom = nokia20.ByteUtil.toUnsigned(script[pos + 3]);
                        pos += 4;
                        actor.scriptPos += 4;
                        done = false;
                        continue;
                    }
                    case 82: {
                        cooldown = nokia20.ByteUtil.readShort(script, pos + 2);
                        pos += 4;
                        actor.scriptPos += 4;
                        done = false;
                        continue;
                    }
                    case 83: {
                        gameState.wageRate = nokia20.ByteUtil.readShort(script, pos + 2);
                        gameState.horses = nokia20.ByteUtil.toUnsigned(script[pos + 4]);
                        pos += 5;
                        actor.scriptPos += 5;
                        done = false;
                        continue;
                    }
                    case 84: {
                        gameState.maxHp = nokia20.ByteUtil.toUnsigned(script[pos + 2]);
                        gameState.attack = nokia20.ByteUtil.toUnsigned(script[pos + 3]);
                        pos += 4;
                        actor.scriptPos += 4;
                        done = false;
                        continue;
                    }
                    case 91: {
                        short column = nokia20.ByteUtil.readShort(script, pos + 2);
                        short row = nokia20.ByteUtil.readShort(script, pos + 3);
                        short length = nokia20.ByteUtil.readShort(script, pos + 4);
                        for (int k = column; k < column + length; ++k) {
                            battleMenu.setAttribute(k, row, script[pos + 5]);
                        }
                        pos += 6;
                        actor.scriptPos += 6;
                        done = false;
                        continue;
                    }
                    case 92: {
                        short column = nokia20.ByteUtil.readShort(script, pos + 2);
                        short row = nokia20.ByteUtil.readShort(script, pos + 3);
                        short length = nokia20.ByteUtil.readShort(script, pos + 4);
                        for (int k = row; k < row + length; ++k) {
                            battleMenu.setAttribute(column, k, script[pos + 5]);
                        }
                        pos += 6;
                        actor.scriptPos += 6;
                        done = false;
                        continue;
                    }
                    case 95:
                    case 8095: {
                        // A first pass stores the box and the motion in gameState and rewrites the
                        // opcode to 8095. Because done stays false, the loop rereads this same
                        // position at once, so the first frame of movement happens in the same
                        // call. Each later call spends one of the moveRange frames. When the count
                        // drops below zero the opcode is restored and the whole 9-byte command is
                        // skipped.
                        if (opcode > 8000) {
                            --gameState.moveRange;
                            if (gameState.moveRange < 0) {
                                gameState.moveRange = 0;
                                nokia20.ByteUtil.writeShort((short) 95, script, pos);
                                pos += 9;
                                actor.scriptPos += 9;
                                done = true;
                                continue;
                            }

                            // The box is inclusive on all four sides and given in pixels. Bytes 2
                            // to 5 are tile units: with 16-pixel tiles, bytes 3, 2, 4 and 2 give
                            // left 48, top 32, right 112 and bottom 64.
                            int left = gameState.meritPoints;
                            int top = gameState.rewards;
                            int right = gameState.meritPoints + gameState.training;
                            int bottom = gameState.rewards + gameState.armor;
                            // actor is reused as the loop variable, so after this loop it no
                            // longer names the script owner. This branch therefore ends without
                            // touching actor.scriptPos.
                            for (int remaining = actorCount; remaining > 0; --remaining) {
                                actor = actors[actorCount - remaining];
                                // Actors with bit 32768 (the bit opcodes 66 and 67 toggle) or bit
                                // 8192 are left in place, and so are actors with none of the bits
                                // in 95.
                                if ((actor.renderFlags & 40960) == 0 && (actor.renderFlags & 95) != 0
                                        && actor.healTimer >= left && actor.counter >= top
                                        && actor.healTimer <= right && actor.counter <= bottom) {
                                    actor.healTimer += gameState.food;
                                    actor.counter += gameState.foodRate;
                                }
                            }

                            // The box moves by the same per-frame step as the actors it carries.
                            // An actor moved once therefore stays inside the box and is moved
                            // again next frame.
                            gameState.meritPoints += gameState.food;
                            gameState.rewards += gameState.foodRate;
                            done = true;
                            continue;
                        }

                        gameState.meritPoints = nokia20.ByteUtil.toUnsigned(script[pos + 2]) * tileWidth;
                        gameState.rewards = nokia20.ByteUtil.toUnsigned(script[pos + 3]) * tileHeight;
                        gameState.training = nokia20.ByteUtil.toUnsigned(script[pos + 4]) * tileWidth;
                        gameState.armor = nokia20.ByteUtil.toUnsigned(script[pos + 5]) * tileHeight;
                        gameState.food = script[pos + 6];
                        gameState.foodRate = script[pos + 7];
                        gameState.moveRange = script[pos + 8];
                        nokia20.ByteUtil.writeShort((short) 8095, script, pos);
                        done = false;
                        continue;
                    }
                    case 111: {
                        int index = addEntityEntry(actor, nokia20.ByteUtil.toUnsigned(script[pos + 2]), actor.healTimer, actor.counter);
                        Actor spark;
                        spark = actors[index];
                        // Each random step is made nonzero, doubled and clamped, so exp ends
                        // within -8..8 and gold within -6..6, never zero. The lifetime is
                        // randomBelow(5) plus 5 frames, and the sign bit hands the spark to opcode
                        // 112.
                        if ((spark.exp = randomModulo(5)) == 0) {
                            ++spark.exp;
                        }
                        spark.exp <<= 1;
                        if (spark.exp < 0) {
                            if (spark.exp < -8) {
                                spark.exp = -8;
                            }
                        } else if (spark.exp > 8) {
                            spark.exp = 8;
                        }
                        spark.gold = randomModulo(5);
                        if (spark.gold == 0) {
                            ++spark.gold;
                        }
                        spark.gold <<= 1;
                        if (spark.gold < 0) {
                            if (spark.gold < -6) {
                                spark.gold = -6;
                            }
                        } else if (spark.gold > 6) {
                            spark.gold = 6;
                        }
                        spark.score = randomBelow(5) + 5;
                        spark.renderFlags |= Integer.MIN_VALUE;
                        pos += 3;
                        actor.scriptPos += 3;
                        done = false;
                        continue;
                    }
                    case 112: {
                        int active = 0;
                        // This steps every actor holding the sign bit, not only sparks, and clears
                        // the bit when its frames run out. The script waits until no such actor
                        // remains.
                        for (int k = actorCount - 1; k >= 0; --k) {
                            Actor moving;
                            if (((moving = actors[k]).renderFlags & Integer.MIN_VALUE) != 0) {
                                --moving.score;
                                if (moving.score > 0) {
                                    ++active;
                                    adjustFrame(moving, moving.exp, moving.gold);
                                } else {
                                    moving.renderFlags &= nokia20.ByteUtil.invert(Integer.MIN_VALUE);
                                }
                            }
                        }
                        if (active == 0) {
                            pos += 2;
                            actor.scriptPos += 2;
                        }
                        done = true;
                        continue;
                    }
                    case 120: {
                        Actor target;
                        if ((target = findActorById((short) nokia20.ByteUtil.toUnsigned(script[pos + 2]))) != null) {
                            if (script[pos + 3] == 0) {
                                // -513 is the complement of 512, so only that bit is cleared.
                                target.statusFlags &= -513;
                            } else {
                                target.statusFlags |= 512;
                            }
                        }
                        pos += 4;
                        actor.scriptPos += 4;
                        continue;
                    }
                    case 121: {
                        Actor target;
                        if ((target = findActorById((short) nokia20.ByteUtil.toUnsigned(script[pos + 2]))) != null) {
                            if (script[pos + 3] == 0) {
                                // -2 is the complement of 1.
                                target.mutateFlags &= -2;
                            } else {
                                target.mutateFlags |= 1;
                            }
                        }
                        pos += 4;
                        actor.scriptPos += 4;
                        continue;
                    }
                    case 130: {
                        if (script[pos + 2] == 0) {
                            setControlMode(8);
                        } else {
                            setControlMode(1);
                        }
                        pos += 3;
                        actor.scriptPos += 3;
                        continue;
                    }
                    case 131: {
                        gameState.primaryTask = null;
                        // A zero byte leaves primaryTask null and menuColumn unchanged. Otherwise
                        // primaryTask is the first actor with mutateFlags bit 2, or null if there
                        // is none.
                        if (script[pos + 2] != 0) {
                            for (int k = 0; k < actorCount; ++k) {
                                if ((actors[k].mutateFlags & 2) != 0) {
                                    gameState.primaryTask = actors[k];
                                    break;
                                }
                            }
                            gameState.menuColumn = script[pos + 2];
                        }
                        pos += 3;
                        actor.scriptPos += 3;
                        continue;
                    }
                    case 132: {
                        if (script[pos + 2] == 0) {
                            // -33 is the complement of 32.
                            gameState.secondaryTask.mutateFlags &= -33;
                        } else {
                            gameState.secondaryTask.mutateFlags |= 32;
                        }
                        pos += 3;
                        actor.scriptPos += 3;
                        continue;
                    }
                    // End of script
                    case 32767: {
                        // Resetting scriptPos to 0 makes the next run start over from scriptBase.
                        actor.scriptPos = 0;
                        actor.renderFlags &= nokia20.ByteUtil.invert(268435456);
                        gameState.secondaryTask.renderFlags &= nokia20.ByteUtil.invert(268435456);
                        startMoveTo(gameState.secondaryTask, 1);
                        setControlMode(1);
                        if (gameState.battles == 0) {
                            battleMenu.saveClip();
                        }
                        releasePartySlot(actor.moveSpeed);
                        return true;
                    }
                    default:
                        break;
                }
                // Only break reaches here: opcodes 32 and 39 and any unknown opcode are taken as
                // 2-byte commands that advance and yield.
                pos += 2;
                actor.scriptPos += 2;
                done = true;
            }
            return false;
        }
    }
}
