package DalneRex;

import nokia20.LzRecordStore;

final class ActionScriptRunner
{
    LzRecordStore resources;
    static Actor scratchActor = new Actor();
    static byte[] actionData;

    final void loadActions(LzRecordStore res)
    {
        this.resources = res;
        actionData = null;
        actionData = this.resources.readResource("/ACT.bin");
    }

    final boolean runActions(Item item, Actor actor)
    {
        try
        {
            byte[] data = actionData;
            if (item == null)
                return false;
            if (item.itemId == 0)
                return false;

            if (item.itemId != item.sold || item.price != item.bought)
            {
                int oldItemId = item.itemId;
                int oldPrice = item.price;
                resetState(item);
                item.itemId = oldItemId;
                item.price = oldPrice;
            }

            item.sold = item.itemId;
            item.bought = item.price;

            if (item.next != null)
                runActionsSimple(item.next);

            if (actor != null && (item.value & 4) != 0)
            {
                actor.attackBottom = 0;
                actor.attackRight = 0;
                actor.attackTop = 0;
                actor.attackLeft = 0;
                item.value &= ~4;  // 清除标志
            }


            if (item.effect == 0)
            {
                // 两级偏移表查找脚本起始位置
                int tableOffset = 2 + (LzRecordStore.toUnsignedShort(LzRecordStore.readShort(data, 0)) << 1)
                        + LzRecordStore.toUnsignedShort(LzRecordStore.readShort(data, 2 + (item.itemId << 1)));
                item.effect = tableOffset
                        + LzRecordStore.toUnsignedShort(LzRecordStore.readShort(data, tableOffset + (item.price << 1)));
                if (item.effect == 0)
                {
                    item.maxDurability = 0;
                    return false;
                }
                item.maxDurability = 0; //  是指令偏移量
            }

            if (item.flagB > 0)
            {
                item.flagB--;   //  等待循环
                return true;
            }

            boolean continueLoop = true;
            while (continueLoop)
            {
                byte opcode = data[item.effect + item.maxDurability];  // 读取 1 字节操作码

                //  物品动作脚本解释器
                if (opcode == 119)  // 'w'
                {
                    item.flagB = item.flagA;            // 重置 flagB
                    item.maxDurability = 0;             // 重置指令指针
                    continueLoop = false;               // 结束本次运行
                }
                else if (opcode == 113)  // 'q'
                {
                    item.flagB--;
                    if (item.flagB <= 0)
                    {
                        item.flagB = item.flagA;
                        item.value |= 1;
                        continueLoop = false;
                    }
                }
                else if (opcode == 112)  // 'p'
                {
                    item.flagB = item.flagA;
                    item.price = data[item.effect + item.maxDurability + 2];
                    item.maxDurability = 0;
                    item.value |= 1;
                    continueLoop = false;
                }
                else
                {
                    short param;
                    switch (opcode)
                    {
                        case 3:
                            param = LzRecordStore.readShort(data, item.effect + item.maxDurability + 2);
                            item.requiredLevel = (short) param;
                            param = (short) LzRecordStore.toUnsignedByte(data[item.effect + item.maxDurability + 4]);
                            item.level = (short) param;
                            param = (short) LzRecordStore.toUnsignedByte(data[item.effect + item.maxDurability + 5]);
                            item.bonusSpeed = (short) param;
                            item.maxDurability += 6;
                            break;
                        case 4:
                            byte flagValue = data[item.effect + item.maxDurability + 2];
                            item.flagE = flagValue;
                            item.maxDurability += 3;
                            break;
                        case 5:
                            byte waitValue = data[item.effect + item.maxDurability + 2];
                            item.flagA = waitValue;
                            item.flagB = item.flagA;
                            item.maxDurability += 3;
                            break;
                        case 6:
                            param = (short) data[item.effect + item.maxDurability + 2];
                            item.iconId = (short) param;
                            param = (short) data[item.effect + item.maxDurability + 3];
                            item.spriteId = (short) param;
                            item.maxDurability += 4;
                            break;
                        case 7:
                            param = (short) LzRecordStore.toUnsignedByte(data[item.effect + item.maxDurability + 4]);
                            item.level = (short) param;
                            param = (short) LzRecordStore.toUnsignedByte(data[item.effect + item.maxDurability + 5]);
                            item.bonusSpeed = (short) param;
                            item.maxDurability += 6;
                            break;
                        case 8:
                            if (actor != null)
                            {
                                actor.boxLeft = data[item.effect + item.maxDurability + 2];    // 偏移 +2
                                actor.boxTop = data[item.effect + item.maxDurability + 3];   // 偏移 +3
                                actor.boxRight = data[item.effect + item.maxDurability + 4];     // 偏移 +4
                                actor.boxBottom = data[item.effect + item.maxDurability + 5];  // 偏移 +5
                                item.value |= 2;
                                if (actor.boxLeft == 0 && actor.boxTop == 0 && actor.boxRight == 0 && actor.boxBottom == 0)
                                    actor.statusFlags |= 128;
                                else
                                    actor.statusFlags &= -129;
                            }
                            item.maxDurability += 6;
                            break;
                        case 9:
                            if (actor != null)
                            {
                                actor.attackLeft = data[item.effect + item.maxDurability + 2];
                                actor.attackTop = data[item.effect + item.maxDurability + 3];
                                actor.attackRight = data[item.effect + item.maxDurability + 4];
                                actor.attackBottom = data[item.effect + item.maxDurability + 5];
                                item.value |= 4;
                            }
                            item.maxDurability += 6;
                            break;
                        case 10:
                            if (actor != null)
                            {
                                actor.depthLeft = data[item.effect + item.maxDurability + 2];
                                actor.depthTop = data[item.effect + item.maxDurability + 3];
                                actor.depthRight = data[item.effect + item.maxDurability + 4];
                                actor.depthBottom = data[item.effect + item.maxDurability + 5];
                                item.value |= 8;
                            }
                            item.maxDurability += 6;
                            break;
                        case 11:
                            param = (short) (LzRecordStore.toUnsignedByte(data[item.effect + item.maxDurability + 2]) + 1000);
                            item.requiredLevel = (short) param;
                            param = (short) LzRecordStore.toUnsignedByte(data[item.effect + item.maxDurability + 3]);
                            item.level = (short) param;
                            param = (short) LzRecordStore.toUnsignedByte(data[item.effect + item.maxDurability + 4]);
                            item.bonusSpeed = (short) param;
                            item.maxDurability += 5;
                            break;
                        case 15:  //   0x0F 子物品/附加效果
                            if (item.next == null)
                            {
                                item.next = new Item();
                                item.next.itemId = LzRecordStore.toUnsignedByte(data[item.effect + item.maxDurability + 2]);
                                item.next.price = data[item.effect + item.maxDurability + 3];
                                runActionsSimple(item.next);
                                item.next.weight += data[item.effect + item.maxDurability + 4];
                                item.next.durability += data[item.effect + item.maxDurability + 5];
                            }
                            item.maxDurability += 6;
                            break;
                        case 20:
                            item.bonusAttack &= ~2;
                            item.maxDurability += 2;
                            break;
                        case 21:
                            item.bonusAttack |= 2;
                            item.maxDurability += 2;
                            break;
                        case 31:
                            item.value |= 32;
                            item.maxDurability += 2;
                            break;
                        case 32:
                            item.value |= 64;
                            item.maxDurability += 2;
                            break;
                        case 33:
                            item.value |= 128;
                            param = (short) data[item.effect + item.maxDurability + 2];
                            item.flagC = (byte) param;
                            param = (short) data[item.effect + item.maxDurability + 3];
                            item.flagD = (byte) param;
                            item.maxDurability += 4;
                            break;
                        case 34:
                            item.value |= 16;
                            item.maxDurability += 2;
                            break;
                        case 42:
                            if (data[item.effect + item.maxDurability + 2] != 0)
                                item.value |= 256;
                            else
                                item.value &= -257;
                            item.maxDurability += 3;
                            break;
                        case 43:
                            item.value |= 512;
                            item.extraParam = data[item.effect + item.maxDurability + 2];
                            item.maxDurability += 3;
                            break;
                        case 44:
                            item.value &= -6145;
                            if (data[item.effect + item.maxDurability + 2] != 1)
                                if (data[item.effect + item.maxDurability + 2] == 2)
                                    item.value |= 4096;
                                else
                                    item.value &= -2049;
                            else
                                item.value |= 2048;
                            item.kind = data[item.effect + item.maxDurability + 3];
                            item.maxDurability += 4;
                            break;
                        case 47:
                            if (actor != null)
                                if (data[item.effect + item.maxDurability + 2] != 0)
                                    actor.renderFlags |= 512;
                                else
                                    actor.renderFlags &= -513;
                            item.maxDurability += 3;
                            break;
                        case 48:
                            if (data[item.effect + item.maxDurability + 2] != 0)
                                item.value &= -268435457;
                            else
                                item.value |= 268435456;
                            item.maxDurability += 3;
                            break;
                        case 50:
                            if (actor != null)
                            {
                                if ((actor.mutateFlags & 268435456) == 0)
                                {
                                    actor.groundY = actor.y;
                                    actor.mutateFlags |= 268435456;
                                }
                                actor.y += data[item.effect + item.maxDurability + 2];
                            }
                            item.maxDurability += 3;
                            break;
                        case 51:
                            if (actor != null)
                            {
                                actor.y = actor.groundY;
                                actor.mutateFlags &= -268435457;
                            }
                            item.maxDurability += 2;
                            break;
                        case 127:  // 0x7F
                            item.flagB = item.flagA;
                            item.maxDurability += 2;
                            continueLoop = false;
                            break;
                        default:
                            break;
                    }
                }
            }
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return true;
        }
    }

    final boolean runActionsWithState(Item item, SavedState savedState)
    {
        boolean usingSaved = false;
        if (savedState != null)
        {
            scratchActor.boxLeft = savedState.savedLeft;
            scratchActor.boxTop = savedState.savedTop;
            scratchActor.boxRight = savedState.savedRight;
            scratchActor.boxBottom = savedState.savedBottom;
            usingSaved = true;
        }

        boolean result = runActions(item, scratchActor);

        if (usingSaved == true)
        {
            if ((item.value & 2) != 0)
            {
                savedState.savedLeft = scratchActor.boxLeft;
                savedState.savedTop = scratchActor.boxTop;
                savedState.savedRight = scratchActor.boxRight;
                savedState.savedBottom = scratchActor.boxBottom;
            }
        }
        return result;
    }

    final boolean runActionsSimple(Item item)
    {
        return runActions(item, null);
    }

    static void resetState(Item item)
    {
        item.itemId = 0;
        item.price = 0;
        item.bonusAttack = 0;
        item.value = 0;
        item.requiredLevel = 0;
        item.flagE = 0;
        item.level = 0;
        item.bonusSpeed = 0;
        item.iconId = 0;
        item.spriteId = 0;
        item.weight = 0;
        item.durability = 0;
        item.flagA = 0;
        item.flagB = 0;
        item.sold = 0;
        item.bought = 0;
        item.effect = 0;
        item.maxDurability = 0;
        item.next = null;
    }
}
