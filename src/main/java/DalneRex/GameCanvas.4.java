package DalneRex;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    int pendingAction;
    static int delayFrames;
    public static final int MAX_STAGE_LEVEL;
    int bonusTimer;
    static final byte[] fontBytes;
    static int currentKey;
    int frameCounter;
    int pageIndex;
    static int menuIndex;
    static int randomSeed;
    static int battleTurn;
    static int coinTotal;
    String chartName;
    int frameCounter2;
    static int animFrame;
    static int dialogIndex;
    String hintText;
    int hintWidth;
    int facing;
    /**
     * 設定資料（cfg），[0]=音樂開關
     */
    static byte[] cacheData;
    int lastKey;
    Command backCommand;
    Command backCommand2;
    int[] heroIds;
    int layoutMode;
    int gridCol;
    int columnCount;
    int rowCount;
    int errorCode;
    int cameraX;
    int[] tileIds;
    TextField nameField;
    int introState;
    int bannerTimer;
    int choiceIndex;
    int[] itemIdList;
    int[] itemCosts;
    int[] itemStates;
    int animPhase;
    int menuY;
    int focusX;
    int focusY;
    int dirtyFlag;
    boolean hasUnits;
    int mapOffset;
    int[] cursorRow;
    int[] rowCount2;
    int rowHeight;
    int[] hitMinY;
    int[] menuIndices;
    static Renderer renderer;
    static Sequencer effectPanel;
    static Graphics2 spriteSheet;
    static LayerGrid battleMenu;
    static LayerGrid camera;
    static String nickname;
    static int bestLevel;
    static nokia20.ScreenHelper graphics;
    static nokia20.SoundPlayer soundPlayer;
    static nokia20.LzRecordStore recordStore = new nokia20.LzRecordStore();
    static Effect[] effects;
    static int effectCapacity;
    static int[] effectIds;
    static int[] effectTimers;
    static int[] effectFrame;
    static int[] effectKind;
    static int effectLimit;
    static Painter battleScene;
    static GameState gameState;
    static Actor[] actors;
    static int actorCount;
    int flags;
    public boolean paused;
    public boolean exitOnQuit;
    public boolean started = false;
    boolean musicOn;
    Actor[] partyUnits;
    static int[] menuTimers;

    private void drawResultScreen() {
        int totalH = graphics.fontHeight + 2;
        drawBackdrop();
        // Only lastKey values strictly between 10 and 80 draw anything beyond the backdrop.
        if (lastKey <= 10 || lastKey >= 80) {
            return;
        }
        if (lastKey <= 14 || lastKey == 25) {
            battleScene.draw();
            return;
        }
        int by;
        int tx;
        int ty;
        int bx;
        int bw;
        if (lastKey == 30) {
            String[] dots = {".", "..", "...", "..."};
            // Width is rounded down to whole 12-pixel cells because drawPanel takes cells. A width
            // of 176 gives 168 and bx 4.
            bw = (nokia20.ScreenHelper.width / 12) * 12;
            bx = (nokia20.ScreenHelper.width - bw) >> 1;
            by = (nokia20.ScreenHelper.height - 72) >> 1;
            Painter.drawPanel(bx, by, bw / 12, 6, 0, 16);
            ty = by + 16;
            tx = bx + ((bw - graphics.stringWidth("連線中")) >> 1);
            // (frameCount & 7) >> 1 yields 0..3 and changes every 2 frames; index 3 repeats "...",
            // so the full set stays up twice as long.
            String dot = dots[(nokia20.FramePacer.frameCount & 7) >> 1];
            graphics.drawBorderedString("連線中" + dot, tx, ty, 16777215, nokia20.ScreenHelper.rgb(20, 0, 200));
            return;
        }
        if (lastKey == 70) {
            // The panel is 14 - cameraX cells wide, and its text is drawn only once cameraX is 0
            // or less.
            bw = (14 - cameraX) * 12;
            bx = (nokia20.ScreenHelper.width - bw) >> 1;
            by = (nokia20.ScreenHelper.height - 120) >> 1;
            Painter.drawPanel(bx, by, 14 - cameraX, 10, 0, 16);
            tx = bx + 14;
            ty = by + 30;
            if (cameraX <= 0) {
                graphics.drawBorderedString("連線失敗!!", tx, ty, nokia20.ScreenHelper.rgb(255, 0, 0), 16777215);
                ty += totalH + 2;
                String err = "錯誤代碼:" + errorCode;
                graphics.drawString(err, tx, ty, nokia20.ScreenHelper.rgb(255, 0, 0));
                graphics.drawString("請再嘗試上傳", tx, ty + totalH + 2, 0);
            }
            return;
        }
        bw = 168;
        bx = (nokia20.ScreenHelper.width - bw) >> 1;
        by = 86;
        Painter.drawPanel(bx, by, 14, 10, 1, 16);
        Image img = spriteSheet.getImage(212);
        graphics.drawImage(img, (nokia20.ScreenHelper.width - img.getWidth()) >> 1, by - 84);
        bx = ((nokia20.ScreenHelper.width - 144) >> 1) + 24;
        by = by - 60;
        Painter.drawPanel(bx, by, 12, 3, 2, 0);
        tx = bx + 8;
        ty = by + 6;
        String name = "" + nickname;
        graphics.drawBorderedString(name, tx, ty, 0, 16777215);
        if (lastKey == 40) {
            for (int i = 0; i < 4; i++) {
                drawGaugeBar(78, 113 + 25 * i, 6);
            }
        } else {
            for (int i = 0; i < 4; i++) {
                drawGaugeBar(92, 111 + 25 * i, 6);
            }
        }
        if (lastKey == 40) {
            spriteSheet.drawFrame(5, 14, 63, 97, 0);
            spriteSheet.drawFrame(5, 16, 63, 122, 0);
            spriteSheet.drawFrame(5, 18, 63, 147, 0);
            spriteSheet.drawFrame(5, 20, 63, 172, 0);
            drawNumber(146, 100, heroIds[0], 1, 2);
            drawNumber(146, 125, heroIds[1], 1, 2);
            drawNumber(146, 150, heroIds[2], 1, 2);
            drawNumber(146, 175, heroIds[3], 1, 2);
            for (int i = 0; i < 4; i++) {
                spriteSheet.drawFrame(5, 13, 148, 97 + 25 * i, 0);
            }
        } else {
            if (layoutMode == 2) {
                if (columnCount == 0) {
                    spriteSheet.drawFrame(5, 15, 47, 97, 0);
                    spriteSheet.drawFrame(5, 17, 47, 122, 0);
                    spriteSheet.drawFrame(5, 19, 47, 147, 0);
                    spriteSheet.drawFrame(5, 21, 47, 172, 0);
                    drawScrollArrow(nokia20.ScreenHelper.width - 14, 214, 1);
                } else {
                    spriteSheet.drawFrame(5, 22, 47, 97, 0);
                    spriteSheet.drawFrame(5, 23, 47, 122, 0);
                    spriteSheet.drawFrame(5, 24, 47, 147, 0);
                    spriteSheet.drawFrame(5, 25, 47, 172, 0);
                    drawScrollArrow(nokia20.ScreenHelper.width - 14, 76, 0);
                }
            } else {
                spriteSheet.drawFrame(5, 22, 47, 97, 0);
                spriteSheet.drawFrame(5, 23, 47, 122, 0);
                spriteSheet.drawFrame(5, 24, 47, 147, 0);
                spriteSheet.drawFrame(5, 25, 47, 172, 0);
            }
            spriteSheet.drawFrame(5, 10, 112, 97, 0);
            spriteSheet.drawFrame(5, 11, 166, 97, 0);
            drawNumber(157, 98, tileIds[0], 0, 2);
            // Splits tileIds[1] by 60 twice. For example, 7325 gives 7325/3600 = 2 and
            // (7325/60)%60 = 2.
            int mins = tileIds[1] / 60 / 60;
            int secs = (tileIds[1] / 60) % 60;
            // A zero is drawn in the tens place when the value is below 10, so 5 shows as "05".
            if (mins < 10) {
                drawNumber(131, 124, 0, 0, 2);
            }
            drawNumber(140, 124, mins, 0, 2);
            spriteSheet.drawFrame(5, 12, 143, 124, 0);
            if (secs < 10) {
                drawNumber(164, 124, 0, 0, 2);
            }
            drawNumber(173, 124, secs, 0, 2);
            drawNumber(179, 149, tileIds[2], 0, 2);
            drawNumber(179, 174, tileIds[3], 1, 2);
        }
        by = nokia20.ScreenHelper.height - 20;
        if (lastKey != 40) {
            spriteSheet.drawFrame(5, 8, 16, by, 0);
        }
        spriteSheet.drawFrame(5, 9, 198, by, 0);
        Image head = spriteSheet.getImage(5);
        graphics.drawImage(head, 21, 34);
        if (lastKey != 40) {
            // The cursor sits at x 17 when rowCount is 0 and x 199 when it is 1.
            drawCursor(17 + 182 * rowCount, by + 1, 40);
            return;
        }
        drawCursor(199, by + 1, 40);
    }

    private boolean checkPendingExit() {
        if ((flags & 0x80) == 0) {
            return false;
        }
        exitGame(true);
        return true;
    }

    /**
     * Returns the removed target's index, or findTargetIndex's negative result unchanged when
     * there is no target.
     */
    private int triggerSkillEffect(Actor d1) {
        int targetIndex = 0;
        if ((targetIndex = findTargetIndex(d1)) < 0) {
            return targetIndex;
        }
        if ((d1.stateFlags & 16) == 0) {
            d1.anim.action = 12 + (d1.facing & 1);
            // OR with 1073741824L sets bit 30 of effectFlags; the long constant is cast back to
            // int.
            d1.effectFlags = (int) (d1.effectFlags | 1073741824L);
            renderer.play(d1.anim, d1);
        }
        // Read the target's item id before removeActorAt below, because removal shifts every later
        // entry of actors down one slot.
        short target = actors[targetIndex].waitTicks;
        short eid = DataTables.eightTable[target][7];
        short itemFlags = DataTables.eightTable[target][0];
        // When stateFlags bit 16 and item flag 0x10 are both set, the call returns 0 and the
        // target stays in actors.
        if ((d1.stateFlags & 16) != 0 && (itemFlags & 0x10) != 0) {
            return 0;
        }
        removeActorAt(targetIndex);
        short effect = DataTables.tripleTable[eid][0];
        short amount = DataTables.tripleTable[eid][1];
        short duration = DataTables.tripleTable[eid][2];

        if ((itemFlags & 16) != 0) {
            // OR with 2147483648L sets bit 31, the int sign bit, so effectFlags becomes negative
            // after the cast.
            gameState.secondaryTask.effectFlags = (int) (gameState.secondaryTask.effectFlags | 2147483648L);
            gameState.targetY = eid;
            gameState.targetX = duration;
            return targetIndex;
        }
        // Items without flag 4 are not applied here; their ids go into eventLog, and once 128 are
        // stored any further ids are dropped.
        if ((itemFlags & 4) == 0) {
            if (gameState.eventCount < 128) {
                gameState.eventLog[gameState.eventCount] = target;
                gameState.eventCount++;
            }
            return targetIndex;
        }
        if (effect == 0) {
            gameState.stance++;
            if (gameState.stance >= 99) {
                gameState.stance = 99;
            }
        } else if (effect == 1) {
            adjustHeight(d1, amount);
            addProjectile(d1, 142, 0, 10, d1.posX, d1.posY);
        } else if (effect == 2) {
            adjustFrame(d1, amount);
            d1.maxEnergy += duration;
            d1.energy = d1.maxEnergy;
            addProjectile(d1, 144, 0, 10, d1.posX, d1.posY);
        } else if (effect == 3) {
            // Timers store duration times 15, so a duration of 4 gives 60.
            gameState.xpBonus = (short) (duration * 15);
            gameState.morphType = (byte) amount;
            // Flag 8 stops the speed bonus from stacking: a repeat pickup refreshes the timer and
            // morphType but adds no more speed. Flags 2 and 256 do the same for attack and defense
            // below.
            if ((d1.stateFlags & 8) == 0) {
                d1.speed += gameState.morphType;
            }
            d1.stateFlags |= 8;
        } else if (effect == 4) {
            gameState.xpPenalty = (short) (duration * 15);
            d1.stateFlags |= 4;
        } else if (effect == 5) {
            gameState.fatigue = (short) (duration * 15);
            gameState.loyaltyBand = (byte) amount;
            if ((d1.stateFlags & 2) == 0) {
                d1.attack += gameState.loyaltyBand;
            }
            d1.stateFlags |= 2;
        } else if (effect == 6) {
            gameState.cooldown = (short) (duration * 15);
            gameState.wounded = (byte) amount;
            if ((d1.stateFlags & 256) == 0) {
                d1.defense += gameState.wounded;
            }
            d1.stateFlags |= 256;
        } else if (effect == 7) {
            d1.attack += amount;
        } else if (effect == 8) {
            d1.defense += amount;
        } else if (effect == 9) {
            gameState.troops += amount;
            if (gameState.troops > 999999) {
                gameState.troops = 999999;
            }
            d1.effectFlags = (int) (d1.effectFlags | 16L);
            gameState.politics = 20;
            gameState.command = amount;
            gameState.itemSlots[0] = 0;
        } else if (effect == 10) {
            gameState.rank++;
            gameState.status++;
            addProjectile(d1, 181, 5, 0, d1.posX, d1.posY);
        } else if (effect == 11) {
            adjustHeight(d1, d1.recovery);
            addProjectile(d1, 142, 0, 10, d1.posX, d1.posY);
        } else if (effect == 12) {
            adjustHeight(d1, amount);
            adjustFrame(d1, duration);
            addProjectile(d1, 142, 1, 10, d1.posX, d1.posY);
        } else if (effect == 13) {
            d1.recovery += amount;
        } else if (effect == 14) {
            d1.evasion += amount;
        }
        return targetIndex;
    }

    /**
     * Uses a fixed threshold of 10 matching rows, whatever gameState.father is.
     */
    private static boolean isFlagMajority(int flag) {
        int cnt = 0;
        for (int i = 0; i < gameState.father; i++) {
            if ((gameState.skillGrid[i][1] & flag) != 0) {
                cnt++;
            }
        }
        if (cnt >= 10) {
            return true;
        }
        return false;
    }

    public final void commandAction(Command c, Displayable d) {
        // Commands are ignored unless lastKey is 50.
        if (lastKey != 50) {
            return;
        }
        if (c == backCommand2) {
            nickname = nameField.getString();
            // An empty nickname leaves the entry screen up and lastKey unchanged.
            if (!nickname.equals("")) {
                saveNickname();
                DalneRex_2.display.setCurrent(DalneRex_2.mainScreen);
                lastKey = 20;
            }
        } else if (c == backCommand) {
            DalneRex_2.display.setCurrent(DalneRex_2.mainScreen);
            lastKey = 20;
        }
    }

    /**
     * The result is never negative. Integer division truncates each scaling step.
     */
    private int calcDamage(Actor d1, Actor d2) {
        int base = d1.attack + d1.weaponPower[d1.weaponIndex];
        // flags 3 and above add 20% plus 10% per level over 3. For example, flags 5 and base 50
        // give 50*140/100 = 70.
        if (d1.flags >= 3) {
            base = base * (120 + (d1.flags - 3) * 10) / 100;
        }
        base += randomBelow(4);
        // The multipliers apply only when attrFlags bit 1 is clear and stateFlags bit 16 is set,
        // and the first matching branch wins.
        if ((d1.attrFlags & 1) == 0) {
            if ((d1.stateFlags & 16) != 0 && (d1.attrFlags & 128) == 0) {
                base = base * 150 / 100;
            } else if ((d1.stateFlags & 16) != 0 && (d1.effectFlags & 8) == 0) {
                base = base * 200 / 100;
            } else if ((d1.stateFlags & 16) != 0 && (d1.effectFlags & 16) == 0) {
                base = base * 200 / 100;
            }
        }
        base -= d2.defense;
        if (base <= 0) {
            base = 0;
        }
        return base;
    }

    /**
     * 選項確認並處理後回傳 true
     */
    private boolean updateStateMachine() {
        // Steps 0, 10, 15, 20, then 80. Only 80 or 100 finishes, resets to 0 and returns true.
        switch (introState) {
            case 0:
                introState = 10;
                break;
            case 10:
                // bannerTimer falls by 2 per call, and the panel in drawToggleButtons widens as it
                // falls.
                bannerTimer -= 2;
                if (bannerTimer <= 0) {
                    introState = 15;
                }
                break;
            case 15:
                introState = 20;
                break;
            case 20:
                if (isRightPressed()) {
                    choiceIndex = 0;
                }
                // Left is checked after right, so left wins if both are pressed.
                if (isLeftPressed()) {
                    choiceIndex = 1;
                }
                if (isSelectPressed()) {
                    introState = 80;
                }
                break;
            case 80:
            case 100:
                introState = 0;
                if (choiceIndex == 0) {
                    gameState.routeIndex++;
                    enterScene(GameCanvas.bestLevel);
                    // The chained assignment sets both maxTroops and troopCount to reputation.
                    gameState.secondaryTask.troopCount = gameState.maxTroops = gameState.reputation;
                    resetPlayerState();
                    initRender();
                    delayFrames = 18;
                } else {
                    battleMenu.clear();
                    camera.clear();
                    spriteSheet.unload();
                    spriteSheet.reset();
                    clearEffects2();
                    clearEffects();
                    updateUnitCooldowns();
                    if (canContinue()) {
                        resetRound(1);
                        delayFrames = 3000;
                    } else {
                        delayFrames = 0;
                    }
                }
                return true;
        }
        return false;
    }

    private void drawToggleButtons() {
        if (introState < 20) {
            drawScene();
        }
        // The panel is 8 - bannerTimer cells wide, and its buttons appear only once bannerTimer is
        // 0 or less.
        int bgW = 8 - bannerTimer;
        int bgH = 6;
        Object img = null;
        int bx = (nokia20.ScreenHelper.width - bgW * 12) >> 1;
        int by = (nokia20.ScreenHelper.height - bgH * 12) >> 1;
        Painter.drawPanel(bx, by, bgW, bgH, 0, 16);
        if (bannerTimer > 0) {
            return;
        }
        int ix = bx + 7;
        int iy = by;
        img = spriteSheet.getImage(152);
        graphics.drawImage((Image) img, ix + 14, iy + 7);
        // 未選中的選項以暗色繪製
        if (choiceIndex == 0) {
            spriteSheet.drawFrame(2, 23, ix + 18, iy + 43, 0);
        } else {
            // The tint is set again before each tinted draw because setTint is called on Graphics2
            // itself, not on an instance.
            Graphics2.setTint(50, 50, 50);
            spriteSheet.drawTintedFrame(2, 23, ix + 18, iy + 43, 0, 4, 0);
        }
        if (choiceIndex == 1) {
            spriteSheet.drawFrame(2, 24, ix + 64, iy + 43, 0);
        } else {
            Graphics2.setTint(50, 50, 50);
            spriteSheet.drawTintedFrame(2, 24, ix + 64, iy + 43, 0, 4, 0);
        }
    }

    /**
     * Moves gold into orderTotal in steps: 100 while gold is above 100, 10 while it is at least
     * 10, otherwise the remainder. It returns true while anything moved, so gold 125 takes four
     * calls (25, 15, 5, 0) and the fifth returns false.
     */
    private static boolean applyBonusGold() {
        if (gameState.gold > 0) {
            if (gameState.gold > 100) {
                gameState.orderTotal += 100;
                gameState.gold -= 100;
            } else if (gameState.gold >= 10) {
                gameState.orderTotal += 10;
                gameState.gold -= 10;
            } else {
                gameState.orderTotal += gameState.gold;
                if (gameState.orderTotal < 0) {
                    gameState.orderTotal = 0;
                }
                gameState.gold = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Advances the counters in spareBytes only while delayFrames is 20. [3] rolls into [0] after
     * 16 ticks, [0] and [1] wrap at 60 into the next slot, and [2] is capped at 99. For example,
     * [3]=15 and [0]=59 become [3]=0, [0]=0, [1]+1.
     */
    private static void tickClock() {
        if (delayFrames != 20) {
            return;
        }
        // The counters freeze once [2] reaches 99 and [1] reaches 59.
        if (gameState.spareBytes[2] >= 99 && gameState.spareBytes[1] >= 59) {
            return;
        }
        gameState.spareBytes[3]++;
        if (gameState.spareBytes[3] > 15) {
            gameState.spareBytes[3] = 0;
            gameState.spareBytes[0]++;
        }
        if (gameState.spareBytes[0] > 59) {
            gameState.spareBytes[0] = 0;
            gameState.spareBytes[1]++;
        }
        if (gameState.spareBytes[1] > 59) {
            gameState.spareBytes[1] = 0;
            gameState.spareBytes[2]++;
        }
        if (gameState.spareBytes[2] > 99) {
            gameState.spareBytes[2] = 99;
        }
    }

    /**
     * Each releasePartySlot call nulls the slot it finds, so every occupied slot is emptied.
     */
    private void updateUnitCooldowns() {
        for (int i = 0; i < partyUnits.length; i++) {
            if (partyUnits[i] == null) {
                continue;
            }
            releasePartySlot(partyUnits[i].moveSpeed);
        }
    }

    /**
     * Matching effects stay in their slots; only life, frame and tick are zeroed.
     */
    private static void resetEffectsForUnit(Actor d1, int kind) {
        for (int i = effectLimit - 1; i >= 0; i--) {
            if (effects[i] == null || d1 != effects[i].owner || effects[i].spec.kind != kind) {
                continue;
            }
            effects[i].life = 0;
            effects[i].frame = 0;
            effects[i].tick = 0;
        }
    }

    private static void resetEffectsByKind(int kind, int bigRid) {
        for (int i = effectLimit - 1; i >= 0; i--) {
            if (effects[i] == null || effects[i].spec.kind != kind || effects[i].spec.variant != bigRid) {
                continue;
            }
            effects[i].life = 0;
            effects[i].frame = 0;
            effects[i].tick = 0;
        }
    }

    /**
     * Index 0 or any index at or past effectCapacity empties the whole list instead of removing
     * one entry.
     */
    private static void removeEffect(int cout) {
        if (cout <= 0 || cout >= effectCapacity) {
            effectCapacity = 0;
            return;
        }
        for (int i = cout; i <= effectCapacity; i++) {
            effectIds[i] = effectIds[i + 1];
            effectFrame[i] = effectFrame[i + 1];
            effectTimers[i] = effectTimers[i + 1];
            effectKind[i] = effectKind[i + 1];
        }
        effectCapacity--;
    }

    private void removeUnit(Actor d1) {
        for (int i = 0; i < actorCount; i++) {
            if (d1 == actors[i]) {
                removeActorAt(i);
                return;
            }
        }
    }

    private void removeActorAt(int index) {
        // A negative index, such as a not-found result, is ignored.
        if (index < 0) {
            return;
        }
        for (int i = index; i < actorCount; i++) {
            actors[i] = actors[i + 1];
        }
        actorCount--;
        releaseActor(actors[actorCount]);
    }

    /**
     * Acts on the first unit whose moveSpeed matches and returns when none does.
     */
    private void releasePartySlot(int moveSpeed) {
        if (partyUnits == null) {
            return;
        }
        int targetSlot = partyUnits.length;
        for (int i = 0; i < partyUnits.length; i++) {
            if (partyUnits[i] != null && partyUnits[i].moveSpeed == moveSpeed) {
                targetSlot = i;
                break;
            }
        }
        if (targetSlot >= partyUnits.length) {
            return;
        }
        partyUnits[targetSlot].partyState = 0;
        // Clears bit 28 (268435456) on both the unit and secondaryTask.
        partyUnits[targetSlot].attrFlags &= nokia20.LzRecordStore.complement(268435456);
        gameState.secondaryTask.attrFlags &= nokia20.LzRecordStore.complement(268435456);
        runScript(gameState.secondaryTask, 1);
        initScroll(1);
        // The two layers are restored only when battles is 0.
        if (gameState.battles == 0) {
            battleMenu.restore();
            camera.restore();
        }
        // The slot is nulled last because the steps above still read it.
        partyUnits[targetSlot] = null;
    }

    /**
     * 儲存設定與進度後停止音效
     */
    public final void destroy() {
        exitOnQuit = true;
        // musicOn is stored in cacheData[0] as 1 or 0 before the record is written. The store is
        // opened, written and closed before the other saves run.
        recordStore.openStoreWithData("cfg", cacheData, cacheData.length);
        if (musicOn) {
            cacheData[0] = 1;
        } else {
            cacheData[0] = 0;
        }
        nokia20.LzRecordStore.writeRecord(cacheData, cacheData.length);
        nokia20.LzRecordStore.closeStore();
        saveProgressTable();
        saveEndFlags();
        soundPlayer.stop();
        started = false;
        paused = false;
    }

    public final void pause() {
        soundPlayer.stop();
        paused = true;
    }

    public final void resume() {
        paused = false;
        recordStore.clear();
        // The first resume starts the thread. Later resumes restart the sound chosen by
        // delayFrames.
        if (!started) {
            started = true;
            startThread();
            repaint();
        } else {
            if (delayFrames == 10) {
                soundPlayer.play(0, 0);
            } else if (delayFrames >= 20) {
                soundPlayer.play(11, 0);
            }
        }
    }

    /**
     * Draws a left cap, then count middle pieces 12 pixels apart and 1 pixel lower, then a right
     * cap. With count 6 the right cap lands at x + 84.
     */
    private static void drawGaugeBar(int x, int y, int count) {
        Image m = null;
        m = spriteSheet.getImage(11);
        graphics.drawImage(m, x, y);
        x += 12;
        m = spriteSheet.getImage(12);
        int _x = 0;
        for (int i = 0; i < count; i++) {
            graphics.drawImage(m, x + _x, y + 1);
            _x += 12;
        }
        m = spriteSheet.getImage(13);
        graphics.drawImage(m, x + _x, y);
    }

    private static void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int color) {
        int _x1 = x1 + nokia20.ScreenHelper.originX;
        int _y1 = y1 + nokia20.ScreenHelper.originY;
        int _x2 = x2 + nokia20.ScreenHelper.originX;
        int _y2 = y2 + nokia20.ScreenHelper.originY;
        int _x3 = x3 + nokia20.ScreenHelper.originX;
        int _y3 = y3 + nokia20.ScreenHelper.originY;
        // Offsets the points by the screen origin and resets the clip to the full screen, so a
        // narrower clip left by earlier drawing does not cut the triangle.
        graphics.gfx.setClip(nokia20.ScreenHelper.originX, nokia20.ScreenHelper.originY, nokia20.ScreenHelper.width, nokia20.ScreenHelper.height);
        graphics.gfx.setColor(color);
        graphics.gfx.fillTriangle(_x1, _y1, _x2, _y2, _x3, _y3);
    }

    private boolean updateBattleStart() {
        switch (animPhase) {
            case 0:
                // menuTimers[0] holds drawTextBlock's result from drawBattleStart. The counter
                // advances only on frames where it is 0, and after 16 such frames phase 1 starts.
                if (menuTimers[0] == 0) {
                    menuTimers[1]++;
                }
                if (menuTimers[1] > 15) {
                    animPhase = 1;
                    menuTimers[0] = (menuTimers[1] = 0);
                }
                break;
            case 1:
                menuTimers[1]++;
                if (isSelectPressed()) {
                    animPhase = 2;
                }
                break;
            case 10:
                if (effectPanel.update()) {
                    animPhase = 0;
                }
                break;
            // Only phase 2 reports completion.
            case 2:
                return true;
        }
        return false;
    }

    private void drawBattleStart() {
        Image m = null;
        if (animPhase == 10) {
            effectPanel.draw();
            return;
        }
        graphics.fillRect(0, 0, nokia20.ScreenHelper.width, nokia20.ScreenHelper.height, 0);
        switch (animPhase) {
            case 0:
                menuTimers[0] = graphics.drawTextBlock(DataTables.caption,
                        graphics.fontHeight, 0, focusX, 0, focusY,
                        (nokia20.ScreenHelper.width - focusX) / 2, menuY + nokia20.ScreenHelper.height,
                        MAX_STAGE_LEVEL, 1);
                // 按住按鍵時加速捲動
                if (recordStore.isKeyHeld(117) || recordStore.isKeyHeld(59) || recordStore.isKeyHeld(58) || recordStore.isKeyHeld(59))
                    menuY -= 9;
                else
                    menuY--;
                break;
            case 1:
                m = spriteSheet.getImage(198);
                graphics.drawImage(m,
                        nokia20.ScreenHelper.width - m.getWidth(),
                        nokia20.ScreenHelper.height - m.getHeight());
                break;
        }
    }

    private void allocateTables() {
        hitMinY = new int[99];
        itemIdList = new int[99];
        itemCosts = new int[99];
        itemStates = new int[99];
    }

    /**
     * Does nothing when secondaryTask is null. Only effects 7, 8 and 13 to 16 are applied here;
     * others are ignored.
     */
    private static void applyEffectToPlayer(int eventId) {
        Actor d = gameState.secondaryTask;
        if (d == null) {
            return;
        }
        short eid = DataTables.eightTable[eventId][7];
        short effect = DataTables.tripleTable[eid][0];
        short amount = DataTables.tripleTable[eid][1];
        if (effect == 7) {
            d.attack += amount;
        } else if (effect == 8) {
            d.defense += amount;
        } else if (effect == 13) {
            d.recovery += amount;
        } else if (effect == 14) {
            d.evasion += amount;
        } else if (effect == 15) {
            gameState.tier = -1;
        } else if (effect == 16) {
            gameState.secondaryTask.speed += amount;
        }
    }
}
