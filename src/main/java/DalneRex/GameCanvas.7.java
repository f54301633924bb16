package DalneRex;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

import nokia20.FramePacer;
import nokia20.LzRecordStore;
import nokia20.ScreenHelper;

/**
 * Full-screen canvas that draws the game and handles the player's input. Most state is static and
 * shared across screens.
 */
public final class GameCanvas
extends FullCanvas
implements Runnable, CommandListener {
    int menuColumn;
    /**
     * Mode code read by paint, such as 300, 500 or 9999, not a frame count.
     */
    static int delayFrames;
    public static final int CANVAS_MODE;
    int[] itemIdList;
    int choiceIndex;
    static final byte[] fontBytes;
    int animFrame;
    static byte[] buffer;
    /**
     * Screen code that paintStage dispatches on.
     */
    int lastKey3;
    String levelName;
    int frameCounter;
    int pageIndex;
    static int menuCursor;
    /**
     * Read by the menu as the number of items.
     */
    static int randomSeed;
    /**
     * Used with coinTotal as the menu box size in cells while it opens or closes.
     */
    static int battleTurn;
    static int coinTotal;
    String chartName;
    int animPhase;
    static int viewLeftLimit;
    static int viewRightLimit;
    String hintText;
    int tileWidth;
    int tileHeight;
    static String currentLabel;
    int introState;
    int bonusTimer;
    int menuY;
    int rowHeight;
    Form inputForm;
    int[] itemCosts;
    int mapOffset;
    int scrollOffset;
    int scrollOffsetY;
    static Panel activePanel;
    int[] itemStates;
    int[] rowCount2;
    int[] rowScroll;
    int focusIndex;
    int menuIndex;
    int cursorX;
    int cameraY;
    int lastKey2;
    int[] hitMinX;
    int[] hitMinY;
    int frameCounter2;
    int hitCount;
    int selectIndex;
    int[] pendingIds;
    int[] rowOffsets;
    static int[] menuCounts;
    static ActionScriptRunner renderer;
    static ScreenTransition effectPanel;
    static SpriteCache spriteSheet;
    static TileMap battleMenu;
    static TileMap camera;
    static int eventIndex;
    static ScreenHelper screen;
    static LzRecordStore recordStore = new LzRecordStore();
    static byte[] aiData;
    static byte[] flagBits;
    static Actor focusActor;
    static int bestLevel;
    static Painter battleScene;
    static General gameState;
    int flags;
    public boolean exitOnQuit;
    static boolean initialized;
    boolean confirmed;
    boolean musicOn;
    public boolean autoFlag;
    boolean loaded;
    boolean mainMenuMode;
    int stageStep;
    static Random random;

    private void paintStage() {
        if (this.lastKey3 == 9999) {
            if (this.mainMenuMode) {
                return;
            }
            this.drawScene();
        } else if (this.lastKey3 == 50) {
            if (this.levelName != null) {
                // battleTurn and coinTotal shrink by 2 per frame here, and the box is 20 minus
                // them in each axis. The text appears only once both reach 0 and the box is 20 by
                // 20 cells.
                battleTurn -= 2;
                if (battleTurn <= 0) {
                    battleTurn = 0;
                }
                coinTotal -= 2;
                if (coinTotal <= 0) {
                    coinTotal = 0;
                }
                // Subtraction binds tighter than >>, so the box is centred. For example, areaWidth
                // 240 and a 20-cell box give (240 - 240) >> 1 = 0.
                int boxX = ScreenHelper.areaWidth - (20 - battleTurn) * 12 >> 1;
                int boxY = ScreenHelper.areaHeight - (20 - coinTotal) * 12 >> 1;
                Painter.drawFrame(boxX, boxY, 20 - battleTurn, 20 - coinTotal, 0, 15);
                boxY += 10;
                boxX += 12;
                if (battleTurn == 0 && coinTotal == 0) {
                    screen.drawWrappedText(this.levelName, screen.lineHeight + 1, 210, this.frameCounter, this.pageIndex, boxX, boxY, ScreenHelper.rgb(248, 174, 0));
                }
            }
        } else if (this.lastKey3 >= 60 && this.lastKey3 < 70) {
            // The box height is counted in 12-pixel cells and fits two text lines plus 48 pixels.
            // For example, lineHeight 16 gives 80 / 12 = 6 rows.
            int rows = (screen.lineHeight * 2 + 48) / 12;
            int boxY = (ScreenHelper.areaHeight - rows * 12) / 2;
            // 14 cells of 12 pixels give 168 pixels, matching the centring offset.
            Painter.drawBox((ScreenHelper.areaWidth - 168) / 2, boxY, 14, rows, 2);
            String string = "\u6b63\u5728\u9023\u7dda\u81f3";
            screen.drawOutlinedString(string, (ScreenHelper.areaWidth - screen.stringWidth(string)) / 2, boxY + 12, ScreenHelper.rgb(250, 250, 250), ScreenHelper.rgb(0, 0, 0));
            String string2 = currentLabel;
            screen.drawOutlinedString(string2, (ScreenHelper.areaWidth - screen.stringWidth(string2)) / 2, boxY + 12 + screen.lineHeight, ScreenHelper.rgb(250, 250, 250), ScreenHelper.rgb(0, 0, 0));
        } else if (this.lastKey3 == 70) {
            this.drawResultScreen();
        } else if ((this.lastKey3 < 80 || this.lastKey3 >= 90) && this.lastKey3 >= 0 && this.lastKey3 <= 20) {
            if (this.mainMenuMode) {
                screen.fillRect(0, 0, ScreenHelper.canvasWidth, ScreenHelper.canvasHeight, 0);
                this.drawSceneBackground();
            } else {
                int[] iconOrder = {0, 1, 2, 3, 4, 6, 7, 5};
                // the menu box grows by two cells per frame until it is full size
                if (battleTurn + 2 >= 12) {
                    battleTurn = 12;
                } else if (battleTurn + 2 < 12) {
                    battleTurn += 2;
                }
                if (coinTotal + 2 >= 14) {
                    coinTotal = 14;
                } else if (coinTotal + 2 < 14) {
                    coinTotal += 2;
                }
                // Icons are drawn only on a frame where the box has reached 12 by 14 cells. The
                // flag is cleared at the end of every paint.
                if (battleTurn >= 12 && coinTotal >= 14) {
                    this.confirmed = true;
                }
                int boxX = ScreenHelper.areaWidth - 12 * battleTurn >> 1;
                int boxY = ScreenHelper.areaHeight - 12 * coinTotal >> 1;
                int offset = 0;
                int itemX = boxX + 45;
                int itemY;
                // The 14-row box is 168 pixels high, and randomSeed items of 20 pixels are centred
                // in it. For example, 5 items give (168 - 100) >> 1 = 34.
                int cursorTop = (itemY = boxY + (168 - 20 * randomSeed >> 1)) + 1;
                Painter.drawFrame(boxX, boxY, battleTurn, coinTotal, 0, 15);
                if (this.confirmed) {
                    int item = 0;
                    while (item < randomSeed) {
                        int icon;
                        // The fifth slot shows icon 7 when music is off and icon 4 when it is on.
                        if (item == 4) {
                            if (!this.musicOn) {
                                icon = iconOrder[7];
                            } else {
                                icon = iconOrder[4];
                            }
                        } else {
                            icon = iconOrder[item];
                        }
                        spriteSheet.drawFrame(5, icon, itemX, itemY, 0);
                        item++;
                        itemY += 20;
                    }
                    drawCursor(itemX - 8, menuCursor * 20 + cursorTop, 80);
                }
            }
        }
        this.confirmed = false;
    }

    private static void loadMapData() {
        // Clearing the reference first lets the old data be collected while the new file is read.
        buffer = null;
        buffer = recordStore.readResource("/maps.dat");
    }

    private void loadStage(int stage) {
        focusActor = null;
        int statusBit = 0;
        // Columns 2 and 3 hold map ids, and 0 means no map. When both are set, the second map's
        // tile size wins.
        if (GameData.twelveByteTable[stage][2] != 0) {
            TileMap.setScaleMode(0);
            // Scale mode 1 is used only when flag 0x40 is set, and is set again before each load.
            if ((this.flags & 0x40) != 0) {
                TileMap.setScaleMode(1);
            }
            battleMenu.loadMap(GameData.twelveByteTable[stage][2]);
            battleMenu.setBounds(battleMenu.boundMinX, battleMenu.boundMinY, battleMenu.mapWidthPx, battleMenu.mapHeightPx);
            battleMenu.setViewport(ScreenHelper.areaX, ScreenHelper.areaY, 240, 290);
            this.tileWidth = battleMenu.halfTileW;
            this.tileHeight = battleMenu.halfTileH;
        }
        if (GameData.twelveByteTable[stage][3] != 0) {
            TileMap.setScaleMode(0);
            if ((this.flags & 0x40) != 0) {
                TileMap.setScaleMode(1);
            }
            camera.loadMap(GameData.twelveByteTable[stage][3]);
            camera.setBounds(camera.boundMinX, camera.boundMinY, camera.mapWidthPx, camera.mapHeightPx);
            camera.setViewport(ScreenHelper.areaX, ScreenHelper.areaY, 240, 290);
            this.tileWidth = camera.halfTileW;
            this.tileHeight = camera.halfTileH;
        }
        viewLeftLimit = ScreenHelper.areaX - 80;
        viewRightLimit = ScreenHelper.areaX + ScreenHelper.areaWidth + 80;
        bestLevel = 0;
        // keep the player's stats across the stage reload
        if (gameState.secondaryTask != null) {
            gameState.reputation = gameState.secondaryTask.maxHp;
            gameState.maxTroops = gameState.secondaryTask.hp;
            gameState.loyalty = gameState.secondaryTask.attack;
            gameState.hp = gameState.secondaryTask.defense;
            gameState.army = gameState.secondaryTask.speed;
            gameState.actionPoints = gameState.secondaryTask.buffFlags;
            if ((gameState.secondaryTask.statusFlags & 1) != 0) {
                statusBit = 1;
            }
            gameState.morale = gameState.secondaryTask.charge;
            gameState.fame = gameState.secondaryTask.maxCharge;
            gameState.tactic = gameState.secondaryTask.skill;
            gameState.mood = gameState.secondaryTask.luck;
            gameState.city = gameState.secondaryTask.mountId;
            gameState.province = gameState.secondaryTask.weaponId;
        }
        this.reloadStage(GameData.twelveByteTable[stage][5]);
        if (gameState.secondaryTask != null) {
            // A positive saved maxHp means there were stats to restore, so they are written back
            // onto the actor. Otherwise gameState is filled from the actor and flagBits is copied
            // into nameBytes, the reverse direction.
            if (gameState.reputation > 0) {
                gameState.secondaryTask.maxHp = gameState.reputation;
                gameState.secondaryTask.hp = gameState.maxTroops;
                gameState.secondaryTask.attack = gameState.loyalty;
                gameState.secondaryTask.defense = gameState.hp;
                gameState.secondaryTask.speed = gameState.army;
                gameState.secondaryTask.buffFlags = gameState.actionPoints;
                if (statusBit == 1) {
                    gameState.secondaryTask.statusFlags |= 1;
                }
                gameState.secondaryTask.charge = gameState.morale;
                gameState.secondaryTask.maxCharge = gameState.fame;
                gameState.secondaryTask.skill = gameState.tactic;
                gameState.secondaryTask.luck = gameState.mood;
                gameState.secondaryTask.mountId = gameState.city;
                gameState.secondaryTask.weaponId = gameState.province;
                if ((gameState.secondaryTask.buffFlags & 0x10) != 0) {
                    if (gameState.secondaryTask.weaponId == 20) {
                        gameState.secondaryTask.anim.sequence = 43;
                    } else if (gameState.secondaryTask.weaponId == 21) {
                        gameState.secondaryTask.anim.sequence = 44;
                    } else if (gameState.secondaryTask.weaponId == 22) {
                        gameState.secondaryTask.anim.sequence = 45;
                    }
                }
                for (int index = 0; index < flagBits.length; index++) {
                    flagBits[index] = gameState.nameBytes[index];
                }
            } else {
                gameState.reputation = gameState.secondaryTask.maxHp;
                gameState.maxTroops = gameState.secondaryTask.hp;
                gameState.loyalty = gameState.secondaryTask.attack;
                gameState.army = gameState.secondaryTask.speed;
                gameState.actionPoints = gameState.secondaryTask.buffFlags;
                gameState.morale = gameState.secondaryTask.charge;
                gameState.fame = gameState.secondaryTask.maxCharge;
                gameState.tactic = gameState.secondaryTask.skill;
                gameState.mood = gameState.secondaryTask.luck;
                gameState.city = gameState.secondaryTask.mountId;
                for (int index = 0; index < flagBits.length; index++) {
                    gameState.nameBytes[index] = flagBits[index];
                }
            }
            // Tile coordinates are read unsigned (0..255) and placed at the tile centre. For
            // example, column 3 with tileWidth 16 gives 3*16 + 8 = 56.
            gameState.secondaryTask.homeX = gameState.secondaryTask.posX = (short)(LzRecordStore.unsignedByte(GameData.twelveByteTable[stage][6]) * this.tileWidth + (this.tileWidth >> 1));
            gameState.secondaryTask.homeY = gameState.secondaryTask.posY = (short)(LzRecordStore.unsignedByte(GameData.twelveByteTable[stage][7]) * this.tileHeight + (this.tileHeight >> 1));
            gameState.secondaryTask.facing = GameData.twelveByteTable[stage][8];
            // Bit 0x8000 is cleared first so it only reflects this stage's facing entry, which is
            // 2 or more when set.
            gameState.secondaryTask.stateFlags &= LzRecordStore.invert(32768);
            if (GameData.twelveByteTable[stage][8] >= 2) {
                gameState.secondaryTask.stateFlags |= 0x8000;
            }
            // The even part of direction picks the animation pair and the low bit comes from
            // facing. For example, direction 3 with facing 0 becomes 2.
            gameState.secondaryTask.anim.direction = gameState.secondaryTask.anim.direction / 2 * 2 + (gameState.secondaryTask.facing & 1);
            renderer.refresh(gameState.secondaryTask.anim);
            this.startMove(gameState.secondaryTask.posX, gameState.secondaryTask.posY, gameState.secondaryTask.speed, 0);
            this.startMoveTo(gameState.secondaryTask, 1);
            // With autoFlag set, maxHp, hp and attack are forced to 999 after the stats are
            // restored.
            if (this.autoFlag) {
                General general = gameState;
                gameState.secondaryTask.maxHp = 999;
                general.reputation = 999;
                General general2 = gameState;
                gameState.secondaryTask.hp = 999;
                general2.maxTroops = 999;
                General general3 = gameState;
                gameState.secondaryTask.attack = 999;
                general3.loyalty = 999;
            }
        }
    }

    /**
     * Step machine 0 → 10 → 20 → 80 → 100. It returns true once, after cleanup at step 100, and
     * resets to 0 so the next call starts over. A zero in column 9 skips straight to cleanup.
     */
    private boolean updateTransition() {
        switch (this.stageStep) {
            case 0:
                if (GameData.twelveByteTable[eventIndex][9] == 0) {
                    this.stageStep = 100;
                    break;
                }
                effectPanel.start(7);
                this.enterScene(0);
                this.registerTalkActor(gameState.secondaryTask, GameData.twelveByteTable[eventIndex][9]);
                this.initScroll(8);
                this.stageStep = 10;
                break;
            case 10:
                if (effectPanel.isFinished()) {
                    this.stageStep = 20;
                }
                break;
            case 20:
                // The step stays at 20 while the actor holds bit 0x10000000, until key 5 is
                // pressed.
                if ((gameState.secondaryTask.stateFlags & 0x10000000) != 0 && !recordStore.isPressed(5)) {
                    break;
                }
                this.releasePartySlot(GameData.twelveByteTable[eventIndex][9]);
                effectPanel.start(13);
                this.stageStep = 80;
                break;
            case 80:
                if (effectPanel.isFinished()) {
                    this.stageStep = 100;
                }
                break;
            case 100:
                this.finishStageEvent();
                spriteSheet.clear();
                spriteSheet.reset();
                battleMenu.clear();
                camera.clear();
                this.stageStep = 0;
                return true;
            default:
                break;
        }
        return false;
    }

    private void tickBattle() {
        // Scenes are drawn only while a stage transition is between its first and last step.
        if (this.stageStep > 0 && this.stageStep < 100) {
            this.resetCursor();
            this.drawScene();
            battleScene.draw();
            return;
        }
    }

    public final void paint(Graphics graphics) {
        // Once exitOnQuit is set nothing is drawn, not even screen.begin and end.
        if (this.exitOnQuit) {
            return;
        }
        Graphics graphics2 = screen.begin(graphics);
        if (initialized) {
            if (this.loaded) {
                this.paintStage();
            } else if (delayFrames == 300) {
                this.paintLoadState();
            } else if (delayFrames == 500) {
                this.paintPanels();
            } else if (delayFrames == 2000) {
                this.drawToggleButtons();
            } else if (delayFrames == 3000) {
                this.drawResultScreen();
            } else if (delayFrames == 7777) {
                this.drawConnectingScreen();
            } else if (delayFrames == 8888) {
                this.tickBattle();
            } else if (delayFrames == 9999) {
                this.drawBattleStart();
            } else if (delayFrames == 60) {
                this.drawScene();
                this.drawTransitionFrame();
            } else if (delayFrames >= 18) {
                this.drawScene();
                battleScene.draw();
            }
            // Overlays for modes 18, 200 and 1000 go on top of the scene drawn above.
            if (delayFrames == 18) {
                this.drawStageTitle();
            } else if (delayFrames == 200) {
                this.drawCombatPanels();
            } else if (delayFrames == 1000) {
                this.paintLoading();
            }
        } else {
            this.paint2(graphics2);
        }
        // The transition panel is painted last so it covers the scene.
        effectPanel.paint();
        tickClock();
        screen.end();
    }

    private void resetUnits() {
        resetPlayerState();
        gameState.selectedUnit = -1;
        gameState.selectedTarget = -1;
        for (int index = 0; index < gameState.unitSlots.length; index++) {
            gameState.unitSlots[index] = -1;
            gameState.unitTargets[index] = -1;
        }
        for (int index = 0; index < gameState.partySlots.length; index++) {
            gameState.partySlots[index] = -1;
            gameState.partyTargets[index] = -1;
        }
    }

    private static void resetPlayerState() {
        int index = 0;
        gameState.morale = 0;
        gameState.comboTimer = 0;
        gameState.comboCount = 0;
        gameState.battleScore = 0;
        gameState.stepCount = 0;
        gameState.turnCount = 0;
        gameState.hitCount = 0;
        gameState.missCount = 0;
        gameState.killCount = 0;
        gameState.lossCount = 0;
        gameState.totalExperience = 0;
        gameState.experience = 0;
        gameState.bonusValue = 0;
        // A reset character starts with 2 skill points, not 0.
        gameState.skillPoints = 2;
        gameState.stageScore = 0;
        gameState.city = 0;
        gameState.rankLevel = 0;
        for (int slot = 0; slot < 4; slot++) {
            gameState.equipSlots[slot] = 0;
        }
        gameState.questStage = 0;
        gameState.speedBuffTimer = 0;
        gameState.speedBuffAmount = 0;
        gameState.powerBuffTimer = 0;
        gameState.powerBuffAmount = 0;
        gameState.defenseBuffTimer = 0;
        gameState.defenseBuffAmount = 0;
        gameState.guardTimer = 0;
        gameState.pendingSkill = 0;
        gameState.pendingItem = 0;
    }

    private void handlePlayerInput() {
        Actor actor;
        // Any of these state bits blocks all input for this frame.
        if (((actor = gameState.secondaryTask).stateFlags & 0x1003c000) != 0) {
            return;
        }
        if ((actor.stateFlags & 0x800000) != 0 && actor.busyCount >= 1) {
            return;
        }
        // wait for the current action animation to finish
        if ((actor.statusFlags & 0x40000000) != 0) {
            renderer.animate(actor.anim, actor);
            if ((actor.anim.frameFlags & 1) == 0) {
                return;
            }
            actor.statusFlags &= 0xbfffffff;
            if ((actor.statusFlags & 0x80000000) != 0) {
                int sequence = actor.anim.sequence;
                actor.anim.sequence = gameState.altSequence;
                gameState.altSequence = sequence;
            }
        }
        // The moving bit is cleared every frame, and each direction key sets it again. The idle
        // animation at the end therefore plays only on frames with no movement.
        actor.stateFlags &= LzRecordStore.invert(524288);
        if ((actor.statusFlags & 0x40000000) == 0) {
            if (recordStore.isConfirmed(112)) {
                if ((actor.statusFlags & 0x80000000) != 0) {
                    this.startActorAction(actor, 30);
                    return;
                }
                if ((actor.buffFlags & 0x20) != 0) {
                    this.startActorAction(actor, 80);
                    return;
                }
            }
            if ((recordStore.isConfirmed(119) || recordStore.isConfirmed(121)) && !gameState.inputLocked) {
                int members = 0;
                for (int slot = 0; slot < gameState.partySize; slot++) {
                    if (gameState.partyTargets[slot] >= 0) {
                        members++;
                    }
                }
                if (members > 0) {
                    this.buildUnitList(1, 0);
                    delayFrames = 50;
                    return;
                }
            }
            if (recordStore.isConfirmed(113)) {
                if ((actor.buffFlags & 0x10) != 0) {
                    this.applyUnitCommand(actor, 0);
                    return;
                }
                this.applyUnitCommand(actor, 1);
                return;
            }
        }
        // The direction checks are separate ifs, so a vertical and a horizontal key can both move
        // the actor in one frame. Vertical steps use speed - 2, so at speed 2 the actor doesn't
        // move up or down.
        if (recordStore.isActive(63) || recordStore.isActive(114)) {
            actor.stateFlags |= 0x80000;
            actor.anim.direction = 2 + (actor.facing & 1);
            renderer.animate(actor.anim, actor);
            this.moveActor(actor, 0, -(actor.speed - 2));
        }
        if (recordStore.isActive(62) || recordStore.isActive(120)) {
            actor.stateFlags |= 0x80000;
            actor.anim.direction = 2 + (actor.facing & 1);
            renderer.animate(actor.anim, actor);
            this.moveActor(actor, 0, actor.speed - 2);
        }
        if (recordStore.isActive(61) || recordStore.isActive(116)) {
            actor.stateFlags |= 0x80000;
            actor.facing = 0;
            actor.anim.direction = 2;
            renderer.animate(actor.anim, actor);
            this.moveActor(actor, -actor.speed, 0);
        }
        if (recordStore.isActive(60) || recordStore.isActive(118)) {
            actor.stateFlags |= 0x80000;
            actor.facing = 1;
            actor.anim.direction = 3;
            renderer.animate(actor.anim, actor);
            this.moveActor(actor, actor.speed, 0);
        }
        if (!gameState.inputLocked) {
            // With buff 0x10 the skill effect fires every frame, whether or not a key is pressed.
            if ((actor.buffFlags & 0x10) != 0) {
                this.triggerSkillEffect(actor);
            }
            if (recordStore.isSingleOrEven(59) || recordStore.isSingleOrEven(117)) {
                if ((actor.buffFlags & 0x10) == 0) {
                    if ((actor.statusFlags & 0x80000000) != 0) {
                        this.startActorAction(actor, 30);
                        return;
                    }
                    // A positive result starts an action animation, which the check at the top of
                    // this method then waits out.
                    if (this.triggerSkillEffect(actor) > 0) {
                        actor.statusFlags |= 0x40000000;
                        return;
                    }
                }
                if ((actor.buffFlags & 0x10) != 0) {
                    actor.attackMode = 1;
                } else {
                    actor.attackMode = 0;
                }
                this.startActorAction(actor, 12);
                return;
            }
        }
        if ((actor.stateFlags & 0x80000) == 0) {
            actor.anim.direction = 0 + (actor.facing & 1);
            renderer.animate(actor.anim, actor);
        }
    }

    private void startLevel(int stage) {
        if (this.autoFlag) {
            gameState.money = 99999;
        }
        // a new game starts from stage one or below
        if (stage <= 1) {
            gameState.classId = 3;
            for (int index = 0; index < flagBits.length; index++) {
                flagBits[index] = 0;
                gameState.nameBytes[index] = 0;
            }
            gameState.secondaryTask = null;
            gameState.level = 1;
            gameState.totalExperience = 0;
            gameState.experience = 0;
            gameState.maxTroops = 0;
            gameState.reputation = 0;
            gameState.loyalty = 0;
            gameState.army = 0;
            gameState.morale = 0;
            gameState.fame = 0;
            gameState.tactic = 0;
            gameState.mood = 0;
            gameState.city = 0;
            gameState.rankLevel = 0;
            short[] record;
            if ((record = GameData.getRecord(recordStore, gameState.classId, gameState.level)) != null) {
                gameState.nextLevelExp = record[0];
                gameState.fame = record[3];
                gameState.tactic = (byte)record[4];
                gameState.skillSlots = (byte)record[5];
                gameState.partySize = (byte)record[6];
            }
            gameState.bonusValue = 0;
            gameState.skillPoints = 2;
            gameState.stageScore = 0;
            gameState.speedBuffTimer = 0;
            gameState.speedBuffAmount = 0;
            gameState.powerBuffTimer = 0;
            gameState.powerBuffAmount = 0;
            gameState.defenseBuffTimer = 0;
            gameState.defenseBuffAmount = 0;
            gameState.guardTimer = 0;
            gameState.pendingSkill = 0;
        }
        gameState.talkCount = 0;
        gameState.stepCount = 0;
        gameState.turnCount = 0;
        gameState.hitCount = 0;
        gameState.missCount = 0;
        gameState.killCount = 0;
        gameState.lossCount = 0;
        gameState.comboCount = 0;
        gameState.comboTimer = 0;
        gameState.regionLock = 0;
        gameState.eventStep = 0;
        gameState.stageTimer = 0;
        GameData.loadRecords(recordStore, gameState.classId);
        gameState.eventActive = false;
        gameState.inputLocked = false;
        // The scroll mode follows the same facing column that loadStage uses.
        if (GameData.twelveByteTable[stage][8] >= 2) {
            this.initScroll(8);
            return;
        }
        this.initScroll(1);
    }

    private void updateActor() {
        Actor actor;
        if ((actor = gameState.secondaryTask) == null) {
            return;
        }
        if ((actor.stateFlags & 0x10004000) != 0) {
            return;
        }
        if ((actor.buffFlags & 1) != 0) {
            return;
        }
        applyBonusGold();
        this.updateTransition2();
        gameState.comboTimer--;
        // The combo count survives only while comboTimer stays at zero or above.
        if (gameState.comboTimer < 0) {
            gameState.comboCount = 0;
            gameState.comboTimer = 0;
        }
        if ((actor.statusFlags & 0x10) != 0) {
            gameState.statusTimer--;
            gameState.statusCounters[0]--;
            if (gameState.statusTimer <= 0) {
                actor.statusFlags &= ~0x10;
            }
        }
        // count down timed buffs and take them back when they run out
        if ((actor.buffFlags & 4) != 0) {
            gameState.guardTimer--;
            if (gameState.guardTimer <= 0) {
                gameState.guardTimer = 0;
                actor.buffFlags &= LzRecordStore.invert(4);
            }
        }
        if ((actor.buffFlags & 8) != 0) {
            gameState.speedBuffTimer--;
            if (gameState.speedBuffTimer <= 0) {
                // On expiry the amount the buff added is taken back. For example, speed 6 with a
                // +2 buff returns to 4.
                actor.speed -= gameState.speedBuffAmount;
                gameState.speedBuffTimer = 0;
                actor.buffFlags &= LzRecordStore.invert(8);
            }
        }
        if ((actor.buffFlags & 2) != 0) {
            gameState.powerBuffTimer--;
            if (gameState.powerBuffTimer <= 0) {
                actor.attack -= gameState.powerBuffAmount;
                gameState.powerBuffTimer = 0;
                actor.buffFlags &= LzRecordStore.invert(2);
            }
        }
        if ((actor.buffFlags & 0x100) != 0) {
            gameState.defenseBuffTimer--;
            if (gameState.defenseBuffTimer <= 0) {
                actor.defense -= gameState.defenseBuffAmount;
                gameState.defenseBuffTimer = 0;
                actor.buffFlags &= LzRecordStore.invert(256);
            }
        }
        // Bit 0x20 marks a full charge. handlePlayerInput checks it to allow action 80.
        if (actor.charge >= actor.maxCharge) {
            if ((actor.buffFlags & 0x20) == 0) {
                actor.buffFlags |= 0x20;
            }
        } else {
            actor.buffFlags &= LzRecordStore.invert(32);
        }
        this.updateCameraScroll(camera.columnOf(actor.posX), camera.offsetOf(actor.posX));
        // While this state bit is set, levelling and region events are skipped for the frame.
        if ((actor.stateFlags & 0x40000000) != 0) {
            return;
        }
        if (gameState.experience >= gameState.nextLevelExp) {
            // The surplus carries over. For example, 130 experience against 100 needed leaves 30.
            // Only one level is gained per call.
            gameState.experience -= gameState.nextLevelExp;
            gameState.level++;
            // At the level cap the level is held at matchCount and no stats are added, but
            // experience is still spent.
            if (gameState.level >= GameData.matchCount) {
                gameState.level = (byte)GameData.matchCount;
            } else {
                short[] record = GameData.getRecord(recordStore, gameState.classId, gameState.level);
                gameState.nextLevelExp = record[0];
                actor.maxHp += record[1];
                actor.attack += record[2];
                actor.maxCharge += record[3];
                actor.skill += record[4];
                actor.buffFlags &= LzRecordStore.invert(32);
                gameState.skillSlots += (byte)record[5];
                gameState.partySize += (byte)record[6];
                this.addProjectile(actor, 181, 4, 0, actor.posX, actor.posY);
            }
        }
        // Ranks follow the thresholds in intTable, one rank and one skill point per call, and stop
        // at the end of the table.
        if (gameState.rankLevel < GameData.intTable.length && gameState.totalExperience >= GameData.intTable[gameState.rankLevel]) {
            gameState.rankLevel++;
            gameState.skillPoints++;
            this.addProjectile(actor, 181, 5, 0, actor.posX, actor.posY);
        }
        int region;
        // Entering a region with regionLock 0 starts its event. Column 10 decides between the
        // camera setup (mode 300) and a plain transition (mode 30).
        if (gameState.regionLock == 0 && (region = findRegionAt(actor.posX, actor.posY)) > 0) {
            eventIndex = region;
            FramePacer.delay(1000);
            if (GameData.twelveByteTable[eventIndex][10] > 0) {
                this.setCameraParams(1, true, -1);
                delayFrames = 300;
                return;
            }
            effectPanel.start(13);
            delayFrames = 30;
            return;
        }
    }

    private static int randomBelow(int bound) {
        // Masking off the sign bit keeps the result in 0..bound-1, because nextInt can be
        // negative. A bound of zero throws ArithmeticException.
        return (random.nextInt() & 0x7fffffff) % bound;
    }

    private static int randomModulo(int bound) {
        // No sign masking here, so the result lies anywhere from -(bound-1) to bound-1.
        return random.nextInt() % bound;
    }

    private void loadSpriteData(int mapIndex, boolean create) {
        byte[] record = new byte[18];
        int start;
        // each entry is a two-byte marker followed by 17 bytes of actor data
        for (int offset = start = LzRecordStore.unsignedShort(LzRecordStore.readShort(buffer, mapIndex * 2)); offset < buffer.length; offset += 17) {
            short marker = LzRecordStore.readShort(buffer, offset);
            offset += 2;
            // A marker of 32767 ends the list for this map. Without it the scan stops only at the
            // end of the buffer.
            if (marker == 32767) {
                return;
            }
            // Maps above 120 create their actors with mode 1 and all others with mode 0. With
            // create false the entries are only walked.
            if (mapIndex > 120) {
                System.arraycopy(buffer, offset, record, 0, 17);
                if (create) {
                    this.createActor(record, 1);
                }
            } else {
                System.arraycopy(buffer, offset, record, 0, 17);
                if (create) {
                    this.createActor(record, 0);
                }
            }
        }
    }

    private static void loadAiData() {
        aiData = null;
        aiData = recordStore.readResource("/AI.dat");
    }
}
