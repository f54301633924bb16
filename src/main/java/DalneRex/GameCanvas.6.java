package DalneRex;

import com.nokia.mid.ui.FullCanvas;
import nokia20.FramePacer;
import nokia20.LzRecordStore;
import nokia20.ScreenHelper;
import nokia20.SoundPlayer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    // Values of lastKey3
    private static final int STATE_MAIN_MENU = 20;
    private static final int STATE_CURSOR_INPUT = 10;

    int gameState;
    static int delayFrames;
    public static final int CANVAS_MODE;
    int loadProgress;
    static final byte[] FIXED_DATA;
    int loadPhase;
    static byte[] dataTable;
    int lastKey3;
    static int currentKey;
    String levelName;
    int textHeight;
    int frameCounter;
    int pageIndex;
    static int menuIndex;
    static int randomSeed;
    static int coinTotal;
    static int battleTurn;
    String recordName;
    int frameCounter2;
    static int globalCounter;
    static String currentLabel;
    int cursorIndex;
    static byte[] sharedBuffer;
    int subMode;
    Command backCommand;
    Form inputForm;
    int[] listBuffer;
    int cursorX;
    int cursorY;
    int scrollX;
    int scrollY;
    int viewWidth;
    int viewHeight;
    int[] tempValues;
    TextField nameField;
    static int[][] pathTable;
    int scrollOffset;
    int[] listIds;
    int[] listPrices;
    int[] listDisabled;
    int listTop;
    int listScroll;
    int listCursor;
    boolean needsRedraw;
    int[] listSources;
    int listCount;
    final int[][] fixedLayout;
    int primaryLayerSize;
    static int[] recordValues;
    static ItemTable itemTable;
    static EffectPanel effectPanel;
    static SpriteSheet spriteSheet;
    static MapLayer battleMenu;
    static MapLayer camera;
    static String nickname;
    private DalneRex_2 midlet;
    static ScreenHelper graphics;
    static SoundPlayer soundPlayer;
    static LzRecordStore recordStore = new LzRecordStore();
    InputHandler inputHandler;
    static MapObject[] mapObjects;
    static int mapObjectCount;
    int pendingSteps;
    int targetX;
    int targetY;
    Actor followTarget;
    int currentX;
    int currentY;
    static byte[] endingFlags;
    static byte[] saveExtras;
    static TextPanel battleScene;
    static PlayerData player;
    static Actor[] actors;
    static int actorCount;
    static int[][] regions;
    static int regionCount;
    public boolean paused;
    public boolean exitOnQuit;
    static boolean initialized;
    boolean confirmed;
    boolean musicOn;
    boolean loaded;
    boolean mainMenuMode;
    int secondaryLayerSize;
    PlayerData[] saveSlots;
    int fadeTimer;
    int[] colIndices;
    final int[] baseOffsets;
    final int[] baseRows;
    final int[] baseCols;
    int[] drawX;
    int[] drawY;
    static int[] menuTimers;
    static int[] layoutOffsets;
    int connectState;

    // Lists the player's items whose flags match the mask, skipping the 0x1300000 kinds.
    private int listOwnedItems(int mask) {
        listCount = 0;
        listCursor = 0;
        for (int i = 0; i < player.itemCount; i++) {
            // Any bit shared with the mask is enough. items[i][0] is the id, [1] the flags and [3]
            // the price. listSources keeps the index back into player.items.
            if ((mask & player.items[i][1]) != 0 && (player.items[i][1] & 0x1300000) == 0) {
                listSources[listCount] = i;
                listDisabled[listCount] = 0;
                listIds[listCount] = player.items[i][0];
                listPrices[listCount] = player.items[i][3];
                listCount++;
            }
        }
        return listCount;
    }

    /**
     * Only ids and disabled flags are filled. Nothing in the stored list is disabled.
     */
    private int listStoredItems() {
        listCount = player.storedCount;
        listCursor = 0;
        for (int i = 0; i < player.storedCount; i++) {
            listDisabled[i] = 0;
            listIds[i] = player.storedItems[i];
        }
        return listCount;
    }

    // Returns the id of the topmost region containing the point, or -1.
    private static int regionAt(int x, int y) {
        for (int i = regionCount - 1; i >= 0; i--) {
            int[] region = regions[i];
            if (x >= region[0] && x <= region[2] && y >= region[1] && y <= region[3]) {
                return region[4];
            }
        }
        return -1;
    }

    /**
     * The secondary layer is only asked when the primary gives no positive tile. When the
     * secondary layer is empty, a non-positive primary value comes back unchanged, so callers test
     * for > 0.
     */
    private int collisionAt(int x, int y) {
        int tile = 0;
        if (primaryLayerSize > 0 && (tile = battleMenu.tileAt(x, y)) > 0) {
            return tile;
        }
        if (secondaryLayerSize > 0) {
            tile = camera.tileAt(x, y);
        }
        return tile;
    }

    // Copies the 15-byte record with the given key from the given group of dataTable.
    private static void findRecord(int group, int key, byte[] out) {
        // Each group's starting offset is an unsigned short at byte group*2. Every record step
        // moves 2 marker bytes plus 15 data bytes, so records lie 17 bytes apart. The marker 32767
        // ends the group.
        for (int offset = LzRecordStore.toUnsignedShort(LzRecordStore.readShort(dataTable, group * 2)); offset < dataTable.length; offset += 15) {
            short marker = LzRecordStore.readShort(dataTable, offset);
            offset += 2;
            if (marker == 32767) {
                return;
            }
            // The scan does not stop at a match, so when keys repeat the last matching record is
            // what ends up in out. When nothing matches, out is left unchanged.
            if (key == LzRecordStore.toUnsignedByte(dataTable[offset])) {
                System.arraycopy(dataTable, offset, out, 0, 15);
            }
        }
    }

    /**
     * Searches newest first, so if ids repeat the later actor is returned. Returns null when none
     * matches.
     */
    private static Actor findActor(int id) {
        for (int i = actorCount - 1; i >= 0; i--) {
            if (actors[i].id == id) {
                return actors[i];
            }
        }
        return null;
    }

    // Lists the items of a shop; an item is disabled when owned, too dear, or its kind already holds 10.
    private int listShopItems(int shop) {
        int kind1Count = 0;
        int kind8Count = 0;
        int kind2Count = 0;
        // This is scratch space for itemTable.listItems. Shops are assumed to list at most 99
        // items.
        int[] ids = new int[99];
        for (int i = 0; i < player.itemCount; i++) {
            if ((player.items[i][1] & 1) != 0) {
                kind1Count++;
            } else if ((player.items[i][1] & 8) != 0) {
                kind8Count++;
            } else if ((player.items[i][1] & 2) != 0) {
                kind2Count++;
            }
        }
        listCount = itemTable.listItems(shop, ids);
        for (int i = 0; i < listCount; i++) {
            listIds[i] = ids[i];
            listPrices[i] = ItemTable.entries[ids[i]][2];
            listDisabled[i] = 0;
            for (int j = 0; j < player.itemCount; j++) {
                if (listIds[i] == player.items[j][0]) {
                    listDisabled[i] = 1;
                    break;
                }
            }
            if ((listDisabled[i] & 1) == 0) {
                if (player.gold < listPrices[i]) {
                    listDisabled[i] = 1;
                } else if ((ItemTable.entries[ids[i]][0] & 1) != 0) {
                    if (kind1Count >= 10) {
                        listDisabled[i] = 1;
                    }
                } else if ((ItemTable.entries[ids[i]][0] & 8) != 0) {
                    if (kind8Count >= 10) {
                        listDisabled[i] = 1;
                    }
                } else if ((ItemTable.entries[ids[i]][0] & 2) != 0 && kind2Count >= 10) {
                    listDisabled[i] = 1;
                }
            }
        }
        return listCount;
    }

    /**
     * Only the first four values are counted. A value counts only when it is positive.
     */
    private static int countUsedRecords() {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if (recordValues[i] > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * The platform calls this when the canvas leaves the screen, so play pauses on any
     * interruption.
     */
    public final void hideNotify() {
        pauseGame();
    }

    // Draws the connecting box; on the next call, once idle, opens the site and exits.
    private void drawConnecting() {
        String[] dots = {".", "..", "...", "..."};
        if (connectState == 100 && !FramePacer.isBusy()) {
            midlet.openUrl("http://wap.game.example/");
            DalneRex_2.exit();
            return;
        }
        int columns;
        // The box is a whole number of 12-pixel columns. A 176-pixel screen gives 14 columns, a
        // 168-pixel box and a left margin of 4. The 72-pixel height is 6 rows of 12.
        int boxWidth = (columns = ScreenHelper.screenWidth / 12) * 12;
        int left = ScreenHelper.screenWidth - boxWidth >> 1;
        int top = ScreenHelper.screenHeight - 72 >> 1;
        TextPanel.drawFrame(left, top, columns, 6, 0, 15);
        top += 16;
        // (frameCount & 7) >> 1 runs 0 to 3, with each value lasting two frames. The last two
        // entries match, so the three dots stay for four frames.
        String title = new StringBuffer().append("\u661f\u8fb0\u5a1b\u6a02 \u9023\u7dda\u4e2d").append(dots[(FramePacer.frameCount & 7) >> 1])
                .toString();
        graphics.drawOutlinedString(title, left + (boxWidth - graphics.stringWidth("\u661f\u8fb0\u5a1b\u6a02 \u9023\u7dda\u4e2d") >> 1), top, 16777215, ScreenHelper.rgb(20, 0, 200));
        int urlY = top + (graphics.fontHeight + 2);
        String url = "http://wap.game.example/";
        graphics.drawOutlinedString(url, left + (boxWidth - graphics.stringWidth(url) >> 1), urlY, 16777215, ScreenHelper.rgb(255, 0, 0));
        connectState = 100;
    }

    private static boolean isTileFree(int x, int y) {
        for (int i = mapObjectCount - 1; i >= 0; i--) {
            MapObject object;
            if (((object = mapObjects[i]).anchor != null || object.life <= 0 && object.delay <= 0) && object.anchor.x == x && object.anchor.y == y) {
                return false;
            }
        }
        return true;
    }

    /**
     * With no follow target, a pendingSteps of -1 falls through to the position test. Any other
     * value is pending only while it is positive. With a target, the move is pending until the
     * current position equals the target.
     */
    private boolean hasPendingMove() {
        if (followTarget == null && pendingSteps != -1) {
            if (pendingSteps <= 0) {
                return false;
            }
        } else if (currentX == targetX && currentY == targetY) {
            return false;
        }
        return true;
    }

    private static boolean isEnabled() {
        return true;
    }

    private static boolean isInitialized() {
        return initialized;
    }

    private static boolean overlapsRect(int left, int top, int right, int bottom, Actor actor) {
        int actorLeft = actor.x + actor.boundLeft;
        int actorTop = actor.y + actor.boundTop;
        int actorRight = actor.x + actor.boundRight;
        int actorBottom = actor.y + actor.boundBottom;
        if (actorRight <= left) {
            return false;
        }
        if (actorBottom <= top) {
            return false;
        }
        if (actorLeft >= right) {
            return false;
        }
        if (actorTop >= bottom) {
            return false;
        }
        return true;
    }

    /**
     * An actor never overlaps itself. Touching edges do not count.
     */
    private static boolean overlaps(Actor first, Actor second) {
        if (first == second) {
            return false;
        }
        int left1 = first.x + first.boundLeft;
        int top1 = first.y + first.boundTop;
        int right1 = first.x + first.boundRight;
        int bottom1 = first.y + first.boundBottom;
        int left2 = second.x + second.boundLeft;
        int top2 = second.y + second.boundTop;
        int right2 = second.x + second.boundRight;
        int bottom2 = second.y + second.boundBottom;
        if (right2 <= left1) {
            return false;
        }
        if (bottom2 <= top1) {
            return false;
        }
        if (left2 >= right1) {
            return false;
        }
        if (top2 >= bottom1) {
            return false;
        }
        return true;
    }

    /**
     * This is a half-open depth test. Ranges that meet at one value do not overlap.
     */
    private static boolean overlapsRange(int top, int bottom, Actor actor) {
        int actorTop = actor.y + actor.depthTop;
        int actorBottom;
        if ((actorBottom = actor.y + actor.depthBottom) <= top) {
            return false;
        }
        if (actorTop >= bottom) {
            return false;
        }
        return true;
    }

    /**
     * Only the first actor's depth span is used. The second's span comes from overlapsRange.
     */
    private boolean overlapsDepth(Actor first, Actor second) {
        return overlapsRange(first.y + first.depthTop, first.y + first.depthBottom, second);
    }

    // Returns 1 when the actor may move by (dx, dy), 0 when blocked.
    private int canMove(Actor actor, int dx, int dy) {
        if ((actor.stateFlags & 0x200) != 0) {
            return 1;
        }
        if ((actor.attrFlags & 0x10000000) != 0) {
            if (collisionAt(actor.x + dx, actor.groundY) > 0) {
                return 0;
            }
        } else if (collisionAt(actor.x + dx, actor.y + dy) > 0) {
            return 0;
        }
        return 1;
    }

    public final void keyPressed(int keyCode) {
        if (inputHandler != null) {
            InputHandler.lastKeyCode = keyCode;
        }
        InputHandler.lastKeyCode = keyCode;
        LzRecordStore store = recordStore;
        getGameAction(keyCode);
        store.setPrimaryFlag(keyCode);
    }

    public final void keyReleased(int keyCode) {
        LzRecordStore store = recordStore;
        getGameAction(keyCode);
        store.setSecondaryFlag(keyCode);
    }

    private void loadRecordValues() {
        byte[] data = new byte[2048];
        if (!recordStore.openRecord(recordName, data, data.length)) {
            LzRecordStore.closeStore();
            return;
        }
        LzRecordStore.readInto(data, data.length);
        LzRecordStore.closeStore();
        int pos = 0;
        // Each value is a 4-byte int taken in order. When the record is missing, recordValues keep
        // what they held.
        for (int i = 0; i < recordValues.length; i++) {
            recordValues[i] = LzRecordStore.readInt(data, pos);
            pos += 4;
        }
    }

    private void loadEndings() {
        try {
            byte[] data = new byte[64];
            if (!recordStore.openRecord("end_61", data, data.length)) {
                LzRecordStore.closeStore();
                resetEndings();
                return;
            }
            LzRecordStore.readInto(data, data.length);
            LzRecordStore.closeStore();
            int target = 0;
            // Copies at most the shorter of endingFlags and the 64-byte buffer.
            for (int source = 0; target < endingFlags.length && source < data.length; source++, target++) {
                endingFlags[target] = data[source];
            }
            // Only flags 1 to 5 decide whether every ending has been seen. Flag 0 is not checked.
            // A missing record resets the flags instead.
            int allSeen = 1;
            for (int i = 1; i < 6; i++) {
                if (endingFlags[i] <= 0) {
                    allSeen = 0;
                    break;
                }
            }
            if (allSeen != 0) {
                triggerEvent(206);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Reads a save slot; returns the value stored first, or 0 on failure.
    private int loadSaveSlot(int slot) {
        if (slot >= saveSlots.length) {
            return 0;
        }
        try {
            // The slot object is created lazily and reused, so fields not present in the record
            // keep their earlier values.
            if (saveSlots[slot] == null) {
                saveSlots[slot] = new PlayerData();
            }
            PlayerData save = saveSlots[slot];
            byte[] data = new byte[4096];
            if (!recordStore.openRecord(new StringBuffer().append("save_66_").append(slot).toString(), data, data.length)) {
                LzRecordStore.closeStore();
                return 0;
            }
            LzRecordStore.readInto(data, data.length);
            LzRecordStore.closeStore();
            int pos = 0;
            // The first int is what the method returns. 0 means failure, so a slot whose stored
            // stamp is 0 looks the same as a missing one.
            int stamp = LzRecordStore.readInt(data, 0);
            pos += 4;
            save.playTime = LzRecordStore.readInt(data, 4);
            pos += 4;
            // Single-byte fields are read as signed Java bytes, so each holds -128 to 127.
            save.stageId = data[8];
            pos++;
            save.sceneId = data[9];
            pos++;
            save.mapX = data[10];
            pos++;
            save.mapY = data[11];
            pos++;
            save.facing = data[12];
            pos++;
            save.mode = data[13];
            pos++;
            save.score = LzRecordStore.readInt(data, 14);
            pos += 4;
            save.turnCount = LzRecordStore.readInt(data, 18);
            pos += 4;
            save.experience = LzRecordStore.readInt(data, 22);
            pos += 4;
            save.reputation = LzRecordStore.readInt(data, 26);
            save.pendingEvent = 0;
            pos += 4;
            save.hp = LzRecordStore.readShort(data, 30);
            pos += 2;
            save.hpLevel = data[32];
            pos++;
            save.mp = LzRecordStore.readShort(data, 33);
            pos += 2;
            save.mpLevel = data[35];
            pos++;
            save.attack = LzRecordStore.readShort(data, 36);
            pos += 2;
            save.attackLevel = data[38];
            pos++;
            save.defense = LzRecordStore.readShort(data, 39);
            pos += 2;
            save.speed = LzRecordStore.readShort(data, 41);
            pos += 2;
            save.luck = LzRecordStore.readShort(data, 43);
            pos += 2;
            save.troops = LzRecordStore.readShort(data, 45);
            pos += 2;
            save.maxTroops = LzRecordStore.readShort(data, 47);
            pos += 2;
            save.rank = data[49];
            pos++;
            save.fame = LzRecordStore.readInt(data, 50);
            pos += 4;
            save.posX = LzRecordStore.readShort(data, 54);
            pos += 2;
            save.posY = LzRecordStore.readShort(data, 56);
            pos += 2;
            save.area = data[58];
            pos++;
            save.weather = data[59];
            pos++;
            save.progressFlags = LzRecordStore.readInt(data, 60);
            pos += 4;
            // From here the offsets stop being fixed. The header ends at byte 64, and the 99 by 4
            // item grid of ints takes 1584 bytes, so itemCount sits at byte 1648. recruitCount and
            // defeatCount follow at 1649 and 1653, the stat pairs end at 1697, and the gear pairs
            // end at 1729.
            for (int i = 0; i < 99; i++) {
                for (int j = 0; j < 4; j++) {
                    save.items[i][j] = LzRecordStore.readInt(data, pos);
                    pos += 4;
                }
            }
            save.itemCount = data[pos];
            pos++;
            save.recruitCount = LzRecordStore.readInt(data, pos);
            pos += 4;
            save.defeatCount = LzRecordStore.readInt(data, pos);
            pos += 4;
            for (int i = 0; i < 5; i++) {
                save.statBase[i] = LzRecordStore.readInt(data, pos);
                pos += 4;
                save.statBonus[i] = LzRecordStore.readInt(data, pos);
                pos += 4;
            }
            for (int i = 0; i < 4; i++) {
                save.gearIds[i] = LzRecordStore.readInt(data, pos);
                pos += 4;
                save.gearLevels[i] = LzRecordStore.readInt(data, pos);
                pos += 4;
            }
            for (int i = 0; i < player.eventFlags.length; i++) {
                save.eventFlags[i] = data[pos];
                pos++;
            }
            for (int i = 0; i < player.storedItems.length; i++) {
                save.storedItems[i] = LzRecordStore.readInt(data, pos);
                pos += 4;
            }
            save.storedCount = data[pos];
            pos++;
            save.bankGold = LzRecordStore.readInt(data, pos);
            pos += 4;
            save.debt = LzRecordStore.readInt(data, pos);
            pos += 4;
            int i = 0;
            // The extras stop early if the 4096-byte buffer runs out. The fields after them are
            // then read from whatever position was reached.
            for (; i < saveExtras.length && pos < data.length; pos++, i++) {
                saveExtras[i] = data[pos];
            }
            save.gold = LzRecordStore.readInt(data, pos);
            pos += 4;
            save.month = data[pos];
            pos++;
            save.day = data[pos];
            pos++;
            save.year = LzRecordStore.readInt(data, pos);
            pos += 4;
            save.winCount = LzRecordStore.readInt(data, pos);
            pos += 4;
            save.lossCount = LzRecordStore.readInt(data, pos);
            return stamp;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Runs once, and only when loadPhase is 2. Before then it does nothing, so callers can keep
     * calling it each frame.
     */
    private void initialize() {
        if (initialized) {
            return;
        }
        if (loadPhase == 2) {
            initResources();
            battleMenu.reset();
            camera.reset();
            spriteSheet.clearAllImages();
            spriteSheet.clearAllFrames();
            initEffects();
            initUnits();
            resetTables();
            loadRecordValues();
            loadNickname();
            inputHandler = null;
            initialized = true;
        }
    }

    /**
     * Scene 0 is loaded first, then the target scene. Non-positive scenes are ignored.
     */
    private void restartFrom(int scene) {
        if (scene <= 0) {
            return;
        }
        clearSelection();
        loadScene(0, true);
        loadScene(scene, true);
    }

    private static void loadNickname() {
        try {
            if (!LzRecordStore.openStore("nick")) {
                LzRecordStore.closeStore();
                return;
            }
            nickname = LzRecordStore.readRecordString();
            LzRecordStore.closeStore();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private void updateMenu() {
        if (lastKey3 == 50) {
            if (isTextDone()) {
                // frameCounter is the first visible line. Once it has passed the last full page, a
                // confirm leaves the text. Otherwise it moves forward one page.
                if (frameCounter > textHeight - pageIndex) {
                    battleTurn = 10;
                    coinTotal = 10;
                    confirmed = false;
                    levelName = null;
                    if (mainMenuMode) {
                        soundPlayer.playTrack(0, 0);
                    }

                    lastKey3 = STATE_MAIN_MENU;
                } else {
                    confirmed = true;
                    frameCounter += pageIndex;
                }
            }
            return;
        }

        if (lastKey3 == 70) {
            handleInput2();
            return;
        }

        if (lastKey3 == STATE_MAIN_MENU) {
            if (mainMenuMode) {
                if (recordStore.isPeriodic(61, currentKey) || recordStore.isPeriodic(116, currentKey)) {
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = randomSeed - 1;
                    }
                }

                if (recordStore.isPeriodic(60, currentKey) || recordStore.isPeriodic(118, currentKey)) {
                    menuIndex++;
                    if (menuIndex > randomSeed - 1) {
                        menuIndex = 0;
                    }
                }
            } else {
                if (recordStore.isPeriodic(63, currentKey) || recordStore.isPeriodic(114, currentKey)) {
                    menuIndex--;
                    // Adding randomSeed before the modulo turns -1 into randomSeed - 1. This path
                    // and the wrap checks above need randomSeed > 0.
                    menuIndex = (menuIndex + randomSeed) % randomSeed;
                    confirmed = true;
                } else if (recordStore.isPeriodic(62, currentKey) || recordStore.isPeriodic(120, currentKey)) {
                    menuIndex++;
                    menuIndex = (menuIndex + randomSeed) % randomSeed;
                    confirmed = true;
                }
            }

            if (!mainMenuMode && (recordStore.isConfirmed(57) || recordStore.isConfirmed(115))) {
                startBattle(8, false);
                confirmed = true;
            } else if (recordStore.isConfirmed(58) || recordStore.isConfirmed(59) || recordStore.isConfirmed(113) || recordStore.isConfirmed(117)) {
                confirmed = true;
                int soundId;
                if (mainMenuMode) {
                    switch (menuIndex) {
                        case 0:
                            lastKey3 = 80;
                            return;
                        case 1:
                            setCameraParams(1, false, 10);
                            startBattle(8, false);
                            delayFrames = 300;
                            return;
                        case 2:
                            levelName = battleScene.loadMessage(6);
                            // Sets how many lines fit in a 240-pixel page. With a 15-pixel font,
                            // that is 240 / 16 = 15 lines.
                            pageIndex = 240 / (graphics.fontHeight + 1);
                            textHeight = graphics.wrapLines(levelName, 240);
                            frameCounter = 0;
                            coinTotal = 14;
                            lastKey3 = 50;
                            return;
                        case 3:
                            if (!musicOn) {
                               musicOn = true;
                               soundPlayer.setEnabled(true);
                               soundPlayer.playTrack(0, 0);
                            } else {
                               musicOn = false;
                               soundPlayer.stop();
                               soundPlayer.setEnabled(false);
                            }

                            return;
                        case 4:
                           lastKey3 = 60;
                           return;
                        case 5:
                           if (updateRecords() >= 0) {
                              saveProgressTable();
                           }

                           if (!exitOnQuit) {
                              DalneRex_2.exit();
                           }

                           return;
                        case 6:
                           resetRound(0);
                           lastKey3 = 70;
                           return;
                        default:
                            return;
                    }
                } else {
                    switch (menuIndex) {
                        case 0:
                            soundId = 11;
                            soundPlayer.playTrack(soundId, 0);
                            startBattle(8, false);
                            break;
                        case 1:
                            startBattle(8, false);
                            initStage(false);
                            delayFrames = 500;
                            break;
                        case 2:
                            setCameraParams(1, false, 20);
                            startBattle(8, false);
                            delayFrames = 300;
                            break;
                        case 3:
                            levelName = battleScene.loadMessage(6);
                            pageIndex = 240 / (graphics.fontHeight + 1);
                            textHeight = graphics.wrapLines(levelName, 240);
                            ScreenHelper.setColor(3, ScreenHelper.rgb(119, 0, 0));
                            frameCounter = 0;
                            coinTotal = 20;
                            battleTurn = 20;
                            lastKey3 = 50;
                            confirmed = false;
                            break;
                        case 4:
                           if (!musicOn) {
                            musicOn = true;
                            soundPlayer.setEnabled(true);
                            soundId = 11;
                            soundPlayer.playTrack(soundId, 0);
                         } else {
                            musicOn = false;
                            soundPlayer.stop();
                            soundPlayer.setEnabled(false);
                         }

                            break;
                        case 5:
                            resetRound(2);
                            lastKey3 = 70;
                            break;
                        case 6:
                            startBattle(8, false);
                            delayFrames = 0;
                            battleMenu.reset();
                            camera.reset();
                            spriteSheet.clearAllImages();
                            spriteSheet.clearAllFrames();
                    }
                }
            }
        }
    }

    private void updateState() {
        switch (lastKey3) {
            case 0:
                for (int i = 0; i < menuTimers.length; i++) {
                    menuTimers[i] = 0;
                    layoutOffsets[i] = 0;
                }

                menuTimers[2] = 28;

                // With menuTimers[2] set to 28, slot (28 + i*4) % 28 is just i*4. The seven units
                // sit 4 steps apart on a 28-slot ring, at 0, 4, 8 and so on up to 24.
                for (int i = 0; i < 7; i++) {
                    colIndices[i] = baseOffsets[i];
                    drawX[i] = baseRows[(menuTimers[2] + i * 4) % 28];
                    drawY[i] = baseCols[(menuTimers[2] + i * 4) % 28] + 7;
                }

                menuTimers[2] = 0;
                sortUnitsByKey();
                layoutOffsets[1] = -134;
                frameCounter2 = 0;
                lastKey3 = 1;
                break;
            case 1:
                menuTimers[3] = 74;
                layoutOffsets[3] = 0;
                menuTimers[4] = 90;
                layoutOffsets[4] = 0;
                menuTimers[5] = 93;
                layoutOffsets[5] = 123;
                lastKey3 = 2;
                break;
            case 2:
                menuTimers[3] = -86;
                layoutOffsets[3] = 0;
                menuTimers[4] = 136;
                layoutOffsets[4] = 0;
                menuTimers[5] = 128;
                layoutOffsets[5] = 222;
                lastKey3 = 3;
                break;
            case 3:
                lastKey3 = 4;
                break;
            case 4:
                if (tickWait()) {
                    break;
                }
                lastKey3 = 5;
                break;
            case 5:
                // Holds for four ticks before the slide starts.
                frameCounter2++;
                if (frameCounter2 > 3) {
                    lastKey3 = 9;
                    break;
                }
                break;
            case 9:
                // The title slides in from -134 by 52 per tick, giving -82, -30, then 22, which is
                // clamped to 0. That is three ticks before the main menu opens.
                layoutOffsets[1] += 52;
                if (layoutOffsets[1] > 0) {
                    layoutOffsets[1] = 0;
                    lastKey3 = STATE_MAIN_MENU;
                    break;
                }
                break;
            // Turns the ring by one slot per tick, down when layoutOffsets[2] is 1 and up
            // otherwise, wrapping within 0 to 27. The turn ends when the index reaches a multiple
            // of 4, which is after four steps when starting from a multiple of 4. For example 0
            // goes 1, 2, 3, 4 and stops.
            case 10:
                menuTimers[3]--;
                if (menuTimers[3] > 0) {
                    break;
                }

                if (layoutOffsets[2] == 1) {
                    menuTimers[2]--;

                    if (menuTimers[2] < 0) {
                        menuTimers[2] = 27;
                    }
                } else {
                    menuTimers[2]++;

                    if (menuTimers[2] > 27) {
                        menuTimers[2] = 0;
                    }
                }

                for (int i = 0; i < 7; i++) {
                    colIndices[i] = baseOffsets[i];
                    drawX[i] = baseRows[(menuTimers[2] + i * 4) % 28];
                    drawY[i] = baseCols[(menuTimers[2] + i * 4) % 28] + 7;
                }

                sortUnitsByKey();

                if (menuTimers[2] % 4 == 0) {
                    lastKey3 = STATE_MAIN_MENU;
                    break;
                }

                // The countdown is reset to 0 so the next tick steps again at once.
                menuTimers[3] = 0;
                break;
            case 20:
                // Right turns the ring upward and left turns it downward. Both restart the step
                // countdown.
                if (isRightPressed()) {
                    layoutOffsets[2] = 0;
                    menuTimers[3] = 0;
                    lastKey3 = STATE_CURSOR_INPUT;
                } else if (isLeftPressed()) {
                    layoutOffsets[2] = 1;
                    menuTimers[3] = 0;
                    lastKey3 = STATE_CURSOR_INPUT;
                }
                break;
            case 60:
                fadeTimer = 10;
                lastKey3 = 61;
                break;
            case 61:
                if (tickWait()) {
                    break;
                }
                launchUrl(currentLabel);
                battleMenu.reset();
                camera.reset();
                spriteSheet.clearAllFrames();
                spriteSheet.clearAllImages();
                startBattle(1, true);
                delayFrames = 10;
                break;
            case 70:
                if (stepMenuState()) {
                    lastKey3 = STATE_MAIN_MENU;
                    break;
                }
                break;
            case 80:
                effectPanel.setMode(13);
                lastKey3 = 81;
                break;
            case 81:
                if (effectPanel.isFinished()) {
                    lastKey3 = 85;
                    break;
                }
                break;
            case 85:
                initLevel();
                if (isInitialized()) {
                    startBattle(8, false);
                }
                break;
            // Waits one extra tick before paused and loaded are cleared.
            case 9999:
                lastKey3 = 10000;
                break;
            case 10000:
                paused = false;
                loaded = false;
                break;
        }
    }
}
