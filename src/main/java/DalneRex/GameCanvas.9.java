package DalneRex;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import nokia20.Bits;

/**
 * The shown part of this class drives each actor's attack through a per-tick state machine keyed
 * by Actor.extraFlags. A state advances to the next one when its animation's status bits change,
 * or when a countdown held in score runs out.
 */
public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {

    /**
     * Scratch box, rewritten just before every hit test in updateActor. It stays valid only until
     * the next actor's update overwrites it.
     */
    int boundLeft;
    int boundRight;
    int boundTop;
    int boundBottom;
    /**
     * Only the first pendingCount entries are used, as indexes into actors. States 20 and 25 empty
     * the list when a lunge starts, and it is emptied again after the lunge is resolved in state
     * 22 or 88.
     */
    int[] pendingIds;
    int pendingCount;
    static final byte[] fontBytes;
    static byte[] buffer;
    int frameCounter;
    static int randomSeed;
    int tileWidth;
    int tileHeight;
    int cursorX;
    int flashTimer;
    int scrollOffset;
    int bannerTimer;
    int visibleRows;
    int selectedIndex;
    static Renderer renderer;
    static Resources resources;
    static Effect[] effects;
    static int effectCount;
    static GameState gameState;
    static Actor[] actors;
    /**
     * Set when a slot is added (state 30 with hit type 8, or state 61). Cleared by state 32 or by
     * the end of state 61.
     */
    boolean attackActive;
    int fadeTimer;

    /** Advances one tick of an actor's attack state; returns false when its attack flag is not set. */
    private boolean updateActor(Actor self) {
        // The cooldown runs before the attack gate below, so stateTime and flags decay even for
        // actors that return false.
        self.stateTime--;
        if (self.stateTime <= 0) {
            self.stateTime = 0;
            self.flags = 0;
        }
        // Bit 0x20000 is cleared again by state 100, so an actor stops returning true once its
        // attack returns to idle.
        if ((self.renderFlags & 0x20000) == 0) {
            return false;
        }
        switch (self.extraFlags) {
            case 12:
                // Frames come in left/right pairs: the low bit is the facing (savedRight & 1).
                // Example: flags 2 and savedRight 1 give 16 + 4 + 1 = 21.
                self.currentAction.frame = 16 + (self.flags << 1) + (self.savedRight & 1);
                renderer.render(self.currentAction, self);
                if ((self.currentAction.status & 0x40) != 0) {
                    if ((self.renderFlags & 1) != 0) {
                        self.rage = 1;
                    }
                    self.extraFlags = 30;
                } else if ((self.currentAction.status & 0x5) != 0) {
                    // The box is the actor's position plus its saved offsets: healTimer is the
                    // horizontal base and counter the vertical one.
                    boundLeft = self.healTimer + self.savedOffsetX;
                    boundRight = self.healTimer + self.savedOffsetY;
                    boundTop = self.counter + self.savedLeft;
                    boundBottom = self.counter + self.savedTop;
                    hitTestBox(self, boundLeft, boundTop, boundRight, boundBottom, false, false);
                    self.extraFlags = 90;
                }
                break;

            case 11:
                renderer.render(self.currentAction, self);
                boundLeft = self.healTimer + self.savedOffsetX;
                boundRight = self.healTimer + self.savedOffsetY;
                boundTop = self.counter + self.savedLeft;
                boundBottom = self.counter + self.savedTop;
                hitTestBox(self, boundLeft, boundTop, boundRight, boundBottom, false, false);
                if ((self.currentAction.status & 0x40) != 0) {
                    if ((self.renderFlags & 1) != 0) {
                        self.rage = 1;
                    }
                    self.extraFlags = 30;
                } else if ((self.currentAction.status & 0x1) != 0) {
                    self.extraFlags = 100;
                }
                break;

            case 10:
                if ((self.renderFlags & 2) != 0) {
                    self.currentAction.frame = 10 + (self.flags << 1) + (self.savedRight & 1);
                } else {
                    self.currentAction.frame = 16 + (self.flags << 1) + (self.savedRight & 1);
                }
                renderer.render(self.currentAction, self);
                boundLeft = self.healTimer + self.savedOffsetX;
                boundRight = self.healTimer + self.savedOffsetY;
                boundTop = self.counter + self.savedLeft;
                boundBottom = self.counter + self.savedTop;
                hitTestBox(self, boundLeft, boundTop, boundRight, boundBottom, false, false);
                if ((self.currentAction.status & 0x40) != 0) {
                    if ((self.renderFlags & 1) != 0) {
                        self.rage = 1;
                    }
                    self.extraFlags = 30;
                } else if ((self.currentAction.status & 0x1) != 0) {
                    self.extraFlags = 100;
                }
                break;

            case 20:
                self.score = 4;
                if ((self.renderFlags & 2) != 0) {
                    self.savedRight = 0;
                    // savedRight is 1 when the player's healTimer is larger and 0 otherwise,
                    // including when they are equal. Without bit 2 the previous facing is kept.
                    if (self.healTimer - gameState.player.healTimer < 0) {
                        self.savedRight = 1;
                    }
                }
                if ((self.renderFlags & 2) != 0) {
                    // Splits the gap to the player over score (4) ticks of state 22. Example: a
                    // gap of 40 gives a step of 10 per tick. The byte cast wraps steps outside
                    // -128..127.
                    self.exp = (byte) ((gameState.player.healTimer - self.healTimer)
                            / self.score);
                    self.gold = (byte) ((gameState.player.counter - self.counter)
                            / self.score);
                } else {
                    // Without bit 2 the lunge is a fixed 15 per tick in the facing direction for
                    // 12 ticks. savedRight must already be 0 or 1 to index the two-element array.
                    self.score = 12;
                    self.exp = (byte) (15 * (new int[]{-1, 1})[self.savedRight]);
                    self.gold = 0;
                }
                // Clears the low bit and re-applies the facing, so the frame pair is kept but
                // turned toward the new direction.
                self.currentAction.frame = (self.currentAction.frame / 2 * 2)
                        + (self.savedRight & 1);
                pendingCount = 0;
                self.extraFlags = 21;
                break;

            case 21:
                renderer.render(self.currentAction, self);
                if ((self.currentAction.status & 1) != 0
                        || (self.currentAction.status & 32) != 0) {
                    self.extraFlags = 22;
                }
                break;

            case 22:
                renderer.render(self.currentAction, self);
                stepActor(self, self.exp, self.gold);
                boundLeft = self.healTimer + self.savedOffsetX;
                boundRight = self.healTimer + self.savedOffsetY;
                boundTop = self.counter + self.savedLeft;
                boundBottom = self.counter + self.savedTop;
                hitTestBox(self, boundLeft, boundTop, boundRight, boundBottom, true, true);
                // score counts the lunge ticks. At zero, every collected target is knocked back in
                // this actor's facing.
                self.score--;
                if (self.score <= 0) {
                    if ((self.renderFlags & 1) != 0) {
                        for (int i = 0; i < pendingCount; i++) {
                            Actor target;
                            if ((target = actors[pendingIds[i]]) != null) {
                                target.savedRight = (byte) (self.savedRight & 1);
                                if ((target.renderFlags & 256) == 0) {
                                    target.age = 22;
                                }
                                addEntityEntry(self, target, 0, true);
                            }
                        }
                    }
                    pendingCount = 0;
                    self.flags = 0;
                    self.stateTime = 0;
                    self.score = 0;
                    self.exp = 0;
                    self.gold = 0;
                    self.currentAction.frame = 26 + (self.savedRight & 1);
                    renderer.render(self.currentAction, self);
                    self.extraFlags = 90;
                }
                break;

            case 25:
                self.score = 4;
                self.savedRight = 0;
                if (self.healTimer - gameState.player.healTimer < 0) {
                    self.savedRight = 1;
                }
                self.exp = (byte) ((gameState.player.healTimer - self.healTimer)
                        / self.score);
                self.gold = (byte) ((gameState.player.counter - self.counter)
                        / self.score);
                self.score = 8;
                self.currentAction.frame = (self.currentAction.frame / 2 * 2)
                        + (self.savedRight & 1);
                pendingCount = 0;
                self.extraFlags = 21;
                break;

            case 30:
                renderer.render(self.currentAction, self);
                if ((self.currentAction.status & 1) != 0
                        || (self.currentAction.status & 96) != 0) {
                    // Clears 0x20 and 0x40 so the same trigger does not spawn a second effect on
                    // the next tick. Bit 0x1 is left set.
                    self.currentAction.status &= Bits.complement(96);
                    int soff = 0;
                    int hitIdx = self.savedRight;
                    int partIdx = self.rage;
                    // rage selects which row of attackFrames, defendFrames and frames is used. Hit
                    // type 8 spawns a slot instead of an effect.
                    int hitType = (int) self.attackFrames[partIdx];
                    int baseY = (int) self.defendFrames[partIdx] + self.hitHeight;
                    if (hitType == 8) {
                        attackActive = true;
                        addSlot(self, 2 + randomBelow(2), baseY);
                        self.extraFlags = 32;
                    } else {
                        // A zero range falls back to tileWidth. px is kept in eighths and shifted
                        // back with >> 3 when placing the effect. Example: range 5 gives px 40, an
                        // offset of 5.
                        int range = self.frames[self.rage][3];
                        if (range == 0) {
                            range = tileWidth;
                        }
                        int px = range << 3;
                        Effect e = new Effect();
                        e.anim = new Animation();
                        e.flags = 2;
                        if ((self.renderFlags & 1) != 0) {
                            // The sign bit of mutateFlags makes this attack take its type and
                            // height from the data tables. tableRow is reset to 0 afterwards, so
                            // the override applies to one attack. State 31 clears the sign bit.
                            if ((self.mutateFlags & 0x80000000) != 0) {
                                if (DataTables.eightTable[gameState.tableRow][5] == 104) {
                                    hitType = 2;
                                } else if (DataTables.eightTable[gameState.tableRow][5] == 105) {
                                    hitType = 3;
                                }
                                baseY = (int) DataTables.tripleTable[DataTables.eightTable[gameState.tableRow][7]][1] + self.hitHeight;
                                gameState.tableRow = 0;
                            }
                        }
                        switch (hitType) {
                            case 1:
                                e.flags |= 64;
                                e.life = 15;
                                e.originY = (byte) baseY;
                                e.anim.id = 121;
                                break;

                            case 2:
                                e.flags |= 64;
                                px = 90;
                                e.life = 12;
                                e.originY = (byte) baseY;
                                e.anim.id = 122;
                                break;

                            case 3:
                                e.flags |= 4;
                                px = 90;
                                soff = -28;
                                e.life = 12;
                                e.originY = (byte) baseY;
                                e.anim.id = 123;
                                e.range = 20;
                                e.speedY = 8;
                                e.speedX = 0;
                                break;

                            case 4:
                                e.flags |= 64;
                                e.life = 12;
                                e.originY = (byte) baseY;
                                e.anim.id = 124;
                                break;

                            case 5:
                                e.flags |= 48;
                                e.life = 8;
                                e.originY = (byte) baseY;
                                e.anim.id = 125;
                                e.range = self.dirX;
                                // The effect lands 2 units short of the player. Example: a gap of
                                // 10 gives px 64, an offset of 8. A gap below 2 makes px negative.
                                px = (Math.abs(self.healTimer - gameState.player.healTimer) - 2) << 3;
                                break;

                            case 6:
                                e.flags |= 64;
                                e.life = 15;
                                e.originY = (byte) baseY;
                                e.anim.id = 126;
                                break;

                            case 7:
                                e.flags |= 0x80c0;
                                px = 128;
                                e.life = 10;
                                e.originY = (byte) baseY;
                                e.anim.id = 127;
                                e.speedX = 0;
                                e.speedY = 8;
                                soff = 0;
                                // trailing effect chained to this one, sized to its animation
                                Effect e2 = new Effect();
                                e2.anim = new Animation();
                                e2.anim.id = 94;
                                e2.anim.frame = 1;
                                // Rendering the animation first fills in the width and height read
                                // below. The hit box is centred: width 20 gives -10..10.
                                renderer.render(e2.anim);
                                e2.life = 99;
                                e2.travel = 0;
                                e2.delay = 0;
                                e2.speedY = 0;
                                e2.hitLeft = (byte) (-(e2.anim.width >> 1));
                                e2.hitTop = (byte) (-(e2.anim.height >> 1));
                                e2.hitRight = (byte) (e2.anim.width >> 1);
                                e2.hitBottom = (byte) (e2.anim.height >> 1);
                                e2.flags = 18464;
                                e2.owner = e.owner;
                                e2.originY = e.originY;
                                e.next = e2;
                                break;
                        }
                        // hitIdx is the facing. Facing 0 places the effect toward smaller x, with
                        // negative travel and negated speedX, and uses animation frame 0. Facing 1
                        // mirrors this.
                        if ((hitIdx & 1) != 1) {
                            if ((e.flags & 16) != 0) {
                                e.x = (self.healTimer + self.currentAction.anchorX)
                                        - (px >> 3) + self.frames[self.rage][1];
                            } else {
                                e.x = (self.healTimer + self.currentAction.anchorX)
                                        + self.frames[self.rage][1];
                                e.travel = -px;
                            }
                            // The byte cast keeps only the low 8 bits of speedX before widening
                            // back to short.
                            e.speedX = (short) (byte) -e.speedX;
                            e.anim.frame = 0;
                        } else {
                            if ((e.flags & 16) != 0) {
                                e.x = ((self.healTimer - self.currentAction.anchorX)
                                        + (px >> 3)) - self.frames[self.rage][1];
                            } else {
                                e.x = (self.healTimer - self.currentAction.anchorX)
                                        - self.frames[self.rage][1];
                                e.travel = px;
                            }
                            e.speedX = (short) (byte) e.speedX;
                            e.anim.frame = 1;
                        }
                        // Effects with flag 16 take their height from the player's position, not
                        // from the attacker's.
                        if ((e.flags & 16) != 0) {
                            e.y = (gameState.player.counter + gameState.player.currentAction.anchorY)
                                    + self.frames[self.rage][2];
                        } else {
                            e.y = (self.counter + self.currentAction.anchorY)
                                    + self.frames[self.rage][2];
                        }
                        e.owner = self;
                        e.delay = soff;
                        addEffect(e);
                        if ((self.mutateFlags & 0x80000000) != 0) {
                            self.extraFlags = 31;
                        } else {
                            self.extraFlags = 90;
                        }
                    }
                }
                break;

            case 31:
                renderer.render(self.currentAction, self);
                if ((self.currentAction.status & 1) != 0) {
                    self.extraFlags = 100;
                    // Clears only the sign bit that routed this attack through state 31.
                    self.mutateFlags &= 2147483647;
                    self.currentAction.id = gameState.spawnX;
                }
                break;

            case 32:
                int count = 0;
                // Waits until no effect with animation 166 remains on frame 0. This assumes every
                // effect below effectCount has a non-null anim.
                for (int i = 0; i < effectCount; i++) {
                    if (effects[i].anim.id == 166 && effects[i].anim.frame == 0) {
                        count++;
                    }
                }
                if (count == 0) {
                    attackActive = false;
                    self.extraFlags = 90;
                }
                break;

            case 40:
                if (self.healTimer - gameState.player.healTimer < 0) {
                    self.savedRight = 1;
                } else {
                    self.savedRight = 0;
                }
                self.score = 4;
                self.exp = (byte) ((gameState.player.healTimer - self.healTimer)
                        / self.score);
                self.gold = (byte) ((gameState.player.counter - self.counter)
                        / self.score);
                self.currentAction.frame = 16 + self.rage * 2 + (self.savedRight & 1);
                // The extra decrement leaves 3 ticks in state 41, so the actor covers three
                // quarters of the gap. Example: a gap of 40 gives a step of 10 and 30 in total.
                self.score--;
                self.extraFlags = 41;
                break;

            case 41:
                renderer.render(self.currentAction, self);
                stepActor(self, self.exp, self.gold);
                self.score--;
                if (self.score <= 0) {
                    self.flags = 0;
                    self.stateTime = 0;
                    self.score = 0;
                    self.exp = 0;
                    self.gold = 0;
                    self.currentAction.status &= Bits.complement(33);
                    self.currentAction.frame = 20 + (self.savedRight & 1);
                    self.extraFlags = 42;
                }
                break;

            case 42:
                renderer.render(self.currentAction, self);
                // Fires once, on status bit 0x1 or 0x4. Only the player is tested, and not while
                // the player carries bit 0x40000000.
                if ((self.currentAction.status & 5) != 0) {
                    self.currentAction.status &= Bits.complement(32);
                    Actor tar = gameState.player;
                    if ((tar.renderFlags & 1073741824) == 0) {
                        boundLeft = self.healTimer + self.savedOffsetX;
                        boundRight = self.healTimer + self.savedOffsetY;
                        boundTop = self.counter + self.savedLeft;
                        boundBottom = self.counter + self.savedTop;
                        if (overlapsRect(boundLeft, boundTop, boundRight, boundBottom, tar)) {
                            if ((tar.renderFlags & 256) == 0) {
                                tar.age = 22;
                            }
                            addEntityEntry(self, tar, 0, true);
                        }
                    }
                    self.extraFlags = 90;
                }
                break;

            case 50:
                if (self.healTimer - gameState.player.healTimer < 0) {
                    self.savedRight = 1;
                } else {
                    self.savedRight = 0;
                }
                self.savedAxPosition = self.counter;
                // A 7-tick jump in eighths: horizontal speed ±90 with no horizontal acceleration,
                // and vertical speed -120 plus 30 each tick. The vertical steps are -12, -8, -4,
                // 0, 3, 7, 11, so the jump ends 3 above its start. The arithmetic shift floors, so
                // a left jump moves 12 per tick and a right jump 11.
                self.score = 7;
                self.exp = 90;
                if (self.savedRight == 0) {
                    self.exp = -90;
                }
                self.gold = -120;
                self.pose = 0;
                self.tempSpeed = 30;
                self.mutateFlags |= 268435456;
                self.currentAction.frame = 16 + self.rage * 2 + (self.savedRight & 1);
                self.extraFlags = 51;
                break;

            case 51:
                renderer.render(self.currentAction, self);
                self.exp += self.pose;
                self.gold += self.tempSpeed;
                // Horizontal movement is skipped on any tick where canStandAt returns 0 or less.
                // Vertical movement always applies.
                if (canStandAt(self, self.exp >> 3, self.gold >> 3) > 0) {
                    self.healTimer += self.exp >> 3;
                }
                self.counter += self.gold >> 3;
                boundLeft = self.healTimer + self.savedOffsetX;
                boundRight = self.healTimer + self.savedOffsetY;
                boundTop = self.counter + self.savedLeft;
                boundBottom = self.counter + self.savedTop;
                hitTestBox(self, boundLeft, boundTop, boundRight, boundBottom, false, true);
                self.score--;
                if (self.score <= 0) {
                    self.flags = 0;
                    self.stateTime = 0;
                    self.score = 0;
                    self.exp = 0;
                    self.gold = 0;
                    self.mutateFlags &= Bits.complement(268435456);
                    self.currentAction.status &= Bits.complement(33);
                    self.currentAction.frame = 20 + (self.savedRight & 1);
                    self.extraFlags = 52;
                }
                break;

            case 52:
                renderer.render(self.currentAction, self);
                boundLeft = self.healTimer + self.savedOffsetX;
                boundRight = self.healTimer + self.savedOffsetY;
                boundTop = self.counter + self.savedLeft;
                boundBottom = self.counter + self.savedTop;
                hitTestBox(self, boundLeft, boundTop, boundRight, boundBottom, false, true);
                if ((self.currentAction.status & 1) != 0) {
                    self.currentAction.status &= Bits.complement(32);
                    self.savedAxPosition = self.counter;
                    self.extraFlags = 100;
                }
                break;

            case 60:
                self.currentAction.frame = 16 + self.rage * 2 + (self.savedRight & 1);
                self.extraFlags = 61;
                break;

            case 61:
                renderer.render(self.currentAction, self);
                boundLeft = self.healTimer + self.savedOffsetX;
                boundRight = self.healTimer + self.savedOffsetY;
                boundTop = self.counter + self.savedLeft;
                boundBottom = self.counter + self.savedTop;
                hitTestBox(self, boundLeft, boundTop, boundRight, boundBottom, false, true);
                if ((self.currentAction.status & 32) != 0) {
                    self.currentAction.status &= Bits.complement(32);
                    attackActive = true;
                    addSlot(self, 2 + randomBelow(2), (int) self.defendFrames[self.rage]);
                }
                if ((self.currentAction.status & 1) != 0) {
                    attackActive = false;
                    self.extraFlags = 90;
                }
                break;

            case 65:
                self.currentAction.frame = 16 + self.rage * 2 + (self.savedRight & 1);
                renderer.render(self.currentAction, self);
                boundLeft = self.healTimer + self.savedOffsetX;
                boundRight = self.healTimer + self.savedOffsetY;
                boundTop = self.counter + self.savedLeft;
                boundBottom = self.counter + self.savedTop;
                hitTestBox(self, boundLeft, boundTop, boundRight, boundBottom, false, true);
                self.renderFlags |= 512;
                addProjectile(self, 91, 0, 12, self.healTimer, self.counter);
                self.mutateFlags |= 268435456;
                self.savedAxPosition = self.counter;
                // exp counts down by 16 per tick while counter rises by the same step. Starting
                // from 200 this takes 13 ticks (200 - 13 * 16 = -8).
                self.exp = 200;
                self.gold = -16;
                self.tempSpeed = 2;
                self.extraFlags = 66;
                break;

            case 66:
                renderer.render(self.currentAction, self);
                boundLeft = self.healTimer + self.savedOffsetX;
                boundRight = self.healTimer + self.savedOffsetY;
                boundTop = self.counter + self.savedLeft;
                boundBottom = self.counter + self.savedTop;
                hitTestBox(self, boundLeft, boundTop, boundRight, boundBottom, false, true);
                if (self.exp > 0) {
                    self.exp += self.gold;
                    self.counter += self.gold;
                    if (self.exp < 160) {
                        self.cooldown = 1;
                        break;
                    }
                    break;
                }
                self.currentAction.frame = 18 + self.rage * 2 + (self.savedRight & 1);
                self.extraFlags = 67;
                // Jumps horizontally to the player and records the player's vertical position as
                // the landing point.
                self.healTimer = gameState.player.healTimer;
                self.savedAxPosition = gameState.player.counter;
                self.exp = 0;
                self.gold = 24;
                self.tempSpeed = 4;
                break;

            case 67:
                renderer.render(self.currentAction, self);
                boundLeft = self.healTimer + self.savedOffsetX;
                boundRight = self.healTimer + self.savedOffsetY;
                boundTop = self.counter + self.savedLeft;
                boundBottom = self.counter + self.savedTop;
                hitTestBox(self, boundLeft, boundTop, boundRight, boundBottom, false, true);
                // The accelerating fall of 24, 28, 32 and so on brings exp to 24, 52, 84, 120,
                // 160, 204, so exp reaches 200 on the sixth tick. counter is then snapped to the
                // landing point.
                self.exp += self.gold;
                self.counter += self.gold;
                self.gold += self.tempSpeed;
                if (self.exp > 130) {
                    self.cooldown = 1;
                }
                if (self.exp > 160) {
                    self.cooldown = 2;
                }
                if (self.exp >= 200) {
                    // These masks clear exactly the bits 0x10000000 and 0x200 set in state 65.
                    self.mutateFlags &= -268435457;
                    self.counter = self.savedAxPosition;
                    self.renderFlags &= -513;
                    self.currentAction.frame = 20 + self.rage * 2 + (self.savedRight & 1);
                    self.extraFlags = 68;
                    break;
                }
                break;

            case 68:
                renderer.render(self.currentAction, self);
                boundLeft = self.healTimer + self.savedOffsetX;
                boundRight = self.healTimer + self.savedOffsetY;
                boundTop = self.counter + self.savedLeft;
                boundBottom = self.counter + self.savedTop;
                hitTestBox(self, boundLeft, boundTop, boundRight, boundBottom, false, true);
                if ((self.currentAction.status & 1) != 0) {
                    self.extraFlags = 100;
                    break;
                }
                break;

            case 80:
                self.currentAction.frame = 28 + (self.savedRight & 1);
                self.currentAction.status &= Bits.complement(33);
                // Bit 0x40000000 makes state 42 ignore this actor as a target. State 100 uses it
                // to award the bonus and then clears it.
                self.renderFlags |= 1073741824;
                self.statusFlags &= Bits.complement(32);
                flashTimer = 99;
                self.extraFlags = 81;
                scrollOffset = -80;
                fadeTimer = 2;
                renderer.render(self.currentAction, self);
                break;

            case 81:
                renderer.render(self.currentAction, self);
                // The state stays here for as long as tickWait returns true.
                if (tickWait()) {
                    break;
                }
                flashTimer = 99;
                bannerTimer = 1;
                scrollOffset = -20;
                self.extraFlags = 82;
                break;

            case 82:
                renderer.render(self.currentAction, self);
                cursorX += 8;
                scrollOffset += 2;
                // scrollOffset climbs from -20 by 2 per tick, so this takes 21 ticks, and cursorX
                // advances 168 over that span.
                if (scrollOffset > 20) {
                    flashTimer = 0;
                    bannerTimer = 0;
                    self.extraFlags = 85;
                    resetFlash();
                }
                break;

            case 85:
                self.currentAction.frame = 32 + (self.savedRight & 1);
                self.currentAction.status &= Bits.complement(33);
                self.hitsRemaining = self.hitLeft;
                self.rage = 0;
                // Example: hitHeight 50 gives 30 (60 percent). The byte cast wraps results above
                // 127.
                self.defendFrames[0] = (byte) ((self.hitHeight * 60) / 100);
                self.defendFrames[1] = 0;
                // When hitLeft is 0 or 1, hitsRemaining is already at or below 0, so state 86 ends
                // without counting any wins.
                self.hitsRemaining--;
                self.extraFlags = 86;
                self.exp = 0;
                break;

            case 86:
                renderer.render(self.currentAction, self);
                boundLeft = self.healTimer + self.savedOffsetX;
                boundRight = self.healTimer + self.savedOffsetY;
                boundTop = self.counter + self.savedLeft;
                boundBottom = self.counter + self.savedTop;
                hitTestBox(self, boundLeft, boundTop, boundRight, boundBottom, false, false);
                if (self.hitsRemaining <= 0) {
                    if ((self.currentAction.status & 1) != 0) {
                        self.currentAction.status &= Bits.complement(33);
                        self.currentAction.frame = 30 + (self.savedRight & 1);
                        if ((self.statusFlags & 16) != 0) {
                            self.extraFlags = 88;
                        } else {
                            self.extraFlags = 87;
                        }
                    }
                    break;
                }
                if ((self.currentAction.status & 1) != 0) {
                    self.currentAction.status &= Bits.complement(33);
                    self.currentAction.link = -1;
                    // Alternates between frames 32 and 34 by hit parity. Each hit raises
                    // defendFrames[0] by 10 percent of hitHeight. Example: hitLeft 3 and hitHeight
                    // 50 give 35, then 40.
                    self.currentAction.frame = 32 + ((self.hitsRemaining & 1) * 2) + (self.savedRight & 1);
                    self.hitsRemaining--;
                    self.defendFrames[0] = (byte) ((self.hitHeight
                            * ((self.hitLeft - self.hitsRemaining) * 10 + 50)) / 100);
                    boundLeft = self.healTimer + self.savedOffsetX;
                    boundRight = self.healTimer + self.savedOffsetY;
                    boundTop = self.counter + self.savedLeft;
                    boundBottom = self.counter + self.savedTop;
                    hitTestBox(self, boundLeft, boundTop, boundRight, boundBottom, false, false);
                    gameState.wins++;
                    if (gameState.bestWins < gameState.wins) {
                        gameState.bestWins = gameState.wins;
                    }
                    gameState.delay = 75;
                }
                break;

            case 87:
                renderer.render(self.currentAction, self);
                boundLeft = self.healTimer + self.savedOffsetX;
                boundRight = self.healTimer + self.savedOffsetY;
                boundTop = self.counter + self.savedLeft;
                boundBottom = self.counter + self.savedTop;
                hitTestBox(self, boundLeft, boundTop, boundRight, boundBottom, false, false);
                if ((self.currentAction.status & 1) != 0) {
                    self.extraFlags = 88;
                    break;
                }
                break;

            case 88:
                renderer.render(self.currentAction, self);
                boundLeft = self.healTimer + self.savedOffsetX;
                boundRight = self.healTimer + self.savedOffsetY;
                boundTop = self.counter + self.savedLeft;
                boundBottom = self.counter + self.savedTop;
                hitTestBox(self, boundLeft, boundTop, boundRight, boundBottom, false, false);
                if ((self.currentAction.status & 1) != 0) {
                    if ((self.statusFlags & 16) != 0) {
                        if ((self.renderFlags & 1) != 0) {
                            for (int i = 0; i < pendingCount; i++) {
                                Actor target;
                                if ((target = actors[pendingIds[i]]) != null) {
                                    target.savedRight = (byte) (self.savedRight & 1);
                                    if ((target.renderFlags & 256) == 0) {
                                        target.age = 22;
                                    }
                                    addEntityEntry(self, target, 0, true);
                                }
                            }
                        }
                        pendingCount = 0;
                        self.flags = 0;
                        self.stateTime = 0;
                        self.score = 0;
                        self.exp = 0;
                        self.gold = 0;
                    }
                    // Example: hitLeft 3 and hitHeight 50 give defendFrames[1] = 50 * 80 / 100 =
                    // 40.
                    self.rage = 2;
                    self.defendFrames[0] = 0;
                    self.defendFrames[1] = (byte) ((self.hitHeight
                            * ((self.hitLeft * 10) + 50)) / 100);
                    self.currentAction.status &= Bits.complement(33);
                    self.step = 0;
                    self.extraFlags = 90;
                    break;
                }
                break;

            case 90:
                renderer.render(self.currentAction, self);
                if ((self.currentAction.status & 1) != 0) {
                    self.extraFlags = 100;
                    break;
                }
                break;

            case 100:
                // The bonus is counted once per attack, because the mask below clears bit
                // 0x40000000.
                if ((self.renderFlags & 1073741824) != 0) {
                    gameState.bonusScore += 5;
                    self.statusFlags |= 4;
                }
                if ((self.statusFlags & 1024) != 0) {
                    self.statusFlags &= Bits.complement(4);
                }
                // A flags value of 5 or more is reset here, not left for the stateTime cooldown.
                if (self.flags >= 5) {
                    self.stateTime = 0;
                    self.flags = 0;
                }
                self.extraFlags = 0;
                self.combo = -1;
                // 1073872896 is 0x40020000. Clearing it removes the attack gate 0x20000 together
                // with 0x40000000.
                self.renderFlags &= Bits.complement(1073872896);
                // 97 is 0x61: status bits 0x1, 0x20 and 0x40 are cleared so the next attack does
                // not see stale triggers.
                self.currentAction.status &= Bits.complement(97);
                self.currentAction.frame = 0 + (self.savedRight & 1);
                renderer.render(self.currentAction, self);
                break;

            // Any other state, including 0, changes nothing here but still returns true.
            default:
                break;
        }
        return true;
    }
}
