package DalneRex;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import nokia20.Compress;
import nokia20.FramePacer;
import nokia20.ScreenHelper;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    int mode;
    static int gamePhase;
    int index;
    static final byte[] constantTable;
    static byte[] byteBuffer;
    int count;
    int step;
    static int sharedValue;
    int bannerScroll;
    int bannerTimer;
    int bannerX;
    int bannerActive;
    static int[][] cellTable;
    int[] intValues;
    int position;
    int[] slotValues;
    int cameraY;
    int scrollOffsetY;
    int levelIndex;
    int foregroundVisible;
    static Animator renderer;
    static SpriteCache spriteSheet;
    static TileMap foregroundMap;
    static TileMap camera;
    static ScreenHelper graphics;
    static SavedState[] effects;
    static int effectCount;
    static GameState gameState;
    int mapFlags;
    public static int frameTick;
    boolean shakeScreen;
    int mapVisible;
    int screenMode;
    static Item[] hudSprites;

    /**
     * Ids in [TileMap.tileOffset, 1000) are pak images drawn whole, ids above 1000 are frames of
     * sheet id - 1000, and the rest are plain images.
     */
    private void drawSprite(Item item, int i, int i2, int i3, int i4) {
        if (item == null) { return; }
        if (item.requiredLevel >= TileMap.tileOffset && item.requiredLevel < 1000) {
            Image loadPakImage = TileMap.loadPakImage(1, item.requiredLevel);
            if (loadPakImage != null) {
                graphics.drawRegion(loadPakImage, 0, 0, loadPakImage.getWidth(), loadPakImage.getHeight(), item.iconId + i, item.spriteId + i2, item.bonusAttack);
            }
            return;
        }
        drawAttachments(item, 0, 0);
        // The chained item is drawn first, behind this one, offset by its own weight and
        // durability.
        if (item.next != null) { drawSprite(item.next, i + item.next.weight, i2 + item.next.durability, i3, i4); }
        int i5 = 0;
        int i6 = 0;
        int i7 = 0;
        // Flag bits 1 and 4 take an RGB adjust from cellTable row i4 - 1. A zero i4 clears all
        // flags instead.
        if ((i3 & 5) != 0) {
            if (i4 == 0) {
                i3 = 0;
            } else {
                i5 = cellTable[i4 - 1][0];
                i6 = cellTable[i4 - 1][1];
                i7 = cellTable[i4 - 1][2];
            }
        }
        // Called even when no adjust is wanted, so zeros reset any adjust left by an earlier
        // sprite.
        SpriteCache.setColorAdjust(i5, i6, i7);
        // Bits 2 and 8 use GameData.colorTable[i4] as the colour map.
        if ((i3 & 10) != 0) {
            if (i4 == 0) {
                i3 = 0;
            } else {
                SpriteCache.setColorMap(GameData.colorTable[i4]);
            }
        }
        // An id of exactly 1000 falls through to the plain image path.
        if (item.requiredLevel > 1000) {
            spriteSheet.drawFrame(item.requiredLevel - 1000, item.flagE, i + item.iconId, i2 + item.spriteId, item.bonusAttack, i3, i4);
            return;
        }
        spriteSheet.drawImage(item.requiredLevel, item.flagE, item.level, item.bonusSpeed, i + item.iconId, i2 + item.spriteId, item.bonusAttack, i3);
    }

    private void drawSpriteAt(Item item, int i, int i2) {
        drawSprite(item, i, i2, 0, 0);
    }

    private void drawHpBar(int i, int i2, int i3, int i4, int i5, int i6) {
        // The bar widens 2 px per full 100 of the maximum: base 36 and maximum 550 give 36 + 10 =
        // 46.
        int i7 = i3 + ((i2 / 100) << 1);
        // Unlike the other gauges, an overlong bar falls back to the base width i3 instead of
        // being capped at i4.
        if (i7 >= i4) { i7 = i3; }
        Image image2 = spriteSheet.getImage(120);
        graphics.drawImage(image2, i5, i6);
        Image image3 = spriteSheet.getImage(121);
        // One 9-px tile is taken by the start cap, so only i7/9 - 1 middle tiles are drawn. The
        // remainder i7 % 9 becomes a partial tile before the end cap.
        int i8 = (i7 / 9) - 1;
        int i9;
        for (i9 = 0; i9 < i8; i9++) {
            graphics.drawImage(image3, (i9 + 1) * 9 + i5, i6);
        }
        int i10 = i7 % 9;
        if (i10 > 0) {
            graphics.drawImagePart(image3, 0, 0, i10, 9, ((i9 + 1) * 9) + i5, i6);
        }
        Image image4 = spriteSheet.getImage(122);
        graphics.drawImagePart(image4, 2, 0, 9, 9, ((i9 + 1) * 9) + i5 + i10, i6);
        int i11 = ((i9 + 1) * 9) + i5 + i10;
        // Both sides get +1 so a zero maximum still divides safely. With current 49, maximum 99
        // and width 46, the fill is 50*46/100 = 23 px.
        int i12 = ((i + 1) * i7) / (i2 + 1);
        int i13;
        // The top two rows stop 2 and 1 px short so the fill follows the rounded end of the frame.
        if (i12 < i7 - 2) {
            i13 = i12;
        } else {
            i13 = i7 - 2;
        }
        graphics.fillSpan(i5 + 3, i6 + 3, i13, 1, ScreenHelper.rgb(1, 188, 1));
        int i14;
        if (i12 < i7 - 1) {
            i14 = i12;
        } else {
            i14 = i7 - 1;
        }
        graphics.fillSpan(i5 + 3, i6 + 4, i14, 1, ScreenHelper.rgb(148, 219, 64));
        graphics.fillSpan(i5 + 3, i6 + 5, i12, 1, ScreenHelper.rgb(1, 188, 1));
        if (i >= i2) {
            hudSprites[0].itemId = 181;
            hudSprites[0].price = 0;
            renderer.runActionsSimple(hudSprites[0]);
            drawSpriteAt(hudSprites[0], i11 + 2, i6 - 17);
        }
    }

    /**
     * Effects are walked from last to first, so earlier entries end up on top.
     */
    private void drawItems(int i, int i2) {
        int i3;
        int i4;
        SavedState[] savedStateArr = effects;
        // The shake offset minus the camera position turns world coordinates into screen ones.
        int i5 = i - camera.cameraX;
        int i6 = i2 - camera.cameraY;
        for (int i7 = effectCount - 1; i7 >= 0; i7--) {
            SavedState savedState = savedStateArr[i7];
            if (savedState != null) {
                // Timer bit 1 makes the effect follow its target, re-reading the target position
                // plus the stored offset every frame.
                if ((savedState.timer & 1) != 0 && savedState.target != null) {
                    savedState.index = savedState.target.healTimer + savedState.frame;
                    savedState.id = savedState.target.counter + savedState.count;
                }
                // Timer bit 4096 means the position is already in screen space, so neither camera
                // nor shake applies.
                if ((savedState.timer & 4096) != 0) {
                    i3 = savedState.index;
                    i4 = savedState.id;
                } else {
                    i3 = savedState.index + i5;
                    i4 = savedState.id + i6;
                }
                renderer.runActions(savedState.owner, savedState);
                if ((savedState.owner.value & 6144) != 0) {
                    addSlot(savedState.owner, savedState.index, savedState.id);
                }
                // Owner bit 16 is one-shot. It is cleared before the hit effect is spawned, so the
                // next frame does not spawn another.
                if ((savedState.owner.value & 16) != 0) {
                    savedState.owner.value &= Compress.invert(16);
                    addHitEffectAt(0, savedState.index, savedState.id);
                }
                if ((savedState.timer & 16384) != 0) {
                    if ((savedState.owner.value & 1) != 0) {
                        savedState.x = -1;
                    }
                    drawSpriteAt(savedState.owner, i3, i4);
                } else if ((savedState.timer & 8) != 0) {
                    // Bit 8 draws the repeated body with price (price & 1) + 2, then restores
                    // price and draws the end piece once after the run.
                    int i8 = savedState.owner.price;
                    savedState.owner.price = (i8 & 1) + 2;
                    renderer.runActionsSimple(savedState.owner);
                    // The run has y - x + 1 copies, each advanced by frame / 8 px, so y equal to x
                    // still draws one.
                    for (int i9 = 0; i9 <= savedState.y - savedState.x; i9++) {
                        drawSpriteAt(savedState.owner, i3, i4);
                        i3 += savedState.frame >> 3;
                    }
                    savedState.owner.price = i8;
                    renderer.runActionsSimple(savedState.owner);
                    drawSpriteAt(savedState.owner, i3, i4);
                } else if ((savedState.timer & 8192) != 0) {
                    renderer.runActionsSimple(savedState.owner);
                    for (int i10 = 0; i10 <= savedState.y - savedState.x; i10++) {
                        drawSpriteAt(savedState.owner, i3, i4);
                        i3 += savedState.frame >> 3;
                    }
                } else {
                    if ((savedState.timer & 512) != 0) {
                        Image image = spriteSheet.getImage(100);
                        // Shadow image 100 is centred on speed, with its bottom edge on baseY.
                        graphics.drawImage(image, (i5 + savedState.speed) - (image.getWidth() >> 1), (i6 + savedState.baseY) - image.getHeight());
                    }
                    // Bit 256 spawns a copy whose x is taken from y and whose bit 256 is cleared,
                    // so the copy never spawns again. The original is not drawn in that pass.
                    if ((savedState.timer & 256) != 0) {
                        SavedState savedState2 = new SavedState();
                        savedState2.target = savedState.target;
                        savedState2.owner = new Item();
                        savedState2.owner.itemId = savedState.owner.itemId;
                        savedState2.owner.price = savedState.owner.price;
                        savedState2.index = savedState.index;
                        savedState2.id = savedState.id;
                        savedState2.kind = savedState.kind;
                        savedState2.x = savedState.y;
                        savedState2.timer = savedState.timer;
                        savedState2.timer &= Compress.invert(256);
                        addEffect(savedState2);
                    } else {
                        drawSpriteAt(savedState.owner, i3, i4);
                    }
                    // Bit 4 shows y / 6 + 1 in font 3 once x is zero or below, raised by the
                    // owner's bonusSpeed.
                    if ((savedState.timer & 4) != 0 && savedState.x <= 0) {
                        drawNumberAt(i3, i4 - savedState.owner.bonusSpeed, (savedState.y / 6) + 1, 3);
                    }
                }
            }
        }
    }

    private static void drawTimerIcon(int i, int i2) {
        Image image = spriteSheet.getImage(135);
        // The frame changes every second tick, cycling through three 22 x 22 frames.
        graphics.drawFrame(image, (frameTick >> 1) % 3, 22, 22, i, i2);
    }

    private static void drawProgressBar(int i, int i2, int i3, int i4, int i5, int i6) {
        int i7 = i3 + ((i2 / 100) << 1);
        if (i7 >= i4) { i7 = i4; }
        Image image = spriteSheet.getImage(119);
        graphics.drawImage(image, i5, i6);
        Image imageArr = spriteSheet.getImage(121);
        // The middle tile count comes from i4, not from the capped width i7.
        int i8 = (i4 / 9) - 1;
        int i9;
        for (i9 = 0; i9 < i8; i9++) {
            graphics.drawImage(imageArr, (i9 + 1) * 9 + i5, i6);
        }
        int i10 = i7 % 9;
        if (i10 > 0) {
            graphics.drawImagePart(imageArr, 0, 0, i10, 9, ((i9 + 1) * 9) + i5, i6);
        }
        Image image2 = spriteSheet.getImage(123);
        graphics.drawImagePart(image2, 2, 0, 9, 9, ((i9 + 1) * 9) + i5 + i10, i6);
        // i2 must not be zero. The fill drains from the left because it starts after the empty
        // part i12 = i7 - i11.
        int i11 = (i * i7) / i2;
        int i12 = i7 - i11;
        int i13 = 0;
        // When the empty part is under 2 px, the top rows are inset 2 and then 1 px so the fill
        // matches the rounded left end.
        if (i12 < 2) { i13 = 2; }
        graphics.fillSpan(i5 + 4 + i12 + i13, i6 + 3, i11 - i13, 1, ScreenHelper.rgb(167, 36, 223));
        if (i12 < 1) { i13 = 1; }
        graphics.fillSpan(i5 + 4 + i12 + i13, i6 + 4, i11 - i13, 1, ScreenHelper.rgb(223, 95, 233));
        graphics.fillSpan(i5 + 4 + i12, i6 + 5, i11, 1, ScreenHelper.rgb(167, 36, 223));
        Image image3 = spriteSheet.getImage(118);
        graphics.drawImage(image3, i5 + 125, i6 - 14);
        spriteSheet.drawFrameSimple(2, gameState.counterRange, i5 + 125 + 11, (i6 - 14) + 7, 0);
    }

    // Bobbing direction arrow: 0 and 1 move vertically, 2 and 3 horizontally.
    private static void drawArrow(int i, int i2, int i3) {
        // i3 must be 0 to 3, or no image is chosen.
        Image image = null;
        if (i3 == 0) {
            image = spriteSheet.getImage(8);
        } else if (i3 == 1) {
            image = spriteSheet.getImage(6);
        } else if (i3 == 2) {
            image = spriteSheet.getImage(10);
        } else if (i3 == 3) {
            image = spriteSheet.getImage(9);
        }
        int i5 = FramePacer.frameCount;
        // (frameCount & 7) >> 2 is 0 for four frames, then 1 for four, giving a 1-px bob.
        int i6 = i5 & 7;
        if (i3 == 3) {
            graphics.drawImage(image, i + (i6 >> 2), i2);
        } else if (i3 == 2) {
            graphics.drawImage(image, i - (i6 >> 2), i2);
        } else if (i3 == 1) {
            graphics.drawImage(image, i, i2 + (i6 >> 2));
        } else {
            graphics.drawImage(image, i, i2 - (i6 >> 2));
        }
    }

    private static void drawMiniHpBar(int i, int i2, int i3, int i4) {
        int i5 = 0;
        // Width grows 2 px per full 100 of the maximum. Maximum 300 gives a 42-px frame and a
        // 40-px inside, and current 149 fills 150*40/301 = 19 px.
        int i6 = 36 + ((i4 / 100) << 1);
        graphics.fillRectEx(i, i2 - 10, i6, 6, 1, 1, 16777215);
        i6 -= 2;
        graphics.fillRectEx(i + 1, (i2 + 1) - 10, i6, 4, 1, 1, 0);
        graphics.fillRectEx(i + 1, (i2 + 1) - 10, ((i3 + 1) * i6) / (i4 + 1), 4, 1, 1, 16711680);
    }

    // Scrolling parallax background of the current level.
    private void drawTerrainRow(int i, int i2) {
        Image image;
        // Column 4 of the level row picks the background. A negative id draws nothing, not even
        // the fill colour.
        byte mapId = GameData.twelveByteTable[levelIndex][4];
        if (mapId < 0) {
            return;
        }
        int i3 = GameData.pairIntTable[mapId][0];
        int i4 = GameData.pairIntTable[mapId][1];
        graphics.fillRect(0, 0, ScreenHelper.screenWidth, ScreenHelper.screenHeight, GameData.packedColors[mapId]);
        // A divisor of zero or less pins the background horizontally. Otherwise it scrolls at 1/i3
        // of camera speed, shifted by the shake offset. cameraY holds this horizontal scroll.
        if (i3 <= 0) {
            cameraY = 0;
        } else {
            cameraY = i + (camera.cameraX / i3);
        }
        int i5 = 0;
        // Image ids end at the first zero or after ten. At least one must be non-zero, since the
        // count is a modulus below.
        for (int i6 = 0; i6 < 10 && GameData.tenTable[mapId][i6] != 0; i6++) {
            i5++;
        }
        int i7 = 0;
        int i8 = 0;
        // Every image is taken to have the first one's size. Its width must be non-zero because it
        // divides the scroll.
        if ((image = spriteSheet.getImage(GameData.tenTable[mapId][0])) != null) {
            i7 = image.getWidth();
            i8 = image.getHeight();
        }
        int i9;
        // Keeps the image bottom level with the map bottom. The camera's distance from the map
        // bottom, divided by i4 when positive, is subtracted from the image's extra height, and
        // the result is clamped at zero.
        if (i4 <= 0) {
            i9 = (i8 - ScreenHelper.screenHeight) - ((camera.mapHeightPx - ScreenHelper.screenHeight) - camera.cameraY);
        } else {
            i9 = (i8 - ScreenHelper.screenHeight) - (((camera.mapHeightPx - ScreenHelper.screenHeight) - camera.cameraY) / i4);
        }
        if (i9 <= 0) {
            scrollOffsetY = 0;
        } else {
            scrollOffsetY = i9;
        }
        int i10 = cameraY / i7;
        int i11 = cameraY % i7;
        int i12 = 0;
        // screenWidth / width + 2 columns cover the screen even when shifted left by up to one
        // width. With 176 and 64, 4 columns span 256 px. Images repeat cyclically by column.
        for (int i13 = 0; i13 < (ScreenHelper.screenWidth / i7) + 2; i13++) {
            graphics.drawImagePart(spriteSheet.getImage(GameData.tenTable[mapId][(i13 + i10) % i5]), 0, scrollOffsetY, i7, ScreenHelper.screenHeight, i12 - i11, -8);
            i12 += i7;
        }
    }

    /**
     * All three fill rows use colour i7. Width is capped at i4, and i2 must be non-zero.
     */
    private static void drawColorBar(int i, int i2, int i3, int i4, int i5, int i6, int i7) {
        int i8 = i3 + ((i2 / 100) << 1);
        if (i8 >= i4) { i8 = i4; }
        Image image2 = spriteSheet.getImage(120);
        graphics.drawImage(image2, i5, i6);
        Image image3 = spriteSheet.getImage(121);
        int i9 = (i8 / 9) - 1;
        int i10;
        for (i10 = 0; i10 < i9; i10++) {
            graphics.drawImage(image3, (i10 + 1) * 9 + i5, i6);
        }
        int i11 = i8 % 9;
        if (i11 > 0) {
            graphics.drawImagePart(image3, 0, 0, i11, 9, ((i10 + 1) * 9) + i5, i6);
        }
        Image image4 = spriteSheet.getImage(122);
        graphics.drawImagePart(image4, 2, 0, 9, 9, ((i10 + 1) * 9) + i5 + i11, i6);
        int i12 = (i * i8) / i2;
        int i13;
        if (i12 < i8 - 2) {
            i13 = i12;
        } else {
            i13 = i8 - 2;
        }
        graphics.fillSpan(i5 + 3, i6 + 3, i13, 1, i7);
        int i14;
        if (i12 < i8 - 1) {
            i14 = i12;
        } else {
            i14 = i8 - 1;
        }
        graphics.fillSpan(i5 + 3, i6 + 4, i14, 1, i7);
        graphics.fillSpan(i5 + 3, i6 + 5, i12, 1, i7);
    }

    private static void drawYellowGauge(int i, int i2, int i3, int i4, int i5, int i6) {
        int i7 = i3 + ((i2 / 100) << 1);
        if (i7 >= i4) { i7 = i4; }
        Image image2 = spriteSheet.getImage(120);
        graphics.drawImage(image2, i5, i6);
        Image image3 = spriteSheet.getImage(121);
        int i8 = (i7 / 9) - 1;
        int i9;
        for (i9 = 0; i9 < i8; i9++) {
            graphics.drawImage(image3, (i9 + 1) * 9 + i5, i6);
        }
        int i10 = i7 % 9;
        if (i10 > 0) {
            graphics.drawImagePart(image3, 0, 0, i10, 9, ((i9 + 1) * 9) + i5, i6);
        }
        Image image4 = spriteSheet.getImage(122);
        graphics.drawImagePart(image4, 2, 0, 9, 9, ((i9 + 1) * 9) + i5 + i10, i6);
        int i11 = (i * i7) / i2;
        int i12;
        if (i11 < i7 - 2) {
            i12 = i11;
        } else {
            i12 = i7 - 2;
        }
        graphics.fillSpan(i5 + 3, i6 + 3, i12, 1, ScreenHelper.rgb(253, 186, 0));
        int i13;
        if (i11 < i7 - 1) {
            i13 = i11;
        } else {
            i13 = i7 - 1;
        }
        graphics.fillSpan(i5 + 3, i6 + 4, i13, 1, ScreenHelper.rgb(255, 228, 0));
        graphics.fillSpan(i5 + 3, i6 + 5, i11, 1, ScreenHelper.rgb(253, 186, 0));
    }

    /**
     * g is not used; drawing goes through the shared graphics helper.
     */
    private void paintScreen(Graphics g) {
        renderFrame();
    }

    private void drawBattleScreen() {
        int i = 0;
        int i2 = 0;
        // Screen modes 0 and 30 only clear to black.
        if (screenMode != 0 && screenMode != 30) {
            // Phase 30 resets the command index and draws nothing. Phases below 18 draw nothing
            // either.
            if (gamePhase == 30) {
                gameState.commandIndex = 0;
                return;
            }
            if (gamePhase >= 18) {
                // Screen shake offsets
                if (shakeScreen) {
                    i = 0 + randomModulo(5);
                    i2 = 0 + randomModulo(5);
                }
                // While the banner timer runs, the screen is black and terrain and map layers are
                // skipped. The timer drops by one per drawn frame.
                if (bannerTimer > 0) {
                    bannerTimer--;
                    graphics.fillRect(0, 0, ScreenHelper.screenWidth, ScreenHelper.screenHeight, ScreenHelper.rgb(0, 0, 0));
                    if (bannerActive > 0) {
                        Image image = spriteSheet.getImage(297);
                        graphics.drawImage(image, (ScreenHelper.screenWidth - image.getWidth()) / 2, (ScreenHelper.screenHeight - image.getHeight()) / 2);
                    }
                    drawActors(i, i2);
                    drawItems(i, i2);
                    if (bannerActive > 0) {
                        // Counts the 91-px tiles needed to cover the screen plus 910 px, rounded
                        // up. For width 176, 1086 / 91 rounds up to 12.
                        int i3 = ScreenHelper.screenWidth + 910;
                        int i4 = i3 / 91;
                        if (i3 % 91 > 0) {
                            i4++;
                        }
                        Image image = spriteSheet.getImage(298);
                        // The band is four 11-px rows plus a 2-px strip, 46 px high. Edge lines go
                        // at its top and 46 px below.
                        int i5 = (ScreenHelper.screenHeight - 12) / 2 - 20;
                        for (int i6 = 0; i6 < i4; i6++) {
                            // Starting one tile left of bannerScroll % 91 keeps the strip seamless
                            // as the scroll wraps.
                            graphics.drawImage(image, i6 * 91 + bannerScroll % 91 - 91, i5);
                            graphics.drawImage(image, i6 * 91 + bannerScroll % 91 - 91, i5 + 11);
                            graphics.drawImage(image, i6 * 91 + bannerScroll % 91 - 91, i5 + 22);
                            graphics.drawImage(image, i6 * 91 + bannerScroll % 91 - 91, i5 + 33);
                            graphics.drawImagePart(image, 0, 0, 91, 2, i6 * 91 + bannerScroll % 91 - 91, i5 + 44);
                        }
                        Image image1 = spriteSheet.getImage(299);
                        graphics.drawImage(image1, bannerX, i5);
                        graphics.fillRectEx(0, i5, ScreenHelper.screenWidth, 3, 1, 1, ScreenHelper.rgb(87, 8, 1));
                        graphics.fillRectEx(0, i5 + 1, ScreenHelper.screenWidth, 1, 1, 1, ScreenHelper.rgb(248, 248, 168));
                        i5 += 46;
                        graphics.fillRectEx(0, i5, ScreenHelper.screenWidth, 3, 1, 1, ScreenHelper.rgb(87, 8, 1));
                        graphics.fillRectEx(0, i5 + 1, ScreenHelper.screenWidth, 1, 1, 1, ScreenHelper.rgb(248, 184, 72));
                    }
                    drawOverlay();
                    return;
                }
                drawTerrainRow(i, i2);
                if (mapVisible > 0) {
                    if ((mapFlags & 0x10) != 0) {
                        camera.drawLayer(graphics.nativeGraphics, i, i2, true);
                    } else {
                        camera.drawLayer(graphics.nativeGraphics, i, i2, false);
                    }
                }
                if (foregroundVisible > 0) {
                    foregroundMap.drawLayer(graphics.nativeGraphics, i, i2, false);
                }
                drawActors(i, i2);
                drawItems(i, i2);
                drawOverlay();
            }
            return;
        }
        graphics.fillRect(0, 0, ScreenHelper.screenWidth, ScreenHelper.screenHeight, ScreenHelper.rgb(0, 0, 0));
    }

    private static void drawBackground() {
        graphics.fillRect(0, 0, ScreenHelper.screenWidth, ScreenHelper.screenHeight, ScreenHelper.rgb(223, 216, 188));
        Image image2 = spriteSheet.getImage(133);
        int width = image2.getWidth();
        // The tile count is rounded up so a partial tile covers the right edge.
        int i = ScreenHelper.screenWidth / width;
        if (ScreenHelper.screenWidth % image2.getWidth() > 0) {
            i++;
        }
        for (int i2 = 0; i2 < i; i2++) {
            graphics.drawImage(image2, (i2 * width) + 0, 0);
        }
    }

    /**
     * Font i4 (0 to 6) picks image 138 + i4 and the cell size below. Mode 4 draws i3 as one frame.
     * Otherwise bit 1 adds a plus sign for non-negative values, bit 2 right-aligns ending at x,
     * and bit 4 shifts digit frames by 10. Negative values always get frame 11.
     */
    private static void drawNumber(int i, int i2, int i3, int i4, int i5) {
        int i6;
        int[] iArr = new int[10];
        int[] iArr2 = {10, 10, 6, 8, 10, 10, 16};
        int[] iArr3 = {12, 12, 7, 9, 12, 12, 18};
        Image image = spriteSheet.getImage(138 + i4);
        int i7 = iArr2[i4];
        int i8 = iArr3[i4];
        if (i5 == 4) {
            graphics.drawFrame(spriteSheet.getImage(138 + i4), i3, i7, i8, i, i2);
            return;
        }
        int i9 = 0;
        if (i3 < 0) {
            i3 = -i3;
            i6 = -1;
        } else {
            i6 = 0;
        }
        int i10 = 0;
        // Digits are collected least significant first. Ten slots cover any int magnitude, and
        // zero still yields one digit.
        while (true) {
            if (i10 >= 10) {
                break;
            }
            iArr[i9] = i3 % 10;
            if ((i5 & 4) != 0) {
                iArr[i9] = iArr[i9] + 10;
            }
            i3 /= 10;
            i9++;
            if (i3 == 0) {
                break;
            }
            i10++;
        }
        int i11 = i;
        if ((i5 & 2) != 0) {
            // Right-aligned output goes right to left from x minus one cell. -42 in font 0 at x
            // 100 puts 2 at 90, 4 at 80 and the minus at 70.
            int i12 = i11 - i7;
            for (int i13 = 0; i13 < i9; i13++) {
                graphics.drawFrame(image, iArr[i13], i7, i8, i12, i2);
                i12 -= i7;
            }
            if (i6 < 0) {
                graphics.drawFrame(image, 11, i7, i8, i12, i2);
                return;
            } else if ((i5 & 1) != 0) {
                graphics.drawFrame(image, 10, i7, i8, i12, i2);
                return;
            } else {
                return;
            }
        } else {
            if (i6 < 0) {
                graphics.drawFrame(image, 11, i7, i8, i11, i2);
                i11 += i7;
            } else if ((i5 & 1) != 0) {
                graphics.drawFrame(image, 10, i7, i8, i11, i2);
                i11 += i7;
            }
            for (int i14 = i9 - 1; i14 >= 0; i14--) {
                graphics.drawFrame(image, iArr[i14], i7, i8, i11, i2);
                i11 += i7;
            }
        }
    }

    /**
     * Flags 0: left-aligned, with no plus sign.
     */
    private void drawNumberAt(int i, int i2, int i3, int i4) {
        drawNumber(i, i2, i3, i4, 0);
    }

    /**
     * Produces the same output as drawNumber.
     */
    private static void drawNumberRaw(int i, int i2, int i3, int i4, int i5) {
        int i6;
        int i7 = 0;
        int[] iArr = new int[10];
        int[] iArr2 = {10, 10, 6, 8, 10, 10, 16};
        int[] iArr3 = {12, 12, 7, 9, 12, 12, 18};
        Image image = spriteSheet.getImage(138 + i4);
        int i8 = iArr2[i4];
        int i9 = iArr3[i4];
        if (i5 == 4) {
            graphics.drawFrame(image, i3, i8, i9, i, i2);
            return;
        }
        if (i3 < 0) {
            i6 = -1;
            i3 = -i3;
        } else {
            i6 = 0;
        }
        for (int i10 = 0; i10 < 10; i10++) {
            iArr[i7] = i3 % 10;
            if ((i5 & 4) != 0) {
                iArr[i7] = iArr[i7] + 10;
            }
            i3 /= 10;
            i7++;
            if (i3 == 0) {
                break;
            }
        }
        int i11 = i;
        if ((i5 & 2) != 0) {
            int i12 = i11 - i8;
            for (int i13 = 0; i13 < i7; i13++) {
                graphics.drawFrame(image, iArr[i13], i8, i9, i12, i2);
                i12 -= i8;
            }
            if (i6 < 0) {
                graphics.drawFrame(image, 11, i8, i9, i12, i2);
                return;
            } else if ((i5 & 1) != 0) {
                graphics.drawFrame(image, 10, i8, i9, i12, i2);
                return;
            } else {
                return;
            }
        } else {
            if (i6 < 0) {
                graphics.drawFrame(image, 11, i8, i9, i11, i2);
                i11 += i8;
            } else if ((i5 & 1) != 0) {
                graphics.drawFrame(image, 10, i8, i9, i11, i2);
                i11 += i8;
            }
            for (int i14 = i7 - 1; i14 >= 0; i14--) {
                graphics.drawFrame(image, iArr[i14], i8, i9, i11, i2);
                i11 += i8;
            }
        }
    }
}
