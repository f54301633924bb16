package DalneRex;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import nokia20.FramePacer;
import nokia20.ScreenHelper;

// 게임 핵심 화면.
public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {

    int canvasMode;
    public static final int GAME_H;
    static byte[] buffer;
    int flashTimer;
    static int randomSeed;

    // 0 이하일 때 overlayFlags 에 따른 화면 효과를 그린다.
    int frameCounter;

    int[] extraValues;
    int extraCount;
    int extraIndex;
    int[] particleX;
    int[] particleY;
    static SpriteCache spriteSheet;
    static ScreenHelper graphics;
    static GameState gameState;
    int overlayFlags;
    public static int frameTick;
    /**
     * Switched on and off by the stage effect phases to mark when their attack window is open.
     */
    boolean attackActive;
    boolean panelVisible;
    /**
     * Last spouse value drawn, used to highlight a change for one frame.
     */
    int lastRank;
    /**
     * 0 slides in, 20 rests, and 80 and 100 slide out; 100 also ends hidden.
     */
    int panelState;
    /**
     * Vertical pixel shift of the panel: 0 is fully shown and -40 fully hidden.
     */
    int panelOffset;
    // 스테이지별 화면 효과 종류
    int[] stageModes;
    /**
     * Element 0 is the per-frame horizontal step of the streaks in stage modes 2 and 6. It is
     * static, so every instance shares it.
     */
    static int[] menuTimers;

    /**
     * Drawing here also advances state: each call moves phases, counters and spawned effects on by
     * one step, so it must run exactly once per frame or every timed effect speeds up or stalls.
     */
    private void drawStageEffects() {
        if (gameState.isAlive) {
            // stageModes needs an entry for every mapX value. 0, or any mode above 9, draws no
            // stage effect.
            int vfxType = stageModes[gameState.mapX];
            if (vfxType == 1) {
                // One tile more than fits is counted and the loop includes 0. A 176-pixel width
                // gives cols 6 and seven 32-pixel columns covering x 0 to 223, so a partial tile
                // never leaves a gap at the edge.
                int cols = ScreenHelper.width / 32 + 1;
                int rows = ScreenHelper.height / 32 + 1;
                Image effectImg = spriteSheet.getImage(266);
                gameState.animCounter++;
                // Keeps animCounter at 0 or 1, the two frames of the 32x32 strip.
                gameState.animCounter &= 1;
                for (int col = cols; col >= 0; col--) {
                    for (int row = rows; row >= 0; row--) {
                        graphics.drawImage(effectImg, gameState.animCounter, 32, 32, col << 5, row << 5);
                    }
                }
            } else if (vfxType == 2) {
                gameState.phaseTimer++;
                // phaseTimer saturates at 15 instead of growing.
                if (gameState.phaseTimer >= 15) {
                    gameState.phaseTimer = 15;
                }
                gameState.animCounter++;
                gameState.animCounter &= 1;
                switch (gameState.phase) {
                    case 0:
                        for (int i = 0; i < 10; i++) {
                            // Streaks start off screen to the left, at least 230 pixels before x
                            // 0, one per 32-pixel row. Phase 0 only sets up, so drawing begins on
                            // the next frame.
                            gameState.xPositions[i] = -randomBelow(ScreenHelper.width / 2) + -230;
                            gameState.yPositions[i] = i * 32;
                        }
                        menuTimers[0] = 16;
                        gameState.phase = 10;
                        gameState.countdown = 20;
                        break;
                    case 10: {
                        // Alternates images 306 and 307 on even and odd frameTick.
                        Image effectImg = spriteSheet.getImage(306 + (frameTick & 1));
                        for (int i = 0; i < 10; i++) {
                            // menuTimers[0] is the horizontal step per frame. It starts at 16 and
                            // grows by 2, so the streaks accelerate: the sixth frame moves them 26
                            // pixels.
                            gameState.xPositions[i] += menuTimers[0];
                            int x = gameState.xPositions[i];
                            int y = gameState.yPositions[i];
                            graphics.drawImage(effectImg, x, y);
                        }
                        menuTimers[0] += 2;
                        break;
                    }
                }
            } else if (vfxType == 3) {
                int cols = ScreenHelper.width / 32 + 1;
                int rows = ScreenHelper.height / 32 + 1;
                Image effectImg = spriteSheet.getImage(267);
                // Not masked here; % 3 picks one of three frames.
                gameState.animCounter++;
                for (int col = cols; col >= 0; col--) {
                    for (int row = rows; row >= 0; row--) {
                        graphics.drawImage(effectImg, gameState.animCounter % 3, 32, 32, col << 5, row << 5);
                    }
                }
            } else if (vfxType == 4) {
                switch (gameState.phase) {
                    case 0:
                        resetEffectsForUnit(gameState.secondaryTask, 51);
                        for (int i = 0; i < 6; i++) {
                            Effect smoke = new Effect();
                            smoke.owner = gameState.secondaryTask;
                            smoke.animation = new Animation();
                            smoke.animation.animId = 20;
                            smoke.animation.speed = 9;
                            // Two rows of six effects: this row starts half a screen left of 0 and
                            // the next a full screen left, each shifted right by randomBelow(6)
                            // tiles of 32 pixels. The vertical spread widens with i, from
                            // randomBelow(1) for the first effect to randomBelow(6) for the sixth,
                            // all above a base of 164.
                            smoke.x = -ScreenHelper.width / 2 + randomBelow(6) * 32;
                            smoke.y = 64 + randomBelow((i + 1)) * 32 + 100;
                            smoke.scale = 128;
                            smoke.rotation = 0;
                            smoke.alpha = 4096;
                            smoke.lifetime = 40;
                            addEffect(smoke);
                        }
                        for (int i = 0; i < 6; i++) {
                            Effect smoke = new Effect();
                            smoke.owner = gameState.secondaryTask;
                            smoke.animation = new Animation();
                            smoke.animation.animId = 20;
                            smoke.animation.speed = 9;
                            smoke.x = -ScreenHelper.width + randomBelow(6) * 32;
                            smoke.y = 64 + randomBelow((i + 1)) * 32 + 100;
                            smoke.scale = 128;
                            smoke.rotation = 0;
                            smoke.alpha = 4096;
                            smoke.lifetime = 40;
                            addEffect(smoke);
                        }
                        // The attack lasts the 40 frames animCounter takes to reach 0, and then
                        // the countdown is forced to 0 too. Phase stays 10, so each later frame
                        // drops animCounter to -1 and resets it to 0, keeping attackActive off.
                        gameState.countdown = 65;
                        gameState.animCounter = 40;
                        attackActive = true;
                        gameState.phase = 10;
                        break;
                    case 10:
                        gameState.animCounter--;
                        if (gameState.animCounter <= 0) {
                            attackActive = false;
                            gameState.countdown = 0;
                            gameState.animCounter = 0;
                        }
                        break;
                    default:
                        break;
                }
            } else if (vfxType == 5) {
                // Stage mode 5 runs phase 0 for one frame to set up, then phases 10 and 15 for one
                // frame each, phase 20 for eight frames and phase 30 for two. It then rests in
                // phase 40 with attackActive off.
                switch (gameState.phase) {
                    case 0: {
                        // Sixteen pairs are filled, so xPositions and yPositions must hold at
                        // least 16 entries. Both are grid cells that x << 5 and y << 5 turn into
                        // pixels, so column 3 is drawn at 96 - 5 = 91.
                        for (int i = 15; i >= 0; i--) {
                            gameState.xPositions[i] = i % 5 + randomBelow((i % 6) + 1);
                            gameState.yPositions[i] = 1 + randomBelow(7) + 3;
                        }
                        // The count 16 matches the entries filled above.
                        sortPairsDescending(gameState.xPositions, gameState.yPositions, 16);
                        attackActive = true;
                        gameState.animCounter = 0;
                        gameState.phase = 10;
                        gameState.countdown = 15;
                        break;
                    }
                    case 10: {
                        for (int i = 15; i >= 0; i--) {
                            int x = (gameState.xPositions[i] << 5) - 5;
                            int y = gameState.yPositions[i];
                            Image effectImg = spriteSheet.getImage(284);
                            graphics.drawImage(effectImg, x, (y << 5) - 3);
                            Image effectImg2 = spriteSheet.getImage(278);
                            graphics.drawImage(effectImg2, x + 9, (y << 5) - 27);
                        }
                        gameState.animCounter++;
                        if (gameState.animCounter >= 1) {
                            gameState.animCounter = 1;
                            gameState.phase = 15;
                        }
                        break;
                    }
                    case 15: {
                        for (int i = 15; i >= 0; i--) {
                            int x = (gameState.xPositions[i] << 5) - 5;
                            int y = gameState.yPositions[i];
                            Image effectImg = spriteSheet.getImage(284);
                            graphics.drawImage(effectImg, x, (y << 5) - 3);
                            Image effectImg2 = spriteSheet.getImage(279);
                            graphics.drawImage(effectImg2, x + 4, (y << 5) - 41);
                        }
                        gameState.animCounter++;
                        if (gameState.animCounter >= 1) {
                            gameState.animCounter = 1;
                            gameState.phase = 20;
                            gameState.phaseTimer = 0;
                        }
                        break;
                    }
                    case 20: {
                        for (int i = 15; i >= 0; i--) {
                            int x = (gameState.xPositions[i] << 5) - 5;
                            int y = gameState.yPositions[i];
                            Image effectImg = spriteSheet.getImage(284);
                            graphics.drawImage(effectImg, x, (y << 5) - 3);
                            Image effectImg2 = spriteSheet.getImage(280);
                            graphics.drawImage(effectImg2, x - 5, (y << 5) - 31);
                            Image effectImg3 = spriteSheet.getImage(281);
                            int p = y - 1;
                            for (int j = 0; j < gameState.phaseTimer; j++) {
                                graphics.drawImage(effectImg3, x + 5, (p << 5) - 31);
                                p--;
                            }
                            Image effectImg4 = spriteSheet.getImage(282);
                            graphics.drawImage(effectImg4, x + 5, (p << 5) - 31);
                        }
                        // The column grows two segments per frame up to six (0, 2, 4, 6, 6, ...),
                        // each 32 pixels higher, and image 282 caps the top.
                        gameState.phaseTimer += 2;
                        if (gameState.phaseTimer > 6) {
                            gameState.phaseTimer = 6;
                        }
                        // animCounter enters this phase at 1, so the phase lasts eight frames
                        // before it reaches 9.
                        gameState.animCounter++;
                        if (gameState.animCounter >= 9) {
                            gameState.animCounter = 0;
                            gameState.phase = 30;
                        }
                        break;
                    }
                    case 30: {
                        for (int i = 15; i >= 0; i--) {
                            int x = (gameState.xPositions[i] << 5) - 5;
                            int y = gameState.yPositions[i];
                            Image effectImg = spriteSheet.getImage(284);
                            graphics.drawImage(effectImg, x, (y << 5) - 3);
                            Image effectImg2 = spriteSheet.getImage(283);
                            for (int p = y - 1; p >= 0; p--) {
                                graphics.drawImage(effectImg2, x + 15, p << 5);
                            }
                        }
                        gameState.animCounter++;
                        if (gameState.animCounter >= 2) {
                            attackActive = false;
                            gameState.animCounter = 0;
                            gameState.phase = 40;
                        }
                        break;
                    }
                    default:
                        break;
                }
            } else if (vfxType == 6) {
                gameState.phaseTimer++;
                if (gameState.phaseTimer >= 15) {
                    gameState.phaseTimer = 15;
                }
                gameState.animCounter++;
                gameState.animCounter &= 1;
                switch (gameState.phase) {
                    case 0:
                        for (int i = 0; i < 10; i++) {
                            gameState.xPositions[i] = -randomBelow(ScreenHelper.width / 2) + -672;
                            gameState.yPositions[i] = i * 40;
                        }
                        menuTimers[0] = 16;
                        gameState.phase = 10;
                        gameState.countdown = 68;
                        break;
                    case 10: {
                        // (frameTick & 4) >> 2 switches between images 310 and 311 every four
                        // ticks.
                        Image effectImg = spriteSheet.getImage(310 + ((frameTick & 4) >> 2));
                        for (int i = 0; i < 10; i++) {
                            // Unlike mode 2, the step is never increased here, so these streaks
                            // move a steady 16 pixels a frame, starting at least 672 pixels left
                            // of 0 on 40-pixel rows.
                            gameState.xPositions[i] += menuTimers[0];
                            int x = gameState.xPositions[i];
                            int y = gameState.yPositions[i];
                            graphics.drawImage(effectImg, x, y);
                        }
                        break;
                    }
                }
                Image effectImg2 = spriteSheet.getImage(257);
                int cols = (ScreenHelper.width >> 5) + 1;
                int rows = (ScreenHelper.height >> 5) + 1;
                for (int col2 = rows; col2 >= 0; col2--) {
                    for (int row2 = cols; row2 >= 0; row2--) {
                        graphics.drawImage(effectImg2, FramePacer.tick % 3, 32, 32, col2 << 5, row2 << 5);
                    }
                }
            } else if (vfxType == 7) {
                switch (gameState.phase) {
                    case 0:
                        // StageTable.params holds three values per stage and this reads the third,
                        // so mapX 4 reads index 14.
                        spawnSparks(gameState.secondaryTask, 5 + randomBelow(3), StageTable.params[gameState.mapX * 3 + 2]);
                        gameState.phase = 10;
                        break;
                    case 10:
                        attackActive = false;
                        // The attack window is countdown 2 to 9 inclusive; outside it attackActive
                        // is cleared every frame.
                        if (gameState.countdown < 10 && gameState.countdown >= 2) {
                            attackActive = true;
                        }
                        break;
                    default:
                        break;
                }
            } else if (vfxType == 8) {
                // Stage mode 8 spends 3 frames in phase 10, then 10 frames with attackActive on in
                // phase 20, then 3 frames in phase 30 before attackActive drops and phase 40
                // idles.
                switch (gameState.phase) {
                    case 0:
                        // Entries 0 to 10 are filled and drawn, so both position arrays need at
                        // least 11 slots.
                        for (int i = 10; i >= 0; i--) {
                            gameState.xPositions[i] = i % 5 + randomBelow((i % 6) + 1);
                            gameState.yPositions[i] = 2 + randomBelow(3) + 3;
                        }
                        sortPairsDescending(gameState.xPositions, gameState.yPositions, 9);
                        gameState.animCounter = 0;
                        gameState.phase = 10;
                        gameState.countdown = 17;
                        break;
                    case 10:
                        for (int i = 10; i >= 0; i--) {
                            int x = gameState.xPositions[i];
                            int y = gameState.yPositions[i];
                            Image effectImg = spriteSheet.getImage(285);
                            graphics.drawImage(effectImg, x << 5, (y << 5) - 3);
                            Image effectImg2 = spriteSheet.getImage(286);
                            for (int p = y - 1; p >= 0; p--) {
                                graphics.drawImage(effectImg2, (x << 5) + 12, p << 5);
                            }
                        }
                        gameState.animCounter++;
                        if (gameState.animCounter >= 3) {
                            attackActive = true;
                            gameState.animCounter = 0;
                            gameState.phase = 20;
                            break;
                        }
                        break;
                    case 20: {
                        for (int i = 10; i >= 0; i--) {
                            int x = (gameState.xPositions[i] << 5) - 5;
                            int y = gameState.yPositions[i];
                            Image effectImg = spriteSheet.getImage(284);
                            graphics.drawImage(effectImg, x, (y << 5) - 3);
                            for (int p = y - 1; p >= 0; p--) {
                                int frame = 0;
                                // Segments alternate between frames 31 and 32 by row parity and
                                // swap every frame, giving image 287 or 288. Frame 31 is drawn 8
                                // pixels further right.
                                if ((gameState.animCounter & 1) == 0) {
                                    frame = 31 + (p & 1);
                                } else {
                                    frame = 32 - (p & 1);
                                }
                                Image effectImg2 = spriteSheet.getImage(256 + frame);
                                if (frame == 31) {
                                    graphics.drawImage(effectImg2, x + 8, p << 5);
                                } else {
                                    graphics.drawImage(effectImg2, x, p << 5);
                                }
                            }
                            // Images 290 and 291 alternate each frame, and the even frame is drawn
                            // 6 pixels further left (x - 9 against x - 3).
                            Image effectImg3 = spriteSheet.getImage(290 + (gameState.animCounter & 1));
                            if ((gameState.animCounter & 1) == 0) {
                                graphics.drawImage(effectImg3, x - 5 - 4, (y << 5) - 16);
                            } else {
                                graphics.drawImage(effectImg3, x - 3, (y << 5) - 16);
                            }
                        }
                        gameState.animCounter++;
                        if (gameState.animCounter >= 10) {
                            gameState.animCounter = 0;
                            gameState.phase = 30;
                        }
                        break;
                    }
                    case 30:
                        for (int i = 10; i >= 0; i--) {
                            int x = gameState.xPositions[i];
                            int y = gameState.yPositions[i];
                            Image effectImg = spriteSheet.getImage(285);
                            graphics.drawImage(effectImg, x << 5, (y << 5) - 3);
                            Image effectImg2 = spriteSheet.getImage(289);
                            for (int p = y - 1; p >= 0; p--) {
                                graphics.drawImage(effectImg2, (x << 5) + 5, p << 5);
                            }
                        }
                        gameState.animCounter++;
                        if (gameState.animCounter >= 3) {
                            attackActive = false;
                            gameState.phase = 40;
                            break;
                        }
                        break;
                    default:
                        break;
                }
            } else if (vfxType == 9) {
                switch (gameState.phase) {
                    case 0:
                        resetEffectsForUnit(gameState.secondaryTask, 51);
                        for (int i = 0; i < 6; i++) {
                            Effect smoke = new Effect();
                            smoke.owner = gameState.secondaryTask;
                            smoke.animation = new Animation();
                            smoke.animation.animId = 21 + randomBelow(2);
                            smoke.animation.speed = 9;
                            smoke.x = -ScreenHelper.width / 2 + randomBelow(6) * 32;
                            smoke.y = 64 + randomBelow((i + 1)) * 32 + 100;
                            // Effects using animation 21 are scaled to 112 instead of 128.
                            if (smoke.animation.animId == 21) {
                                smoke.scale = 112;
                            } else {
                                smoke.scale = 128;
                            }
                            smoke.rotation = 0;
                            smoke.alpha = 4096;
                            smoke.lifetime = 40;
                            addEffect(smoke);
                        }
                        for (int i = 0; i < 6; i++) {
                            Effect smoke = new Effect();
                            smoke.owner = gameState.secondaryTask;
                            smoke.animation = new Animation();
                            smoke.animation.animId = 21 + randomBelow(2);
                            smoke.animation.speed = 9;
                            smoke.x = -ScreenHelper.width + randomBelow(6) * 32;
                            smoke.y = 64 + randomBelow((i + 1)) * 32 + 100;
                            if (smoke.animation.animId == 21) {
                                smoke.scale = 112;
                            } else {
                                smoke.scale = 128;
                            }
                            smoke.rotation = 0;
                            smoke.alpha = 4096;
                            smoke.lifetime = 40;
                            addEffect(smoke);
                        }
                        gameState.countdown = 45;
                        gameState.animCounter = 40;
                        attackActive = true;
                        gameState.phase = 10;
                        break;
                    case 10:
                        gameState.animCounter--;
                        if (gameState.animCounter <= 0) {
                            attackActive = false;
                            gameState.countdown = 0;
                            gameState.animCounter = 0;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // overlayFlags 비트별 전체 화면 오버레이
        if (frameCounter <= 0) {
            if ((overlayFlags & 1) != 0) {
                Image overlayImg = spriteSheet.getImage(257);
                int cols = (ScreenHelper.width >> 5) + 1;
                int rows = (ScreenHelper.height >> 5) + 1;
                for (int col = rows; col >= 0; col--) {
                    for (int row = cols; row >= 0; row--) {
                        graphics.drawImage(overlayImg, FramePacer.tick % 3, 32, 32, col << 5, row << 5);
                    }
                }
            } else if ((overlayFlags & 2) != 0) {
                Image overlayImg = spriteSheet.getImage(257);
                int cols = (ScreenHelper.width >> 5) + 1;
                int rows = (ScreenHelper.height >> 5) + 1;
                for (int col = rows; col >= 0; col--) {
                    for (int row = cols; row >= 0; row--) {
                        graphics.drawImage(overlayImg, FramePacer.tick & 1, 32, 32, col << 5, row << 5);
                    }
                }
            } else if ((overlayFlags & 8) != 0) {
                Image overlayImg = spriteSheet.getImage(270);
                // particleX and particleY must hold at least 12 entries.
                for (int i = 11; i >= 0; i--) {
                    graphics.drawImage(overlayImg, particleX[i], particleY[i]);
                }
            } else if ((overlayFlags & 4) != 0) {
                Image overlayImg = spriteSheet.getImage(267);
                int cols = (ScreenHelper.width >> 5) + 1;
                int rows = (ScreenHelper.height >> 5) + 1;
                for (int col = rows; col >= 0; col--) {
                    for (int row = cols; row >= 0; row--) {
                        graphics.drawImage(overlayImg, FramePacer.tick & 1, 32, 32, col << 5, row << 5);
                    }
                }
            }
        }
        drawInfoPanel();
        drawTopLayer();
        // hintSide -1 disables the hint; otherwise hintTimer counts down once per call until it
        // reaches 0.
        if (gameState.hintTimer > 0 && gameState.hintSide != -1) {
            gameState.hintTimer--;
            int imageId = 29;
            int x = ScreenHelper.width - 56;
            // Shift binds looser than minus, so this is ((height - 25) >> 1) - 8; a height of 208
            // gives 83.
            int y = (ScreenHelper.height - 25 >> 1) - 8;
            if (gameState.hintSide == 1) {
                imageId = 27;
                x = ScreenHelper.width - 34;
            } else {
                // Both branches end at width - 34, because width - 56 + 22 equals it; only the
                // image differs.
                x += 22;
            }
            Image hintImg = spriteSheet.getImage(imageId);
            // (frameTick & 2) >> 1 switches frames every two ticks.
            graphics.drawImage(hintImg, (frameTick & 2) >> 1, 34, 15, x, y + 14 - 8);
            Image iconImg = spriteSheet.getImage(32);
            graphics.drawImage(iconImg, (frameTick & 2) >> 1, 18, 22, ScreenHelper.width - 22, y - 8 - 8);
        }
    }

    /**
     * Slides the panel using panelOffset. State 0 moves it down 10 pixels a frame until it reaches
     * 0, then settles at 20. States 80 and 100 move it up to -40, then hide it and leave the state
     * at 100.
     */
    private void drawInfoPanel() {
        if (!panelVisible) {
            return;
        }
        switch (panelState) {
            case 0:
                panelOffset += 10;
                if (panelOffset >= 0) {
                    panelOffset = 0;
                    panelState = 20;
                    break;
                }
                break;
            case 80:
            case 100:
                panelOffset -= 10;
                if (panelOffset <= -40) {
                    panelOffset = -40;
                    panelVisible = false;
                    panelState = 100;
                    break;
                }
                break;
        }
        // The frame that reaches state 100 is not drawn, and later calls return early because
        // panelVisible is false.
        if (panelState < 100) {
            Actor task = gameState.secondaryTask;
            int offset = panelOffset;
            // A null secondaryTask skips drawing, but the slide above has already advanced.
            if (task == null) {
                return;
            }
            Image panelFrame = spriteSheet.getImage(4);
            graphics.drawImage(panelFrame, 8, offset);
            Image bannerFrame = spriteSheet.getImage(5);
            graphics.drawImage(bannerFrame, 13, offset + 3);
            if (gameState.status > 0) {
                drawNumber(16, offset + 26, 12, 2, 4);
                drawNumberAt(23, offset + 25, gameState.status, 2);
            }
            drawNumberRaw(92, offset + 5, gameState.orderTotal, 2, 0);
            spriteSheet.drawFrameSimple(2, 12, 57, offset + 2, 0);
            drawNumberRaw(54, offset + 2, gameState.home, 0, 2);
            // Statusflag bits 2, 256 and 8 each show their own blinking icon, 15 pixels apart.
            if ((task.statusFlags & 2) != 0) {
                spriteSheet.drawFrameSimple(2, 0 + ((frameTick & 2) >> 1), 32, offset + 34, 0);
            }
            if ((task.statusFlags & 256) != 0) {
                spriteSheet.drawFrameSimple(2, 2 + ((frameTick & 2) >> 1), 47, offset + 34, 0);
            }
            if ((task.statusFlags & 8) != 0) {
                spriteSheet.drawFrameSimple(2, 4 + ((frameTick & 2) >> 1), 62, offset + 34, 0);
            }
            drawObjectBars(task, 32, offset + 16);
            if (gameState.primaryTask != null) {
                drawProgressBar(gameState.primaryTask.spawnDelay, gameState.primaryTask.defense, 129, 129, 45, 276);
            }
            Image stanceFrame = spriteSheet.getImage(28);
            graphics.drawImage(stanceFrame, 176, 1);
            drawNumber(194, offset + 10, 12, 3, 4);
            drawNumberAt(202, offset + 10, gameState.stance, 3);
            if (gameState.spouse >= 2) {
                // Image 157 shows only on the frame in which spouse changes; later frames draw 156
                // until it changes again.
                if (lastRank != gameState.spouse) {
                    lastRank = gameState.spouse;
                    Image rankFrame = spriteSheet.getImage(157);
                    graphics.drawImage(rankFrame, ScreenHelper.width - 27, offset + 37);
                } else {
                    Image rankFrame = spriteSheet.getImage(156);
                    graphics.drawImage(rankFrame, ScreenHelper.width - 26, offset + 39);
                }
                drawNumberRaw(ScreenHelper.width - 30, offset + 40, gameState.spouse, 6, 2);
            }
            if (gameState.horses > 0 && gameState.wageRate >= 0) {
                // Integer division: a wageRate of 47 shows 3.
                drawNumberAt(ScreenHelper.width - 32, 26, gameState.wageRate / 15, 1);
            }
            return;
        }
        return;
    }

}
