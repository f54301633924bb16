package DalneRex;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * Full-screen Nokia canvas that also serves as the game thread's Runnable and its command
 * listener. Most drawing state is static and shared by the methods below.
 */
public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {

    int lastKey;
    static int delayFrames;
    int currentKey;
    int lastKey2;
    static byte[] cacheData;
    int attackHitResult;
    static int levelIndex;
    static int animFrame;
    static int dialogIndex;
    int attackActor;
    int dominantColor;
    int flashTimer;
    int bgParallaxY;
    static byte[] buffer;
    int bg2ParallaxY;
    Command backCommand;
    int scrollOffset;
    int focusIndex;
    int scrollOffsetY;
    int hintScroll;
    final int[][] attackTable;
    final int[][] defendTable;
    int[] drawX;
    int[] drawY;
    int enemyCount;
    static ActionScriptRunner renderer;
    static ScreenTransition effectPanel;
    static SpriteCache spriteSheet;
    static TileMap battleMenu;
    static TileMap camera;
    static int bestLevel;
    static nokia20.ScreenHelper graphics;
    static nokia20.SoundPlayer soundPlayer;
    static nokia20.LzRecordStore recordStore = new nokia20.LzRecordStore();
    static General gameState;
    static Actor[] actors;
    static int actorCount;
    Route[] attachments;
    static Item[] drawQueue;
    static int drawQueueCount;
    public static int frameTick;
    public boolean autoFlag;
    int lowerLayerCount;
    int battleStep;
    int[] stageModes;
    int[] unitLevels;
    int partySize;
    int[] offsetX;
    int[] offsetY;
    int[] unitFlags;
    int fadeAlpha;
    final int[] unitBaseX;
    final int[] unitBaseY;
    int menuState;
    static Item[] hudSprites;
    int fadeTimer;
    int[] orderIds;
    int[] orderValues;
    int[] orderKeys;
    static int[] menuTimers;

    private void drawMap(int worldAbsX, int worldAbsY)
    {
        // Per-cooldown x offsets for the overhead icon, paired with heightArr2 for y. Cooldown
        // indexes both arrays, so it must stay within 0..3.
        int heightArr1[] = {
            0, -14, -20, -33
        };
        int heightArr2[] = {
            0, -5, -7, -13
        };
        Object temp = null;
        // Converts world coordinates to screen coordinates by subtracting the camera position.
        int worldOffX = worldAbsX - camera.cameraX;
        int worldOffY = worldAbsY - camera.cameraY;
        drawQueueCount = 0;
        if(enemyCount > 0)
        {
            // Map objects are queued only while flashTimer is not positive, so a flash shows
            // actors alone.
            for(int i = 0; i < battleMenu.visibleObjectCount && flashTimer <= 0; i++)
            {
                drawQueue[drawQueueCount] = battleMenu.visibleObjects[i];
                drawQueueCount++;
            }

        }
        if(lowerLayerCount > 0)
        {
            for(int i = 0; i < camera.visibleObjectCount && flashTimer <= 0; i++)
            {
                drawQueue[drawQueueCount] = camera.visibleObjects[i];
                drawQueueCount++;
            }

        }
        for(int i = 0; i < actorCount;)
        {
            Actor obj = actors[i];
            // Actors with render bits 0x2000 or 0x8000 are dropped, as are those whose screen x
            // falls outside animFrame..dialogIndex.
            if((obj.renderFlags & 0xa000) != 0 || worldOffX + obj.healTimer < animFrame || worldOffX + obj.healTimer > dialogIndex)
            {
                i++;
                continue;
            }
            if((obj.renderFlags & 0x43) != 0 && obj.cooldown > 0)
            {
                Image icon = spriteSheet.getImage(0x16 + obj.cooldown);
                int offX = heightArr1[obj.cooldown];
                int offY = heightArr2[obj.cooldown];
                if((obj.mutateFlags & 0x10000000) != 0)
                    graphics.drawImage(icon, worldOffX + obj.healTimer + offX, worldOffY + obj.savedAxPosition + offY);
                else
                    graphics.drawImage(icon, worldOffX + obj.healTimer + offX, worldOffY + obj.counter + offY);
            }
            if((obj.statusFlags & 4) != 0 && (obj.renderFlags & 0x10000000) == 0 && obj.currentAction.price < 16 && (gameState.xpPenalty & 1) == 1 || (obj.renderFlags & 0x2000000) != 0 && (obj.mutateFlags & 4) == 0 && (obj.currentAction.flagB & 1) == 1 || flashTimer > 0 && ((obj.renderFlags & 3) == 0 || (obj.mutateFlags & 4) != 0))
            {
                i++;
                continue;
            }
            // The queue holds the actor's own currentAction Item, not a copy. The assignments
            // below overwrite that Item's fields with position and flags for this frame.
            drawQueue[drawQueueCount] = obj.currentAction;
            drawQueue[drawQueueCount].startValue = obj.healTimer;
            drawQueue[drawQueueCount].endValue = obj.counter;
            drawQueue[drawQueueCount].duration = obj.savedAxPosition;
            drawQueue[drawQueueCount].range = obj.savedRight;
            drawQueue[drawQueueCount].rarity = obj.statusFlags;
            drawQueue[drawQueueCount].count = obj.renderFlags;
            drawQueue[drawQueueCount].slot = obj.mutateFlags;
            drawQueue[drawQueueCount].bonusDefense = obj.spawnDelay;
            drawQueue[drawQueueCount].stock = obj.defense;
            // Clearing bit 0 of slot suppresses both marker passes, since they require slot & 1.
            if((obj.mutateFlags & 0x10000000) != 0 || flashTimer > 0)
                drawQueue[drawQueueCount].slot &= 0xfffffffe;
            if((obj.renderFlags & 0x10000) != 0 && obj.age > 17)
                drawQueue[drawQueueCount].slot &= 0xfffffffe;
            if((obj.mutateFlags & 0x20) != 0)
            {
                // The real y is parked in cost, and endValue is set to twice the screen height
                // while sorting. The draw loop restores it when slot bit 0x20 is set, because slot
                // is a copy of mutateFlags.
                drawQueue[drawQueueCount].cost = obj.counter;
                drawQueue[drawQueueCount].endValue = nokia20.ScreenHelper.height * 2;
            }
            drawQueueCount++;
            i++;
        }

        sortSpritesByDepth(drawQueue, drawQueueCount);
        int obj;
        // obj counts down, so the index drawQueueCount - obj walks the sorted queue from 0 upward.
        for(obj = drawQueueCount; obj > 0;)
        {
            Item spr = drawQueue[drawQueueCount - obj];
            if((spr.slot & 0x20) != 0)
                spr.endValue = spr.cost;
            int leadX = spr.startValue + worldOffX;
            int leadY = spr.endValue + worldOffY;
            if((spr.rarity & 0x20) != 0)
                if((spr.slot & 0x10000000) != 0)
                    drawNameTag(leadX + spr.iconId, worldOffY + spr.duration - 6 + spr.spriteId);
                else
                if((spr.count & 0x10000) == 0)
                    drawNameTag(leadX + spr.iconId, leadY + spr.spriteId);
            // This is the back half of the marker, drawn before the sprite. The pass after the
            // sprite draws the frame one lower (5/4, 9/8, 0xd/0xc) on top. frameTick & 2 gives 0
            // or 2, alternating the pair every two ticks.
            if((spr.count & 0xc3) != 0 && (spr.slot & 1) != 0)
                if((spr.count & 0xc0) == 0 && (spr.slot & 8) == 0 && (spr.rarity & 0x10) == 0)
                {
                    if((spr.count & 0x2010000) != 0)
                        spriteSheet.drawFrameSimple(0x36, 9 + (frameTick & 2), leadX + 0, leadY - 8, 0);
                    else
                        spriteSheet.drawFrameSimple(0x36, 5 + (frameTick & 2), leadX + 0, leadY - 8, 0);
                } else
                if(spr.itemId == 21 || (spr.slot & 8) != 0)
                    spriteSheet.drawFrameSimple(0x36, 0xd + (frameTick & 2), leadX + 0, leadY - 8, 0);
                else
                    spriteSheet.drawFrameSimple(0x36, 9 + (frameTick & 2), leadX + 0, leadY - 8, 0);
            if((spr.slot & 0x40) != 0)
                drawSprite(spr, leadX, leadY, 8, 1);
            else
                drawSpriteAt(spr, leadX, leadY);
            if((spr.count & 0x800000) != 0 && (spr.slot & 6) == 0 && (spr.count & 0xd) == 0)
                drawTimerBar(leadX - 16, leadY - 40, spr.bonusDefense, spr.stock);
            if((spr.count & 0xc3) != 0)
            {
                if((spr.slot & 1) != 0)
                    if((spr.count & 0xc0) == 0 && (spr.slot & 8) == 0 && (spr.rarity & 0x10) == 0)
                    {
                        if((spr.slot & 8) != 0)
                            spriteSheet.drawFrameSimple(0x36, 0xc + (frameTick & 2), leadX + 0, leadY - 8, 0);
                        else
                        if((spr.count & 0x2010000) != 0)
                            spriteSheet.drawFrameSimple(0x36, 8 + (frameTick & 2), leadX + 0, leadY - 8, 0);
                        else
                            spriteSheet.drawFrameSimple(0x36, 4 + (frameTick & 2), leadX + 0, leadY - 8, 0);
                    } else
                    if(spr.itemId == 21 || (spr.slot & 8) != 0)
                        spriteSheet.drawFrameSimple(0x36, 0xc + (frameTick & 2), leadX + 0, leadY - 8, 0);
                    else
                        spriteSheet.drawFrameSimple(0x36, 8 + (frameTick & 2), leadX + 0, leadY - 8, 0);
                // Bit 0 of range picks the side: clear draws the indicator 32 px left, set draws
                // it 32 px right.
                if((spr.count & 0x40) != 0 && (spr.count & 0x400000) == 0)
                    if(((spr.range) & 1) == 0)
                        spriteSheet.drawFrameSimple(7, 2 + ((frameTick & 2) >> 1), leadX - 32, leadY, 0);
                    else
                        spriteSheet.drawFrameSimple(7, 2 + ((frameTick & 2) >> 1), leadX + 32, leadY, 0);
                if((spr.slot & 0x10) != 0)
                {
                    drawNumberRaw(leadX + 10, (leadY + gameState.itemSlots[0]) - 8, gameState.command, 2, 2);
                    spriteSheet.drawFrameSimple(2, 11, leadX + 10, (leadY + gameState.itemSlots[0]) - 8, 0);
                }
            }
            if((spr.rarity & 0xf0000) != 0)
            {
                int posX = leadX - 22;
                int posY = (leadY + spr.spriteId) - spr.bonusSpeed - 15;
                // Bits 16..19 of rarity select the status icon type 1..5. Type 2 is never
                // mirrored; the others flip to the right side with dir 2 when range bit 0 is set.
                int type = (spr.rarity & 0xf0000) >> 16;
                int dir = 0;
                if(type != 2 && ((spr.range) & 1) == 1)
                {
                    posX = leadX + 22;
                    dir = 2;
                }
                if(type == 1)
                    spriteSheet.drawFrameSimple(6, 6 + ((frameTick & 2) >> 1), posX, posY, dir);
                else
                if(type == 2)
                    spriteSheet.drawFrameSimple(6, 4 + ((frameTick & 2) >> 1), posX, posY, 0);
                else
                if(type == 3)
                    spriteSheet.drawFrameSimple(6, (frameTick >> 1) % 3, posX, posY, dir);
                else
                if(type == 4)
                    spriteSheet.drawFrameSimple(6, 8 + ((frameTick & 2) >> 1), posX, posY, dir);
                else
                if(type == 5)
                    spriteSheet.drawFrameSimple(6, 10 + ((frameTick & 2) >> 1), posX, posY, dir);
            }
            // The slot is cleared after drawing so the queue keeps no reference to the Item.
            drawQueue[drawQueueCount - obj] = null;
            obj--;
        }
    }

    private void drawNameTag(int worldX, int worldY)
    {
        byte frame = 0;
        // With no secondaryTask the tag uses frame offset 0. The shared hudSprites[1] is
        // reconfigured on every call.
        if(gameState.secondaryTask != null)
            frame = gameState.secondaryTask.savedRight;
        hudSprites[1].itemId = 181;
        hudSprites[1].price = 2 + frame;
        renderer.runActionsSimple(hudSprites[1]);
        drawSpriteAt(hudSprites[1], worldX, worldY - 23);
    }

    private void drawObjectBars(Actor actor, int x, int y)
    {
        if(actor == null)
            return;
        if((actor.renderFlags & 2) != 0)
        {
            // Width grows by 2 px per 100 defense. For example, defense 250 gives 40 px outside
            // and 38 inside.
            int bw = 36 + ((actor.defense / 100) << 1);
            graphics.fillRect(x, y - 10, bw, 6, 1, 1, 0xffffff);
            bw -= 2;
            graphics.fillRect(x + 1, (y + 1) - 10, bw, 4, 1, 1, 0);
            // The +1 terms keep the divisor non-zero when defense is 0. For example, spawnDelay
            // 124 and defense 249 give 125 * 38 / 250 = 19 px, half of 38.
            graphics.fillRect(x + 1, (y + 1) - 10, ((actor.spawnDelay + 1) * bw) / (actor.defense + 1), 4, 1, 1, 0xff0000);
            return;
        } else
        {
            drawYellowGauge(actor.spawnDelay, actor.defense, 60, 100, x, y);
            // With autoFlag set, hitWidth is overwritten with attackPower, so the bar always shows
            // full.
            if(autoFlag)
                actor.hitWidth = actor.attackPower;
            drawHpBar(actor.hitWidth, actor.attackPower, 60, 88, x, y + 9);
            return;
        }
    }

    private void drawStatusPanel(int posX, int posY)
    {
        Object temp = null;
        MessageBox.drawFrame(posX, posY, 14, 9, 0, 15);
        spriteSheet.drawFrameSimple(0x3d, 0, posX + 9 + 24, posY + 50, 0);
        spriteSheet.drawFrameSimple(2, 6, posX + 15, posY + 50, 0);
        spriteSheet.drawFrameSimple(2, 12, posX + 40, posY + 66, 0);
        drawNumberRaw(posX + 36, posY + 67, gameState.home, 0, 2);
        drawNumber(posX + 25, posY + 86, 0, 0, 4);
        drawNumber(posX + 94, posY + 86, 0, 0, 4);
        spriteSheet.drawFrameSimple(2, 13, posX + 21, posY + 84, 0);
        drawNumber(posX + 52, posY + 86, 12, 0, 4);
        drawNumberAt(posX + 66, posY + 86, gameState.birthMonth, 0);
        spriteSheet.drawFrameSimple(2, 14, posX + 90, posY + 84, 0);
        drawNumber(posX + 122, posY + 86, 12, 0, 4);
        drawNumberAt(posX + 136, posY + 86, gameState.leader, 0);
        for(int i = 0; i < 4; i++)
            spriteSheet.drawFrameSimple(2, 7 + i, posX + 58, (posY + 4 + i * 14), 0);

        // Gauges scale against fixed maxima: 500 for the first two, 200 for the last two.
        // secondaryTask must be non-null here.
        drawGauge(gameState.secondaryTask.defense, 500, 50, 50, posX + 73, posY + 8, nokia20.ScreenHelper.rgb(255, 204, 0));
        drawGauge(gameState.secondaryTask.attackPower, 500, 50, 50, posX + 73, posY + 8 + 14, nokia20.ScreenHelper.rgb(0, 199, 47));
        drawGauge(gameState.secondaryTask.hitHeight, 200, 50, 50, posX + 73, posY + 8 + 28, nokia20.ScreenHelper.rgb(239, 0, 0));
        drawGauge(gameState.secondaryTask.boundWidth, 200, 50, 50, posX + 73, posY + 8 + 42, nokia20.ScreenHelper.rgb(7, 76, 202));

        drawNumberRaw(posX + 156, posY + 8, gameState.secondaryTask.defense, 3, 2);
        drawNumberRaw(posX + 156, (posY + 8 + 14), gameState.secondaryTask.attackPower, 3, 2);
        drawNumberRaw(posX + 156, (posY + 8 + 14 + 14), gameState.secondaryTask.hitHeight, 3, 2);
        drawNumberRaw(posX + 156, (posY + 8 + 14 + 14 + 14), gameState.secondaryTask.boundWidth, 3, 2);
        Image img = spriteSheet.getImage(0x75);
        // (frameTick & 6) >> 1 steps through 0..3, advancing every two ticks.
        graphics.drawImage(img, (frameTick & 6) >> 1, 13, 14, posX + 90, posY + 68);
        spriteSheet.drawFrameSimple(2, 11, posX + 149, posY + 71, 0);
        drawNumberRaw(posX + 145, posY + 71, gameState.troops, 2, 2);
    }

    private static void drawBlinkIcons(int x, int y, int param)
    {
        Image img = spriteSheet.getImage(9);
        int tick;
        // This writes the masked value back, so FramePacer.tick is left in 0..7 for every other
        // user too.
        nokia20.FramePacer.tick = tick = nokia20.FramePacer.tick & 7;
        graphics.drawImage(img, (x - 10) + (tick >> 2), y);
        img = spriteSheet.getImage(10);
        // For tick 0..3, tick >> 2 is 0 and ~tick >> 2 is -1. For tick 4..7 they are 1 and -2, so
        // the two icons shift one pixel in opposite directions.
        int offset = (x - 10) + (~tick >> 2) + param;
        graphics.drawImage(img, offset, y);
    }

    private void drawAttachments(Item actor, int worldX, int worldY)
    {
        Object temp = null;
        int worldOffX = 0;
        int worldOffY = 0;
        worldOffX = worldX - camera.cameraX;
        worldOffY = worldY - camera.cameraY;
        worldX = worldOffX;
        worldY = worldOffY;
        // Scans all 128 attachment slots, last to first, so attachments must hold at least 128
        // entries.
        for(int i = 127; i >= 0; i--)
        {
            Route effect;
            if((effect = attachments[i]) == null || effect.second != actor)
                continue;
            int offX = effect.startTime + worldX;
            int offY = effect.endTime + worldY;
            // value is reset before every draw of an attachment.
            effect.first.value = 0;
            if((effect.code & 1) != 0)
                drawSprite(effect.first, offX, offY, 1, 4);
            else
                drawSpriteAt(effect.first, offX, offY);
        }

    }

    private void handleInput()
    {
        // The checks run right, down, left, up, so with several keys held the last match (up, slot
        // 0) wins. Each slot exists only when partySize is large enough.
        if(isRightPressed() && partySize == 4)
            gameState.mapX = 3;
        if(isDownPressed() && partySize >= 3)
            gameState.mapX = 2;
        if(isLeftPressed() && partySize >= 2)
            gameState.mapX = 1;
        if(isUpPressed() && partySize >= 1)
            gameState.mapX = 0;
        if(recordStore.isConfirmed(0x71) || recordStore.isConfirmed(0x75) || recordStore.isConfirmed(0x3a) || recordStore.isConfirmed(0x3b))
        {
            // A unit with flag bit 0 set cannot be confirmed. The method returns anyway, so cancel
            // is not checked in the same frame.
            if((unitFlags[gameState.mapX] & 1) == 0)
            {
                battleStep = 25;
                delayFrames = 51;
            }
            return;
        }
        if(recordStore.isConfirmed(0x73) || recordStore.isConfirmed(0x63) || recordStore.isConfirmed(0x39))
        {
            buildUnitList(8, 0);
            delayFrames = 20;
        }
    }

    private boolean updateTransition2()
    {
        // This state machine only advances while isLeader is set. Steps 20 and 25 are left here
        // and are moved on by input.
        if(!gameState.isLeader)
            return false;
        switch(battleStep) {
	        case 0: 
	            gameState.intellect = 0;
	            battleStep = 10;
	            break;
	
	        case 10: 
	            // Units slide in until their offset reaches 0: unit 0 upward, units 1 and 2 by
	            // increasing offsets, unit 3 by 4 px per step.
	            offsetY[0] -= 8;
	            if(offsetY[0] <= 0)
	                offsetY[0] = 0;
	            offsetX[1] += 8;
	            if(offsetX[1] >= 0)
	                offsetX[1] = 0;
	            offsetY[2] += 8;
	            if(offsetY[2] >= 0)
	            {
	                // Unit 3 snaps to 0 once unit 2 has arrived, even if its own slide is
	                // unfinished.
	                offsetY[2] = 0;
	                offsetX[3] = 0;
	            }
	            offsetX[3] -= 4;
	            if(offsetX[3] <= 0)
	                offsetX[3] = 0;
	            if(offsetY[0] == 0 && offsetX[1] == 0 && offsetY[2] == 0 && offsetX[3] == 0)
	                battleStep = 20;
	            break;
	
	        case 30: 
	            battleStep = 31;
	            break;
	
	        case 31: 
	            fadeTimer = 12;
	            battleStep = 32;
	            break;
	
	        case 32: 
	            if(tickWait())
	                break;
	            battleStep = 33;
	            break;
	
	        case 33: 
	            // Returns true once on leaving the result display.
	            flashTimer = 0;
	            battleStep = 80;
	            return true;
	
	        case 80: 
	            // Reaches the cap of 30 after two steps of 15.
	            fadeAlpha += 15;
	            if(fadeAlpha >= 30)
	            {
	                fadeAlpha = 30;
	                battleStep = 100;
	            }
	            break;
	
	        case 100: 
	            // Clears isLeader, so later calls return false until it is set again.
	            gameState.isLeader = false;
	            battleStep = 0;
	            delayFrames = 20;
	            return true;
        default:
        	break;
        }
        return false;
    }

    private void drawBattleUnits()
    {
        if(battleStep <= 0)
            return;
        int worldX = 0;
        int worldY = 0;
        // Steps 30..49 show only the result banner, and 31 and 33 always show frame 13. Steps
        // 21..29 draw nothing.
        if(battleStep >= 30 && battleStep < 50)
        {
            int x = (nokia20.ScreenHelper.width - 104) / 2;
            int y = (nokia20.ScreenHelper.height - 41) / 2;
            if(battleStep == 31 || battleStep == 33)
            {
                spriteSheet.drawFrameSimple(0x33, 13, x, y, 0);
                return;
            }
            if(battleStep == 32)
            {
                int level = stageModes[gameState.mapX];
                spriteSheet.drawFrameSimple(0x33, 13 + level, x, y, 0);
            }
            return;
        }
        if(battleStep > 20)
        {
            return;
        } else
        {
            int offX = worldX - camera.cameraX;
            int offY = worldY - camera.cameraY;
            // Units are placed relative to secondaryTask's position on screen, 9 px to its left.
            offX = (offX + gameState.secondaryTask.healTimer) - 9;
            offY += gameState.secondaryTask.counter;
            short equipRecords[] = GameData.recordShorts;
            int followed = gameState.mapX;
            for(int i = 0; i < partySize; i++)
            {
                int x = (unitBaseX[i] + offX) + offsetX[i];
                int y = (unitBaseY[i] + offY) + offsetY[i];
                // Column 7 of eightTable times 3 indexes the record table, whose frame value is
                // 1-based.
                int idx = GameData.eightTable[gameState.equipIds[i]][7] * 3;
                int frame = equipRecords[idx] - 1;
                if(followed == i)
                {
                    spriteSheet.drawFrameSimple(4, frame, x, y, 0);
                    hudSprites[2].itemId = 181;
                    hudSprites[2].price = 6;
                    renderer.runActionsSimple(hudSprites[2]);
                    drawSpriteAt(hudSprites[2], x - 6, y - 6);
                } else
                {
                    // Unselected units are drawn through the colour-adjusted path set just before
                    // drawFrame.
                    SpriteCache.setColorAdjust(50, 50, 50);
                    spriteSheet.drawFrame(4, frame, x, y, 0, 4, 0);
                }
                drawNumberRaw(x + 20, y + 10, unitLevels[i], 3, 2);
                // This is the same flag bit that makes handleInput refuse the unit.
                if((unitFlags[i] & 1) != 0)
                {
                    Image img = spriteSheet.getImage(22);
                    graphics.drawImage(img, x, y);
                }
            }

            return;
        }
    }

    private void sortUnitsByKey()
    { // shell sort (gaps 3 and 1) of the first 7 entries by orderKeys, moving orderIds and orderValues along
        // Sorts ascending by key. Shell sort is not stable, so equal keys may come out in any
        // order. All three arrays need at least 7 entries.
        int i, j, k;
        int tmp;
        for (i = 3; i > 0; i >>= 1) {
            for (j = 0; j < i; j++) {
                for (k = j + i; k < 7; k += i) {
                    int m = k - i;
                    while (m >= j && orderKeys[m] > orderKeys[m + i]) {
                        tmp = orderIds[m]; orderIds[m] = orderIds[m + i]; orderIds[m + i] = tmp;
                        tmp = orderValues[m]; orderValues[m] = orderValues[m + i]; orderValues[m + i] = tmp;
                        tmp = orderKeys[m]; orderKeys[m] = orderKeys[m + i]; orderKeys[m + i] = tmp;
                        m -= i;
                    }
                }
            }
        }
    }

    private boolean updateStage()
    {
        switch(menuState) {
	        case 0: 
	            if(checkPendingExit())
	            {
	                soundPlayer.play(2, 0);
	                menuState = 30;
	            } else
	            {
	                // Without a pending exit, only the transition runs before the quest check.
	                effectPanel.setMode(14);
	                menuState = 15;
	            }
	            break;
	
	        case 15: 
	            if(effectPanel.isFinished())
	            {
	                // Column 1 is a 1-based quest text index, and 0 means no banner.
	                // drawStageTitle relies on this to subtract 1 safely.
	                if(GameData.twelveByteTable[bestLevel][1] > 0)
	                {
	                    gameState.lastAction = GameData.twelveByteTable[bestLevel][1];
	                    nokia20.FramePacer.startDelay(1500);
	                    menuState = 20;
	                } else
	                {
	                    menuState = 100;
	                }
	            }
	            break;
	
	        case 20: 
	            // The banner slides with a step that grows by 1 each frame, so it accelerates.
	            // menuTimers[1] is not reset before state 22, so the slide-out starts at the speed
	            // already reached.
	            menuTimers[0] -= menuTimers[1];
	            menuTimers[1]++;
	            if(menuTimers[0] <= 0)
	            {
	                menuTimers[0] = 0;
	                menuState = 21;
	                nokia20.FramePacer.startDelay(1500);
	            }
	            break;
	
	        case 21: 
	            if(!nokia20.FramePacer.isDelayActive())
	                menuState = 22;
	            break;
	
	        case 22: 
	            menuTimers[0] -= menuTimers[1];
	            menuTimers[1]++;
	            if(menuTimers[0] <= -nokia20.ScreenHelper.width)
	            {
	                menuTimers[0] = -nokia20.ScreenHelper.width;
	                menuState = 25;
	            }
	            break;
	
	        case 25: 
	            menuState = 100;
	            break;
	
	        case 30: 
	            // Called once before the transition starts.
	            handleMenuInput();
	            effectPanel.setMode(14);
	            menuState = 31;
	            break;
	
	        case 31: 
	            // Short-circuit: menu input is processed only after the transition has finished.
	            if(effectPanel.isFinished() && handleMenuInput())
	            {
	                effectPanel.setMode(15);
	                menuState = 32;
	            }
	            break;
	
	        case 32: 
	            if(effectPanel.isFinished())
	            {
	                effectPanel.setMode(14);
	                menuState = 15;
	            }
	            break;
	
	        // Returns true exactly once, and optionally registers a talk actor from column 9.
	        case 100: 
	            menuState = 110;
	            soundPlayer.play(11, 0);
	            if(GameData.twelveByteTable[bestLevel][9] > 0)
	                registerTalkActor(gameState.secondaryTask, GameData.twelveByteTable[bestLevel][9]);
	            return true;
        default:
        	break;
        }
        return false;
    }

    private void drawStageTitle()
    {
        // This range is checked first, so states 30..39 show panels rather than the banner.
        if(menuState >= 30 && menuState < 40)
        {
            paintPanels();
            return;
        }
        if(menuState >= 20 && menuState < 80)
        {
            int idx = GameData.twelveByteTable[bestLevel][1] - 1;
            int w = graphics.textWidth(GameData.questTexts[idx]);
            int x = ((nokia20.ScreenHelper.width - w) / 2 - 8);
            int y = (nokia20.ScreenHelper.height - 36) / 2;
            y -= 8;
            // menuTimers[0] shifts the frame and text together, so the banner slides as one piece.
            MessageBox.drawFrame(x + menuTimers[0], y, (w / 12 + 2), 3, 0, 15);
            graphics.drawText(GameData.questTexts[idx], x + menuTimers[0] + 10, y + 6, nokia20.ScreenHelper.rgb(253, 250, 5), nokia20.ScreenHelper.rgb(0, 0, 0));
        }
    }

    private synchronized void startThread()
    {
        // Every call starts another thread running this canvas.
        new Thread(this).start();
    }

}
