package DalneRex;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    int pendingAction;
    public static final int MAX_STAGE_LEVEL;
    static final byte[] SIN_256;
    int bonusTimer;
    int lastKey2;
    static byte[] buffer;
    int frameCounter;
    static int randomSeed;
    static int battleTurn;
    String chartName;
    int tileWidth;
    int tileHeight;
    static int[] menuCounts;
    static Renderer renderer;
    static Graphics2 spriteSheet;
    static LayerGrid camera;
    static int bestLevel;
    static nokia20.ScreenHelper graphics;
    static nokia20.SoundPlayer soundPlayer;
    static nokia20.LzRecordStore recordStore = new nokia20.LzRecordStore();
    Engine engine;
    static Effect[] effects;
    static int effectCount;
    /**
     * Row count for the parallel effectIds, effectTimers, effectFrame and effectKind arrays.
     */
    static int effectCapacity;
    static int[] effectIds;
    static int[] effectTimers;
    static int[] effectFrame;
    static int[] effectKind;
    static int effectLimit;
    static GameState gameState;
    static Actor[] actors;
    static int actorCount;
    Attachment[] attachments;
    byte[] script;
    public static int frameTick;
    public boolean gameOver;
    public boolean autoFlag;
    int cameraTarget;
    Actor[] partyUnits;

    /**
     * repaint only queues a paint, so frameTick may advance before that frame is drawn.
     */
    private void advanceTick() {
        this.repaint();
        ++frameTick;
    }

    /**
     * Stage 0 creates and initializes the engine once. Stage 1 waits for Engine.flags bit 1 and,
     * if bit 2 is also set, sets autoFlag and gameOver. Engine.update runs on every call once the
     * engine exists, including the call that created it.
     */
    private void updateLoading2() {
        switch (this.lastKey2) {
            case 0: {
                this.engine = new Engine();
                Engine.init();
                soundPlayer.play(19, 1);
                this.lastKey2 = 1;
                break;
            }
            case 1: {
                if ((Engine.flags & 1) == 0) break;
                if ((Engine.flags & 2) != 0) {
                    this.autoFlag = true;
                    this.gameOver = true;
                }
                ++this.lastKey2;
                break;
            }
        }
        if (this.engine != null) {
            Engine.update(graphics, spriteSheet);
        }
    }

    private static int resetActorTimer(Actor a, int value) {
        a.armor = value;
        a.tickCount = 0;
        return value;
    }

    /**
     * Shell sort with halving gaps into ascending depth. It is not stable, so equal depths may
     * swap draw order; counts below 2 leave the array unchanged.
     */
    private static void sortSpritesByDepth(Animation[] items, int count) {
        int gap = count >> 1;
        while (gap > 0) {
            for (int i = gap; i < count; ++i) {
                int j = i - gap;
                while (j >= 0 && items[j].depth > items[j + gap].depth) {
                    Animation a = items[j];
                    items[j] = items[j + gap];
                    items[j + gap] = a;
                    j -= gap;
                }
            }
            gap >>= 1;
        }
    }

    /**
     * Same shell sort, descending by values; ids is swapped in step so each id stays paired with
     * its value.
     */
    private static void sortPairsDescending(int[] ids, int[] values, int count) {
        int gap = count >> 1;
        while (gap > 0) {
            for (int i = gap; i < count; ++i) {
                int j = i - gap;
                while (j >= 0 && values[j] < values[j + gap]) {
                    int v = values[j];
                    values[j] = values[j + gap];
                    values[j + gap] = v;
                    int d = ids[j];
                    ids[j] = ids[j + gap];
                    ids[j + gap] = d;
                    j -= gap;
                }
            }
            gap >>= 1;
        }
    }

    /**
     * Null effects and effects past the array's length are dropped without notice.
     */
    private static void addEffect(Effect e) {
        if (e == null) {
            return;
        }
        if (effectCount >= effects.length) {
            return;
        }
        effects[effectCount] = e;
        ++effectCount;
    }

    /**
     * Each particle's box is centred on its sprite. accelX and accelY are cast through byte, so
     * only values in -128..127 keep their sign.
     */
    private void spawnParticles(Actor owner, int x, int y, int life, int burst, int tile) {
        for (int i = 0; i < burst; ++i) {
            Effect e = new Effect();
            e.sprite = new Animation();
            e.sprite.spriteId = 148;
            e.sprite.variant = 0;
            renderer.addAnimation(e.sprite);
            e.posX = x + GameCanvas.randomModulo(10);
            e.posY = y + GameCanvas.randomModulo(10);
            e.velY = -16;
            e.accelX = (short) (byte) GameCanvas.randomModulo(8);
            int jitter = randomBelow(8);
            e.accelY = (short) (byte) (4 + jitter);
            e.life = life + randomBelow(4);
            e.boxLeft = (byte) (-(e.sprite.width >> 1));
            e.boxTop = (byte) (-(e.sprite.height >> 1));
            e.boxRight = (byte) (e.sprite.width >> 1);
            e.boxBottom = (byte) (e.sprite.height >> 1);
            e.flags = 2;
            e.tile = (byte) tile;
            e.owner = owner;
            GameCanvas.addEffect(e);
        }
    }

    /**
     * Copies record number level into target. A level above the count leaves target unchanged; a
     * level equal to the count is still read.
     */
    private static void loadActorData(Actor target, int level) {
        byte[] table = DataTables.dataBytes;
        int i = DataTables.dataPos;
        int count = nokia20.LzRecordStore.toUnsignedByte(table[i + 2]);
        // The count byte sits at dataPos+2; with the 3-byte header and 2 more bytes, level 2
        // starts at dataPos+3+2+78 = dataPos+83.
        i += 3;
        if (level > count) {
            return;
        }
        // each record is 39 bytes, after a 2-byte header
        i += level * 39 + 2;
        int v = target.defense = target.spawnDelay = nokia20.LzRecordStore.readShort(table, i + 0);
        v = target.hitHeight = nokia20.LzRecordStore.readShort(table, i + 2);
        v = target.boundHeight = nokia20.LzRecordStore.readShort(table, i + 4);
        v = target.nextFrame = nokia20.LzRecordStore.readShort(table, i + 6);
        v = target.dirX = table[i + 8];
        target.dirY = 0;
        v = target.boundWidth = table[i + 9];
        byte cooldown;
        if ((cooldown = table[i + 11]) > 0) {
            target.cooldown = cooldown;
        }
        v = target.currentFrame = table[i + 15];
        // At most three frames are read: offsets 16 to 36 hold three attack bytes, three defend
        // bytes and three 5-byte entries inside the 39-byte record.
        if (target.currentFrame > 3) {
            target.currentFrame = 3;
        }
        for (int j = 0; j < target.currentFrame; ++j) {
            target.attackFrames[j] = table[i + 16 + j];
            target.defendFrames[j] = table[i + 19 + j];
            target.frames[j] = null;
            target.frames[j] = new byte[5];
            target.frames[j][0] = table[i + 22 + j * 5];
            target.frames[j][1] = table[i + 23 + j * 5];
            target.frames[j][2] = table[i + 24 + j * 5];
            target.frames[j][3] = table[i + 25 + j * 5];
            target.frames[j][4] = table[i + 26 + j * 5];
        }
        // These checks run in order, so when several flags are set the last match decides lifetime
        // and cooldown, replacing the cooldown from byte 11.
        if ((target.renderFlags & 0x80) != 0) {
            target.statusFlags |= 0x10;
            target.mirror = 1;
            target.lifetime = 20;
            target.cooldown = 2;
        }
        if ((target.mutateFlags & 8) != 0) {
            target.statusFlags |= 0x10;
            target.mirror = 1;
            target.lifetime = 21;
            target.cooldown = 3;
        }
        if ((target.mutateFlags & 16) != 0) {
            target.statusFlags |= 0x10;
            target.mirror = 1;
            target.lifetime = 22;
            target.cooldown = 2;
        }
    }

    /**
     * Raises each of the four bests in menuCounts that the current run beats and returns how many
     * changed, 0 to 4. Ties do not count.
     */
    private static int updateRecords() {
        int changed = 0;
        int timeValue = 0;
        // spareBytes 2, 1 and 0 are hours, minutes and seconds: 1, 2 and 3 give 3723.
        timeValue = gameState.spareBytes[2] * 60 * 60 + gameState.spareBytes[1] * 60 + gameState.spareBytes[0];
        if (bestLevel > menuCounts[0]) {
            menuCounts[0] = bestLevel;
            ++changed;
        }
        if (timeValue > menuCounts[1]) {
            menuCounts[1] = timeValue;
            ++changed;
        }
        if (gameState.visibleRows > menuCounts[2]) {
            menuCounts[2] = gameState.visibleRows;
            ++changed;
        }
        if (gameState.orderTotal > menuCounts[3]) {
            menuCounts[3] = gameState.orderTotal;
            ++changed;
        }
        return changed;
    }

    /**
     * Changes the effect addProjectile just appended at effects[effectCount - 1]. savedRight bit 0
     * picks the direction: clear moves right, set moves left, one pixel a call.
     */
    private void addHitEffect(Actor owner) {
        int tile = 0;
        tile = (owner.savedRight & 1) == 0 ? 0 : 1;
        this.addProjectile(owner, 147, tile, 0, owner.healTimer, owner.counter);
        if (tile == 0) {
            GameCanvas.effects[effectCount - 1].velX = 8;
        } else {
            GameCanvas.effects[effectCount - 1].velX = -8;
        }
        GameCanvas.effects[effectCount - 1].velY = 2;
    }

    private void addHitEffectAt(int right, int sx, int sy) {
        int tile = 0;
        tile = (right & 1) == 0 ? 0 : 1;
        this.addProjectile(null, 147, tile, 0, sx, sy);
        if (tile == 0) {
            GameCanvas.effects[effectCount - 1].velX = 8;
        } else {
            GameCanvas.effects[effectCount - 1].velX = -8;
        }
        GameCanvas.effects[effectCount - 1].velY = 2;
    }

    /**
     * owner must be non-null. Bytes 13 to 16 get render flag 0x40 and, when owner has mutate flag
     * 1, mutate flag 1. The cooldown, clamped at 0, is stored in mirror after createActor,
     * replacing the 2 that flag 0x40 puts there.
     */
    private int addProjectileEntry(Actor owner, int targetX, int targetY, int dir, int cooldown, int tile) {
        byte[] entry = new byte[]{90, 0, 0, 0, 0, (byte) tile, 0, 0, 16, 1, 0, 0, 0, 0, 0, 0, 0};
        int v = 64;
        if ((owner.mutateFlags & 1) != 0) {
            v = 64 | 0x10000;
        }
        nokia20.LzRecordStore.writeInt(v, entry, 13);
        // Division truncates; createActor recentres the actor in that tile.
        entry[2] = (byte) (targetX / this.tileWidth);
        entry[3] = (byte) (targetY / this.tileHeight);
        entry[4] = (byte) dir;
        int index = this.createActor(entry, 0);
        if (cooldown <= 0) {
            cooldown = 0;
        }
        actors[index].mirror = (byte) cooldown;
        return index;
    }

    /**
     * Unlike addProjectileEntry, owner may be null. Byte 6 of 120 sets both offsetX and offsetY.
     */
    private int addEntityEntry(Actor owner, int id, int targetX, int targetY) {
        byte[] entry = new byte[]{0, 0, 0, 0, 0, 21, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int v = 0;
        v = 8;
        if (owner != null && (owner.mutateFlags & 1) != 0) {
            v |= 0x10000;
        }
        nokia20.LzRecordStore.writeInt(v, entry, 13);
        entry[0] = 80;
        entry[1] = (byte) id;
        entry[2] = (byte) (targetX / this.tileWidth);
        entry[3] = (byte) (targetY / this.tileHeight);
        entry[5] = (byte) DataTables.eightTable[id][5];
        entry[6] = 120;
        int index = this.createActor(entry, 0);
        return index;
    }

    /**
     * Appends one row to the parallel effectIds, effectFrame, effectTimers and effectKind arrays;
     * effectCapacity is the row count. Returns the row, or -1 when full.
     */
    private static int addEntry(int id, int frame, int timer, int kind) {
        if (effectCapacity >= effectIds.length) {
            return -1;
        }
        effectIds[effectCapacity] = id;
        effectFrame[effectCapacity] = frame;
        effectTimers[effectCapacity] = timer;
        effectKind[effectCapacity] = kind;
        ++effectCapacity;
        return effectCapacity - 1;
    }

    /**
     * Reads the 18-byte entry for slot from the table of the current bestLevel. A positive level
     * overrides byte 9, which createActor stores in angle.
     */
    private int addSpriteEntry(int slot, int level, int targetX, int targetY, int dir) {
        byte[] entry = new byte[18];
        readRecord(DataTables.rowInfo[bestLevel][5], slot, entry);
        entry[2] = (byte) (targetX / this.tileWidth);
        entry[3] = (byte) (targetY / this.tileHeight);
        entry[4] = (byte) dir;
        if (level > 0) {
            entry[9] = (byte) level;
        }
        int index = this.createActor(entry, 0);
        return index;
    }

    /**
     * Advances a running scroll by 16 pixels per call and, when level is nonzero, starts a new
     * one. turnsLeft picks the direction: 1 moves right, 0 moves left, any other value ends the
     * scroll at once.
     */
    private void updateCameraScroll(int level, int direction) {
        int blocked;
        Actor catched = gameState.secondaryTask;
        if (gameState.battles != 0) {
            blocked = 1;
            // The scroll waits while any actor with lastFrame 200 or more and render flag 2
            // remains.
            for (int i = 0; i < actorCount; ++i) {
                if (actors[i].lastFrame < 200 || (actors[i].renderFlags & 2) == 0) continue;
                blocked = 0;
                break;
            }
            if (blocked != 0) {
                blocked = 0;
                if (gameState.turnsLeft == 1) {
                    gameState.bodyId = 1;
                    this.cameraTarget += 16;
                    if (this.cameraTarget > camera.mapWidthPx) {
                        this.cameraTarget = camera.mapWidthPx;
                        blocked = 1;
                    }
                    this.setScrollBounds(camera.cameraX, camera.boundMinY, this.cameraTarget, camera.mapHeightPx);
                } else if (gameState.turnsLeft == 0) {
                    gameState.bodyId = 0;
                    this.cameraTarget -= 16;
                    if (this.cameraTarget < camera.boundMinX) {
                        this.cameraTarget = camera.boundMinX;
                        blocked = 1;
                    }
                    this.setScrollBounds(this.cameraTarget, camera.boundMinY, camera.cameraX + nokia20.ScreenHelper.tileSize, camera.mapHeightPx);
                } else {
                    gameState.bodyId = -1;
                    blocked = 1;
                }
                // Reaching a map edge or an unknown direction ends the scroll and resets battles
                // and turnsLeft.
                if (blocked == 1) {
                    gameState.battles = 0;
                    gameState.turnsLeft = 0;
                    gameState.faceId = 20;
                }
            }
        }
        if (level != 0) {
            loadSpriteData(Math.abs(level) + 120, true);
            // catched was read before the scroll step and must be non-null whenever level is
            // nonzero.
            camera.setTile(catched.healTimer, 0, 0);
            // Bounds are locked two tiles ahead only when no scroll is running, so a new level
            // during a scroll keeps the current target.
            if (gameState.battles == 0) {
                if (direction == 1) {
                    this.setScrollBounds(camera.cameraX, camera.boundMinY, camera.cameraX + (nokia20.ScreenHelper.tileSize << 1), camera.mapHeightPx);
                    this.cameraTarget = camera.cameraX + (nokia20.ScreenHelper.tileSize << 1);
                } else if (direction == 0) {
                    this.setScrollBounds(camera.cameraX - (nokia20.ScreenHelper.tileSize << 1), camera.boundMinY, camera.cameraX + (nokia20.ScreenHelper.tileSize << 1), camera.mapHeightPx);
                    this.cameraTarget = camera.cameraX - (nokia20.ScreenHelper.tileSize << 1);
                }
            }
            gameState.battles = level;
            gameState.turnsLeft = direction;
        }
    }

    private void spawnSparks(Actor owner, int burst, int tile) {
        for (int i = 0; i < burst; ++i) {
            Effect spark = new Effect();
            spark.sprite = new Animation();
            spark.sprite.spriteId = 166;
            spark.sprite.variant = 0;
            renderer.addAnimation(spark.sprite);
            spark.posX = camera.cameraX + (nokia20.ScreenHelper.tileSize >> 1) + GameCanvas.randomModulo(nokia20.ScreenHelper.tileSize >> 1);
            // Sparks start 64 pixels above the camera and fall 16 pixels a call before
            // acceleration.
            spark.posY = camera.cameraY - 64;
            spark.velY = 128;
            spark.accelX = 0;
            int jitter = randomBelow(8);
            spark.accelY = (short) (byte) (8 + jitter);
            jitter = randomBelow(6);
            spark.life = 6 + jitter;
            spark.landX = spark.posX;
            spark.landY = spark.posY;
            // precompute where the spark lands when its life runs out
            int vy = spark.velY;
            // With velY 128, accelY 8 and life 6 the steps are 17, 18, 19, 20, 21 and 22 pixels,
            // so landY ends 117 pixels below posY.
            for (int f = 0; f < spark.life; ++f) {
                vy += spark.accelY;
                spark.landY += vy >> 3;
            }
            spark.boxLeft = (byte) (-(spark.sprite.width >> 1));
            spark.boxTop = (byte) (-(spark.sprite.height >> 1));
            spark.boxRight = (byte) (spark.sprite.width >> 1);
            spark.boxBottom = (byte) (spark.sprite.height >> 1);
            // Flags 0x2E0 include 0x80, so when the spark dies its tail in next joins the effect
            // list.
            spark.flags = 736;
            spark.owner = owner;
            spark.tile = (byte) tile;
            Effect tail = new Effect();
            tail.sprite = new Animation();
            tail.sprite.spriteId = 166;
            tail.sprite.variant = 2;
            renderer.addAnimation(tail.sprite);
            tail.life = 8;
            tail.velY = 0;
            tail.accelY = 0;
            tail.boxLeft = (byte) (-(tail.sprite.width >> 1));
            tail.boxTop = (byte) (-(tail.sprite.height >> 1));
            tail.boxRight = (byte) (tail.sprite.width >> 1);
            tail.boxBottom = (byte) (tail.sprite.height >> 1);
            // Flags 0x822 include 0x800, so the tail is moved to the spark's last position when it
            // is chained in.
            tail.flags = 2082;
            tail.owner = spark.owner;
            tail.tile = (byte) tile;
            spark.next = tail;
            GameCanvas.addEffect(spark);
        }
    }

    /**
     * Builds an actor from an entry and appends it to actors. Returns its index, or -1 when data
     * is null, 256 actors exist, or the entry only places a map tile. Mode 1 reads tile bytes as
     * signed and offsets x by gameState.secondaryTask.healTimer; other modes read them as 0 to
     * 255.
     */
    private int createActor(byte[] data, int mode) {
        if (data == null) {
            return -1;
        }
        if (actorCount >= 256) {
            return -1;
        }
        short tx = 0;
        short ty = 0;
        // Positions are tile centres: tile 3 with tileWidth 16 gives 3*16+8 = 56.
        if (mode == 1) {
            tx = (short) (data[2] * this.tileWidth + this.tileWidth / 2);
            ty = (short) (data[3] * this.tileHeight + this.tileHeight / 2);
        } else {
            tx = (short) (nokia20.LzRecordStore.toUnsignedByte(data[2]) * this.tileWidth + this.tileWidth / 2);
            ty = (short) (nokia20.LzRecordStore.toUnsignedByte(data[3]) * this.tileHeight + this.tileHeight / 2);
        }
        // flag 0x20 marks a map tile instead of an actor
        if ((nokia20.LzRecordStore.readShort(data, 13) & 0x20) != 0) {
            if (data[1] > 0) {
                camera.setTile(tx, data[1], data[4]);
            }
            return -1;
        }
        if (mode == 1) {
            tx += gameState.secondaryTask.healTimer;
        }
        // The slot at actorCount may still hold an older actor; its unit slots are cleared before
        // it is replaced.
        if (GameCanvas.actors[GameCanvas.actorCount] != null) {
            clearUnitSlots(GameCanvas.actors[GameCanvas.actorCount]);
        }
        Actor actor = new Actor();
        actor.currentAction = new Animation();
        Renderer.initAnimation(actor.currentAction);
        actor.lastFrame = (short) nokia20.LzRecordStore.toUnsignedByte(data[0]);
        actor.waitTicks = (short) nokia20.LzRecordStore.toUnsignedByte(data[1]);
        actor.currentAction.spriteId = nokia20.LzRecordStore.toUnsignedByte(data[5]);
        actor.currentAction.variant = 0;
        actor.healTimer = tx;
        actor.buffTimer = tx;
        actor.counter = ty;
        actor.debuffTimer = ty;
        actor.state = actor.paletteIndex = (byte) (data[7] / 1);
        actor.shield = data[8];
        actor.angle = (short) nokia20.LzRecordStore.toUnsignedByte(data[9]);
        actor.moveSpeed = (short) nokia20.LzRecordStore.toUnsignedByte(data[10]);
        actor.keyState[0] = data[11];
        actor.keyState[1] = data[12];
        // low 16 bits hold the render flags, high 16 bits the mutate flags
        int v = nokia20.LzRecordStore.readInt(data, 13);
        actor.renderFlags = v & 0xFFFF;
        // The shift is arithmetic, so 0x10040 splits into renderFlags 0x40 and mutateFlags 1, and
        // a set bit 31 gives negative mutateFlags.
        actor.mutateFlags = (v & ~0xFFFF) >> 16;
        actor.offsetX = (actor.offsetY = (short) nokia20.LzRecordStore.toUnsignedByte(data[6]));
        actor.attackType = (actor.savedRight = data[4]);
        if ((actor.renderFlags & 0xC) != 0) {
            if ((actor.mutateFlags & 1) == 0) {
                actor.currentAction.variant = 0;
            } else {
                actor.currentAction.variant = 1;
            }
        } else {
            Animation animation = actor.currentAction;
            animation.variant += actor.savedRight & 1;
        }
        renderer.attachAnimation(actor.currentAction, actor);
        // These are filled from the sprite size only when all four are still zero, so nonzero
        // values set earlier are kept.
        if (actor.boundLeft == 0 && actor.boundRight == 0 && actor.boundTop == 0 && actor.boundBottom == 0) {
            actor.boundLeft = (byte) (-(actor.currentAction.width >> 1));
            actor.boundRight = (byte) (-actor.currentAction.height);
            actor.boundTop = (byte) (actor.currentAction.width >> 1);
            actor.boundBottom = 0;
        }
        if (actor.faceDir == 0 && actor.hitFlags == 0 && actor.hitGroup == 0 && actor.guard == 0) {
            actor.faceDir = (byte) (-(actor.currentAction.width >> 1));
            actor.hitFlags = (byte) (-(actor.currentAction.height / 3));
            actor.hitGroup = (byte) (actor.currentAction.width >> 1);
            actor.guard = 0;
        }
        if (actor.waitTicks != 0) {
            if ((actor.renderFlags & 0x10) != 0) {
                byte[] table = DataTables.dataBytes;
                int i = DataTables.dataBase;
                int count = nokia20.LzRecordStore.toUnsignedByte(table[i + 2]);
                i += 3;
                // Records are 6 bytes after a 3-byte header and 2 more bytes, so waitTicks 4
                // starts at dataBase+29. Indices above the count byte leave the bounds unchanged.
                if (actor.waitTicks <= count) {
                    i += actor.waitTicks * 6 + 2;
                    int v1 = actor.boundLeft = table[i + 0];
                    v1 = actor.boundRight = table[i + 1];
                    v1 = actor.boundTop = table[i + 2];
                    v1 = actor.boundBottom = table[i + 3];
                }
            } else if ((actor.renderFlags & 3) != 0 || (actor.mutateFlags & 4) != 0) {
                GameCanvas.loadActorData(actor, actor.waitTicks);
            }
        }
        // Runs after loadActorData, so this cooldown replaces any value read from the record.
        if ((actor.renderFlags & 0x40) != 0) {
            actor.mirror = 2;
            actor.cooldown = 2;
            if (actor.currentAction.spriteId == 21) {
                actor.cooldown = 3;
            }
        }
        // The actor with render flag 1 becomes gameState.secondaryTask, whose healTimer later
        // offsets mode-1 entries.
        if ((actor.renderFlags & 1) != 0) {
            short[] info = DataTables.readShortRecord(GameCanvas.recordStore, gameState.orderDone, 1);
            gameState.secondaryTask = actor;
            actor.frameCursor = 0;
            actor.frameLimit = info[3];
            actor.hitTop = (actor.hitLeft = (byte) info[4]);
            if (gameState.home <= 1) {
                gameState.birthMonth = (byte) info[5];
                gameState.leader = (byte) info[6];
            }
            gameState.secondaryTask = actor;
        } else {
            actor.posX = 0;
            actor.posY = 0;
            actor.velY = 0;
            actor.velX = 0;
        }
        actors[actorCount] = actor;
        ++actorCount;
        return actorCount - 1;
    }

    /**
     * Clamps frameCursor to 0..frameLimit; the upper check runs last, so a negative frameLimit
     * wins.
     */
    private static void adjustFrame(Actor a, int delta) {
        a.frameCursor += delta;
        if (a.frameCursor < 0) {
            a.frameCursor = 0;
        }
        if (a.frameCursor >= a.frameLimit) {
            a.frameCursor = a.frameLimit;
        }
    }

    /**
     * Placed 4 pixels above the top of the owner's sprite, with zero velocity.
     */
    private void addDustEffect(Actor owner) {
        Effect e = new Effect();
        e.owner = null;
        e.sprite = new Animation();
        e.sprite.spriteId = 141;
        e.sprite.variant = owner.savedRight & 1;
        e.posX = owner.healTimer;
        e.posY = owner.counter - owner.currentAction.height - 4;
        e.velX = 0;
        e.velY = 0;
        e.life = 3;
        GameCanvas.addEffect(e);
    }

    /**
     * Style 0 adds sprite 143 and, with withImpact, sprite 150 with tile set to twice the value
     * from randomBelow(3). Style 1 adds sprite 145, and other styles add nothing.
     */
    private void queueAttackEffect(Actor owner, int targetX, int targetY, int style, boolean withImpact) {
        int tile = 0;
        if (style == 0) {
            this.addProjectile(null, 143, tile, 10, targetX, targetY);
            if (withImpact) {
                tile = GameCanvas.randomBelow(3);
                this.addProjectile(owner, 150, tile * 2, 11, targetX, targetY);
            }
        } else if (style == 1) {
            this.addProjectile(null, 145, tile, 10, targetX, targetY);
        }
    }

    /**
     * Clamps spawnDelay to 0..defense; the upper check runs last, so a negative defense wins.
     */
    private static void adjustHeight(Actor actor, int delta) {
        actor.spawnDelay += delta;
        if (actor.spawnDelay < 0) {
            actor.spawnDelay = 0;
        }
        if (actor.spawnDelay >= actor.defense) {
            actor.spawnDelay = actor.defense;
        }
    }

    /**
     * gameState.father is both the next skillGrid row and a running total advanced by amount, so
     * an amount above 1 leaves rows unused. Nothing is written once it reaches 99.
     */
    private static int addItemRecord(int itemType, int amount) {
        if (gameState.father >= 99) {
            return -1;
        }
        int slot = gameState.father;
        int s = slot;
        gameState.skillGrid[s][0] = itemType;
        gameState.skillGrid[s][1] = DataTables.eightTable[itemType][0];
        gameState.skillGrid[s][2] = amount;
        gameState.father += amount;
        return 0;
    }

    /**
     * Values of 1000 or more go to orderTotal, smaller ones to gold.
     */
    private static void addScore(int v) {
        if (v >= 1000) {
            gameState.orderTotal += v;
            return;
        }
        gameState.gold += v;
    }

    /**
     * Copies the fields into a snapshot so later changes to anim leave the attachment unchanged;
     * source still points to anim. Depth and layer both zero add nothing. The highest free index
     * from 127 down is used, and a full array drops it.
     */
    private void addSlot(Animation anim, int depth, int layer) {
        if (depth == 0 && layer == 0) {
            return;
        }
        Attachment a = new Attachment();
        a.snapshot = new Animation();
        a.source = anim;
        a.snapshot.spriteId = anim.spriteId;
        a.snapshot.variant = anim.variant;
        a.snapshot.width = anim.width;
        a.snapshot.height = anim.height;
        a.snapshot.sourceX = anim.sourceX;
        a.snapshot.sourceY = anim.sourceY;
        a.snapshot.imageIndex = anim.imageIndex;
        a.snapshot.anchorX = anim.anchorX;
        a.snapshot.cellX = anim.cellX;
        a.snapshot.cellY = anim.cellY;
        a.snapshot.transform = anim.transform;
        a.snapshot.anchorY = anim.anchorY;
        a.depth = depth;
        a.layer = layer;
        a.paletteIndex = anim.paletteIndex;
        if ((anim.flags & 2048) != 0) {
            a.flags |= 1;
        }
        int v = 0;
        for (int i = 127; i >= 0; --i) {
            if (attachments[i] != null) continue;
            this.attachments[i] = a;
            return;
        }
    }

    /**
     * Render flag 0x10000000 marks an actor already in partyUnits, so each actor joins at most
     * once, and a talkId already present is skipped. With no free slot nothing happens.
     */
    private void registerTalkActor(Actor a, int talkId) {
        if ((a.renderFlags & 0x10000000) != 0) {
            return;
        }
        if (this.script == null) {
            this.script = GameCanvas.recordStore.readResource("/talks.dat");
        }
        for (int i = 0; i < this.partyUnits.length; ++i) {
            if (this.partyUnits[i] == null || this.partyUnits[i].moveSpeed != talkId) continue;
            return;
        }
        int slot = 0;
        for (slot = 0; slot < this.partyUnits.length && this.partyUnits[slot] != null; ++slot) {
        }
        if (slot >= this.partyUnits.length) {
            return;
        }
        this.partyUnits[slot] = a;
        this.partyUnits[slot].renderFlags |= 0x10000000;
        Actor actor = this.partyUnits[slot];
        // Talk entries are 2-byte shorts: talkId 5 reads offset 10.
        int v = nokia20.LzRecordStore.readShort(this.script, talkId * 2);
        actor.armor = v;
        this.partyUnits[slot].tickCount = 0;
        // Outside a scroll, the bounds open to the whole map.
        if (gameState.battles == 0) {
            this.setScrollBounds(camera.boundMinX, camera.boundMinY, camera.mapWidthPx, camera.mapHeightPx);
        }
    }

    /**
     * Clears up to effectLimit rather than effectCount, so entries past the live count are
     * released too.
     */
    private static void clearEffects2() {
        for (int i = effectLimit - 1; i >= 0; --i) {
            if (effects[i] != null) {
                effects[i].sprite = null;
                effects[i].owner = null;
            }
            effects[i] = null;
        }
        effectCount = 0;
    }

    private void updateEffects2() {
        if (effectCount <= 0) {
            return;
        }
        Effect[] list = effects;
        for (int i = effectCount - 1; i >= 0; --i) {
            Effect e = list[i];
            // Life drops before the check, so an effect added with life 3 moves on two calls only.
            // Speeds are in eighths of a pixel: velY 16 moves 2 pixels a call.
            --e.life;
            if (e.life > 0) {
                // effects flagged 0x2008 stretch their box instead of moving
                if ((e.flags & 8200) != 0) {
                    if (e.velX < 0) {
                        e.boxLeft += e.velX >> 3;
                    } else {
                        e.boxRight += e.velX >> 3;
                    }
                } else {
                    e.velX += e.accelX;
                    e.velY += e.accelY;
                    e.posX += e.velX >> 3;
                    e.posY += e.velY >> 3;
                }
            } else {
                // Once life is used up, linger counts down each call; stretching effects (0x2008)
                // end their linger at once.
                e.flags &= nokia20.LzRecordStore.invert(2);
                --e.linger;
                if ((e.flags & 8200) == 0) continue;
                e.linger = 0;
                continue;
            }
        }
        // An effect is removed only when life and linger are both used up and flag 0x400 is clear.
        // The loop walks backwards so shifting later entries down never skips one still to be
        // checked.
        for (int i = effectCount - 1; i >= 0; --i) {
            if (list[i].life > 0 || list[i].linger > 0 || (list[i].flags & 0x400) != 0) continue;
            if ((list[i].flags & 4) != 0) {
                this.spawnParticles(list[i].owner, list[i].posX, list[i].posY, 4, 3, list[i].tile);
            }
            if ((list[i].flags & 0x80) != 0 && list[i].next != null) {
                if ((list[i].next.flags & 0x800) != 0) {
                    list[i].next.posX = list[i].posX;
                    list[i].next.posY = list[i].posY;
                }
                // The chained effect is appended before this one is removed, so a full array drops
                // it. It lands past index i, so it is first updated on the next call.
                GameCanvas.addEffect(list[i].next);
            }
            effects[i].sprite = null;
            effects[i].owner = null;
            effects[i].next = null;
            effects[i] = null;
            // Shift the later entries down one place so effects stays packed and in order;
            // addEffect and the loops rely on effects[0..effectCount) having no gaps.
            int g = i;
            while (g < effectCount - 1) {
                effects[g] = effects[g + 1];
                effects[g + 1] = null;
                ++g;
            }
            --effectCount;
        }
    }
}
