package DalneRex;

import com.nokia.mid.ui.FullCanvas;
import nokia20.ScreenHelper;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
   int lastKey;
   Command backCommand;
   Command backCommand2;
   static GameData cardTable;
   static Animator renderer;
   static ScreenTransition effectPanel;
   static SpriteCache spriteSheet;
   static ScreenHelper graphics;
   static MessageBox battleScene;
   static General gameState;
   static TextBuilder effectPlayer;
   int[] colIndices;
   int[] drawX;
   int[] drawY;
   int focusIndex;
   int visibleRows;
   int[] cursorRow;
   int[] rowScroll;
   int[] rowCount2;
   int rowHeight;
   int pageIndex;
   int menuColumn;
   int[] itemIdList;
   int frameCounter;
   int frameCounter2;
   int[] menuIndices;
   int combatState;
   int choiceIndex;
   int activeMenu;
   int hintScroll;
   int hintWidth;
   int fadeTimer;
   String hintText;
   int transitionState;
   int transitionParam;
   int transitionImage;
   int transitionPhase;
   int enemyCount;
   int totalItems;
   public static int frameTick;
   static int[] layoutOffsets;
   /**
    * [0] holds revealed panel lines, [1] a frame counter and later a list index, [2] the rank, and
    * [5] to [8] the bonuses. [3] and [4] are drawn on pages 2 and 3.
    */
   static int[] menuTimers;
   static int[] menuCounts;
   static byte[] cacheData;
   int pendingAction;
   int scrollOffset;
   int bannerTimer;
   boolean musicOn;

   /**
    * Advances this sequence one step per call: animation, two waits, bonus tally, the line-by-line
    * panel, then the trait list while hobby > 0. Returns true only once it has finished and reset.
    */
   private boolean updateCombatTurn() {
      int index;
      switch(this.combatState) {
      case 0:
         // Animation 36 or 37, chosen by the low bit of facing.
         gameState.secondaryTask.currentAction.animationId = 36 + (gameState.secondaryTask.facing & 1);
         renderer.runActionsSimple(gameState.secondaryTask.currentAction);
         this.combatState = 5;
         break;
      case 5:
         renderer.runActionsSimple(gameState.secondaryTask.currentAction);
         // The sequence stays in state 5 until bit 1 of stateFlags is set.
         if ((gameState.secondaryTask.currentAction.stateFlags & 1) == 0) {
            return false;
         } else {
            this.fadeTimer = 2;
            this.combatState = 10;
         }
         break;
      case 10:
         if (!this.tickWait()) {
            this.fadeTimer = 30;
            this.combatState = 20;
         }
         break;
      case 20:
         if (!this.tickWait()) {
            this.combatState = 30;
            menuTimers[0] = 0;
            menuTimers[1] = 0;
            menuTimers[2] = 0;
            // Indices 5 to 8 hold the bonuses shown line by line in drawCombatPanels. They must be
            // zero before the += steps below.
            menuTimers[6] = menuTimers[8] = 0;
            menuTimers[5] = menuTimers[7] = 0;
            // Age tiers: under 50 adds only age * 2 to [8]. For example, age 120 adds 2000 to [7]
            // and 1200 to [8]. The >= 150 test must come before >= 100.
            if (gameState.age < 50) {
               menuTimers[7] += 0;
               menuTimers[8] += gameState.age << 1;
            } else if (gameState.age >= 150) {
               menuTimers[7] += 3000;
               menuTimers[8] += gameState.age * 20;
            } else if (gameState.age >= 100) {
               menuTimers[7] += 2000;
               menuTimers[8] += gameState.age * 10;
            } else if (gameState.age >= 50) {
               menuTimers[7] += 1000;
               menuTimers[8] += gameState.age * 5;
            }

            // Debt tiers are tested from the highest down, so only one applies. For example, debt
            // 25 adds 2000 and 500.
            if (gameState.debt >= 40) {
               menuTimers[7] += 5000;
               menuTimers[8] += 2000;
            } else if (gameState.debt >= 30) {
               menuTimers[7] += 3000;
               menuTimers[8] += 1000;
            } else if (gameState.debt >= 20) {
               menuTimers[7] += 2000;
               menuTimers[8] += 500;
            } else if (gameState.debt >= 10) {
               menuTimers[7] += 1000;
               menuTimers[8] += 100;
            }

            if (gameState.routeIndex == 0) {
               // Route bonus, for example lastAction 3 and routeLength 5: [5] = 3000 - 1000 = 2000
               // and [6] = 3000. [5] can go negative and then lowers menuTimers[7].
               menuTimers[5] = 1000 * gameState.lastAction;
               menuTimers[6] += 1000 * gameState.lastAction;
               menuTimers[5] -= 200 * gameState.routeLength;
               menuTimers[7] += menuTimers[5];
               menuTimers[8] += menuTimers[6];
            }

            // Only troops is clamped to 999999; orderTotal is added without a cap.
            gameState.orderTotal += menuTimers[7];
            gameState.troops += menuTimers[8];
            if (gameState.troops > 999999) {
               gameState.troops = 999999;
            }

            // Rank: 3 when all three goals are met, 2 for any two, 1 for any one
            menuTimers[2] = 0;
            // Rank 3 uses the top thresholds (age 150, debt 40), while ranks 2 and 1 use lower
            // ones. So a "goal" means something different at each level.
            if (gameState.age >= 150 && gameState.debt >= 40 && gameState.routeIndex == 0) {
               menuTimers[2] = 3;
            } else {
               // Rank 2 needs at least two of: age >= 100, debt >= 30, routeIndex 0. Rank 0
               // happens only when age < 50, debt < 20 and routeIndex is not 0, since routeIndex 0
               // alone already gives rank 1.
               if ((gameState.age >= 100 || gameState.debt >= 30 || gameState.routeIndex == 0) && (gameState.age >= 100 ? 1 : 0) + (gameState.debt >= 30 ? 1 : 0) + (gameState.routeIndex == 0 ? 1 : 0) >= 2) {
                  menuTimers[2] = 2;
               } else {
                  if (gameState.age >= 50 || gameState.debt >= 20 || gameState.routeIndex == 0) {
                     menuTimers[2] = 1;
                  }

               }
            }
         }
         break;
      case 30:
         // One panel line is revealed every 8 frames, so seven lines take 56 frames before the
         // 30-frame pause.
         ++menuTimers[1];
         if (menuTimers[1] >= 8) {
            ++menuTimers[0];
            menuTimers[1] = 0;
         }

         if (menuTimers[0] >= 7) {
            menuTimers[0] = 7;
            this.fadeTimer = 30;
            this.combatState = 31;
         }
         break;
      case 31:
         if (!this.tickWait()) {
            if (gameState.hobby > 0) {
               this.combatState = 40;
            } else {
               this.combatState = 80;
            }
         }
         break;
      case 40:
         if (gameState.hobby > 0) {
            this.combatState = 41;
            menuTimers[0] = 0;
            this.rowCount2[1] = this.fillFromRecords();
            this.rowHeight = 20;
            this.cursorRow[1] = this.rowScroll[1] = 0;
            // At most 6 rows are visible; with fewer items, the window shrinks to the item count.
            this.visibleRows = this.rowCount2[1] < 6 ? this.rowCount2[1] : 6;
            this.hintScroll = 0;
            // This reads itemIdList[0], so the list filled above must hold at least one entry.
            // eightTable stores name numbers from 1, hence the - 1. menuColumn 3 marks the
            // unfiltered list and sends Select to state 42.
            this.hintText = GameData.nameList[GameData.eightTable[this.itemIdList[0]][1] - 1];
            this.menuColumn = 3;
         } else {
            this.combatState = 80;
         }
         break;
      case 41:
         if (isUpPressed()) {
            // The window scrolls only when the cursor already sits at its edge; otherwise the
            // cursor moves inside it. The chosen entry is cursorRow + rowScroll.
            if (this.cursorRow[1] == 0 && this.rowScroll[1] > 0) {
               --this.rowScroll[1];
            }

            --this.cursorRow[1];
            if (this.cursorRow[1] < 0) {
               this.cursorRow[1] = 0;
            }
         }

         if (isDownPressed()) {
            if (this.cursorRow[1] == this.visibleRows - 1 && this.rowScroll[1] < this.rowCount2[1] - this.visibleRows) {
               ++this.rowScroll[1];
            }

            ++this.cursorRow[1];
            if (this.cursorRow[1] >= this.visibleRows) {
               this.cursorRow[1] = this.visibleRows - 1;
            }
         }

         index = this.cursorRow[1] + this.rowScroll[1];
         if (isUpPressed() || isDownPressed()) {
            this.hintScroll = 0;
            this.hintText = GameData.nameList[GameData.eightTable[this.itemIdList[index]][1] - 1];
         }

         if (isSelectPressed()) {
            if (this.menuColumn == 3) {
               this.combatState = 42;
               this.choiceIndex = 0;
            } else {
               this.combatState = 43;
               this.choiceIndex = 0;
            }
         }

         // Scroll the hint text across the screen
         if (this.hintText != null) {
            this.hintWidth = graphics.stringWidth(this.hintText);
            this.hintScroll += 3;
            // Text is drawn at width - hintScroll and restarts once fully past the left edge. For
            // example, 60-pixel text on a 176-pixel screen wraps after 79 frames.
            if (this.hintScroll >= this.hintWidth + ScreenHelper.width) {
               this.hintScroll = 0;
            }
         }
         break;
      case 42:
         if (isUpPressed() || isDownPressed()) {
            ++this.choiceIndex;
            // Two options only; & 1 keeps choiceIndex at 0 or 1.
            this.choiceIndex &= 1;
         }

         if (isSelectPressed()) {
            index = this.cursorRow[1] + this.rowScroll[1];
            if (this.choiceIndex == 0) {
               if (isFlagMajority(GameData.eightTable[this.itemIdList[index]][0])) {
                  this.combatState = 45;
                  this.fadeTimer = 15;
                  // menuTimers[1] is reused here to hold the chosen list index, after serving as a
                  // frame counter in state 30. State 43 later removes traits[menuTimers[1]], so
                  // nothing may overwrite it on the way through states 45 and 41.
                  menuTimers[1] = index;
                  break;
               }

               addItemRecord(this.itemIdList[index], 1);
            }

            // The list position is used directly as the traits index. Later entries shift down one
            // and hobby drops by one. Choice 1 reaches here without adding a record.
            for(int j = index; j < gameState.hobby - 1; ++j) {
               gameState.traits[j] = gameState.traits[j + 1];
            }

            --gameState.hobby;
            this.combatState = 40;
         }
         break;
      case 43:
         if (isLeftPressed() || isRightPressed()) {
            ++this.choiceIndex;
            this.choiceIndex &= 1;
         }

         if (isSelectPressed()) {
            this.combatState = 40;
            // Choice 1 returns to the list with nothing changed.
            if (this.choiceIndex == 1) {
               break;
            }

            index = this.cursorRow[1] + this.rowScroll[1];
            int slot = this.menuIndices[index];
            // The target slot comes from menuIndices at the filtered-list position, while the
            // trait comes from the index saved in menuTimers[1].
            gameState.skillGrid[slot][0] = gameState.traits[menuTimers[1]];
            gameState.skillGrid[slot][1] = GameData.eightTable[gameState.traits[menuTimers[1]]][0];

            for(int j = menuTimers[1]; j < gameState.hobby - 1; ++j) {
               gameState.traits[j] = gameState.traits[j + 1];
            }

            --gameState.hobby;
         }
         break;
      case 45:
         if (this.tickWait()) {
            return false;
         }

         this.combatState = 41;
         index = this.cursorRow[1] + this.rowScroll[1];
         // Only the low 8 bits of the flag word filter the list. menuColumn takes the first of
         // bits 1, 8, 2 that is set; if none is set, it keeps 3, and Select opens state 42 again.
         int flags = GameData.eightTable[this.itemIdList[index]][0] & 255;
         this.rowCount2[1] = this.filterItemsByFlag(flags);
         this.cursorRow[1] = this.rowScroll[1] = 0;
         // This reads itemIdList[0] after filtering, so the filter must return at least one item.
         this.hintText = GameData.nameList[GameData.eightTable[this.itemIdList[0]][1] - 1];
         this.rowHeight = 20;
         this.visibleRows = this.rowCount2[1] < 6 ? this.rowCount2[1] : 6;
         if ((flags & 1) != 0) {
            this.menuColumn = 0;
         } else if ((flags & 8) != 0) {
            this.menuColumn = 1;
         } else if ((flags & 2) != 0) {
            this.menuColumn = 2;
         }
         break;
      case 80:
         this.combatState = 100;
         break;
      case 100:
         // Only this state returns true. It resets hobby, debt and age, and sets combatState back
         // to 0 for the next run.
         SpriteCache.clearImage(7);
         this.combatState = 0;
         gameState.hobby = 0;
         gameState.debt = 0;
         gameState.age = 0;
         return true;
      }

      return false;
   }

   private void drawCombatPanels() {
      Image image;
      if (this.combatState >= 10 && this.combatState <= 20) {
         if (this.combatState == 10) {
            image = spriteSheet.getImage(194);
            graphics.drawImage(image, ((ScreenHelper.width - image.getWidth()) >> 1) + 10, ((ScreenHelper.height - image.getHeight()) >> 1) + 2);
         } else {
            image = spriteSheet.getImage(195);
            graphics.drawImage(image, ((ScreenHelper.width - image.getWidth()) >> 1) + 10, (ScreenHelper.height - image.getHeight()) >> 1);
         }
      }

      if (this.combatState >= 30 && this.combatState < 40) {
         int left = (ScreenHelper.width - 156) / 2;
         int top = (ScreenHelper.height - 168) / 2;
         MessageBox.drawFrame(left, top, 13, 14, 0, 16);

         for(int i = 0; i < 4; ++i) {
            drawGaugeBar(left + 6, top + 24 + 19 * i, 10);
         }

         // After shifting the origin 4 left and 8 up, rows sit 19 pixels apart. Each row appears
         // once menuTimers[0] reaches its number.
         left -= 4;
         top -= 8;
         if (menuTimers[0] >= 1) {
            spriteSheet.drawFrameSimple(2, 30, left + 18, top + 19, 0);
            drawNumberRaw(left + 150, top + 2 + 19, gameState.age, 1, 2);
         }

         if (menuTimers[0] >= 2) {
            spriteSheet.drawFrameSimple(2, 31, left + 18, top + 38, 0);
            drawNumberRaw(left + 150, top + 2 + 38, gameState.debt, 1, 2);
         }

         if (menuTimers[0] >= 3) {
            spriteSheet.drawFrameSimple(2, 32, left + 18, top + 57, 0);
            drawNumberRaw(left + 150, top + 2 + 57, menuTimers[5], 1, 2);
         }

         if (menuTimers[0] >= 4) {
            spriteSheet.drawFrameSimple(2, 33, left + 18, top + 76, 0);
            drawNumberRaw(left + 150, top + 2 + 76, menuTimers[6], 1, 2);
         }

         if (menuTimers[0] >= 5) {
            spriteSheet.drawFrameSimple(2, 34, left + 18, top + 95, 0);
            drawNumberRaw(left + 150, top + 2 + 95, menuTimers[7], 1, 2);
         }

         if (menuTimers[0] >= 6) {
            spriteSheet.drawFrameSimple(2, 35, left + 18, top + 114, 0);
            drawNumberRaw(left + 150, top + 2 + 114, menuTimers[8], 1, 2);
         }

         if (menuTimers[0] >= 7) {
            spriteSheet.drawFrameSimple(2, 36, left + 18, top + 7 + 133, 0);
            // Rank 0 to 3 selects image 178 to 181.
            image = spriteSheet.getImage(178 + menuTimers[2]);
            graphics.drawImage(image, left + 57, top + 126 + 7);
         }
      }

      if (this.combatState >= 40 && this.combatState < 50) {
         int left = (ScreenHelper.width - 176) / 2;
         int top = (ScreenHelper.height - 200) / 2;
         MessageBox.drawFrame(left, top, 14, 14, 0, 15);
         int listX = left + 18;
         drawGaugeBar(left + 33, top + 18, 9);
         int listY = top + 28;
         int row = this.cursorRow[1];
         int rows = this.rowCount2[1];
         if (rows > this.visibleRows) {
            rows = this.visibleRows;
         }

         int barX = listX - 12;
         int barY = row * this.rowHeight + listY - 2;
         graphics.fillRect(barX, barY, barX + 156, barY + 18, ScreenHelper.packRgb(232, 107, 207));

         for(int i = 0; i < rows; ++i) {
            int itemId = this.itemIdList[i + this.rowScroll[1]];
            spriteSheet.drawFrameSimple(GameData.eightTable[itemId][3], GameData.eightTable[itemId][4], listX, listY + i * this.rowHeight, 0);
         }

         // Scroll arrows bob by one pixel
         int bob = (frameTick & 2) >> 1;
         image = spriteSheet.getImage(6);
         // The down arrow appears only when more rows lie below the window.
         if (this.rowCount2[1] >= 6 && this.rowScroll[1] < this.rowCount2[1] - this.visibleRows) {
            graphics.drawImage(image, listX + 140, listY + 102 + bob);
         }

         Image upArrow = spriteSheet.getImage(8);
         if (this.rowScroll[1] > 0 && this.rowScroll[1] <= this.rowCount2[1] - this.visibleRows) {
            // (bob + 1 & 1) parses as (bob + 1) & 1, which is 1 - bob, so the up arrow bobs
            // opposite to the down arrow.
            graphics.drawImage(upArrow, listX + 140, listY + (bob + 1 & 1));
         }

         if (this.menuColumn == 0) {
            spriteSheet.drawFrameSimple(2, 25, left + 10, top - 2, 0);
         } else if (this.menuColumn == 1) {
            spriteSheet.drawFrameSimple(2, 26, left + 10, top - 2, 0);
         } else if (this.menuColumn == 2) {
            spriteSheet.drawFrameSimple(2, 27, left + 10, top - 2, 0);
         } else if (this.menuColumn == 3) {
            image = spriteSheet.getImage(168);
            graphics.drawImage(image, left + 10, top - 2);
         }

         MessageBox.drawFrame(-16, top + 149, 24, 6, 0, 16);
         // With no hint text, the dialog boxes for states 42, 43 and 45 are not drawn either.
         if (this.hintText == null) {
            return;
         }

         graphics.drawText(this.hintText, ScreenHelper.width - this.hintScroll, top + 164, ScreenHelper.packRgb(250, 250, 250), 0);
         if (this.combatState == 42) {
            int boxX = (ScreenHelper.width - 96) / 2;
            int boxY = (ScreenHelper.height - 72) / 2;
            MessageBox.drawFrame(boxX, boxY, 8, 6, 0, 16);
            if (this.choiceIndex == 0) {
               spriteSheet.drawFrameSimple(2, 21, boxX + 35, boxY + 12, 0);
            } else {
               // The unchosen option is drawn through the 50,50,50 colour adjust, set just before
               // each such draw.
               SpriteCache.setColorAdjust(50, 50, 50);
               spriteSheet.drawFrame(2, 21, boxX + 35, boxY + 12, 0, 4, 0);
            }

            if (this.choiceIndex == 1) {
               spriteSheet.drawFrameSimple(2, 22, boxX + 35, boxY + 40, 0);
            } else {
               SpriteCache.setColorAdjust(50, 50, 50);
               spriteSheet.drawFrame(2, 22, boxX + 35, boxY + 40, 0, 4, 0);
            }
         } else if (this.combatState == 43) {
            int boxX = (ScreenHelper.width - 96) / 2;
            int boxY = (ScreenHelper.height - 72) / 2;
            MessageBox.drawFrame(boxX, boxY, 8, 6, 0, 16);
            Image prompt = spriteSheet.getImage(153);
            graphics.drawImage(prompt, boxX + 14, boxY + 7);
            if (this.choiceIndex == 0) {
               spriteSheet.drawFrameSimple(2, 23, boxX + 18, boxY + 43, 0);
            } else {
               SpriteCache.setColorAdjust(50, 50, 50);
               spriteSheet.drawFrame(2, 23, boxX + 18, boxY + 43, 0, 4, 0);
            }

            if (this.choiceIndex == 1) {
               spriteSheet.drawFrameSimple(2, 24, boxX + 64, boxY + 43, 0);
            } else {
               SpriteCache.setColorAdjust(50, 50, 50);
               spriteSheet.drawFrame(2, 24, boxX + 64, boxY + 43, 0, 4, 0);
            }
         } else if (this.combatState == 45) {
            MessageBox.drawFrame((ScreenHelper.width - 156) / 2, (ScreenHelper.height - 60) / 2, 13, 5, 0, 16);
            image = spriteSheet.getImage(176);
            graphics.drawImage(image, (ScreenHelper.width - 133) / 2, (ScreenHelper.height - 14) / 2);
         }

      }
   }

   private boolean updateTransition() {
      int top = 0;
      int param = this.transitionParam;
      switch(this.transitionState) {
      case 0:
         this.transitionState = 5;
         break;
      default:
         break;
      case 5:
         switch(this.transitionPhase) {
         case 0:
            // Top of a 72-pixel box per phase. For example, height 208 gives 136, 68, 120 and 0
            // for phases 0 to 3.
            top = ScreenHelper.height - 72;
            break;
         case 1:
            top = ScreenHelper.height - 72 >> 1;
            break;
         case 2:
            top = ((ScreenHelper.height >> 1) - 72 >> 1) + (ScreenHelper.height >> 1);
            break;
         case 3:
            top = 0;
         }

         // Width rounded up to whole 12-pixel blocks
         int blocks = this.totalItems / 12;
         if (this.totalItems % 12 > 0) {
            ++blocks;
         }

         // For example, totalItems 30 gives 3 blocks, width 36, and left = -6 >> 1 = -3, centring
         // the wider box on the item width.
         int left = this.totalItems - blocks * 12 >> 1;
         // Phases 4 and up use effectPlayer instead of battleScene.
         if (this.transitionPhase < 4) {
            battleScene.initMessage(this.transitionImage, left, top, left, top, 3, blocks * 12, 72, 0L, param);
            battleScene.setDelay(2);
         } else {
            effectPlayer.init(this.transitionImage, 6, 7);
         }

         battleScene.colorMode = 3;
         this.transitionState = 10;
         break;
      case 10:
         // Only the low four bits of the phase pick the player here and in drawTransitionFrame.
         if ((this.transitionPhase & 15) < 4) {
            battleScene.update();
            if (battleScene.isDone()) {
               this.transitionState = 80;
            }
         } else {
            effectPlayer.updateSlots();
            if (effectPlayer.isComplete()) {
               this.transitionState = 80;
            }
         }
         break;
      case 11:
         if ((this.transitionPhase & 16) == 0) {
            this.transitionState = 80;
         } else {
            ++this.transitionState;
            this.focusIndex = 0;
         }
         break;
      case 80:
      case 100:
         // -1 means no transition is running; the caller sees true once.
         this.transitionState = -1;
         this.focusIndex = 0;
         this.menuColumn = 0;
         return true;
      }

      return false;
   }

   private void drawTransitionFrame() {
      this.drawScene();
      // The transition layer is drawn over the scene only in state 10.
      if (this.transitionState == 10) {
         if ((this.transitionPhase & 15) < 4) {
            battleScene.render();
         } else {
            effectPlayer.step();
         }

      }
   }

   private void drawSceneBackground() {
      Image image = spriteSheet.getImage(130);
      graphics.drawImage(image, ScreenHelper.width - image.getWidth() >> 1, ScreenHelper.height - image.getHeight() >> 1);
      // Pages 2 and 3 draw image 130 and then the numbers. Page 4 covers everything in white.
      // Pages 0 and 1 get image 130 only.
      if (this.pageIndex != 2 && this.pageIndex != 3) {
         if (this.pageIndex == 4) {
            graphics.fillRect(0, 0, ScreenHelper.width, ScreenHelper.height, 16777215);
            return;
         }

         if (this.pageIndex >= 5) {
            Image background = spriteSheet.getImage(131);
            graphics.drawImage(background, ScreenHelper.width - background.getWidth() >> 1, ScreenHelper.height - background.getHeight() >> 1);
         }

         if (this.pageIndex > 5) {
            for(int i = 0; i < 7; ++i) {
               int icon = this.colIndices[i];
               // With music off, icon 76 is shown as 77.
               if ((icon == 76 || icon == 77) && !this.musicOn) {
                  icon = 77;
               }

               Image slot;
               Image ship;
               // Entries with drawY below 93 are drawn dimmed.
               if (this.drawY[i] >= 93) {
                  slot = spriteSheet.getImage(339);
                  ship = spriteSheet.getImage(256 + icon);
               } else {
                  SpriteCache.setColorAdjust(50, 50, 50);
                  slot = spriteSheet.getTintedImage(339, 4);
                  ship = spriteSheet.getTintedImage(256 + icon, 4);
               }

               int x = this.drawX[i] - 128;
               graphics.drawImage(slot, x, this.drawY[i] - 100 + layoutOffsets[1] + 4);
               graphics.drawImage(ship, (23 - ship.getWidth()) / 2 + x - 2, 1 + this.drawY[i] - 100 + 4 + layoutOffsets[1]);
            }
         }

         if (this.pageIndex < 5) {
            return;
         }

         Image menu = spriteSheet.getImage(132);
         SpriteCache.setColorAdjust(255, 255, 255);
         Image menuLit = spriteSheet.getTintedImage(132, 1);
         int[] offsetX = new int[]{0, 84, 190};
         int[] offsetY = new int[]{14, 5, 39};
         // frameCounter2 0 to 2 highlights one of three menu areas. Value 3 draws the lit menu for
         // a single frame and moves to 4, after which the plain menu shows with no highlight.
         if (this.frameCounter2 != 3) {
            int x = (ScreenHelper.width - menuLit.getWidth()) / 2;
            graphics.drawImage(menu, x, ScreenHelper.height - 106);
            if (this.frameCounter2 < 3) {
               Image highlight = spriteSheet.getImage(340 + this.frameCounter2);
               graphics.drawImage(highlight, x + offsetX[this.frameCounter2], ScreenHelper.height - 106 + offsetY[this.frameCounter2]);
            }
         } else if (this.frameCounter2 == 3) {
            graphics.drawImage(menuLit, (ScreenHelper.width - menuLit.getWidth()) / 2, ScreenHelper.height - 106);
            ++this.frameCounter2;
         }

         Image footer = spriteSheet.getImage(129);
         graphics.drawImage(footer, (ScreenHelper.width - footer.getWidth()) / 2, ScreenHelper.height - 13);
         return;
      }

      drawNumberAt(menuTimers[3], layoutOffsets[3], menuTimers[4], layoutOffsets[4], menuTimers[5], layoutOffsets[5], 16777215);
   }

   /**
    * Lowers one stat of the secondary actor by the effect amount, so a negative amount raises it.
    * Type 15 resets tier whatever the amount, and other types do nothing.
    */
   private static void applyItemEffect(int itemId) {
      Actor actor;
      if ((actor = gameState.secondaryTask) == null) {
         return;
      } else {
         short effectId = GameData.eightTable[itemId][7];
         short effectType = GameData.tripleTable[effectId][0];
         short amount = GameData.tripleTable[effectId][1];
         if (effectType == 7) {
            actor.hitHeight -= amount;
         } else if (effectType == 8) {
            actor.boundWidth -= amount;
         } else if (effectType == 13) {
            actor.defense -= amount;
         } else if (effectType == 14) {
            actor.attackPower -= amount;
         } else if (effectType == 15) {
            gameState.tier = 0;
         } else if (effectType == 16) {
            gameState.secondaryTask.shield -= amount;
         }

      }
   }

   // Counts the wait timer down; true while still waiting
   private boolean tickWait() {
      // A timer of 30 gives 30 true calls before the first false.
      if (this.fadeTimer > 0) {
         --this.fadeTimer;
         return true;
      } else {
         return false;
      }
   }
}
