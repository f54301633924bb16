package DalneRex;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import nokia20.FramePacer;
import nokia20.LzRecordStore;
import nokia20.ScreenHelper;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    int stateValue;
    public static final int CONFIG_VALUE;
    int stepIndex;
    static final byte[] TABLE_DATA;
    int tickCount;
    static byte[] dataBuffer;
    static int currentKey;
    String labelText;
    int currentValue;
    int selection;
    static int globalState;
    static int globalCounter;
    static int globalIndex;
    int targetValue;
    static int globalTimer;
    String hintText;
    int hintWidth;
    int hintScroll;
    int textX;
    int textY;
    static String statusText;
    int areaLeft;
    int areaTop;
    int areaWidth;
    int areaHeight;
    static byte[] resourceData;
    int pendingAction;
    Command command;
    int[] itemIdList;
    int[] itemCosts;
    int[] itemStates;
    int focusIndex;
    int dirtyFlag;
    boolean hasUnits;
    int mapOffset;
    int visibleRows;
    int menuColumn;
    int[] cursorRow;
    int[] rowScroll;
    int[] rowCount2;
    int rowHeight;
    int[] menuIndices;
    int filteredCount;
    int levelIndex;
    final int[][] attackBattleState;
    final int[][] defenseBattleState;
    int[] hitMinX;
    int[] hitMinY;
    int enemyCount;
    static SpriteCache spriteSheet;
    static int bestLevel;
    static ScreenHelper graphics;
    static LzRecordStore recordStore = new LzRecordStore();
    static SavedState[] effects;
    static int effectCount;
    static byte[] flagBits;
    static final int[] bitMasks;
    static General gameState;
    static Actor[] actors;
    static int actorCount;
    static int sceneTimer;
    int flags;
    int idleCounter;
    public static int frameTick;
    public boolean paused;
    boolean attackActive;
    final int[][] cellTable2;
    int stageSetting;
    int fadeTimer;

    private boolean handleMenuInput() {
        Actor secondary;
        // With no secondary task there is nothing to show, so the menu reports finished at once.
        if ((secondary = gameState.secondaryTask) == null) {
            return true;
        }

        // focusIndex is the menu state. 0 enters, 10 is the top menu, 20 the item list, 30 the
        // purchase confirm and 40 the leave confirm. 45 and 50 end the menu.
        switch (focusIndex) {
            case 0:
                focusIndex = 10;
                break;

            case 10:
                if (isUpPressed()) {
                    cursorRow[0]--;
                    if (cursorRow[0] < 0) {
                        cursorRow[0] = rowCount2[0] - 1;
                    }
                }

                if (isDownPressed()) {
                    cursorRow[0]++;
                    if (cursorRow[0] >= rowCount2[0]) {
                        cursorRow[0] = 0;
                    }
                }

                menuColumn = cursorRow[0];

                // Select or left moves into a column. Cancel or right backs out.
                if (isSelectPressed() || isLeftPressed()) {
                    if (menuColumn == 0) {
                        if (!hasUnits) {
                            break;
                        }
                        rowCount2[1] = collectUnitsByMask(1);
                        cursorRow[1] = rowScroll[1] = 0;
                        if (rowCount2[1] == 0) {
                            break;
                        }

                        this.hintText = GameData.nameList[GameData.eightTable[itemIdList[0]][1] - 1];
                        rowHeight = 20;
                        // The visible rows are the item count, capped at 6.
                        if (rowCount2[1] < 6) {
                            visibleRows = rowCount2[1];
                        } else {
                            visibleRows = 6;
                        }
                        if (rowCount2[1] > 0) {
                            focusIndex = 20;
                        }
                    } else if (menuColumn == 1) {
                        if (!hasUnits) {
                            break;
                        }
                        rowCount2[1] = collectUnitsByMask(8);
                        cursorRow[1] = rowScroll[1] = 0;
                        if (rowCount2[1] == 0) {
                            break;
                        }

                        this.hintText = GameData.nameList[GameData.eightTable[itemIdList[0]][1] - 1];
                        rowHeight = 20;
                        if (rowCount2[1] < 6) {
                            visibleRows = rowCount2[1];
                        } else {
                            visibleRows = 6;
                        }
                        if (rowCount2[1] > 0) {
                            focusIndex = 20;
                        }
                    } else if (menuColumn == 2) {
                        if (!hasUnits) {
                            break;
                        }
                        rowCount2[1] = collectUnitsByMask(2);
                        cursorRow[1] = rowScroll[1] = 0;
                        if (rowCount2[1] == 0) {
                            break;
                        }
                        this.hintText = GameData.nameList[GameData.eightTable[itemIdList[0]][1] - 1];
                        rowHeight = 20;
                        if (rowCount2[1] < 6) {
                            visibleRows = rowCount2[1];
                        } else {
                            visibleRows = 6;
                        }

                        if (rowCount2[1] > 0) {
                            focusIndex = 20;
                        }
                    } else if (menuColumn == 3) {
                        if (!hasUnits) {
                            focusIndex = 50;
                            break;
                        }
                        // Without units, column 3 goes straight to state 50, which ends the menu.
                        focusIndex = 20;
                        rowCount2[1] = buildSelectableList(mapOffset);
                        cursorRow[1] = rowScroll[1] = 0;
                        this.hintText = GameData.nameList[GameData.eightTable[itemIdList[0]][1] - 1];
                        rowHeight = 20;
                        visibleRows = 6;
                    } else if (menuColumn == 4) {
                        focusIndex = 40;
                        cursorRow[2] = 0;
                    }
                }
                break;

            case 20:
            {
                if (isUpPressed()) {
                    // The window scrolls up only from the top visible row while rowScroll is above
                    // 0. The cursor is clamped at 0.
                    if (cursorRow[1] == 0 && rowScroll[1] > 0) {
                        rowScroll[1]--;
                    }
                    cursorRow[1]--;
                    if (cursorRow[1] < 0) {
                        cursorRow[1] = 0;
                    }
                }

                if (isDownPressed()) {
                    // The window scrolls only when the cursor sits on the last visible row and
                    // rows remain below. The cursor is then clamped, so it stays put. With 10 rows
                    // and 6 visible, rowScroll stops at 4.
                    if (cursorRow[1] == visibleRows - 1 && rowScroll[1] < rowCount2[1] - visibleRows) {
                        rowScroll[1]++;
                    }
                    cursorRow[1]++;
                    if (cursorRow[1] >= visibleRows) {
                        cursorRow[1] = visibleRows - 1;
                    }
                }

                // The index into the filtered lists is the visible cursor row plus the scroll
                // offset.
                int index = cursorRow[1] + rowScroll[1];
                if (isUpPressed() || isDownPressed()) {
                    hintScroll = 0;
                    // The hint text changes only when the cursor moves, and restarts from the
                    // right edge.
                    this.hintText = GameData.nameList[GameData.eightTable[itemIdList[index]][1] - 1];
                }

                if (isSelectPressed() || isLeftPressed()) {
                    if (menuColumn == 0) {
                        // bit 2 of an item state marks an entry that is already equipped
                        if ((itemStates[index] & 2) == 0) {
                            // At most one entry carries bit 20 through this path. The previous
                            // one, recorded in actionFlag and retreatFlag (-1 means none), is
                            // passed to applyItemEffect and has its bit cleared before the new one
                            // is set.
                            if (gameState.actionFlag >= 0) {
                                applyItemEffect(gameState.retreatFlag);
                                gameState.skillGrid[gameState.actionFlag][1] &= 0xFFEFFFFF;
                                gameState.retreatFlag = gameState.actionFlag = -1;
                            }

                            gameState.skillGrid[menuIndices[index]][1] |= 1 << 20;
                            applyEffectToPlayer(itemIdList[index]);
                            itemStates[index] |= 2;
                            gameState.actionFlag = menuIndices[index];
                            gameState.retreatFlag = itemIdList[index];
                            // The list is rebuilt so itemStates and dirtyFlag reflect the changed
                            // bits. This also resets filteredCount.
                            collectUnitsByMask(1);
                        }
                    } else if (menuColumn == 1) {
                        if ((itemStates[index] & 2) == 0) {
                            int usedCount = 0;
                            int shift = 0;

                            int slot;
                            // A negative statBuffer entry is an empty slot. The first free slot is
                            // taken as usedCount, which holds only while used slots are packed at
                            // the front.
                            for (slot = 0; slot < gameState.birthMonth; ++slot) {
                                if (gameState.statBuffer[slot] >= 0) {
                                    ++usedCount;
                                }
                            }

                            if (usedCount < gameState.birthMonth) {
                                slot = usedCount;
                            } else {
                                slot = usedCount - 1;
                            }

                            // all slots taken: drop the oldest entry and shift the rest down
                            if (usedCount >= gameState.birthMonth) {
                                applyItemEffect(gameState.bonusBuffer[0]);
                                gameState.skillGrid[gameState.statBuffer[0]][1] &= 0xFEFFFFFF;

                                for (shift = 0; shift < gameState.birthMonth - 1; ++shift) {
                                    gameState.statBuffer[shift] = gameState.statBuffer[shift + 1];
                                    gameState.bonusBuffer[shift] = gameState.bonusBuffer[shift + 1];
                                    itemStates[shift] = itemStates[shift + 1];
                                }
                            }

                            gameState.skillGrid[menuIndices[index]][1] |= 1 << 24;
                            itemStates[index] |= 2;
                            applyEffectToPlayer(itemIdList[index]);
                            gameState.statBuffer[slot] = menuIndices[index];
                            gameState.bonusBuffer[slot] = itemIdList[index];
                            collectUnitsByMask(8);
                        }
                    } else if (menuColumn == 2) {
                        if ((itemStates[index] & 2) == 0) {
                            int usedCount = 0;
                            int shift = 0;

                            int slot;
                            for (slot = 0; slot < gameState.leader; ++slot) {
                                if (gameState.attackBuffer[slot] >= 0) {
                                    ++usedCount;
                                }
                            }

                            if (usedCount < gameState.leader) {
                                slot = usedCount;
                            } else {
                                slot = usedCount - 1;
                            }

                            // This follows the same eviction rule as column 1, with leader as the
                            // capacity and bit 21 (cleared by 0xFFDFFFFF) as the marker. No item
                            // effect is applied or removed here.
                            if (usedCount >= gameState.leader) {
                                gameState.skillGrid[gameState.attackBuffer[0]][1] &= 0xFFDFFFFF;

                                for (shift = 0; shift < gameState.leader - 1; ++shift) {
                                    gameState.attackBuffer[shift] = gameState.attackBuffer[shift + 1];
                                    gameState.defenseBuffer[shift] = gameState.defenseBuffer[shift + 1];
                                    itemStates[shift] = itemStates[shift + 1];
                                }
                            }

                            gameState.skillGrid[menuIndices[index]][1] |= 1 << 21;
                            itemStates[index] |= 2;
                            gameState.attackBuffer[slot] = menuIndices[index];
                            gameState.defenseBuffer[slot] = itemIdList[index];
                            collectUnitsByMask(2);
                        }
                    } else if (menuColumn == 3) {
                        if ((itemStates[index] & 1) == 0) {
                            focusIndex = 30;
                            cursorRow[2] = 0;
                        }
                    }
                }

                if (isCancelPressed() || isRightPressed()) {
                    focusIndex = 10;
                }

                if (this.hintText == null) {
                    break;
                }

                // scroll the hint text across the screen
                hintWidth = graphics.stringWidth(hintText);
                // The hint moves 3 pixels per tick and is drawn at screenWidth - hintScroll. It
                // wraps only once fully past the left edge: with a width of 100 on a 176-wide
                // screen, it resets at 276.
                hintScroll += 3;
                if (hintScroll >= hintWidth + ScreenHelper.screenWidth) {
                    hintScroll = 0;
                }

                break;
            }
            case 30:
                if (isRightPressed() || isLeftPressed()) {
                    cursorRow[2]++;
                    // Left or right toggles the two-button choice between 0 and 1.
                    cursorRow[2] &= 1;
                }

                if (isCancelPressed()) {
                    focusIndex = 20;
                }

                if (isSelectPressed()) {
                    focusIndex = 20;

                    if (cursorRow[2] == 1) {
                        break;
                    }
                    int index = cursorRow[1] + rowScroll[1];
                    // A negative result from addItemRecord aborts the purchase, and troops are
                    // deducted only after a record is added. The list is then rebuilt from row 0.
                    if (addItemRecord(itemIdList[index], 1) < 0) {
                        break;
                    }

                    gameState.troops -= itemCosts[index];
                    rowCount2[1] = buildSelectableList(mapOffset);
                    cursorRow[1] = rowScroll[1] = 0;

                    this.hintText = GameData.nameList[GameData.eightTable[itemIdList[0]][1] - 1];
                    rowHeight = 20;
                    visibleRows = 6;
                }
                break;

            case 40:
                if (isRightPressed() || isLeftPressed()) {
                    cursorRow[2]++;
                    cursorRow[2] &= 1;
                }

                if (isCancelPressed()) {
                    focusIndex = 10;
                }

                if (isSelectPressed()) {
                    focusIndex = 10;

                    // Option 0 (the first button) confirms leaving through state 45. Any other
                    // choice returns to the top menu.
                    if (cursorRow[2] == 0) {
                        focusIndex = 45;
                    }
                }
                break;

            case 45:
            case 50:
                return true;

            default:
                break;
        }

        return false;
    }

    private void paintPanels() {
        Actor secondary = gameState.secondaryTask;
        if (secondary == null) {
            return;
        }

        if (focusIndex < 10) {
            return;
        }

        // The panel is 176 by 200 and centred on screen. A 176x208 screen gives left 0 and top 4.
        int left = (ScreenHelper.screenWidth - 176) / 2;
        int top = (ScreenHelper.screenHeight - 200) / 2;
        drawBackground();

        if (focusIndex == 10 || focusIndex >= 40) {
            drawStatusPanel(left, top);

            MessageBox.drawFrame(left, top += 108, 14, 8, 0, 15);

            int row = 1;
            // The row of cellTable2 picks the menu labels: row 0 with units, row 1 without.
            if (hasUnits) {
                row = 0;
            }

            for (int item = 0; item < rowCount2[0]; ++item) {
                if (menuColumn == item) {
                    spriteSheet.drawFrameSimple(2, cellTable2[row][item], left, top + 10 + item * 16, 0);
                } else {
                    SpriteCache.setColorAdjust(50, 50, 50);
                    spriteSheet.drawFrame(2, cellTable2[row][item], left, top + 10 + item * 16, 0, 4, 0);
                }
            }

            if (menuColumn == 0) {
                if (gameState.actionFlag >= 0) {
                    int x = left + 44;
                    int y = top + 8;
                    int itemId = gameState.retreatFlag;
                    spriteSheet.drawFrameSimple(GameData.eightTable[itemId][3], GameData.eightTable[itemId][4], x, y, 0);
                    y += 14;
                    drawGaugeBar(x - 10, y, 9);
                    y += 5;
                    spriteSheet.drawFrameSimple(2, 9, x, y, 0);
                    Image image = spriteSheet.getImage(138);
                    graphics.drawImageCell(image, 10, 10, 12, x + 14, y + 2);
                    drawNumberRaw(x + 24, y + 2, GameData.tripleTable[GameData.eightTable[itemId][7]][1], 0, 0);
                }
            } else if (menuColumn == 1) {
                for (int slot = 0; slot < 5; ++slot) {
                    int x = left + 44;
                    int y = top + 6 + slot * 18;
                    int itemId = gameState.bonusBuffer[slot];
                    if (gameState.statBuffer[slot] >= 0) {
                        spriteSheet.drawFrameSimple(GameData.eightTable[itemId][3], GameData.eightTable[itemId][4], x, y, 0);
                        y += 14;
                        if (slot < 4) {
                            drawGaugeBar(x - 10, y, 9);
                        }
                    }
                }
            } else if (menuColumn == 2) {
                top += 4;

                for (int slot = 0; slot < 4; ++slot) {
                    int x = left + 44;
                    int y = top + 6 + slot * 23;
                    int itemId = gameState.defenseBuffer[slot];
                    if (gameState.attackBuffer[slot] >= 0) {
                        spriteSheet.drawFrameSimple(GameData.eightTable[itemId][3], GameData.eightTable[itemId][4], x, y, 0);
                        Image image = spriteSheet.getImage(28);
                        graphics.drawImage(image, x + 78, y - 6);
                        drawNumberRaw(x + 117, y, GameData.threeShortTable[GameData.eightTable[itemId][7]][1], 0, 2);
                        y += 14;
                        if (slot < 3) {
                            drawGaugeBar(x - 10, y, 9);
                        }
                    }
                }
            }
        }

        if (focusIndex >= 20 && focusIndex < 40) {
            left = (ScreenHelper.screenWidth - 176) / 2;
            top = (ScreenHelper.screenHeight - 200) / 2;
            MessageBox.drawFrame(left, top, 14, 14, 0, 15);

            int x = left + 18;
            drawGaugeBar(left + 33, top + 18, 9);
            int y = top + 28;
            int cursor = cursorRow[1];
            int shown;
            if ((shown = rowCount2[1]) > visibleRows) {
                shown = visibleRows;
            }

            // highlight bar behind the selected row
            int barX = x - 12;
            int barY = cursor * rowHeight + y - 2;
            graphics.fillRect(barX, barY, barX + 156, barY + 18, ScreenHelper.rgb(232, 107, 207));
            short equippedValue = 0;
            if (gameState.retreatFlag >= 0) {
                equippedValue = GameData.tripleTable[GameData.eightTable[gameState.retreatFlag][7]][1];
            }

            for (int line = 0; line < shown; ++line) {
                int entry = line + rowScroll[1];
                int itemId = itemIdList[entry];
                // Entries with state bit 1 are drawn tinted. In column 3 they cannot be opened for
                // purchase.
                if ((itemStates[entry] & 1) != 0) {
                    SpriteCache.setColorAdjust(10, -160, -160);
                    spriteSheet.drawFrame(GameData.eightTable[itemId][3], GameData.eightTable[itemId][4], x, y + line * rowHeight, 0, 1, 0);
                } else {
                    spriteSheet.drawFrameSimple(GameData.eightTable[itemId][3], GameData.eightTable[itemId][4], x, y + line * rowHeight, 0);
                }

                // The equipped marker (state bit 2) is drawn only for columns 0 to 2.
                if (menuColumn < 3 && (itemStates[entry] & 2) != 0) {
                    Image image = spriteSheet.getImage(7);
                    graphics.drawImage(image, x, y + 4 + line * rowHeight);
                }

                if (menuColumn == 0) {
                    short value;
                    // Each value is compared with the one from the entry in retreatFlag (0 when
                    // none), and an up or down icon is drawn beside higher or lower values.
                    if ((value = GameData.tripleTable[GameData.eightTable[itemId][7]][1]) > equippedValue) {
                        Image image = spriteSheet.getImage(142);
                        graphics.drawImageCell(image, 10, 10, 12, x + 103, y + 2 + line * rowHeight);
                        drawNumberRaw(x + 134, y + 2 + line * rowHeight, value, 4, 2);
                    } else if (value < equippedValue) {
                        Image image = spriteSheet.getImage(143);
                        graphics.drawImageCell(image, 11, 10, 12, x + 103, y + 2 + line * rowHeight);
                        drawNumberRaw(x + 134, y + 2 + line * rowHeight, value, 5, 2);
                    } else {
                        drawNumberRaw(x + 134, y + 2 + line * rowHeight, value, 0, 2);
                    }
                } else if (menuColumn == 2) {
                    Image image = spriteSheet.getImage(28);
                    graphics.drawImage(image, x + 98, y - 6 + line * rowHeight);
                    drawNumberRaw(x + 136, y + line * rowHeight, GameData.threeShortTable[GameData.eightTable[itemId][7]][1], 0, 2);
                } else if (menuColumn == 3) {
                    drawNumberRaw(x + 96 + 30, y + 4 + line * rowHeight, itemCosts[entry], 2, 2);
                    spriteSheet.drawFrameSimple(2, 11, x + 98 + 30, y + 4 + line * rowHeight, 0);
                }
            }

            // scroll arrows bob up and down unless the confirm box is open
            int bob = (frameTick & 2) >> 1;
            if (focusIndex == 30) {
                bob = 0;
            }

            Image downArrow = spriteSheet.getImage(6);
            // The down arrow shows only while rows remain below the window.
            if (rowCount2[1] >= 6 && rowScroll[1] < rowCount2[1] - visibleRows) {
                graphics.drawImage(downArrow, x + 140, y + 102 + bob);
            }

            Image upArrow = spriteSheet.getImage(8);
            if (rowScroll[1] > 0 && rowScroll[1] <= rowCount2[1] - visibleRows) {
                graphics.drawImage(upArrow, x + 140, y + (bob + 1 & 1));
            }

            if (menuColumn == 0) {
                Image title = spriteSheet.getImage(166);
                graphics.drawImage(title, left + 10, top - 2);
            } else if (menuColumn == 1) {
                Image title = spriteSheet.getImage(160);
                graphics.drawImage(title, left + 10, top - 2);
                drawNumberRaw(left + 121, top - 2 + 8, dirtyFlag, 0, 2);
                drawNumberRaw(left + 141, top - 2 + 8, gameState.birthMonth, 0, 2);
                Image slash = spriteSheet.getImage(138);
                graphics.drawImageCell(slash, 13, 10, 12, left + 121, top - 2 + 9);
            } else if (menuColumn == 2) {
                Image title = spriteSheet.getImage(159);
                graphics.drawImage(title, left + 10, top - 2);
                drawNumberRaw(left + 121, top - 2 + 8, dirtyFlag, 0, 2);
                drawNumberRaw(left + 141, top - 2 + 8, gameState.leader, 0, 2);
                Image slash = spriteSheet.getImage(138);
                graphics.drawImageCell(slash, 13, 10, 12, left + 121, top - 2 + 9);
            } else if (menuColumn == 3) {
                Image title = spriteSheet.getImage(170);
                graphics.drawImage(title, left + 10, top - 2);
                Image icon = spriteSheet.getImage(117);
                graphics.drawRegion(icon, 0, 0, 13, 14, left + 88, top - 2 + 6);
                drawNumberRaw(left + 141, top - 2 + 10, gameState.troops, 2, 2);
                spriteSheet.drawFrameSimple(2, 11, left + 143, top - 2 + 10, 0);
            }

            MessageBox.drawFrame(-16, top + 149, 24, 6, 0, 16);

            if (this.hintText == null) {
                return;
            }

            graphics.drawString(this.hintText, ScreenHelper.screenWidth - hintScroll, top + 164, ScreenHelper.rgb(250, 250, 250), 0);
        }

        if (focusIndex >= 30 && focusIndex < 50) {
            int boxX;
            int boxY;
            // The purchase confirm (30) is centred on the screen. The leave confirm states sit at
            // a fixed offset inside the panel.
            if (focusIndex == 30) {
                boxX = (ScreenHelper.screenWidth - 96) / 2;
                boxY = (ScreenHelper.screenHeight - 72) / 2;
            } else {
                boxX = left + 50;
                boxY = top + 10;
            }

            MessageBox.drawFrame(boxX, boxY, 8, 6, 0, 16);
            Image image = spriteSheet.getImage(153);
            graphics.drawImage(image, boxX + 14, boxY + 7);
            if (cursorRow[2] == 0) {
                spriteSheet.drawFrameSimple(2, 23, boxX + 18, boxY + 43, 0);
            } else {
                SpriteCache.setColorAdjust(50, 50, 50);
                spriteSheet.drawFrame(2, 23, boxX + 18, boxY + 43, 0, 4, 0);
            }

            if (cursorRow[2] == 1) {
                spriteSheet.drawFrameSimple(2, 24, boxX + 64, boxY + 43, 0);
            } else {
                SpriteCache.setColorAdjust(50, 50, 50);
                spriteSheet.drawFrame(2, 24, boxX + 64, boxY + 43, 0, 4, 0);
            }
        }
    }

    private static void clearFlag(int flag) {
        // A flag number selects byte flag >> 3 and bit mask bitMasks[flag & 7]. Flag 13 uses
        // flagBits[1] with bitMasks[5]. Subtracting from 255 gives the byte complement of the
        // mask.
        flagBits[flag >> 3] &= 255 - bitMasks[flag & 7];
    }

    private static void setFlag(int flag) {
        flagBits[flag >> 3] |= bitMasks[flag & 7];
    }

    private static void loadSpriteCache() {
        // Clears image slots 256 to 335.
        for (int i = 0; i < 80; ++i) {
            SpriteCache.clearImage(256 + i);
        }
    }

    /**
     * Accepts null. It empties every frame slot and the current action, but keeps the frames array
     * itself.
     */
    private static void clearUnitSlots(Actor actor) {
        if (actor == null) {
            return;
        }
        for (int i = 0; i < actor.frames.length; ++i) {
            actor.frames[i] = null;
        }

        actor.currentAction = null;
    }

    private void enterScene(int sceneId) {
        if (sceneId < 0) {
            return;
        }
        // The scene row gives the level index. That level's row supplies the enemy count (column
        // 2), the stage setting (column 3) and the flags (column 11).
        byte level = GameData.twelveByteTable[sceneId][0];
        sceneTimer = 0;
        enemyCount = GameData.twelveByteTable[level][2];
        stageSetting = GameData.twelveByteTable[level][3];
        levelIndex = level;
        spriteSheet.clearAllImages();
        spriteSheet.clearAllFrames();
        // Both caches are emptied before collection and a short pause, so their memory can be
        // reclaimed before the stage loads. Any exception is ignored.
        try {
            System.gc();
            Thread.sleep(50L);
        } catch (Exception e) {
        }

        paused = false;
        attackActive = false;
        flags = 0;

        bestLevel = level;
        flags = LzRecordStore.toUnsignedByte(GameData.twelveByteTable[level][11]);
        // Flag 8 picks one of three layouts at random. Entries 0 to 5 hold each position less 16.
        // Entries 6 to 11 hold x plus 64 and y plus 104. With x = 40, the entries are 24 and 104.
        if ((flags & 8) != 0) {
            int layout = randomBelow(3);

            for (int i = 0; i < 6; ++i) {
                hitMinX[i] = attackBattleState[layout][i] - 16;
                hitMinY[i] = defenseBattleState[layout][i] - 16;
                hitMinX[i + 6] = attackBattleState[layout][i] + 64;
                hitMinY[i + 6] = defenseBattleState[layout][i] + 104;
            }
        }

        startLevel(level);
        loadStage(level);
        setupStageData(level);
        resetEffects();
        clearEffects();
        updateUnitCooldowns();
    }

    /**
     * This is the loading sequence. State 10 waits until loading ends, then starts a 5000 pacer.
     * State 20 waits until the pacer stops. State 100 frees image 155, resets to 0 and returns
     * true only on that call.
     */
    private boolean updateLoading() {
        switch (idleCounter) {
            case 0:
                fadeTimer = 2;
                idleCounter = 10;
                break;
            case 10:
                if (!isLoading()) {
                    FramePacer.start(5000);
                    idleCounter = 20;
                }
                break;
            case 20:
                if (!FramePacer.isRunning()) {
                    idleCounter = 100;
                }
                break;
            case 80:
                idleCounter = 100;
                break;
            case 100:
                idleCounter = 0;
                SpriteCache.clearImage(155);
                return true;
            default:
                break;
        }
        return false;
    }

    private void paintLoading() {
        // Image 154 is shown while state 10 waits for loading, image 155 otherwise, and nothing
        // from state 80 on. A missing image is skipped.
        if (idleCounter < 80) {
            Image image;
            if (idleCounter == 10) {
                image = spriteSheet.getImage(154);
            } else {
                image = spriteSheet.getImage(155);
            }

            if (image != null) {
                // Subtraction binds tighter than >>, so both coordinates halve (screen size -
                // image size). The image is centred, with x shifted right by 10.
                graphics.drawImage(image, (ScreenHelper.screenWidth - image.getWidth() >> 1) + 10, ScreenHelper.screenHeight - image.getHeight() >> 1);
            }
        }
    }

    private static boolean isCancelPressed() {
        return recordStore.isConfirmed(115);
    }

    private static boolean isDownPressed() {
        return recordStore.isPeriodic(62, currentKey) || recordStore.isPeriodic(120, currentKey);
    }

    private static boolean isSelectPressed() {
        return recordStore.isConfirmed(117) || recordStore.isConfirmed(59) || recordStore.isConfirmed(58) || recordStore.isConfirmed(59);
    }

    private static boolean isRightPressed() {
        return recordStore.isPeriodic(61, currentKey) || recordStore.isPeriodic(116, currentKey);
    }

    private static boolean isLeftPressed() {
        return recordStore.isPeriodic(60, currentKey) || recordStore.isPeriodic(118, currentKey);
    }

    private static boolean isUpPressed() {
        return recordStore.isPeriodic(63, currentKey) || recordStore.isPeriodic(114, currentKey);
    }

    private int findHitTarget(Actor actor) {
        if (actor == null) {
            return -1;
        } else if ((actor.renderFlags & 0x40808018) != 0) {
            return -1;
        } else if ((actor.renderFlags & 64) != 0) {
            return -1;
        } else {
            // Mask 1 is used for actors with renderFlags bit 1, mask 6 for all others. An owned
            // effect never hits an actor whose owner has one of these bits.
            int mask = 6;
            if ((actor.renderFlags & 1) != 0) {
                mask = 1;
            }

            // search the active effects from the newest down for one that hits the actor
            int index;
            SavedState effect;
            // Walks the active effects from the newest (highest index) down and returns the first
            // that hits the actor, or -1 when none does. An effect counts only while its timer
            // carries 2. An effect with a target is skipped when that target shares the actor's
            // side bits, held in mask. An effect without a target hits only actors carrying
            // renderFlags bit 1.
            for (index = effectCount - 1; ; --index) {
                if (index < 0) {
                    return -1;
                }
                if (((effect = effects[index]).timer & 2) != 0) {
                    if (effect.target != null) {
                        if ((effect.target.renderFlags & mask) != 0) {
                            continue;
                        }
                    } else if ((actor.renderFlags & 1) == 0) {
                        continue;
                    }

                    // The saved box edges are offsets added to the effect's origin (index, id).
                    // For example, index 50 with savedLeft -8 and savedRight 8 gives an x span of
                    // 42 to 58.
                    if (overlapsRect(effect.index + effect.savedLeft, effect.id + effect.savedTop, effect.index + effect.savedRight, effect.id + effect.savedBottom, actor)) {
                        break;
                    }
                }
            }

            // A timer carrying 4 marks a single-hit effect. Its timer is masked with invert(6) and
            // x/y are zeroed before the particles spawn, so later scans skip it.
            if ((effect.timer & 4) != 0) {
                effect.timer &= LzRecordStore.invert(6);
                effect.x = effect.y = 0;
                if ((actor.renderFlags & 256) == 0) {
                    actor.age = 22;
                }

                spawnParticles(effect.target, effect.index, effect.id, 4, 3, effect.kind);
            }

            if ((effect.timer & 32) != 0) {
                if ((actor.renderFlags & 256) == 0) {
                    actor.age = 22;
                }
            }

            return index;
        }
    }

    private static boolean isFlagSet(int flag) {
        return (flagBits[flag >> 3] & bitMasks[flag & 7]) == 0 ? false : true;
    }

    /**
     * Scans from the highest index and returns the first actor with renderFlags bit 64 that
     * overlaps the given actor, or -1.
     */
    private int findDefenderIndex(Actor actor) {
        for (int i = actorCount - 1; i >= 0; --i) {
            Actor other = actors[i];
            if ((other.renderFlags & 64) != 0) {
                if (spanOverlaps(actor, other)) {
                    if (actorsOverlap(actor, other)) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    private int collectUnitsByMask(int mask) {
        this.filteredCount = 0;
        this.dirtyFlag = 0;

        // menuIndices, itemStates, itemIdList and itemCosts must each hold up to gameState.father
        // entries. Columns 0, 1 and 2 select rows by bits 1, 8 and 2 of skillGrid[i][1].
        for (int i = 0; i < gameState.father; ++i) {
            if ((mask & gameState.skillGrid[i][1]) != 0) {
                this.menuIndices[this.filteredCount] = i;
                this.itemStates[this.filteredCount] = 0;
                this.itemIdList[this.filteredCount] = gameState.skillGrid[i][0];
                this.itemCosts[this.filteredCount] = gameState.skillGrid[i][3];
                // 0x1300000 covers bits 20, 21 and 24, the three equip markers set from columns 0
                // to 2. dirtyFlag counts the marked entries and is drawn as the used count in the
                // list header.
                if ((gameState.skillGrid[i][1] & 0x1300000) != 0) {
                    this.itemStates[this.filteredCount] |= 2;
                    ++this.dirtyFlag;
                }

                ++this.filteredCount;
            }
        }

        return this.filteredCount;
    }

    /**
     * Scans from the highest index and returns the first actor with renderFlags bit 8 that
     * overlaps the given actor, or -1.
     */
    private int findTargetIndex(Actor actor) {
        for (int i = actorCount - 1; i >= 0; --i) {
            Actor other = actors[i];
            if ((other.renderFlags & 8) != 0) {
                if (spanOverlaps(actor, other)) {
                    if (actorsOverlap(actor, other)) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }
}
