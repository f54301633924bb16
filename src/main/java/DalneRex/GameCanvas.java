package DalneRex;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Main canvas; delayFrames (static) is the state number that update() and runStateMachine() branch
 * on, and 0 is the starting state.
 */
public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
	int bonusTimer;
	int menuCursor;
	int scrollY;
	int scrollX;
	static int delayFrames;
	public static final int highlightColor;
	public static final int accentColor;
	int[] pendingIds;
	int pendingCount;
	static final byte[] fontBytes;
	static final byte[] wobbleOffsets;
	int lastKey2;
	static byte[] buffer;
	int textOffset;
	static int currentKey;
	String messageText;
	int textHeight;
	int frameCounter;
	int messageTimer;
	static int menuIndex;
	static int randomSeed;
	static int battleTurn;
	static int coinTotal;
	String chartName;
	int frameCounter2;
	static int animFrame;
	static int dialogIndex;
	String titleText;
	int tileWidth;
	int tileHeight;
	int pageIndex;
	int pageCount;
	static String portalUrl;
	int blinkTimer;
	int flashTimer;
	int flashColor;
	int scrollOffset;
	static byte[] configData;
	int lastKey;
	Command okCommand;
	Command backCommand;
	Form inputForm;
	int[] heroIds;
	int selectionIndex;
	int gridCol;
	int errorCode;
	int gridRow;
	int listOffset;
	int pageSize;
	int[] slotValues;
	TextField nameField;
	static int[][] cellTable;
	int shopIndex;
	int shopPage;
	int shopCursor;
	static EffectPlayer engine;
	int[] itemIdList;
	int[] itemCosts;
	int[] itemStates;
	int animPhase;
	int menuY;
	int focusX;
	int focusY;
	int focusIndex;
	int dirtyFlag;
	boolean hasUnits;
	int mapOffset;
	int visibleRows;
	int menuColumn;
	int[] rowScroll;
	int[] rowCount2;
	int[] rowFlags;
	int rowHeight;
	int[] menuIndices;
	int filteredCount;
	int levelIndex;
	int levelCursor;
	int levelPage;
	final int[][] iconOffsets;
	final int[][] iconPositions;
	int[] hitMinX;
	int[] hitMinY;
	int hitCount;
	static int[] menuCounts;
	static DataTables cardTable;
	static Renderer renderer;
	static Sequencer effectPanel;
	static Graphics2 spriteSheet;
	static LayerGrid battleMenu;
	static LayerGrid camera;
	static String inputText;
	static int bestLevel;
	private DalneRex_2 gameMidlet;
	static nokia20.ScreenHelper graphics;
	static AuthClient authClient;
	static nokia20.SoundPlayer soundPlayer;
	static nokia20.FramePacer framePacer;
	static nokia20.LzRecordStore recordStore = new nokia20.LzRecordStore();
	Overlay overlay;
	static byte[] resourceData;
	static Effect[] effects;
	static int effectCount;
	int lockId;
	int targetX;
	int targetY;
	int stepX;
	int stepY;
	int moveSpeed;
	int cursorX2;
	Actor lockedActor;
	int lockTimer;
	int lockFrame;
	int spawnTimer;
	int spawnCount;
	static byte[] keyBuffer;
	static byte[] flagBytes;
	static final int[] bitMasks;
	static Actor selectedActor;
	static int effectLimit;
	static int[] effectIds;
	static int[] effectTimers;
	static int[] effectFrame;
	static int[] effectKind;
	static int effectCapacity;
	static Painter battleScene;
	static GameState gameState;
	static Actor[] actors;
	static int actorCount;
	static int[][] spawnTable;
	static int spawnIndex;
	Attachment[] attachments;
	static Animation[] animations;
	static int animationCount;
	byte[] mapData;
	static int keyState;
	int inputDelay;
	int menuDelay;
	int deviceType;
	public static int totalScore;
	public boolean paused;
	public boolean quitRequested;
	public boolean started = false;
	static boolean suspended;
	boolean firstFrame;
	boolean menuVisible;
	boolean dialogOpen;
	boolean autoBattle;
	boolean soundEnabled;
	public boolean inBackground;
	public boolean needsRedraw;
	boolean loaded;
	boolean canSkip;
	final int[][] comboTable;
	int comboIndex;
	int comboStep;
	int comboTimer;
	int shakeTimer;
	int bannerX;
	int bannerY;
	static Random random;
	int cooldown;
	int[] unitHp;
	int[] unitLevels;
	int unitCount;
	int[] unitX;
	int[] unitY;
	int[] unitState;
	int unitTimer;
	final int[] formationX;
	final int[] formationY;
	int waveIndex;
	int waveTimer;
	GameState[] playerSaves;
	int saveSlot;
	int saveCursor;
	int[] saveFlags;
	int rewardIndex;
	int[] rewardIds;
	int[] rewardCounts;
	int rewardTimer;
	int introTimer;
	int introStep;
	static Animation[] hudSprites;
	int pathIndex;
	int[] pathFrames;
	final int[] pathIcons;
	final int[] pathX;
	final int[] pathY;
	int[] pathOffsetX;
	int[] pathOffsetY;
	int pathTarget;
	int pathStep;
	int pathTimer;
	Actor[] partyUnits;
	int partyIndex;
	static int[] menuTimers;
	static int[] layoutOffsets;
	int pendingAction;

	static {
		graphics = new nokia20.ScreenHelper();
		framePacer = new nokia20.FramePacer();
		spriteSheet = new Graphics2();
		renderer = new Renderer();
		battleMenu = new LayerGrid();
		camera = new LayerGrid();
		cardTable = new DataTables();
		effectPanel = new Sequencer();
		authClient = new AuthClient();
		random = new Random();
		menuTimers = new int[10];
		layoutOffsets = new int[10];
		delayFrames = 0;
		new StringBuffer(32);
		configData = new byte[]{1, 0};
		suspended = false;
		inputText = "";
		menuCounts = new int[10];
		// One mask per bit position 0 to 7; entry n equals 1 << n.
		bitMasks = new int[]{1, 2, 4, 8, 16, 32, 64, 128};
		flagBytes = new byte[32];
		keyBuffer = new byte[16];
		keyState = 0;
		effectLimit = 0;
		effectIds = new int[8];
		effectFrame = new int[8];
		effectTimers = new int[8];
		effectKind = new int[8];
		battleScene = new Painter();
		engine = new EffectPlayer();
		actorCount = 0;
		actors = new Actor[256];
		animationCount = 0;
		animations = new Animation[256];
		hudSprites = new Animation[10];
		selectedActor = null;
		gameState = new GameState();
		effectCapacity = 128;
		effectCount = 0;
		// effectCapacity must be assigned before this line, because it sizes the effects array
		// (128 slots).
		effects = new Effect[effectCapacity];
		bestLevel = 0;
		accentColor = nokia20.ScreenHelper.rgb(250, 216, 0);
		highlightColor = nokia20.ScreenHelper.rgb(179, 44, 0);
		randomSeed = 5;
		menuIndex = 0;
		currentKey = 2;
		battleTurn = 9;
		coinTotal = 9;
		portalUrl = "http://wap.publisher.example";
		cellTable = new int[][]{{100, 100, 100}, {50, 50, 50}, {200, -100, -100}, {-40, -40, 100}, {50, 50, 50}, {255, 10, 0}};
		spawnIndex = 0;
		spawnTable = new int[8][5];
		fontBytes = new byte[]{0, -5, -15, -15};
		wobbleOffsets = new byte[]{15, -15, 20, -20};
	}

	public GameCanvas(DalneRex_2 gameMidlet) {
		quitRequested = false;
		paused = false;
		needsRedraw = false;
		inBackground = false;
		dialogOpen = false;
		soundEnabled = true;
		loaded = false;
		menuVisible = false;
		inputDelay = 0;
		attachments = new Attachment[128];
		lastKey2 = 0;
		overlay = null;
		pendingAction = 0;
		lockedActor = null;
		moveSpeed = 0;
		spawnTimer = 0;
		spawnCount = 0;
		stepX = 0;
		stepY = 0;
		lockId = 0;
		cursorX2 = 0;
		introTimer = 0;
		comboStep = 0;
		int[] spawnX = {152, 88, 24, 8, 88, 168};
		int[] spawnY = {98, 90, 98, 125, 136, 125};
		int[] frameIds = {30, 31, 32, 33, 34, 39};
		partyUnits = new Actor[4];
		mapData = null;
		pathTarget = -1;
		pathTimer = 0;
		pathStep = 0;
		introStep = 0;
		menuDelay = 0;
		focusX = 0;
		animPhase = 0;
		menuY = 0;
		focusY = 0;
		chartName = "chart_66";
		lastKey = 0;
		gridCol = -1;
		pageSize = 5;
		gridRow = 0;
		errorCode = 0;
		selectionIndex = 0;
		heroIds = new int[64];
		listOffset = 0;
		slotValues = new int[6];
		shopIndex = 0;
		shopCursor = 0;
		shopPage = 0;
		waveIndex = 0;
		saveSlot = 0;
		firstFrame = true;
		rewardTimer = 0;
		waveTimer = 0;
		saveCursor = 0;
		rewardIndex = 0;
		rewardIds = new int[3];
		rewardCounts = new int[3];
		saveFlags = new int[10];
		playerSaves = new GameState[10];
		canSkip = true;
		textOffset = 0;
		messageText = null;
		int[] panelIds = {9, 4, 3, 6, 10, 8};
		pathX = new int[]{120, 123, 126, 132, 137, 148, 150, 152, 157, 148, 150, 152, 154, 157, 160, 163, 167, 163, 160,
				157, 154, 152, 148, 142, 137, 132, 126, 123};
		pathY = new int[]{82, 66, 64, 60, 58, 57, 56, 54, 53, 54, 56, 58, 60, 64, 66, 67, 68, 74, 79, 81, 82, 84, 86, 88,
				88, 88, 86, 84};
		pathIcons = new int[]{74, 72, 76, 75, 78, 73, 71};
		pathOffsetX = new int[7];
		pathOffsetY = new int[7];
		pathFrames = new int[7];
		frameCounter2 = 0;
		pageIndex = 0;
		pageCount = 0;
		flashTimer = 0;
		scrollOffset = 0;
		blinkTimer = 0;
		flashColor = 0;
		iconOffsets = new int[][]{{0, -88, 21, 69, -58, 40}, {40, -18, 61, 9, -68, 20}, {30, -88, 21, 69, -58, 80}};
		iconPositions = new int[][]{{8, 57, 80, 108, 129, 169}, {4, 40, 80, 108, 129, 169}, {8, 57, 80, 108, 129, 169}};
		hitMinX = new int[12];
		hitMinY = new int[12];
		levelIndex = 0;
		levelCursor = 0;
		levelPage = 0;
		shakeTimer = 0;
		pendingIds = new int[64];
		pendingCount = 0;
		cooldown = 0;
		unitTimer = 30;
		unitCount = 4;
		unitX = new int[6];
		unitY = new int[6];
		unitState = new int[4];
		unitHp = new int[4];
		unitLevels = new int[4];
		formationX = new int[]{0, 24, 0, -24};
		formationY = new int[]{-76, -50, -26, -50};
		bannerX = 0;
		bannerY = -40;
		comboTimer = 0;
		autoBattle = false;
		hasUnits = false;
		focusIndex = 0;
		menuColumn = 0;
		rowScroll = new int[4];
		rowCount2 = new int[4];
		rowFlags = new int[4];
		rowHeight = 0;
		visibleRows = 0;
		dirtyFlag = 0;
		mapOffset = 0;
		comboTable = new int[][]{{15, 16, 17, 18, 19}, {15, 16, 17, 20}};
		this.gameMidlet = gameMidlet;
		// Any exception in this block is swallowed and construction goes on with the steps below.
		try {
			graphics.init(getWidth(), getHeight(), !isDoubleBuffered());
			// Centres a fixed 240x290 view on the screen; a 240x320 screen gives an offset of (0,
			// 15).
			graphics.setViewport((nokia20.ScreenHelper.screenWidth - 240) / 2, (nokia20.ScreenHelper.screenHeight - 290) / 2, 240, 290);
			graphics.setFontSize(16);
			deviceType = nokia20.ScreenHelper.deviceType;
			int[] keyMap = new int[]{
					0, 1, 2, 3, 4, -1, 6, -1, -1, -1, 10, 11, -1, -1, -1, -1, -1, -1, 18, 19
			};
			soundPlayer = nokia20.SoundPlayer.create(101);
			soundPlayer.mapSounds(keyMap, 20);
		} catch (Exception ignored) {
		}
		// the first byte of the "cfg" record holds the sound setting
		recordStore.reset();
		recordStore.openStoreWithData("cfg", configData, configData.length);
		nokia20.LzRecordStore.readRecord(configData, configData.length);
		nokia20.LzRecordStore.closeStore();
		// Only a first byte of exactly 1 turns sound on; any other stored value turns it off. The
		// default {1, 0} means sound is on when nothing has been saved yet.
		if (configData[0] == 1) {
			soundEnabled = true;
		} else {
			soundEnabled = false;
		}
		soundPlayer.load();
		soundPlayer.setEnabled(soundEnabled);
		nokia20.FramePacer.reset();
		nokia20.FramePacer.setFrameDelay(15L);
		// Order matters here. spriteSheet is attached before the components that take it, renderer
		// is loaded before battleScene receives it, and battleScene is initialised before
		// cardTable.load is given it.
		spriteSheet.attach(recordStore, graphics);
		effectPanel.setup(graphics, spriteSheet);
		battleMenu.init(recordStore, spriteSheet, cardTable);
		camera.init(recordStore, spriteSheet, cardTable);
		renderer.load(recordStore);
		battleScene.init(graphics, spriteSheet, framePacer, recordStore, renderer);
		cardTable.load(recordStore, battleScene);
		for (int index = 0; index < hudSprites.length; index++) {
			hudSprites[index] = new Animation();
		}
		loadCompletionFlags();
		allocateTables();
		// Leaves the state machine in state 0, where runStateMachine starts the game.
		delayFrames = 0;
	}

	/**
	 * Always returns true. It sets mover.combo to the index of the last actor hit, to 0 when the
	 * player is hit, or leaves it at -1 when nothing is hit.
	 */
	private boolean resolveCollision(Actor mover, int x1, int y1, int x2, int y2, boolean checkHit, boolean markTarget) {
		int lastHit = 0;
		Object lastTarget = null;
		int hitResult = 0;
		// An action with flag 0x100 forces markTarget on, whatever the caller passed.
		if ((mover.currentAction.actionFlags & 0x100) != 0) {
			markTarget = true;
		}
		mover.combo = -1;
		// an attacker with flag 1 hits the other actors, any other attacker hits the player
		if ((mover.renderFlags & 1) != 0) {
			// slot counts down from actorCount to 1, so actorCount - slot visits indices 0 to
			// actorCount-1 in ascending order.
			for (int slot = actorCount; slot > 0; slot--) {
				Actor target;
				// Targets with any 0x2018058 bit are skipped. A target with 0x40000000 can only be
				// hit by a mover that also has 0x40000000.
				if ((target = actors[actorCount - slot]) != mover && (target.renderFlags & 0x2018058) == 0
						&& ((mover.renderFlags & 0x40000000) != 0 || (target.renderFlags & 0x40000000) == 0)
						&& overlapsVertically(mover.counter + mover.hitLeft, mover.counter + mover.hitTop, target) && overlapsRect(x1, y1, x2, y2, target)) {
					// A flag-4 target is knocked out: hp is zeroed, it is shifted 4 px left when
					// the mover faces 0 (right otherwise), and counter is lowered by 4.
					if ((target.renderFlags & 4) != 0) {
						target.renderFlags |= 0x800000;
						target.hp = 0;
						target.spawnDelay = 0;
						if (mover.facing == 0) {
							target.posX -= 4;
						} else {
							target.posX += 4;
						}
						target.counter -= 4;
					} else {
						if (checkHit) {
							// Consecutive hits raise mover.flags, capped at 5. A mover with
							// 0x40000000 resets the count instead.
							if (mover.stateTime > 0) {
								mover.dirY = 0;
								mover.flags++;
								if ((mover.renderFlags & 0x40000000) != 0) {
									mover.flags = 0;
									mover.stateTime = 0;
								}
								if (mover.flags >= 5) {
									mover.flags = 5;
								}
							}
							mover.stateTime = 16;
							// pendingIds holds at most 64 entries. Once it is full, no further
							// targets are recorded or bounced here.
							if (markTarget && (target.renderFlags & 0x800000) == 0 && pendingCount < pendingIds.length) {
								// each target is recorded only once
								int isNew = 1;
								for (int index = 0; index < pendingCount; index++) {
									if (pendingIds[index] == actorCount - slot) {
										isNew = 0;
										break;
									}
								}
								if (isNew != 0) {
									pendingIds[pendingCount] = actorCount - slot;
									pendingCount++;
									bounceActors(mover, target, 0, true);
								}
							}
						}
						mover.combo = actorCount - slot;
						// combo was just set to a valid index, so this branch runs exactly when
						// checkHit is false.
						if (mover.combo >= 0 && !checkHit) {
							// hitResult makes the flags increment happen at most once per call,
							// however many targets are hit.
							if (hitResult == 0) {
								if (mover.stateTime > 0) {
									mover.dirY = 0;
									mover.flags++;
									hitResult = 1;
									if ((mover.renderFlags & 0x40000000) != 0) {
										mover.flags = 0;
										mover.stateTime = 0;
									}
									if (mover.flags >= 5) {
										mover.flags = 5;
									}
								}
								mover.stateTime = 18;
							}
							Actor target2 = actors[mover.combo];
							if (markTarget && (target2.renderFlags & 0x100) == 0) {
								// The target turns to face the mover: facing 1 when the mover is
								// to its right.
								if (mover.posX > target2.posX) {
									target2.facing = 1;
								} else {
									target2.facing = 0;
								}
								target2.age = 22;
							}
							bounceActors(mover, target2, 0, true);
						} else {
							mover.flags = 0;
							mover.stateTime = 0;
						}
					}
				}
			}
			return true;
		}
		Actor player;
		// The player is skipped while it has any 0x40010000 bit or status flag 4.
		if (((player = gameState.focusActor).renderFlags & 0x40010000) == 0 && (player.statusFlags & 4) == 0) {
			int overlaps = 0;
			if (overlapsVertically(mover.counter + mover.hitLeft, mover.counter + mover.hitTop, player)) {
				overlaps = 1;
			}
			if (overlaps == 1 && overlapsRect(x1, y1, x2, y2, player)) {
				byte hitLimit = mover.frames[mover.mana][0];
				mover.combo = 0;
				// Only a hit limit of 2 or 3 counts hits. With a limit of 2, the third consecutive
				// hit (flags 3) sets the player's age to 22 and restarts the count.
				if (hitLimit > 1 && hitLimit < 4) {
					mover.dirY = 0;
					mover.flags++;
					if (mover.flags > hitLimit) {
						if ((player.renderFlags & 0x100) == 0) {
							player.age = 22;
						}
						mover.flags = 0;
					}
				}
				mover.stateTime = 6;
				if (markTarget && (player.renderFlags & 0x100) == 0) {
					player.age = 22;
				}
				bounceActors(mover, player, 0, true);
			}
		}
		return true;
	}

	/**
	 * battleScene is updated every frame, even while loaded or paused.
	 */
	private void update() {
		battleScene.update();
		if (loaded) {
			updateMenu();
			return;
		}
		if (paused) {
			return;
		}
		if (delayFrames == 0) {
			return;
		}
		if (delayFrames == 20) {
			// In state 20, input is read while neither cell 58 nor 106 is done. Otherwise a battle
			// starts, unless the focus actor has flag 0x4000.
			if (!recordStore.isCellDone(58) && !recordStore.isCellDone(106)) {
				handlePlayerInput();
				return;
			}
			int busy = 0;
			if (gameState.focusActor != null && (gameState.focusActor.renderFlags & 0x4000) != 0) {
				busy = 1;
			}
			if (busy == 0) {
				startBattle(1, false);
			}
			return;
		}
		if (delayFrames == 50) {
			updateEnemyBubbles();
			return;
		}
		if (delayFrames == 3000) {
			handleInput2();
		}
	}

	/**
	 * Resets per-level counters and scene state, then fills gameState slots from equipped items 10
	 * to 14.
	 */
	private void initLevel() {
		int itemIndex = 0;
		gameState.phaseFlags = 0;
		gameState.stepCounter = 0;
		gameState.turnCounter = 0;
		gameState.lastEvent = 0;
		startGame();
		resetUnitState();
		clearEffects2();
		clearEffects();
		updateUnitCooldowns();
		enterScene(1);
		// Slots are packed in order, so slot numbers depend on which items are present. With only
		// items 11 and 13 equipped, the weapon gets slot 0 and the armor gets slot 1.
		gameState.slotCount = 0;
		if (DataTables.equippedItems[10] > 0) {
			int itemId = DataTables.equippedItems[10];
			gameState.slotData[gameState.slotCount][0] = itemId;
			// 1048577 is 0x100001, 16777224 is 0x1000008 and 2097154 is 0x200002.
			gameState.slotData[gameState.slotCount][1] = 1048577;
			applyEffectToPlayer(itemId);
			gameState.mainSlot = gameState.slotCount;
			gameState.mainItemId = itemId;
			gameState.slotCount++;
		}
		if (DataTables.equippedItems[11] > 0) {
			int itemId = DataTables.equippedItems[11];
			gameState.slotData[gameState.slotCount][0] = itemId;
			gameState.slotData[gameState.slotCount][1] = 16777224;
			// Only items 10 to 12 apply an effect to the player; the armor items 13 and 14 are
			// only recorded.
			applyEffectToPlayer(itemId);
			gameState.weaponSlot[0] = gameState.slotCount;
			gameState.weaponIds[0] = itemId;
			gameState.slotCount++;
		}
		if (DataTables.equippedItems[12] > 0) {
			int itemId = DataTables.equippedItems[12];
			gameState.slotData[gameState.slotCount][0] = itemId;
			gameState.slotData[gameState.slotCount][1] = 16777224;
			applyEffectToPlayer(itemId);
			gameState.weaponSlot[1] = gameState.slotCount;
			gameState.weaponIds[1] = itemId;
			gameState.slotCount++;
		}
		if (DataTables.equippedItems[13] > 0) {
			int itemId = DataTables.equippedItems[13];
			gameState.slotData[gameState.slotCount][0] = itemId;
			gameState.slotData[gameState.slotCount][1] |= 2097154;
			gameState.armorSlot[0] = gameState.slotCount;
			gameState.armorIds[0] = itemId;
			gameState.slotCount++;
		}
		if (DataTables.equippedItems[14] > 0) {
			int itemId = DataTables.equippedItems[14];
			gameState.slotData[gameState.slotCount][0] = itemId;
			gameState.slotData[gameState.slotCount][1] = 2097154;
			gameState.armorSlot[1] = gameState.slotCount;
			gameState.armorIds[1] = itemId;
			gameState.slotCount++;
		}
		gameState.lastSlot = 0;
	}

	/**
	 * Transitions: 0→10→18→20; 30→31→18; 51→55→56→57→58→59→20; 70→71→20; 200→300 or 30; 1000→2000;
	 * 3000→0; 8888→10; 9999→3000 or 0. State 52 waits without doing anything.
	 */
	private void runStateMachine() {
		if (loaded) {
			updateState();
			return;
		}
		if (paused) {
			return;
		}
		// Party units are looked up in every state except 60.
		if (delayFrames != 60) {
			for (int index = 0; index < partyUnits.length; index++) {
				findActor(partyUnits[index]);
			}
		}
		updateStage2();
		updateRecords();
		updateCamera2();
		switch (delayFrames) {
			case 0:
				startGame();
				if (isInitialized()) {
					startBattle(1, true);
					soundPlayer.play(0, 0);
					delayFrames = 10;
					return;
				}
				return;
			case 10:
				if (effectPanel.isFinished()) {
					if (!loaded) {
						initRender();
						delayFrames = 18;
						return;
					}
					return;
				} else {
					return;
				}
			case 18:
				if (updateStage()) {
					delayFrames = 20;
					return;
				}
				return;
			case 20:
				updateCamera();
				updateActor2();
				return;
			case 30:
				if (effectPanel.isFinished()) {
					delayFrames = 31;
					return;
				}
				return;
			case 31:
				enterScene(bestLevel);
				initRender();
				delayFrames = 18;
				return;
			case 50:
				updateTransition2();
				return;
			case 51:
				delayFrames = 55;
				return;
			case 52:
				return;
			case 55:
				// The animation picks its direction from the facing bit: facing 1 gives animId 15.
				gameState.focusActor.currentAction.animId = 14 + (gameState.focusActor.facing & 1);
				renderer.applyFrame(gameState.focusActor.currentAction);
				int effectX = gameState.focusActor.posX;
				int effectY = gameState.focusActor.counter - gameState.focusActor.currentAction.height;
				// The effect origin depends on lifetime 20, 21 or 22. For 21 it moves 10 px
				// towards the facing side (right for facing 0). Case 56 repeats this calculation,
				// so keep the two in step.
				if (gameState.focusActor.lifetime == 20) {
					effectY -= 28;
				} else if (gameState.focusActor.lifetime == 21) {
					if ((gameState.focusActor.facing & 1) == 0) {
						effectX += 10;
					} else {
						effectX -= 10;
					}
					effectY -= 48;
				} else if (gameState.focusActor.lifetime == 22) {
					effectY -= 28;
				}
				addProjectile(gameState.focusActor, 181, 7, 10, effectX, effectY);
				// One kind-7 projectile plus 16 kind-8 projectiles are spawned. State 56 waits
				// until isCellFree(181, 8) reports true.
				for (int i = 0; i < 16; i++) {
					addProjectile(gameState.focusActor, 181, 8, 1, effectX, effectY);
				}
				delayFrames = 56;
				return;
			case 56:
				renderer.applyFrame(gameState.focusActor.currentAction);
				if (isCellFree(181, 8)) {
					resetEffectsByKind(181, 7);
					int burstX = gameState.focusActor.posX;
					int burstY = gameState.focusActor.counter - gameState.focusActor.currentAction.height;
					if (gameState.focusActor.lifetime == 20) {
						burstY -= 28;
					} else if (gameState.focusActor.lifetime == 21) {
						if ((gameState.focusActor.facing & 1) == 0) {
							burstX += 10;
						} else {
							burstX -= 10;
						}
						burstY -= 48;
					} else if (gameState.focusActor.lifetime == 22) {
						burstY -= 28;
					}
					addProjectile(gameState.focusActor, 181, 9, 2, burstX, burstY);
					delayFrames = 57;
					return;
				}
				return;
			case 57:
				renderer.applyFrame(gameState.focusActor.currentAction);
				if (isCellFree(181, 9)) {
					flashTimer = 99;
					cooldown = 30;
					delayFrames = 58;
					return;
				}
				return;
			case 58:
				if (updateTransition2()) {
					// Gold drops by the selected unit's level and is clamped at 0.
					gameState.gold -= unitLevels[gameState.selectedIndex];
					if (gameState.gold <= 0) {
						gameState.gold = 0;
					}
					gameState.saving = true;
					// State 59 counts this down once per frame, so the damage is applied after 15
					// frames.
					gameState.fadeCounter = 15;
					gameState.shakeX = 0;
					gameState.shakeY = 0;
					gameState.shakeIndex = 0;
					delayFrames = 59;
					return;
				}
				return;
			case 59:
				renderer.applyFrame(gameState.focusActor.currentAction);
				--gameState.fadeCounter;
				if (gameState.fadeCounter <= 0) {
					gameState.saving = false;
					release();
					System.gc();
					// every visible enemy on screen takes the skill's damage
					for (int index = 0; index < actorCount; index++) {
						int screenX;
						// Targets must have flag 2, none of the bits 0x8200 or 0x810000, and a
						// screen x between animFrame and dialogIndex inclusive.
						if ((actors[index].renderFlags & 0x8200) == 0 && (actors[index].renderFlags & 2) != 0 && (screenX = actors[index].posX - camera.cameraX) >= animFrame
								&& screenX <= dialogIndex && (actors[index].renderFlags & 0x810000) == 0) {
							// Targets with any 0x700 bit keep their age but are still bounced.
							if ((actors[index].renderFlags & 0x700) == 0) {
								actors[index].age = 22;
							}
							// Damage is skill entry selectedIndex * 3 + 2; for example, index 2
							// reads entry 8.
							bounceActors(gameState.focusActor, actors[index], DataTables.skillTable[gameState.selectedIndex * 3 + 2], false);
						}
					}
					delayFrames = 20;
					return;
				}
				return;
			case 60:
				updateCamera();
				if (updateCamera3()) {
					delayFrames = 20;
					return;
				}
				return;
			case 70:
				// landingY is saved before counter is raised by viewHeight, so state 71 knows
				// where to stop the fall.
				gameState.focusActor.startX = gameState.focusActor.posX;
				gameState.focusActor.landingY = gameState.focusActor.counter;
				gameState.focusActor.baseY = gameState.focusActor.counter;
				gameState.focusActor.statusFlags &= nokia20.LzRecordStore.invert(32);
				clearUnitSlots(gameState.focusActor, 84);
				gameState.focusActor.counter -= nokia20.ScreenHelper.viewHeight;
				gameState.focusActor.dirX = 0;
				gameState.focusActor.renderFlags &= nokia20.LzRecordStore.invert(33554432);
				gameState.focusActor.statusFlags |= 1;
				gameState.focusActor.mutateFlags |= 0x10000000;
				gameState.focusActor.currentAction.animId = 52 + (gameState.focusActor.facing & 1);
				delayFrames = 71;
				return;
			case 71:
				// the player drops from above the screen and lands on every visible enemy
				gameState.focusActor.dirX += 4;
				if (gameState.focusActor.dirX >= 32) {
					gameState.focusActor.dirX = 32;
				}
				gameState.focusActor.counter += 16 + gameState.focusActor.dirX;
				renderer.applyFrame(gameState.focusActor.currentAction);
				if (gameState.focusActor.counter >= gameState.focusActor.landingY) {
					// Snaps to the landing height so the fall never overshoots.
					gameState.focusActor.counter = gameState.focusActor.landingY;
					gameState.focusActor.mutateFlags &= 0xEFFFFFFF;
					gameState.focusActor.dirX = 0;
					gameState.focusActor.spawnDelay = gameState.focusActor.defense;
					gameState.transitionTimer = 15;
					gameState.focusActor.statusFlags &= nokia20.LzRecordStore.invert(1);
					gameState.focusActor.statusFlags |= 4;
					gameState.focusActor.age = 0;
					gameState.focusActor.hp = 0;
					gameState.focusActor.renderFlags &= nokia20.LzRecordStore.invert(42008576);
					gameState.focusActor.currentAction.animId = 0 + (gameState.focusActor.facing & 1);
					for (int index = 0; index < actorCount; index++) {
						int screenX;
						// This uses different masks from state 59 (0x8000 and 0x810200), and every
						// qualifying target gets age 22 and a bounce value of 1.
						if ((actors[index].renderFlags & 0x8000) == 0 && (actors[index].renderFlags & 2) != 0 && (screenX = actors[index].posX - camera.cameraX) >= animFrame
								&& screenX <= dialogIndex && (actors[index].renderFlags & 0x810200) == 0) {
							actors[index].age = 22;
							bounceActors(gameState.focusActor, actors[index], 1, true);
						}
					}
					delayFrames = 20;
					return;
				}
				return;
			case 200:
				if (isCellIdle()) {
					// A level whose entry 10 is positive goes through the camera setup in state
					// 300; any other level fades to state 30.
					if (DataTables.levelData[bestLevel][10] > 0) {
						setCameraParams(1, true, -1);
						delayFrames = 300;
						return;
					}
					effectPanel.setMode(13);
					delayFrames = 30;
					return;
				}
				return;
			case 300:
				updateLoadState();
				return;
			case 500:
				if (handleMenuInput()) {
					if (!hasUnits) {
						delayFrames = 20;
						return;
					}
					return;
				} else {
					return;
				}
			case 1000:
				if (updateLoading()) {
					resetCursor();
					delayFrames = 2000;
					return;
				}
				return;
			case 2000:
				updateStateMachine();
				return;
			case 3000:
				if (stepMenuState()) {
					delayFrames = 0;
					return;
				}
				return;
			case 8888:
				if (updateScriptState()) {
					startBattle(1, true);
					effectPanel.setMode(7);
					delayFrames = 10;
					return;
				}
				return;
			case 9999:
				if (updateBattleStart()) {
					// When continuing is possible the round is reset and state 3000 follows;
					// otherwise the machine returns to state 0.
					if (canContinue()) {
						resetRound(1);
						delayFrames = 3000;
						return;
					}
					delayFrames = 0;
					return;
				}
				return;
			default:
				return;
		}
	}

}
