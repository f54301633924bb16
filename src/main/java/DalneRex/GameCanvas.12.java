package DalneRex;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import nokia20.FramePacer;
import nokia20.LzRecordStore;
import nokia20.MusicPlayer;
import nokia20.ScreenHelper;

// Saving of records, endings, the nickname and save slots, the save/load slot screen and its
// painting, camera scrolling, the viewport, the marker table and the route table.
public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    int frameCounter;
    static int gameState;
    int tickCount;
    static final byte[] LOOKUP_TABLE;
    int menuIndex;
    int menuCount;
    String recordStoreName;
    int tileWidth;
    int tileHeight;
    int mapWidth;
    int mapHeight;
    static byte[] mapData;
    int stageIndex;
    int dialogIndex;
    boolean paused;
    int scrollX;
    int scrollY;
    int fadeLevel;
    int[] menuItems;
    int[] menuValues;
    int selectedItem;
    static int[] records;
    static ScreenTransition transition;
    static SpriteCache sprites;
    static TileMap groundLayer;
    static TileMap unitLayer;
    static String nickname;
    static int currentTurn;
    static ScreenHelper screen;
    static MusicPlayer music;
    static LzRecordStore store = new LzRecordStore();
    int cameraStep;
    int cameraTargetX;
    int cameraTargetY;
    int cameraSpeedX;
    int cameraSpeedY;
    int cameraMode;
    int cameraSpeed;
    Player cameraUnit;
    int cameraStartX;
    int cameraStartY;
    int cameraX;
    int cameraY;
    static byte[] endings;
    static byte[] eventFlags;
    static int markerCount;
    static int[] markerX;
    static int[] markerFrame;
    static int[] markerY;
    static int[] markerTimer;
    static General hero;
    Route[] routes;
    public boolean hidden;
    boolean saveMode;
    boolean cancelled;
    int slotState;
    int slotCursor;
    General[] saveSlots;
    int returnState;
    int slotScroll;
    int[] slotStatus;
    int slotTimer;
    int[] slotOffsetX;
    int[] slotOffsetY;
    int confirmChoice;

    private void saveRecords() {
        byte[] data = new byte[2048];
        store.openStoreWithData(recordStoreName, data, data.length);
        int offset = 0;
        for (int n = 0; n < records.length; n++) {
            LzRecordStore.writeInt(records[n], data, offset);
            offset += 4;
        }
        // Four bytes per record means records must hold fewer than 512 entries (2048 / 4) for
        // anything to be written.
        if (offset < data.length) {
            LzRecordStore.writeRecord(data, offset);
        }
        LzRecordStore.closeStore();
    }

    /**
     * One byte per ending. Any exception is discarded.
     */
    private void saveEndings() {
        try {
            byte[] data = new byte[64];
            store.openStoreWithData("end_61", data, data.length);
            int offset = 0;
            for (int n = 0; n < endings.length; n++) {
                data[offset] = endings[n];
                offset++;
            }
            boolean allSeen = true;
            // Only endings 1 to 5 count toward flag 206; entry 0 is ignored. The flag is set
            // before the record is written, so it is set even if the write is skipped.
            for (int n = 1; n < 6; n++) {
                if (endings[n] <= 0) {
                    allSeen = false;
                    break;
                }
            }
            if (allSeen) {
                setFlag(206);
            }
            if (offset < data.length) {
                LzRecordStore.writeRecord(data, offset);
            }
            LzRecordStore.closeStore();
        } catch (Exception e) {
        }
    }

    /**
     * Writes the hero and currentTurn to store "save_66_" + slot. Any exception is discarded, and
     * the caller gets no sign of failure.
     */
    private void saveSlot(int slot) {
        if (slot >= saveSlots.length) {
            return;
        }
        // The records store is written first, and only when updateRecords() is non-negative. A
        // slot index at or past saveSlots.length writes nothing at all.
        if (updateRecords() >= 0) {
            saveRecords();
        }
        try {
            byte[] data = new byte[4096];
            store.openStoreWithData("save_66_" + slot, data, data.length);
            int offset = 0;
            // Header fields go to fixed positions while offset counts along beside them, reaching
            // 64 after unit.state where the inventory starts. A change to any header field must
            // keep the two in step.
            LzRecordStore.writeInt(0, data, 0);
            offset += 4;
            LzRecordStore.writeInt(currentTurn, data, 4);
            offset += 4;
            data[8] = (byte) hero.faceId;
            offset++;
            data[9] = hero.level;
            offset++;
            data[10] = hero.rank;
            offset++;
            data[11] = hero.troopType;
            offset++;
            data[12] = hero.formation;
            offset++;
            data[13] = hero.title;
            offset++;
            LzRecordStore.writeInt(hero.exp, data, 14);
            offset += 4;
            LzRecordStore.writeInt(hero.soldiers, data, 18);
            offset += 4;
            LzRecordStore.writeInt(hero.morale, data, 22);
            offset += 4;
            // Pending gold is banked into the saved money.
            hero.money += hero.gold;
            // This changes the live hero before anything is written, and the change stays even if
            // the record ends up too long to store.
            hero.gold = 0;
            LzRecordStore.writeInt(hero.money, data, 26);
            offset += 4;
            LzRecordStore.writeShort(hero.weapon, data, 30);
            offset += 2;
            data[32] = hero.weaponLevel;
            offset++;
            LzRecordStore.writeShort(hero.armor, data, 33);
            offset += 2;
            data[35] = hero.armorLevel;
            offset++;
            LzRecordStore.writeShort(hero.horse, data, 36);
            offset += 2;
            data[38] = hero.horseLevel;
            offset++;
            LzRecordStore.writeShort(hero.accessory, data, 39);
            offset += 2;
            LzRecordStore.writeShort(hero.unit.hp, data, 41);
            offset += 2;
            LzRecordStore.writeShort(hero.unit.maxHp, data, 43);
            offset += 2;
            LzRecordStore.writeShort(hero.unit.attack, data, 45);
            offset += 2;
            LzRecordStore.writeShort(hero.unit.defense, data, 47);
            offset += 2;
            data[49] = hero.unit.moveSpeed;
            offset++;
            LzRecordStore.writeInt(hero.unit.experience, data, 50);
            offset += 4;
            LzRecordStore.writeShort(hero.unit.troops, data, 54);
            offset += 2;
            LzRecordStore.writeShort(hero.unit.maxTroops, data, 56);
            offset += 2;
            data[58] = hero.unit.grade;
            offset++;
            data[59] = hero.unit.classId;
            offset++;
            LzRecordStore.writeInt(hero.unit.state, data, 60);
            offset += 4;
            // The inventory is 99 rows of 4 ints, always 1,584 bytes, filling bytes 64 to 1647.
            for (int row = 0; row < 99; row++) {
                for (int col = 0; col < 4; col++) {
                    LzRecordStore.writeInt(hero.inventory[row][col], data, offset);
                    offset += 4;
                }
            }
            data[offset] = hero.status;
            offset++;
            LzRecordStore.writeInt(hero.actionFlag, data, offset);
            offset += 4;
            LzRecordStore.writeInt(hero.retreatFlag, data, offset);
            offset += 4;
            for (int n = 0; n < 5; n++) {
                LzRecordStore.writeInt(hero.skillIds[n], data, offset);
                offset += 4;
                LzRecordStore.writeInt(hero.skillLevels[n], data, offset);
                offset += 4;
            }
            for (int n = 0; n < 4; n++) {
                LzRecordStore.writeInt(hero.allyIds[n], data, offset);
                offset += 4;
                LzRecordStore.writeInt(hero.allyLevels[n], data, offset);
                offset += 4;
            }
            for (int n = 0; n < hero.storyFlags.length; n++) {
                data[offset] = hero.storyFlags[n];
                offset++;
            }
            for (int n = 0; n < hero.traits.length; n++) {
                LzRecordStore.writeInt(hero.traits[n], data, offset);
                offset += 4;
            }
            data[offset] = hero.hobby;
            offset++;
            LzRecordStore.writeInt(hero.casing, data, offset);
            offset += 4;
            LzRecordStore.writeInt(hero.reserve, data, offset);
            offset += 4;
            for (int n = 0; n < eventFlags.length; n++) {
                data[offset] = eventFlags[n];
                offset++;
            }
            LzRecordStore.writeInt(hero.battleCount, data, offset);
            offset += 4;
            data[offset] = hero.difficulty;
            offset++;
            data[offset] = hero.mode;
            offset++;
            LzRecordStore.writeInt(hero.score, data, offset);
            offset += 4;
            LzRecordStore.writeInt(hero.attackRange, data, offset);
            offset += 4;
            LzRecordStore.writeInt(hero.lastAction, data, offset);
            offset += 4;
            // The total length is stored in bytes 0–3 only when it is below 4096. The fixed fields
            // come to 1,756 bytes: 64 bytes of header, 1,584 bytes of inventory and 108 other
            // bytes. That leaves under 2,340 bytes for storyFlags, four bytes per trait, and
            // eventFlags together. At 4096 or more, no record is written and the header stays 0.
            if (offset < data.length) {
                // The record length goes into the first four bytes.
                LzRecordStore.writeInt(offset, data, 0);
                LzRecordStore.writeRecord(data, offset);
            }
            LzRecordStore.closeStore();
        } catch (Exception e) {
        }
    }

    private static void saveNickname() {
        byte[] data = new byte[256];
        store.openStoreWithData("nick", data, data.length);
        LzRecordStore.writeRecordString(nickname);
        LzRecordStore.closeStore();
    }

    /**
     * Runs one step of the save/load slot screen. It returns true only on the update that leaves
     * it, after gameState has been changed, and returns false without doing anything when hero is
     * null.
     */
    private boolean updateSlotScreen() {
        if (hero == null) {
            return false;
        }
        switch (slotState) {
            case 0:
                for (int n = 0; n < saveSlots.length; n++) {
                    saveSlots[n] = null;
                    saveSlots[n] = new General();
                }
                slotTimer = 0;
                slotCursor = 0;
                confirmChoice = 0;
                slotScroll = 0;
                slotState = 10;
                break;
            case 10:
                slotState = 11;
                break;
            case 11:
                // loadSaveSlot fills six slots, so saveSlots and slotStatus need at least six
                // entries.
                for (int n = 0; n < 6; n++) {
                    slotStatus[n] = loadSaveSlot(n);
                }
                if (saveMode) {
                    // The countdown runs 12 down by 2, so it lasts 6 updates before the prompt.
                    slotTimer = 12;
                    slotState = 20;
                    break;
                }
                slotOffsetX[0] = -ScreenHelper.width;
                slotOffsetX[1] = -ScreenHelper.width - 64;
                slotOffsetX[2] = -ScreenHelper.width - 96;
                slotOffsetY[0] = slotOffsetY[1] = slotOffsetY[2] = 0;
                slotState = 30;
                break;
            case 20:
                slotTimer -= 2;
                if (slotTimer <= 0) {
                    slotTimer = 0;
                    slotState = 21;
                }
                break;
            case 21:
                slotState = 22;
                break;
            case 22:
                // Code 113 selects choice 0 and also counts as confirm below, so it accepts the
                // first option in one press.
                if (store.isPeriodic(61, 1) || store.isPeriodic(116, 1) || store.isConfirmed(113)) {
                    confirmChoice = 0;
                }
                if (store.isPeriodic(60, 1) || store.isPeriodic(118, 1)) {
                    confirmChoice = 1;
                }
                // Codes 57 and 115 are checked before the confirm codes. They win when both are
                // down and always leave with cancelled set.
                if (!store.isConfirmed(57) && !store.isConfirmed(115)) {
                    if (!store.isConfirmed(58) && !store.isConfirmed(59) && !store.isConfirmed(113) && !store.isConfirmed(117)) {
                        break;
                    }
                    if (confirmChoice == 0) {
                        slotOffsetX[0] = -ScreenHelper.width;
                        slotOffsetX[1] = -ScreenHelper.width - 64;
                        slotOffsetX[2] = -ScreenHelper.width - 96;
                        slotOffsetY[0] = slotOffsetY[1] = slotOffsetY[2] = 0;
                        if (saveMode) {
                            slotState = 30;
                            break;
                        }
                        slotState = 50;
                        break;
                    }
                    slotState = 80;
                    break;
                }
                confirmChoice = 1;
                cancelled = true;
                slotState = 100;
                break;
            case 30:
                // Rows slide in at 32 px per update and clamp at 0. On a 176 px wide screen, row 0
                // needs 6 updates and row 2 (-272) needs 9. Input is read only after all three
                // have landed.
                slotOffsetX[0] += 32;
                if (slotOffsetX[0] >= 0) {
                    slotOffsetX[0] = 0;
                }
                slotOffsetX[1] += 32;
                if (slotOffsetX[1] >= 0) {
                    slotOffsetX[1] = 0;
                }
                slotOffsetX[2] += 32;
                if (slotOffsetX[2] >= 0) {
                    slotOffsetX[2] = 0;
                }
                if (slotOffsetX[0] == 0 && slotOffsetX[1] == 0 && slotOffsetX[2] == 0) {
                    if (store.isPeriodic(63, 2) || store.isPeriodic(114, 2)) {
                        slotCursor--;
                        if (slotCursor <= 0) {
                            slotCursor = 0;
                        }
                        if (slotCursor <= slotScroll - 1) {
                            slotScroll--;
                            if (slotScroll <= 0) {
                                slotScroll = 0;
                            }
                        }
                    }
                    if (store.isPeriodic(62, 2) || store.isPeriodic(120, 2)) {
                        slotCursor++;
                        if (slotCursor >= 5) {
                            slotCursor = 5;
                        }
                        // Painting reads saveSlots[slotScroll .. slotScroll+2], so capping the
                        // cursor at 5 and the scroll at 3 keeps every index within the six slots.
                        if (slotCursor >= 3) {
                            slotScroll++;
                        }
                        if (slotScroll >= 3) {
                            slotScroll = 3;
                        }
                    }
                    if (!store.isConfirmed(57) && !store.isConfirmed(115)) {
                        if (!store.isConfirmed(58) && !store.isConfirmed(59) && !store.isConfirmed(113) && !store.isConfirmed(117)) {
                            break;
                        }
                        if (confirmChoice == 0) {
                            if (saveMode) {
                                // In save mode an empty slot is written without the overwrite
                                // prompt. An occupied one goes to prompt state 40.
                                if (slotStatus[slotCursor] == 0) {
                                    slotState = 50;
                                    break;
                                }
                                slotTimer = 12;
                                slotState = 40;
                                confirmChoice = 0;
                                break;
                            }
                            // In load mode, confirming on an empty slot does nothing and the
                            // screen stays in state 30.
                            if (slotStatus[slotCursor] > 0) {
                                slotTimer = 12;
                                slotState = 40;
                                confirmChoice = 0;
                            }
                            break;
                        }
                        slotState = 80;
                        break;
                    }
                    confirmChoice = 1;
                    cancelled = true;
                    slotState = 80;
                }
                break;
            case 40:
                // Either side key flips confirmChoice between 0 and 1. Only choice 0 followed by
                // select goes on to 50; cancel and choice 1 go to 80.
                if (isRightPressed() || isLeftPressed()) {
                    confirmChoice++;
                    confirmChoice &= 1;
                }
                if (isCancelPressed()) {
                    slotState = 80;
                }
                if (isSelectPressed()) {
                    slotState = 80;
                    if (confirmChoice == 0) {
                        slotState = 50;
                    }
                }
                break;
            case 50:
                if (slotStatus[slotCursor] == 0 && !saveMode) {
                    FramePacer.start(1500);
                    slotState = 60;
                    break;
                }
                if (saveMode) {
                    slotState = 51;
                    break;
                }
                slotState = 80;
                break;
            case 51:
                // Saving runs one update after state 50 is entered, so state 50 comes before the
                // save call. paintSlotScreen draws its message box for states 50 to 59.
                saveSlot(slotCursor);
                slotState = 80;
                break;
            case 60:
                if (!FramePacer.isRunning()) {
                    slotState = 80;
                }
                break;
            case 80:
                slotState = 100;
                break;
            case 100:
                if (saveMode) {
                    transition.start(13);
                    gameState = 30;
                } else if (confirmChoice == 0 && slotStatus[slotCursor] != 0) {
                    General slot = saveSlots[slotCursor];
                    // The loaded slot carries no unit. With hero.unit null, setViewport skips its
                    // clamping.
                    hero.unit = null;
                    hero.turn = slot.turn;
                    hero.faceId = slot.faceId;
                    hero.level = slot.level;
                    hero.rank = slot.rank;
                    hero.troopType = slot.troopType;
                    hero.title = slot.title;
                    hero.cityId = slot.cityId;
                    hero.countryId = slot.countryId;
                    hero.portraitId = slot.portraitId;
                    hero.voiceId = slot.voiceId;
                    hero.army = slot.army;
                    hero.loyalty = slot.loyalty;
                    hero.age = slot.age;
                    hero.birthYear = slot.birthYear;
                    hero.fame = slot.fame;
                    hero.merit = slot.merit;
                    hero.morale = slot.morale;
                    hero.lastAction = slot.lastAction;
                    hero.battleCount = slot.battleCount;
                    hero.exp = slot.exp;
                    hero.soldiers = slot.soldiers;
                    hero.money = slot.money;
                    hero.salary = slot.salary;
                    hero.weapon = slot.weapon;
                    hero.weaponLevel = slot.weaponLevel;
                    hero.armor = slot.armor;
                    hero.armorLevel = slot.armorLevel;
                    hero.horse = slot.horse;
                    hero.horseLevel = slot.horseLevel;
                    hero.accessory = slot.accessory;
                    for (int row = 0; row < 99; row++) {
                        for (int col = 0; col < 4; col++) {
                            hero.inventory[row][col] = slot.inventory[row][col];
                        }
                    }
                    hero.status = slot.status;
                    hero.actionFlag = slot.actionFlag;
                    hero.retreatFlag = slot.retreatFlag;
                    for (int n = 0; n < 5; n++) {
                        hero.skillIds[n] = slot.skillIds[n];
                        hero.skillLevels[n] = slot.skillLevels[n];
                    }
                    for (int n = 0; n < 4; n++) {
                        hero.allyIds[n] = slot.allyIds[n];
                        hero.allyLevels[n] = slot.allyLevels[n];
                    }
                    hero.difficulty = slot.difficulty;
                    hero.mode = slot.mode;
                    hero.score = slot.score;
                    // The bound is the hero's array length, so slot.storyFlags must be at least as
                    // long.
                    for (int n = 0; n < hero.storyFlags.length; n++) {
                        hero.storyFlags[n] = slot.storyFlags[n];
                    }
                    transition.start(13);
                    gameState = 30;
                    // currentTurn is taken from the slot, not kept from the running game.
                    currentTurn = slot.turn;
                } else if (returnState == 10) {
                    clearEffects2();
                    clearRoutes();
                    music.play(0, 0);
                    initScene(1, true);
                    gameState = returnState;
                } else {
                    music.play(11, 0);
                    gameState = returnState;
                }
                // slotStatus must be at least as long as saveSlots. Slots are nulled here, so the
                // screen must restart at state 0 before states 30 to 79 paint again.
                for (int n = 0; n < saveSlots.length; n++) {
                    saveSlots[n] = null;
                    slotStatus[n] = 0;
                }
                return true;
            default:
                break;
        }
        return false;
    }

    private void paintSlotScreen() {
        // States 20 to 29 draw the title and prompt with no background and return early.
        if (slotState >= 20 && slotState < 30) {
            Image image;
            if (!saveMode) {
                image = sprites.getImage(149);
            } else {
                image = sprites.getImage(148);
            }
            screen.drawImage(image, (ScreenHelper.width - image.getWidth()) / 2, 5);
            int boxX = (ScreenHelper.width - 96) / 2;
            int boxY = (ScreenHelper.height - 72) / 2;
            MessageBox.drawFrame(boxX, boxY, 8, 6, 0, 16);
            Image prompt = sprites.getImage(153);
            screen.drawImage(prompt, boxX + 14, boxY + 7);
            if (confirmChoice == 0) {
                sprites.drawFrameSimple(2, 23, boxX + 18, boxY + 43, 0);
            } else {
                SpriteCache.setColorAdjust(50, 50, 50);
                sprites.drawFrame(2, 23, boxX + 18, boxY + 43, 0, 4, 0);
            }
            if (confirmChoice == 1) {
                sprites.drawFrameSimple(2, 24, boxX + 64, boxY + 43, 0);
                return;
            }
            SpriteCache.setColorAdjust(50, 50, 50);
            sprites.drawFrame(2, 24, boxX + 64, boxY + 43, 0, 4, 0);
            return;
        }
        drawBackground();
        Image image;
        if (!saveMode) {
            image = sprites.getImage(149);
        } else {
            image = sprites.getImage(148);
        }
        screen.drawImage(image, (ScreenHelper.width - image.getWidth()) / 2, 5);
        if (slotState >= 30 && slotState < 80) {
            for (int slot = slotScroll; slot < slotScroll + 3; slot++) {
                General entry = saveSlots[slot];
                // The shift binds after the subtraction, so this is (width - 168) / 2. On a
                // 176x208 screen the rows land at x = 4 and y = 41, 93 and 145 before slide
                // offsets.
                int x = slotOffsetX[slot - slotScroll] + (ScreenHelper.width - 168 >> 1);
                int y = slotOffsetY[slot - slotScroll] + (ScreenHelper.height - 186 >> 1) + (slot - slotScroll) * 52 + 30;
                if (slotCursor == slot) {
                    x -= 2;
                }
                MessageBox.drawFrame(x, y, 14, 4, 2);
                drawNumberAt(x, y, slot + 1, 6);
                if (slotCursor == slot) {
                    drawTimerIcon(x - 2, y - 3);
                }
                if (slotStatus[slot] == 0) {
                    sprites.drawFrameSimple(2, 28, x + 54, y + 16, 0);
                } else {
                    Image face = sprites.getImage(5);
                    screen.drawImage(face, x + 22, y + 16);
                    sprites.drawFrameSimple(2, 6, x + 49, y + 8, 0);
                    sprites.drawFrameSimple(2, 12, x + 72, y + 26, 0);
                    drawNumberRaw(x + 68, y + 27, entry.level, 0, 2);
                    sprites.drawFrameSimple(5, 10, x + 100, y + 26, 0);
                    sprites.drawFrameSimple(5, 11, x + 140, y + 26, 0);
                    drawNumberRaw(x + 139, y + 26, entry.turn, 0, 2);
                }
            }
            if (slotScroll > 0) {
                // Up and down arrows appear only when more slots lie above or below the three
                // shown.
                drawIcon(ScreenHelper.width - 21 >> 1, 36, 0);
            }
            if (slotScroll < 3) {
                drawIcon(ScreenHelper.width - 21 >> 1, ScreenHelper.height - 16, 1);
            }
        }
        if (slotState == 40) {
            int boxX = (ScreenHelper.width - 96) / 2;
            int boxY = (ScreenHelper.height - 72) / 2;
            MessageBox.drawFrame(boxX, boxY, 8, 6, 0, 16);
            Image prompt = sprites.getImage(153);
            screen.drawImage(prompt, boxX + 14, boxY + 7);
            if (confirmChoice == 0) {
                sprites.drawFrameSimple(2, 23, boxX + 18, boxY + 43, 0);
            } else {
                SpriteCache.setColorAdjust(50, 50, 50);
                sprites.drawFrame(2, 23, boxX + 18, boxY + 43, 0, 4, 0);
            }
            if (confirmChoice == 1) {
                sprites.drawFrameSimple(2, 24, boxX + 64, boxY + 43, 0);
            } else {
                SpriteCache.setColorAdjust(50, 50, 50);
                sprites.drawFrame(2, 24, boxX + 64, boxY + 43, 0, 4, 0);
            }
        }
        if (slotState >= 50 && slotState < 60) {
            int boxX = ScreenHelper.width - 144 >> 1;
            int boxY = ScreenHelper.height - 36 >> 1;
            MessageBox.drawFrame(boxX, boxY, 12, 3, 0);
            screen.drawString("\u8cc7\u6599\u5132\u5b58\u4e2d...", ScreenHelper.width - screen.stringWidth("\u8cc7\u6599\u5132\u5b58\u4e2d...") >> 1,
                    boxY + (36 - screen.fontHeight >> 1), ScreenHelper.rgb(255, 0, 0), 0);
        }
        // Outside save mode, states below 20 show the second message box while slots are read.
        if (slotState < 20 && !saveMode) {
            int boxX = ScreenHelper.width - 144 >> 1;
            int boxY = ScreenHelper.height - 36 >> 1;
            MessageBox.drawFrame(boxX, boxY, 12, 3, 0);
            screen.drawString("\u8cc7\u6599\u8b80\u53d6\u4e2d...", ScreenHelper.width - screen.stringWidth("\u8cc7\u6599\u8b80\u53d6\u4e2d...") >> 1,
                    boxY + (36 - screen.fontHeight >> 1), ScreenHelper.rgb(255, 0, 0), 0);
        }
    }

    /**
     * Mode 1 sets up a scroll from the current camera. Any other mode moves the camera to the
     * target at once.
     */
    private void scrollCameraTo(int targetX, int targetY, int speed, int mode) {
        cameraUnit = null;
        cameraMode = mode;
        cameraSpeed = speed;
        cameraStep = -1;
        cameraStartX = cameraX;
        cameraStartY = cameraY;
        // The 27-pixel lift comes before the negative test. A targetY below 27 therefore counts as
        // negative, for example 20 becomes -7 and that axis is held.
        targetY -= 27;
        if (mode == 1) {
            if (targetX < 0) {
                cameraTargetX = cameraStartX = cameraX;
            } else {
                cameraTargetX = targetX;
            }
            if (targetY < 0) {
                cameraTargetY = cameraStartY = cameraY;
            } else {
                cameraTargetY = targetY;
            }
        } else {
            cameraTargetX = targetX;
            cameraX = targetX;
            cameraTargetY = targetY;
            cameraY = targetY;
        }
        // With equal start and target, X gets +speed because this test uses <=. Y gets -speed
        // because its test uses <.
        if (cameraStartX - cameraTargetX <= 0) {
            cameraSpeedX = speed;
        } else {
            cameraSpeedX = -speed;
        }
        if (cameraStartY < cameraTargetY) {
            cameraSpeedY = speed;
            return;
        }
        cameraSpeedY = -speed;
    }

    private void scrollCameraToUnit(Player unit, int mode) {
        cameraUnit = unit;
        cameraMode = mode;
        cameraSpeed = unit.moveSpeed;
        cameraStep = -1;
        cameraStartX = cameraX;
        cameraStartY = cameraY;
        if (mode == 1) {
            cameraTargetX = unit.posX;
            cameraTargetY = unit.posY - 27;
        } else {
            cameraX = cameraTargetX = unit.posX;
            cameraY = cameraTargetY = unit.posY - 27;
        }
        if (cameraStartX - cameraTargetX <= 0) {
            // Per-axis speed is a quarter tile, for example 6 px for a 24 px tile, whatever
            // unit.moveSpeed is.
            cameraSpeedX = tileWidth >> 2;
        } else {
            cameraSpeedX = -(tileWidth >> 2);
        }
        if (cameraStartY < cameraTargetY) {
            cameraSpeedY = tileHeight >> 2;
            return;
        }
        cameraSpeedY = -(tileHeight >> 2);
    }

    /**
     * Indexes at or past markerCount are ignored.
     */
    private static void setMarker(int index, int x, int y, int frame, int timer) {
        if (index >= markerCount) {
            return;
        }
        markerX[index] = x;
        markerY[index] = y;
        markerFrame[index] = frame;
        markerTimer[index] = timer;
    }

    private static void setViewport(int x, int y, int width, int height) {
        groundLayer.setView(x, y, width, height);
        unitLayer.setView(x, y, width, height);
        Player unit;
        if ((unit = hero.unit) == null) {
            return;
        }
        // Keep the hero's unit inside the visible area.
        if (unit.posX < unitLayer.minX) {
            unit.posX = unitLayer.minX;
        }
        // Maximum bounds are inclusive, so the hero's unit ends up in [minX, maxX] and [minY,
        // maxY].
        if (unit.posX >= unitLayer.maxX) {
            unit.posX = unitLayer.maxX;
        }
        if (unit.posY < unitLayer.minY) {
            unit.posY = unitLayer.minY;
        }
        if (unit.posY >= unitLayer.maxY) {
            unit.posY = unitLayer.maxY;
        }
    }

    private void clearRoutes() {
        // routes must hold at least 128 entries.
        for (int n = 127; n >= 0; n--) {
            routes[n] = null;
        }
    }

    private void updateRoutes() {
        for (int n = 127; n >= 0; n--) {
            Route route;
            if ((route = routes[n]) != null && route.timer > 0) {
                route.timer--;
            }
        }
        // Decrement comes first, so a route with timer 1 is dropped on this same call, and one
        // added with timer 0 is dropped on its first update.
        for (int n = 0; n < 128; n++) {
            if (routes[n] != null && routes[n].timer <= 0) {
                routes[n].first = null;
                routes[n] = null;
            }
        }
    }

    public final void showNotify() {
        hidden = false;
        store.resetKeys();
        // Music resumes only for state 10 (track 0) or states 20 and up (track 11), matching the
        // tracks state 100 picks when leaving the slot screen.
        if (gameState == 10) {
            music.play(0, 0);
            return;
        }
        if (gameState >= 20) {
            music.play(11, 0);
        }
    }
}
