package DalneRex;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import nokia20.FramePacer;
import nokia20.LzRecordStore;
import nokia20.ScreenHelper;
import nokia20.SoundPlayer;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;
/**
 * Main canvas; mainState (static) is the state number that handleInput() and runStateMachine() branch
 * on, and 0 is the starting state.
 */
public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
	int canvasMode;
	int mode;
	static int gamePhase;
	int index;
	// Values of menuScreenState
	private static final int STATE_MAIN_MENU = 20;
	private static final int STATE_CURSOR_INPUT = 10;
	int stateValue;
	/**
	 * Scratch box, rewritten just before every hit test in updateAttackState. It stays valid only until
	 * the next actor's update overwrites it.
	 */
	int boundLeft;
	int boundRight;
	int boundTop;
	int boundBottom;
	int bonusTimer;
	static int panelHeight;
	static int panelWidth;
	int resultTick;
	int cameraSpeed;
	int flashTime;
	int flashOffset;
	// state of the online ranking screen
	int rankState;
	int scrollY;
	int fadeLevel;
	int[] menuItems;
	int[] menuValues;
	int selectedItem;
	int viewWidth;
	int viewHeight;
	int[] tempValues;
	int scrollX;
	/**
	 * Also read by paint, with values such as 300, 500 or 9999.
	 */
	static int mainState;
	public static final int highlightColor;
	int loadProgress;
	int stepIndex;
	public static final int accentColor;
	int tickCount;
	static byte[] dataBuffer;
	int subState;
	/**
	 * Only the first pendingCount entries are used, as indexes into actors. States 20 and 25 empty
	 * the list when a lunge starts, and it is emptied again after the lunge is resolved in state
	 * 22 or 88.
	 */
	int[] pendingIds;
	int[] rowOffsets;
	int pendingCount;
	static final byte[] wobbleDx;
	static byte[] byteBuffer;
	int count;
	int step;
	static int sharedValue;
	int bannerScroll;
	static final byte[] wobbleDy;
	int introPhase;
	static byte[] mapsData;
	int bg2ParallaxY;
	/**
	 * Screen code that paintMenu dispatches on.
	 */
	int menuScreenState;
	int textOffset;
	static int keyRepeatPeriod;
	String labelText;
	int currentValue;
	int selection;
	static int globalState;
	static int globalCounter;
	static int globalIndex;
	int targetValue;
	static int globalTimer;
	String messageText;
	int helpLineCount;
	// Also read by drawOverlay: at 0 or less it draws the screen effects that overlayFlags choose.
	int helpTopLine;
	int[] extraValues;
	int extraCount;
	int extraIndex;
	int[] particleX;
	int[] particleY;
	int messageTimer;
	static int menuIndex;
	int menuCount;
	String helpText;
	int scrollPos;
	int scrollMax;
	static int menuItemCount;
	/**
	 * With menuBoxRows, the menu box size in cells while it opens or closes.
	 */
	static int menuBoxCols;
	static int menuBoxRows;
	String chartName;
	int titleRevealStep;
	static int visibleMinX;
	static int visibleMaxX;
	int attackActor;
	int dominantColor;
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
	int halfTileWidth;
	int halfTileHeight;
	int mapWidth;
	int mapHeight;
	static byte[] mapData;
	int stageIndex;
	int helpPageLines;
	int pageCount;
	static String portalUrl;
	int blinkTimer;
	int flashTimer;
	int bgParallaxY;
	int flashColor;
	int scrollOffset;
	int scrollOffsetY;
	/**
	 * Settings data (cfg); [0] is the music switch.
	 */
	static byte[] configData;
	int attackHitResult;
	int lastKey;
	Command okCommand;
	Command exitCommand;
	Form form;
	int[] listBuffer;
	int cursorX;
	int cursorY;
	int[] serverReply;
	int layoutMode;
	int rankMode;
	int rankSlot;
	int rankColumn;
	int rankButton;
	int selectionIndex;
	int gridCol;
	int columnCount;
	int rowCount;
	int errorCode;
	int errorBoxInset;
	int gridRow;
	int listOffset;
	int pageSize;
	int[] shownRecord;
	TextField nameField;
	static int[][] pathTable;
	int continueState;
	int bannerTimer;
	int choiceIndex;
	int activeMenu;
	int cursorOffset;
	int cursorLimit;
	int cursorIndex;
	static byte[] sharedBuffer;
	int subMode;
	int resultCounter;
	int resultScroll;
	boolean stageCleared;
	int stageBonus;
	int resultStep;
	int[] resultValues;
	int[] resultStates;
	int delayCounter;
	static int[][] tintTable;
	int[] intValues;
	int position;
	int shopIndex;
	int shopPage;
	int shopCursor;
	static TextBuilder textBuilder;
	int[] itemIdList;
	int[] itemCosts;
	int[] itemStates;
	int listTop;
	int listScroll;
	int listCursor;
	int endingPhase;
	int captionScrollY;
	int captionWidth;
	int captionLines;
	int itemMenuState;
	int markedCount;
	boolean hasUnits;
	int mapOffset;
	int visibleRows;
	int selectedIndex;
	int itemCategory;
	int[] cursorRow;
	int[] listSizes;
	int[] rowScroll;
	int rowHeight;
	int[] inventoryRows;
	int stageResultStep;
	int filteredCount;
	int levelIndex;
	int foregroundVisible;
	int levelCursor;
	int levelPage;
	final int[][] randomLayoutX;
	final int[][] randomLayoutY;
	int[] hitMinX;
	int[] hitMinY;
	int firstMapId;
	int messageBoxWidth;
	int hitCount;
	int selectIndex;
	static int[] bestRecord;
	static GameData gameData;
	static ActionScriptRunner actionRunner;
	static ScreenTransition screenTransition;
	static SpriteCache sprites;
	static TileMap firstMap;
	static TileMap camera;
	static String nickname;
	static int currentLevel;
	private DalneRex_2 midlet;
	static nokia20.ScreenHelper graphics;
	static AuthClient authClient;
	static nokia20.SoundPlayer soundPlayer;
	static nokia20.FramePacer framePacer;
	static nokia20.LzRecordStore recordStore = new nokia20.LzRecordStore();
	IntroScene introScene;
	static byte[] aiData;
	static SavedState[] effects;
	static int effectCount;
	int cameraSteps;
	int cameraTargetX;
	int cameraTargetY;
	int cameraStepX;
	int cameraStepY;
	int cameraMoveMode;
	int followSpeed;
	Actor followTarget;
	int cameraStartX;
	int cameraStartY;
	int cameraX;
	int cameraY;
	static byte[] endingFlags;
	static int markerCount;
	static int[] markerX;
	static int[] markerFrame;
	static int[] markerY;
	static int[] markerTimer;
	static byte[] flagBits;
	static final int[] bitMasks;
	static Actor selectedActor;
	static int effectLimit;
	static int[] platformLeft;
	static int[] platformRight;
	static int[] platformTop;
	static int[] platformBottom;
	/**
	 * Number of platform rectangles in platformLeft, platformTop, platformRight and platformBottom.
	 */
	static int platformCount;
	static MessageBox messageBox;
	static General gameState;
	int overlayFlags;
	int mapFlags;
	int gameOverStep;
	static Actor[] actors;
	static int actorCount;
	int scriptOffset;
	static Actor heldActor;
	static int[][] regions;
	static int regionCount;
	static int sceneTimer;
	int stageFlags;
	static int spawnIndex;
	Route[] attachments;
	boolean saveMode;
	boolean cancelled;
	int slotState;
	int slotCursor;
	static Item[] drawQueue;
	static int drawQueueCount;
	byte[] script;
	static int keyState;
	int inputDelay;
	int menuDelay;
	public static int frameTick;
	boolean shakeScreen;
	int mapVisible;
	int screenMode;
	public boolean cheatCodeEntered;
	public boolean cheatMode;
	int helperMenuStep;
	int scrollEdgeX;
	public boolean paused;
	/**
	 * Switched on and off by the stage effect phases to mark when their attack window is open.
	 */
	/**
	 * Set when a slot is added (state 30 with hit type 8, or state 61). Cleared by state 32 or by
	 * the end of state 61.
	 */
	boolean attackActive;
	boolean panelVisible;
	/**
	 * Last combo value drawn, used to highlight a change for one frame.
	 */
	int lastCombo;
	/**
	 * 0 slides in, 20 rests, and 80 and 100 slide out; 100 also ends hidden.
	 */
	int panelState;
	/**
	 * Vertical pixel shift of the panel: 0 is fully shown and -40 fully hidden.
	 */
	int panelOffset;
	// Screen effect type for each stage
	int[] stageModes;
	boolean screenDone;
	boolean scrollActive;
	public boolean unlockAll;
	public boolean destroyed;
	static boolean initialized;
	boolean showMenuIcons;
	public boolean started = false;
	static boolean suspended;
	boolean firstFrame;
	boolean menuVisible;
	boolean dialogOpen;
	boolean autoBattle;
	boolean musicOn;
	public boolean inBackground;
	public boolean needsRedraw;
	int listCount;
	int[][] fixedLayout;
	boolean menuOpen;
	boolean mainMenuMode;
	int stageStep;
	int scrollState;
	boolean canSkip;
	final int[][] menuLabelFrames;
	int secondMapId;
	int waitTimer;
	int[] ringIcons;
	final int[] ringIconIds;
	final int[] ringX;
	final int[] ringY;
	int[] ringItemX;
	int[] ringItemY;
	int comboIndex;
	int comboStep;
	int comboTimer;
	int shakeTimer;
	int bannerX;
	int bannerActive;
	int bannerY;
	static Random random;
	static int cooldown;
	int[] unitHp;
	int[] unitLevels;
	int partySize;
	int[] unitSlideX;
	int[] unitSlideY;
	int fadeAlpha;
	int[] unitLocked;
	int creditsPhase;
	int flashMode;
	int messageState;
	int messageFlags;
	int messageId;
	int messageLayout;
	int unitTimer;
	final int[] formationX;
	final int[] formationY;
	int stageIntroState;
	int waveIndex;
	int waveTimer;
	General[] saveSlots;
	int returnState;
	int slotScroll;
	int[] slotStatus;
	int slotTimer;
	int[] slotOffsetX;
	int[] slotOffsetY;
	int confirmChoice;
	int introTimer;
	int introStep;
	static Item[] hudSprites;
	int pathIndex;
	int pathTarget;
	int pathStep;
	int pathTimer;
	Actor[] talkActors;
	int partyIndex;
	/**
	 * [0] holds revealed panel lines, [1] a frame counter and later a list index, [2] the rank, and
	 * [5] to [8] the bonuses. [3] and [4] are drawn on pages 2 and 3.
	 */
	/**
	 * Element 0 is the per-frame horizontal step of the streaks in stage modes 2 and 6. It is
	 * static, so every instance shares it.
	 */
	static int[] menuTimers;
	static int[] layoutOffsets;
	int connectState;
	int hitBoxRight;
	Command command;

	static {
		graphics = new nokia20.ScreenHelper();
		framePacer = new nokia20.FramePacer();
		sprites = new SpriteCache();
		actionRunner = new ActionScriptRunner();
		firstMap = new TileMap();
		camera = new TileMap();
		gameData = new GameData();
		screenTransition = new ScreenTransition();
		authClient = new AuthClient();
		random = new Random();
		menuTimers = new int[10];
		layoutOffsets = new int[10];
		mainState = 0;
		new StringBuffer(32);
		configData = new byte[]{1, 0};
		suspended = false;
		nickname = "";
		bestRecord = new int[10];
		// One mask per bit position 0 to 7; entry n equals 1 << n.
		bitMasks = new int[]{1, 2, 4, 8, 16, 32, 64, 128};
		flagBits = new byte[32];
		endingFlags = new byte[16];
		keyState = 0;
		platformCount = 0;
		platformLeft = new int[8];
		platformTop = new int[8];
		platformRight = new int[8];
		platformBottom = new int[8];
		messageBox = new MessageBox();
		textBuilder = new TextBuilder();
		actorCount = 0;
		actors = new Actor[256];
		drawQueueCount = 0;
		drawQueue = new Item[256];
		hudSprites = new Item[10];
		selectedActor = null;
		gameState = new General();
		effectLimit = 128;
		effectCount = 0;
		// effectLimit must be assigned before this line, because it sizes the effects array
		// (128 slots).
		effects = new SavedState[effectLimit];
		currentLevel = 0;
		accentColor = nokia20.ScreenHelper.rgb(250, 216, 0);
		highlightColor = nokia20.ScreenHelper.rgb(179, 44, 0);
		menuItemCount = 5;
		menuIndex = 0;
		keyRepeatPeriod = 2;
		menuBoxCols = 9;
		menuBoxRows = 9;
		portalUrl = "http://wap.publisher.example";
		tintTable = new int[][]{{100, 100, 100}, {50, 50, 50}, {200, -100, -100}, {-40, -40, 100}, {50, 50, 50}, {255, 10, 0}};
		spawnIndex = 0;
		regions = new int[8][5];
		wobbleDx = new byte[]{0, -5, -15, -15};
		wobbleDy = new byte[]{15, -15, 20, -20};
	}

	public GameCanvas(DalneRex_2 gameMidlet) {
		destroyed = false;
		paused = false;
		needsRedraw = false;
		inBackground = false;
		dialogOpen = false;
		musicOn = true;
		menuOpen = false;
		menuVisible = false;
		inputDelay = 0;
		attachments = new Route[128];
		introPhase = 0;
		introScene = null;
		hitBoxRight = 0;
		followTarget = null;
		cameraMoveMode = 0;
		cameraX = 0;
		cameraY = 0;
		cameraStepX = 0;
		cameraStepY = 0;
		cameraSteps = 0;
		followSpeed = 0;
		introTimer = 0;
		comboStep = 0;
		int[] spawnX = {152, 88, 24, 8, 88, 168};
		int[] spawnY = {98, 90, 98, 125, 136, 125};
		int[] frameIds = {30, 31, 32, 33, 34, 39};
		talkActors = new Actor[4];
		script = null;
		pathTarget = -1;
		pathTimer = 0;
		pathStep = 0;
		introStep = 0;
		menuDelay = 0;
		captionWidth = 0;
		endingPhase = 0;
		captionScrollY = 0;
		captionLines = 0;
		chartName = "chart_66";
		lastKey = 0;
		gridCol = -1;
		pageSize = 5;
		gridRow = 0;
		errorCode = 0;
		selectionIndex = 0;
		serverReply = new int[64];
		listOffset = 0;
		shownRecord = new int[6];
		shopIndex = 0;
		shopCursor = 0;
		shopPage = 0;
		waveIndex = 0;
		returnState = 0;
		firstFrame = true;
		confirmChoice = 0;
		waveTimer = 0;
		slotScroll = 0;
		slotTimer = 0;
		slotOffsetX = new int[3];
		slotOffsetY = new int[3];
		slotStatus = new int[10];
		saveSlots = new General[10];
		canSkip = true;
		textOffset = 0;
		messageText = null;
		int[] panelIds = {9, 4, 3, 6, 10, 8};
		ringX = new int[]{120, 123, 126, 132, 137, 148, 150, 152, 157, 148, 150, 152, 154, 157, 160, 163, 167, 163, 160,
				157, 154, 152, 148, 142, 137, 132, 126, 123};
		ringY = new int[]{82, 66, 64, 60, 58, 57, 56, 54, 53, 54, 56, 58, 60, 64, 66, 67, 68, 74, 79, 81, 82, 84, 86, 88,
				88, 88, 86, 84};
		ringIconIds = new int[]{74, 72, 76, 75, 78, 73, 71};
		ringItemX = new int[7];
		ringItemY = new int[7];
		ringIcons = new int[7];
		titleRevealStep = 0;
		helpPageLines = 0;
		pageCount = 0;
		flashTimer = 0;
		scrollOffset = 0;
		blinkTimer = 0;
		flashColor = 0;
		randomLayoutX = new int[][]{{0, -88, 21, 69, -58, 40}, {40, -18, 61, 9, -68, 20}, {30, -88, 21, 69, -58, 80}};
		randomLayoutY = new int[][]{{8, 57, 80, 108, 129, 169}, {4, 40, 80, 108, 129, 169}, {8, 57, 80, 108, 129, 169}};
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
		partySize = 4;
		unitSlideX = new int[6];
		unitSlideY = new int[6];
		unitLocked = new int[4];
		unitHp = new int[4];
		unitLevels = new int[4];
		formationX = new int[]{0, 24, 0, -24};
		formationY = new int[]{-76, -50, -26, -50};
		bannerX = 0;
		bannerY = -40;
		comboTimer = 0;
		autoBattle = false;
		hasUnits = false;
		itemMenuState = 0;
		itemCategory = 0;
		cursorRow = new int[4];
		listSizes = new int[4];
		rowScroll = new int[4];
		rowHeight = 0;
		visibleRows = 0;
		markedCount = 0;
		mapOffset = 0;
		menuLabelFrames = new int[][]{{15, 16, 17, 18, 19}, {15, 16, 17, 20}};
		this.midlet = gameMidlet;
		// Any exception in this block is swallowed and construction goes on with the steps below.
		try {
			graphics.init(getWidth(), getHeight(), !isDoubleBuffered());
			// Centres a fixed 240x290 view on the screen; a 240x320 screen gives an offset of (0,
			// 15).
			graphics.setViewport((nokia20.ScreenHelper.screenWidth - 240) / 2, (nokia20.ScreenHelper.screenHeight - 290) / 2, 240, 290);
			graphics.setFontSize(16);
			messageBoxWidth = nokia20.ScreenHelper.deviceWidth;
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
			musicOn = true;
		} else {
			musicOn = false;
		}
		soundPlayer.load();
		soundPlayer.setEnabled(musicOn);
		nokia20.FramePacer.reset();
		nokia20.FramePacer.setFrameDelay(15L);
		// Order matters here. sprites is attached before the components that take it, actionRunner
		// is loaded before messageBox receives it, and messageBox is initialised before
		// gameData.load is given it.
		sprites.attach(recordStore, graphics);
		screenTransition.setup(graphics, sprites);
		firstMap.init(recordStore, sprites, gameData);
		camera.init(recordStore, sprites, gameData);
		actionRunner.loadActions(recordStore);
		messageBox.setup(graphics, sprites, framePacer, recordStore, actionRunner);
		gameData.load(recordStore, messageBox);
		for (int index = 0; index < hudSprites.length; index++) {
			hudSprites[index] = new Item();
		}
		loadEndings();
		allocateTables();
		// Leaves the state machine in state 0, where runStateMachine starts the game.
		mainState = 0;
	}

	/**
	 * Always returns true. It sets mover.hitIndex to the index of the last actor hit, to 0 when the
	 * player is hit, or leaves it at -1 when nothing is hit.
	 */
	private boolean hitActorsInBox(Actor mover, int x1, int y1, int x2, int y2, boolean checkHit, boolean markTarget) {
		int hitResult = 0;
		// An action with flag 0x100 forces markTarget on, whatever the caller passed.
		if ((mover.currentAction.animFlags & 0x100) != 0) {
			markTarget = true;
		}
		mover.hitIndex = -1;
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
						&& overlapsVertically(mover.y + mover.depthTop, mover.y + mover.depthBottom, target) && overlapsRect(x1, y1, x2, y2, target)) {
					// A flag-4 target is knocked out: hurtTimer and health are zeroed, it is shifted 4 px left when
					// the mover faces 0 (right otherwise), and y is lowered by 4.
					if ((target.renderFlags & 4) != 0) {
						target.renderFlags |= 0x800000;
						target.hurtTimer = 0;
						target.health = 0;
						if (mover.facing == 0) {
							target.x -= 4;
						} else {
							target.x += 4;
						}
						target.y -= 4;
					} else {
						if (checkHit) {
							// Consecutive hits raise mover.comboStep, capped at 5. A mover with
							// 0x40000000 resets the count instead.
							if (mover.comboTimer > 0) {
								mover.attackWait = 0;
								mover.comboStep++;
								if ((mover.renderFlags & 0x40000000) != 0) {
									mover.comboStep = 0;
									mover.comboTimer = 0;
								}
								if (mover.comboStep >= 5) {
									mover.comboStep = 5;
								}
							}
							mover.comboTimer = 16;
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
									hitActor(mover, target, 0, true);
								}
							}
						}
						mover.hitIndex = actorCount - slot;
						// hitIndex was just set to a valid index, so this branch runs exactly when
						// checkHit is false.
						if (mover.hitIndex >= 0 && !checkHit) {
							// hitResult makes the comboStep increment happen at most once per call,
							// however many targets are hit.
							if (hitResult == 0) {
								if (mover.comboTimer > 0) {
									mover.attackWait = 0;
									mover.comboStep++;
									hitResult = 1;
									if ((mover.renderFlags & 0x40000000) != 0) {
										mover.comboStep = 0;
										mover.comboTimer = 0;
									}
									if (mover.comboStep >= 5) {
										mover.comboStep = 5;
									}
								}
								mover.comboTimer = 18;
							}
							Actor target2 = actors[mover.hitIndex];
							if (markTarget && (target2.renderFlags & 0x100) == 0) {
								// The target turns to face the mover: facing 1 when the mover is
								// to its right.
								if (mover.x > target2.x) {
									target2.facing = 1;
								} else {
									target2.facing = 0;
								}
								target2.knockdownTimer = 22;
							}
							hitActor(mover, target2, 0, true);
						} else {
							mover.comboStep = 0;
							mover.comboTimer = 0;
						}
					}
				}
			}
			return true;
		}
		Actor player;
		// The player is skipped while it has any 0x40010000 bit or status flag 4.
		if (((player = gameState.player).renderFlags & 0x40010000) == 0 && (player.statusFlags & 4) == 0) {
			int overlaps = 0;
			if (overlapsVertically(mover.y + mover.depthTop, mover.y + mover.depthBottom, player)) {
				overlaps = 1;
			}
			if (overlaps == 1 && overlapsRect(x1, y1, x2, y2, player)) {
				byte hitLimit = mover.skillTable[mover.platformRow][0];
				mover.hitIndex = 0;
				// Only a hit limit of 2 or 3 counts hits. With a limit of 2, the third consecutive
				// hit (comboStep 3) sets the player's knockdownTimer to 22 and restarts the count.
				if (hitLimit > 1 && hitLimit < 4) {
					mover.attackWait = 0;
					mover.comboStep++;
					if (mover.comboStep > hitLimit) {
						if ((player.renderFlags & 0x100) == 0) {
							player.knockdownTimer = 22;
						}
						mover.comboStep = 0;
					}
				}
				mover.comboTimer = 6;
				if (markTarget && (player.renderFlags & 0x100) == 0) {
					player.knockdownTimer = 22;
				}
				hitActor(mover, player, 0, true);
			}
		}
		return true;
	}

	/**
	 * messageBox is updated every frame, even while menuOpen or paused.
	 */
	private void handleInput() {
		messageBox.update();
		if (menuOpen) {
			handleMenuKeys();
			return;
		}
		if (paused) {
			return;
		}
		if (mainState == 0) {
			return;
		}
		if (mainState == 20) {
			// In state 20, play input is read unless key slot 58 or 106 was just pressed. Otherwise
			// the pause menu opens, unless the player has flag 0x4000.
			if (!recordStore.isJustPressed(58) && !recordStore.isJustPressed(106)) {
				handlePlayerInput();
				return;
			}
			int busy = 0;
			if (gameState.player != null && (gameState.player.renderFlags & 0x4000) != 0) {
				busy = 1;
			}
			if (busy == 0) {
				openMenu(1, false);
			}
			return;
		}
		if (mainState == 50) {
			handleUnitSelectInput();
			return;
		}
		if (mainState == 3000) {
			handleRankingInput();
		}
	}

	/**
	 * Resets per-level counters and scene state, then fills gameState slots from equipped items 10
	 * to 14.
	 */
	private void startNewGame() {
		gameState.phaseFlags = 0;
		gameState.stepCounter = 0;
		gameState.turnCounter = 0;
		gameState.lastEvent = 0;
		startGame();
		resetUnits();
		clearAllEffects();
		clearActors();
		releaseAllTalkActors();
		enterScene(1);
		// Slots are packed in order, so slot numbers depend on which items are present. With only
		// items 11 and 13 equipped, the weapon gets slot 0 and the armor gets slot 1.
		gameState.inventoryCount = 0;
		if (GameData.startItemIds[10] > 0) {
			int itemId = GameData.startItemIds[10];
			gameState.inventory[gameState.inventoryCount][0] = itemId;
			// 1048577 is 0x100001, 16777224 is 0x1000008 and 2097154 is 0x200002.
			gameState.inventory[gameState.inventoryCount][1] = 1048577;
			applyEffectToPlayer(itemId);
			gameState.mainEquipRow = gameState.inventoryCount;
			gameState.mainEquipId = itemId;
			gameState.inventoryCount++;
		}
		if (GameData.startItemIds[11] > 0) {
			int itemId = GameData.startItemIds[11];
			gameState.inventory[gameState.inventoryCount][0] = itemId;
			gameState.inventory[gameState.inventoryCount][1] = 16777224;
			// Only items 10 to 12 apply an effect to the player; the armor items 13 and 14 are
			// only recorded.
			applyEffectToPlayer(itemId);
			gameState.sideEquipRows[0] = gameState.inventoryCount;
			gameState.sideEquipIds[0] = itemId;
			gameState.inventoryCount++;
		}
		if (GameData.startItemIds[12] > 0) {
			int itemId = GameData.startItemIds[12];
			gameState.inventory[gameState.inventoryCount][0] = itemId;
			gameState.inventory[gameState.inventoryCount][1] = 16777224;
			applyEffectToPlayer(itemId);
			gameState.sideEquipRows[1] = gameState.inventoryCount;
			gameState.sideEquipIds[1] = itemId;
			gameState.inventoryCount++;
		}
		if (GameData.startItemIds[13] > 0) {
			int itemId = GameData.startItemIds[13];
			gameState.inventory[gameState.inventoryCount][0] = itemId;
			gameState.inventory[gameState.inventoryCount][1] = 2097154;
			gameState.partyRows[0] = gameState.inventoryCount;
			gameState.partyIds[0] = itemId;
			gameState.inventoryCount++;
		}
		if (GameData.startItemIds[14] > 0) {
			int itemId = GameData.startItemIds[14];
			gameState.inventory[gameState.inventoryCount][0] = itemId;
			gameState.inventory[gameState.inventoryCount][1] = 2097154;
			gameState.partyRows[1] = gameState.inventoryCount;
			gameState.partyIds[1] = itemId;
			gameState.inventoryCount++;
		}
		gameState.lastSlot = 0;
	}

	/**
	 * Transitions: 0→10→18→20; 30→31→18; 51→55→56→57→58→59→20; 70→71→20; 200→300 or 30; 1000→2000;
	 * 3000→0; 8888→10; 9999→3000 or 0. State 52 waits without doing anything.
	 */
	private void runStateMachine() {
		if (menuOpen) {
			updateMenuState();
			return;
		}
		if (paused) {
			return;
		}
		// Party units are looked up in every state except 60.
		if (mainState != 60) {
			for (int index = 0; index < talkActors.length; index++) {
				runEventScript(talkActors[index]);
			}
		}
		updateEffects();
		updateRecords();
		updateAttachments();
		switch (mainState) {
			case 0:
				startGame();
				if (isInitialized()) {
					openMenu(1, true);
					soundPlayer.play(0, 0);
					mainState = 10;
					return;
				}
				return;
			case 10:
				if (screenTransition.update()) {
					if (!menuOpen) {
						startStageIntro();
						mainState = 18;
						return;
					}
					return;
				} else {
					return;
				}
			case 18:
				if (updateStageIntro()) {
					mainState = 20;
					return;
				}
				return;
			case 20:
				updateCamera();
				updatePlayer();
				updateActors();
				return;
			case 30:
				if (screenTransition.update()) {
					mainState = 31;
					return;
				}
				return;
			case 31:
				enterScene(currentLevel);
				startStageIntro();
				mainState = 18;
				return;
			case 50:
				updateUnitSelect();
				return;
			case 51:
				mainState = 55;
				return;
			case 52:
				return;
			case 55:
				// The animation picks its direction from the facing bit: facing 1 gives animId 15.
				gameState.player.currentAction.sequence = 14 + (gameState.player.facing & 1);
				actionRunner.runActionsSimple(gameState.player.currentAction);
				int effectX = gameState.player.x;
				int effectY = gameState.player.y - gameState.player.currentAction.height;
				// The effect origin depends on heldItemId 20, 21 or 22. For 21 it moves 10 px
				// towards the facing side (right for facing 0). Case 56 repeats this calculation,
				// so keep the two in step.
				if (gameState.player.heldItemId == 20) {
					effectY -= 28;
				} else if (gameState.player.heldItemId == 21) {
					if ((gameState.player.facing & 1) == 0) {
						effectX += 10;
					} else {
						effectX -= 10;
					}
					effectY -= 48;
				} else if (gameState.player.heldItemId == 22) {
					effectY -= 28;
				}
				spawnEffect(gameState.player, 181, 7, 10, effectX, effectY);
				// One kind-7 projectile plus 16 kind-8 projectiles are spawned. State 56 waits
				// until isEffectDone(181, 8) reports true.
				for (int i = 0; i < 16; i++) {
					spawnEffect(gameState.player, 181, 8, 1, effectX, effectY);
				}
				mainState = 56;
				return;
			case 56:
				actionRunner.runActionsSimple(gameState.player.currentAction);
				if (isEffectDone(181, 8)) {
					resetEffectsByKind(181, 7);
					int burstX = gameState.player.x;
					int burstY = gameState.player.y - gameState.player.currentAction.height;
					if (gameState.player.heldItemId == 20) {
						burstY -= 28;
					} else if (gameState.player.heldItemId == 21) {
						if ((gameState.player.facing & 1) == 0) {
							burstX += 10;
						} else {
							burstX -= 10;
						}
						burstY -= 48;
					} else if (gameState.player.heldItemId == 22) {
						burstY -= 28;
					}
					spawnEffect(gameState.player, 181, 9, 2, burstX, burstY);
					mainState = 57;
					return;
				}
				return;
			case 57:
				actionRunner.runActionsSimple(gameState.player.currentAction);
				if (isEffectDone(181, 9)) {
					flashTimer = 99;
					helperMenuStep = 30;
					mainState = 58;
					return;
				}
				return;
			case 58:
				if (updateUnitSelect()) {
					// Gold drops by the selected unit's level and is clamped at 0.
					gameState.pendingScore -= unitLevels[gameState.selectedIndex];
					if (gameState.pendingScore <= 0) {
						gameState.pendingScore = 0;
					}
					gameState.saving = true;
					// State 59 counts this down once per frame, so the damage is applied after 15
					// frames.
					gameState.fadeCounter = 15;
					gameState.shakeX = 0;
					gameState.shakeY = 0;
					gameState.shakeIndex = 0;
					mainState = 59;
					return;
				}
				return;
			case 59:
				actionRunner.runActionsSimple(gameState.player.currentAction);
				--gameState.fadeCounter;
				if (gameState.fadeCounter <= 0) {
					gameState.saving = false;
					clearExtraImages();
					System.gc();
					// every visible enemy on screen takes the skill's damage
					for (int index = 0; index < actorCount; index++) {
						int screenX;
						// Targets must have flag 2, none of the bits 0x8200 or 0x810000, and a
						// screen x between visibleMinX and visibleMaxX inclusive.
						if ((actors[index].renderFlags & 0x8200) == 0 && (actors[index].renderFlags & 2) != 0 && (screenX = actors[index].x - camera.cameraX) >= visibleMinX
								&& screenX <= visibleMaxX && (actors[index].renderFlags & 0x810000) == 0) {
							// Targets with any 0x700 bit keep their knockdownTimer but are still bounced.
							if ((actors[index].renderFlags & 0x700) == 0) {
								actors[index].knockdownTimer = 22;
							}
							// Damage is skill entry selectedIndex * 3 + 2; for example, index 2
							// reads entry 8.
							hitActor(gameState.player, actors[index], GameData.recordShorts[gameState.selectedIndex * 3 + 2], false);
						}
					}
					mainState = 20;
					return;
				}
				return;
			case 60:
				updateCamera();
				if (updateMessage()) {
					mainState = 20;
					return;
				}
				return;
			case 70:
				// groundY is saved before y is raised by viewHeight, so state 71 knows
				// where to stop the fall.
				gameState.player.startX = gameState.player.x;
				gameState.player.groundY = gameState.player.y;
				gameState.player.baseY = gameState.player.y;
				gameState.player.statusFlags &= nokia20.LzRecordStore.invert(32);
				resetEffectsOfOwner(gameState.player, 84);
				gameState.player.y -= nokia20.ScreenHelper.screenHeight;
				gameState.player.attackInterval = 0;
				gameState.player.renderFlags &= nokia20.LzRecordStore.invert(33554432);
				gameState.player.statusFlags |= 1;
				gameState.player.mutateFlags |= 0x10000000;
				gameState.player.currentAction.sequence = 52 + (gameState.player.facing & 1);
				mainState = 71;
				return;
			case 71:
				// the player drops from above the screen and lands on every visible enemy
				gameState.player.attackInterval += 4;
				if (gameState.player.attackInterval >= 32) {
					gameState.player.attackInterval = 32;
				}
				gameState.player.y += 16 + gameState.player.attackInterval;
				actionRunner.runActionsSimple(gameState.player.currentAction);
				if (gameState.player.y >= gameState.player.groundY) {
					// Snaps to the landing height so the fall never overshoots.
					gameState.player.y = gameState.player.groundY;
					gameState.player.mutateFlags &= 0xEFFFFFFF;
					gameState.player.attackInterval = 0;
					gameState.player.health = gameState.player.maxHealth;
					gameState.invincibleTimer = 15;
					gameState.player.statusFlags &= nokia20.LzRecordStore.invert(1);
					gameState.player.statusFlags |= 4;
					gameState.player.knockdownTimer = 0;
					gameState.player.hurtTimer = 0;
					gameState.player.renderFlags &= nokia20.LzRecordStore.invert(42008576);
					gameState.player.currentAction.sequence = 0 + (gameState.player.facing & 1);
					for (int index = 0; index < actorCount; index++) {
						int screenX;
						// This uses different masks from state 59 (0x8000 and 0x810200), and every
						// qualifying target gets knockdownTimer 22 and a bounce value of 1.
						if ((actors[index].renderFlags & 0x8000) == 0 && (actors[index].renderFlags & 2) != 0 && (screenX = actors[index].x - camera.cameraX) >= visibleMinX
								&& screenX <= visibleMaxX && (actors[index].renderFlags & 0x810200) == 0) {
							actors[index].knockdownTimer = 22;
							hitActor(gameState.player, actors[index], 1, true);
						}
					}
					mainState = 20;
					return;
				}
				return;
			case 200:
				if (updateStageResult()) {
					// A level whose entry 10 is positive goes through the camera setup in state
					// 300; any other level fades to state 30.
					if (GameData.stageTable[currentLevel][10] > 0) {
						openSlotScreen(1, true, -1);
						mainState = 300;
						return;
					}
					screenTransition.setMode(13);
					mainState = 30;
					return;
				}
				return;
			case 300:
				updateSlotScreen();
				return;
			case 500:
				if (updateEquipMenu()) {
					if (!hasUnits) {
						mainState = 20;
						return;
					}
					return;
				} else {
					return;
				}
			case 1000:
				if (updateGameOver()) {
					resetCursor();
					mainState = 2000;
					return;
				}
				return;
			case 2000:
				updateContinuePrompt();
				return;
			case 3000:
				if (updateRanking()) {
					mainState = 0;
					return;
				}
				return;
			case 8888:
				if (updateStageEvent()) {
					openMenu(1, true);
					screenTransition.setMode(7);
					mainState = 10;
					return;
				}
				return;
			case 9999:
				if (updateEnding()) {
					// When continuing is possible the round is reset and state 3000 follows;
					// otherwise the machine returns to state 0.
					if (canContinue()) {
						openRanking(1);
						mainState = 3000;
						return;
					}
					mainState = 0;
					return;
				}
				return;
			default:
				return;
		}
	}

	/**
	 * repaint only queues a paint, so frameTick may advance before that frame is drawn.
	 */
	private void advanceTick() {
		this.repaint();
		++frameTick;
	}

	/**
	 * Phase 0 creates and initializes the intro scene once. Phase 1 waits for IntroScene.flags bit 1
	 * and, if bit 2 is also set, sets cheatMode and cheatCodeEntered. IntroScene.renderIntro runs on
	 * every call once the scene exists, including the call that created it.
	 */
	private void updateIntro() {
		switch (this.introPhase) {
			case 0: {
				this.introScene = new IntroScene();
				IntroScene.resetState();
				soundPlayer.play(19, 1);
				this.introPhase = 1;
				break;
			}
			case 1: {
				if ((IntroScene.flags & 1) == 0) break;
				if ((IntroScene.flags & 2) != 0) {
					this.cheatMode = true;
					this.cheatCodeEntered = true;
				}
				++this.introPhase;
				break;
			}
		}
		if (this.introScene != null) {
			IntroScene.renderIntro(graphics, sprites);
		}
	}

	private static int jumpScript(Actor a, int scriptStart) {
		a.scriptStart = scriptStart;
		a.scriptPos = 0;
		return scriptStart;
	}

	/**
	 * Shell sort with halving gaps into ascending depth. It is not stable, so equal depths may
	 * swap draw order; counts below 2 leave the array unchanged.
	 */
	private static void sortSpritesByDepth(Item[] items, int count) {
		int gap = count >> 1;
		while (gap > 0) {
			for (int i = gap; i < count; ++i) {
				int j = i - gap;
				while (j >= 0 && items[j].depth > items[j + gap].depth) {
					Item a = items[j];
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
	private static void addEffect(SavedState e) {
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
	private void spawnParticles(Actor owner, int x, int y, int life, int burst, int damage) {
		for (int i = 0; i < burst; ++i) {
			SavedState e = new SavedState();
			e.anim = new Item();
			e.anim.animId = 148;
			e.anim.sequence = 0;
			actionRunner.runActionsSimple(e.anim);
			e.posX = x + GameCanvas.randomModulo(10);
			e.posY = y + GameCanvas.randomModulo(10);
			e.velY = -16;
			e.accelX = (short) (byte) GameCanvas.randomModulo(8);
			int jitter = randomBelow(8);
			e.accelY = (short) (byte) (4 + jitter);
			e.life = life + randomBelow(4);
			e.boxLeft = (byte) (-(e.anim.width >> 1));
			e.boxTop = (byte) (-(e.anim.height >> 1));
			e.boxRight = (byte) (e.anim.width >> 1);
			e.boxBottom = (byte) (e.anim.height >> 1);
			e.effectFlags = 2;
			e.kind = (byte) damage;
			e.source = owner;
			GameCanvas.addEffect(e);
		}
	}

	/**
	 * Copies record number level into target. A level above the count leaves target unchanged; a
	 * level equal to the count is still read.
	 */
	private static void loadActorData(Actor target, int level) {
		byte[] table = GameData.miscData;
		int i = GameData.actorRecordBase;
		int count = nokia20.LzRecordStore.toUnsignedByte(table[i + 2]);
		// The count byte sits at dataPos+2; with the 3-byte header and 2 more bytes, level 2
		// starts at dataPos+3+2+78 = dataPos+83.
		i += 3;
		if (level > count) {
			return;
		}
		// each record is 39 bytes, after a 2-byte header
		i += level * 39 + 2;
		target.maxHealth = target.health = nokia20.LzRecordStore.readShort(table, i + 0);
		target.attackStat = nokia20.LzRecordStore.readShort(table, i + 2);
		target.expReward = nokia20.LzRecordStore.readShort(table, i + 4);
		target.scoreReward = nokia20.LzRecordStore.readShort(table, i + 6);
		target.attackInterval = table[i + 8];
		target.attackWait = 0;
		target.defenseStat = table[i + 9];
		byte shadowSize;
		if ((shadowSize = table[i + 11]) > 0) {
			target.shadowSize = shadowSize;
		}
		target.skillCount = table[i + 15];
		// At most three skill rows are read: offsets 16 to 36 hold three attack bytes, three defend
		// bytes and three 5-byte entries inside the 39-byte record.
		if (target.skillCount > 3) {
			target.skillCount = 3;
		}
		for (int j = 0; j < target.skillCount; ++j) {
			target.skillHitTypes[j] = table[i + 16 + j];
			target.skillPower[j] = table[i + 19 + j];
			target.skillTable[j] = null;
			target.skillTable[j] = new byte[5];
			target.skillTable[j][0] = table[i + 22 + j * 5];
			target.skillTable[j][1] = table[i + 23 + j * 5];
			target.skillTable[j][2] = table[i + 24 + j * 5];
			target.skillTable[j][3] = table[i + 25 + j * 5];
			target.skillTable[j][4] = table[i + 26 + j * 5];
		}
		// These checks run in order, so when several flags are set the last match decides heldItemId
		// and shadowSize, replacing the shadowSize from byte 11.
		if ((target.renderFlags & 0x80) != 0) {
			target.statusFlags |= 0x10;
			target.durability = 1;
			target.heldItemId = 20;
			target.shadowSize = 2;
		}
		if ((target.mutateFlags & 8) != 0) {
			target.statusFlags |= 0x10;
			target.durability = 1;
			target.heldItemId = 21;
			target.shadowSize = 3;
		}
		if ((target.mutateFlags & 16) != 0) {
			target.statusFlags |= 0x10;
			target.durability = 1;
			target.heldItemId = 22;
			target.shadowSize = 2;
		}
	}

	/**
	 * Raises each of the four bests in bestRecord that the current run beats and returns how many
	 * changed, 0 to 4. Ties do not count.
	 */
	private static int updateRecords() {
		int changed = 0;
		// playTime 2, 1 and 0 are hours, minutes and seconds: 1, 2 and 3 give 3723.
		int timeValue = gameState.playTime[2] * 60 * 60 + gameState.playTime[1] * 60 + gameState.playTime[0];
		if (currentLevel > bestRecord[0]) {
			bestRecord[0] = currentLevel;
			++changed;
		}
		if (timeValue > bestRecord[1]) {
			bestRecord[1] = timeValue;
			++changed;
		}
		if (gameState.totalKills > bestRecord[2]) {
			bestRecord[2] = gameState.totalKills;
			++changed;
		}
		if (gameState.score > bestRecord[3]) {
			bestRecord[3] = gameState.score;
			++changed;
		}
		return changed;
	}

	/**
	 * Changes the effect spawnEffect just appended at effects[effectCount - 1]. facing bit 0
	 * picks the direction: clear moves right, set moves left, one pixel a call.
	 */
	private void addHitEffect(Actor owner) {
		int tile = (owner.facing & 1) == 0 ? 0 : 1;
		this.spawnEffect(owner, 147, tile, 0, owner.x, owner.y);
		if (tile == 0) {
			GameCanvas.effects[effectCount - 1].velX = 8;
		} else {
			GameCanvas.effects[effectCount - 1].velX = -8;
		}
		GameCanvas.effects[effectCount - 1].velY = 2;
	}

	private void addHitEffectAt(int facingBits, int sx, int sy) {
		int tile = (facingBits & 1) == 0 ? 0 : 1;
		this.spawnEffect(null, 147, tile, 0, sx, sy);
		if (tile == 0) {
			GameCanvas.effects[effectCount - 1].velX = 8;
		} else {
			GameCanvas.effects[effectCount - 1].velX = -8;
		}
		GameCanvas.effects[effectCount - 1].velY = 2;
	}

	/**
	 * owner must be non-null. Bytes 13 to 16 get render flag 0x40 and, when owner has mutate flag
	 * 1, mutate flag 1. The durability, clamped at 0, is stored in durability after createActor,
	 * replacing the 2 that flag 0x40 puts there.
	 */
	private int spawnLiftable(Actor owner, int targetX, int targetY, int dir, int durability, int animId) {
		byte[] entry = new byte[]{90, 0, 0, 0, 0, (byte) animId, 0, 0, 16, 1, 0, 0, 0, 0, 0, 0, 0};
		int entryFlags = 64;
		if ((owner.mutateFlags & 1) != 0) {
			entryFlags = 64 | 0x10000;
		}
		nokia20.LzRecordStore.writeInt(entryFlags, entry, 13);
		// Division truncates; createActor recentres the actor in that tile.
		entry[2] = (byte) (targetX / this.halfTileWidth);
		entry[3] = (byte) (targetY / this.halfTileHeight);
		entry[4] = (byte) dir;
		int index = this.createActor(entry, 0);
		if (durability <= 0) {
			durability = 0;
		}
		actors[index].durability = (byte) durability;
		return index;
	}

	/**
	 * Unlike spawnLiftable, owner may be null. Byte 6 of 120 sets both respawnDelay and respawnTimer.
	 */
	private int spawnItemDrop(Actor owner, int itemId, int targetX, int targetY) {
		byte[] entry = new byte[]{0, 0, 0, 0, 0, 21, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		int dropFlags = 8;
		if (owner != null && (owner.mutateFlags & 1) != 0) {
			dropFlags |= 0x10000;
		}
		nokia20.LzRecordStore.writeInt(dropFlags, entry, 13);
		entry[0] = 80;
		entry[1] = (byte) itemId;
		entry[2] = (byte) (targetX / this.halfTileWidth);
		entry[3] = (byte) (targetY / this.halfTileHeight);
		entry[5] = (byte) GameData.itemTable[itemId][5];
		entry[6] = 120;
		int index = this.createActor(entry, 0);
		return index;
	}

	/**
	 * Appends one row to the parallel platformLeft, platformTop, platformRight and platformBottom arrays;
	 * platformCount is the row count. Returns the row, or -1 when full.
	 */
	private static int addPlatformRect(int rectLeft, int rectTop, int rectRight, int rectBottom) {
		if (platformCount >= platformLeft.length) {
			return -1;
		}
		platformLeft[platformCount] = rectLeft;
		platformTop[platformCount] = rectTop;
		platformRight[platformCount] = rectRight;
		platformBottom[platformCount] = rectBottom;
		++platformCount;
		return platformCount - 1;
	}

	/**
	 * Reads the 18-byte entry for slot from the table of currentLevel. A positive aiScript
	 * overrides byte 9, which createActor stores in aiScriptId.
	 */
	private int spawnStageActor(int slot, int aiScript, int targetX, int targetY, int dir) {
		byte[] entry = new byte[18];
		findRecord(GameData.stageTable[currentLevel][5], slot, entry);
		entry[2] = (byte) (targetX / this.halfTileWidth);
		entry[3] = (byte) (targetY / this.halfTileHeight);
		entry[4] = (byte) dir;
		if (aiScript > 0) {
			entry[9] = (byte) aiScript;
		}
		int index = this.createActor(entry, 0);
		return index;
	}

	/**
	 * Advances a running scroll by 16 pixels per call and, when spawnWave is nonzero, starts a new
	 * one. scrollDirection picks the direction: 1 moves right, 0 moves left, any other value ends the
	 * scroll at once.
	 */
	private void updateCameraScroll(int spawnWave, int direction) {
		int blocked;
		Actor playerActor = gameState.player;
		if (gameState.scrollLevel != 0) {
			blocked = 1;
			// The scroll waits while any actor with kindId 200 or more and render flag 2
			// remains.
			for (int i = 0; i < actorCount; ++i) {
				if (actors[i].kindId < 200 || (actors[i].renderFlags & 2) == 0) continue;
				blocked = 0;
				break;
			}
			if (blocked != 0) {
				blocked = 0;
				if (gameState.scrollDirection == 1) {
					gameState.bodyId = 1;
					this.scrollEdgeX += 16;
					if (this.scrollEdgeX > camera.mapWidthPx) {
						this.scrollEdgeX = camera.mapWidthPx;
						blocked = 1;
					}
					this.setScrollBounds(camera.cameraX, camera.boundMinY, this.scrollEdgeX, camera.mapHeightPx);
				} else if (gameState.scrollDirection == 0) {
					gameState.bodyId = 0;
					this.scrollEdgeX -= 16;
					if (this.scrollEdgeX < camera.boundMinX) {
						this.scrollEdgeX = camera.boundMinX;
						blocked = 1;
					}
					this.setScrollBounds(this.scrollEdgeX, camera.boundMinY, camera.cameraX + nokia20.ScreenHelper.screenWidth, camera.mapHeightPx);
				} else {
					gameState.bodyId = -1;
					blocked = 1;
				}
				// Reaching a map edge or an unknown direction ends the scroll and resets scrollLevel
				// and scrollDirection.
				if (blocked == 1) {
					gameState.scrollLevel = 0;
					gameState.scrollDirection = 0;
					gameState.faceId = 20;
				}
			}
		}
		if (spawnWave != 0) {
			spawnMapActors(Math.abs(spawnWave) + 120, true);
			// playerActor was read before the scroll step and must be non-null whenever spawnWave is
			// nonzero.
			camera.setTile(playerActor.x, 0, 0);
			// Bounds are locked two tiles ahead only when no scroll is running, so a new wave
			// during a scroll keeps the current target.
			if (gameState.scrollLevel == 0) {
				if (direction == 1) {
					this.setScrollBounds(camera.cameraX, camera.boundMinY, camera.cameraX + (nokia20.ScreenHelper.screenWidth << 1), camera.mapHeightPx);
					this.scrollEdgeX = camera.cameraX + (nokia20.ScreenHelper.screenWidth << 1);
				} else if (direction == 0) {
					this.setScrollBounds(camera.cameraX - (nokia20.ScreenHelper.screenWidth << 1), camera.boundMinY, camera.cameraX + (nokia20.ScreenHelper.screenWidth << 1), camera.mapHeightPx);
					this.scrollEdgeX = camera.cameraX - (nokia20.ScreenHelper.screenWidth << 1);
				}
			}
			gameState.scrollLevel = spawnWave;
			gameState.scrollDirection = direction;
		}
	}

	private void spawnSparks(Actor owner, int burst, int damage) {
		for (int i = 0; i < burst; ++i) {
			SavedState spark = new SavedState();
			spark.anim = new Item();
			spark.anim.animId = 166;
			spark.anim.sequence = 0;
			actionRunner.runActionsSimple(spark.anim);
			spark.posX = camera.cameraX + (nokia20.ScreenHelper.screenWidth >> 1) + GameCanvas.randomModulo(nokia20.ScreenHelper.screenWidth >> 1);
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
			spark.boxLeft = (byte) (-(spark.anim.width >> 1));
			spark.boxTop = (byte) (-(spark.anim.height >> 1));
			spark.boxRight = (byte) (spark.anim.width >> 1);
			spark.boxBottom = (byte) (spark.anim.height >> 1);
			// Flags 0x2E0 include 0x80, so when the spark dies its tail in next joins the effect
			// list.
			spark.effectFlags = 736;
			spark.source = owner;
			spark.kind = (byte) damage;
			SavedState tail = new SavedState();
			tail.anim = new Item();
			tail.anim.animId = 166;
			tail.anim.sequence = 2;
			actionRunner.runActionsSimple(tail.anim);
			tail.life = 8;
			tail.velY = 0;
			tail.accelY = 0;
			tail.boxLeft = (byte) (-(tail.anim.width >> 1));
			tail.boxTop = (byte) (-(tail.anim.height >> 1));
			tail.boxRight = (byte) (tail.anim.width >> 1);
			tail.boxBottom = (byte) (tail.anim.height >> 1);
			// Flags 0x822 include 0x800, so the tail is moved to the spark's last position when it
			// is chained in.
			tail.effectFlags = 2082;
			tail.source = spark.source;
			tail.kind = (byte) damage;
			spark.next = tail;
			GameCanvas.addEffect(spark);
		}
	}

	/**
	 * Builds an actor from an entry and appends it to actors. Returns its index, or -1 when data
	 * is null, 256 actors exist, or the entry only places a map tile. Mode 1 reads tile bytes as
	 * signed and offsets x by gameState.player.x; other modes read them as 0 to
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
		// Positions are tile centres: tile 3 with halfTileWidth 16 gives 3*16+8 = 56.
		if (mode == 1) {
			tx = (short) (data[2] * this.halfTileWidth + this.halfTileWidth / 2);
			ty = (short) (data[3] * this.halfTileHeight + this.halfTileHeight / 2);
		} else {
			tx = (short) (nokia20.LzRecordStore.toUnsignedByte(data[2]) * this.halfTileWidth + this.halfTileWidth / 2);
			ty = (short) (nokia20.LzRecordStore.toUnsignedByte(data[3]) * this.halfTileHeight + this.halfTileHeight / 2);
		}
		// flag 0x20 marks a map tile instead of an actor
		if ((nokia20.LzRecordStore.readShort(data, 13) & 0x20) != 0) {
			if (data[1] > 0) {
				camera.setTile(tx, data[1], data[4]);
			}
			return -1;
		}
		if (mode == 1) {
			tx += gameState.player.x;
		}
		// The slot at actorCount may still hold an older actor; its unit slots are cleared before
		// it is replaced.
		if (GameCanvas.actors[GameCanvas.actorCount] != null) {
			clearActorFrames(GameCanvas.actors[GameCanvas.actorCount]);
		}
		Actor actor = new Actor();
		actor.currentAction = new Item();
		ActionScriptRunner.resetState(actor.currentAction);
		actor.kindId = (short) nokia20.LzRecordStore.toUnsignedByte(data[0]);
		actor.recordId = (short) nokia20.LzRecordStore.toUnsignedByte(data[1]);
		actor.currentAction.animId = (short) nokia20.LzRecordStore.toUnsignedByte(data[5]);
		actor.currentAction.sequence = 0;
		actor.x = tx;
		actor.spawnX = tx;
		actor.y = ty;
		actor.spawnY = ty;
		actor.aiCountdown = actor.aiInterval = (byte) (data[7] / 1);
		actor.walkSpeed = data[8];
		actor.aiScriptId = (short) nokia20.LzRecordStore.toUnsignedByte(data[9]);
		actor.talkId = (short) nokia20.LzRecordStore.toUnsignedByte(data[10]);
		actor.dropInfo[0] = data[11];
		actor.dropInfo[1] = data[12];
		// low 16 bits hold the render flags, high 16 bits the mutate flags
		int packedFlags = nokia20.LzRecordStore.readInt(data, 13);
		actor.renderFlags = packedFlags & 0xFFFF;
		// The shift is arithmetic, so 0x10040 splits into renderFlags 0x40 and mutateFlags 1, and
		// a set bit 31 gives negative mutateFlags.
		actor.mutateFlags = (packedFlags & ~0xFFFF) >> 16;
		actor.respawnDelay = (actor.respawnTimer = (short) nokia20.LzRecordStore.toUnsignedByte(data[6]));
		actor.startFacing = (actor.facing = data[4]);
		if ((actor.renderFlags & 0xC) != 0) {
			if ((actor.mutateFlags & 1) == 0) {
				actor.currentAction.sequence = 0;
			} else {
				actor.currentAction.sequence = 1;
			}
		} else {
			actor.currentAction.sequence += actor.facing & 1;
		}
		actionRunner.runActions(actor.currentAction, actor);
		// These are filled from the sprite size only when all four are still zero, so nonzero
		// values set earlier are kept.
		if (actor.boxLeft == 0 && actor.boxTop == 0 && actor.boxRight == 0 && actor.boxBottom == 0) {
			actor.boxLeft = (byte) (-(actor.currentAction.width >> 1));
			actor.boxTop = (byte) (-actor.currentAction.height);
			actor.boxRight = (byte) (actor.currentAction.width >> 1);
			actor.boxBottom = 0;
		}
		if (actor.depthLeft == 0 && actor.depthTop == 0 && actor.depthRight == 0 && actor.depthBottom == 0) {
			actor.depthLeft = (byte) (-(actor.currentAction.width >> 1));
			actor.depthTop = (byte) (-(actor.currentAction.height / 3));
			actor.depthRight = (byte) (actor.currentAction.width >> 1);
			actor.depthBottom = 0;
		}
		if (actor.recordId != 0) {
			if ((actor.renderFlags & 0x10) != 0) {
				byte[] table = GameData.miscData;
				int i = GameData.boundsRecordBase;
				int count = nokia20.LzRecordStore.toUnsignedByte(table[i + 2]);
				i += 3;
				// Records are 6 bytes after a 3-byte header and 2 more bytes, so recordId 4
				// starts at dataBase+29. Indices above the count byte leave the bounds unchanged.
				if (actor.recordId <= count) {
					i += actor.recordId * 6 + 2;
					actor.boxLeft = table[i + 0];
					actor.boxTop = table[i + 1];
					actor.boxRight = table[i + 2];
					actor.boxBottom = table[i + 3];
				}
			} else if ((actor.renderFlags & 3) != 0 || (actor.mutateFlags & 4) != 0) {
				GameCanvas.loadActorData(actor, actor.recordId);
			}
		}
		// Runs after loadActorData, so this shadowSize replaces any value read from the record.
		if ((actor.renderFlags & 0x40) != 0) {
			actor.durability = 2;
			actor.shadowSize = 2;
			if (actor.currentAction.animId == 21) {
				actor.shadowSize = 3;
			}
		}
		// The actor with render flag 1 becomes gameState.player, whose x later
		// offsets mode-1 entries.
		if ((actor.renderFlags & 1) != 0) {
			short[] info = GameData.getRecord(GameCanvas.recordStore, gameState.classId, 1);
			gameState.player = actor;
			actor.charge = 0;
			actor.maxCharge = info[3];
			actor.hitTop = (actor.specialHits = (byte) info[4]);
			if (gameState.level <= 1) {
				gameState.sideEquipSlots = (byte) info[5];
				gameState.partySlots = (byte) info[6];
			}
			gameState.player = actor;
		} else {
			actor.recoverSkill = 0;
			actor.recoverChance = 0;
			actor.recoverHalfH = 0;
			actor.recoverHalfW = 0;
		}
		actors[actorCount] = actor;
		++actorCount;
		return actorCount - 1;
	}

	/**
	 * Clamps charge to 0..maxCharge; the upper check runs last, so a negative maxCharge
	 * wins.
	 */
	private static void addPower(Actor a, int delta) {
		a.charge += delta;
		if (a.charge < 0) {
			a.charge = 0;
		}
		if (a.charge >= a.maxCharge) {
			a.charge = a.maxCharge;
		}
	}

	/**
	 * Placed 4 pixels above the top of the owner's sprite, with zero velocity.
	 */
	private void addDustEffect(Actor owner) {
		SavedState e = new SavedState();
		e.source = null;
		e.anim = new Item();
		e.anim.animId = 141;
		e.anim.sequence = owner.facing & 1;
		e.posX = owner.x;
		e.posY = owner.y - owner.currentAction.height - 4;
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
			this.spawnEffect(null, 143, tile, 10, targetX, targetY);
			if (withImpact) {
				tile = GameCanvas.randomBelow(3);
				this.spawnEffect(owner, 150, tile * 2, 11, targetX, targetY);
			}
		} else if (style == 1) {
			this.spawnEffect(null, 145, tile, 10, targetX, targetY);
		}
	}

	/**
	 * Clamps health to 0..maxHealth; the upper check runs last, so a negative maxHealth wins.
	 */
	private static void healActor(Actor actor, int delta) {
		actor.health += delta;
		if (actor.health < 0) {
			actor.health = 0;
		}
		if (actor.health >= actor.maxHealth) {
			actor.health = actor.maxHealth;
		}
	}

	/**
	 * gameState.inventoryCount is both the next inventory row and a running total advanced by amount, so
	 * an amount above 1 leaves rows unused. Nothing is written once it reaches 99.
	 */
	private static int addInventoryItem(int itemType, int amount) {
		if (gameState.inventoryCount >= 99) {
			return -1;
		}
		int slot = gameState.inventoryCount;
		gameState.inventory[slot][0] = itemType;
		gameState.inventory[slot][1] = GameData.itemTable[itemType][0];
		gameState.inventory[slot][2] = amount;
		gameState.inventoryCount += amount;
		return 0;
	}

	/**
	 * Values of 1000 or more go to score, smaller ones to pendingScore.
	 */
	private static void addScore(int amount) {
		if (amount >= 1000) {
			gameState.score += amount;
			return;
		}
		gameState.pendingScore += amount;
	}

	/**
	 * Copies the fields into a snapshot so later changes to anim leave the attachment unchanged;
	 * source still points to anim. attachX and attachY both zero add nothing. The highest free index
	 * from 127 down is used, and a full array drops it.
	 */
	private void addAttachment(Item anim, int attachX, int attachY) {
		if (attachX == 0 && attachY == 0) {
			return;
		}
		Route a = new Route();
		a.snapshot = new Item();
		a.source = anim;
		a.snapshot.animId = anim.animId;
		a.snapshot.sequence = anim.sequence;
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
		a.offsetX = attachX;
		a.offsetY = attachY;
		a.paletteIndex = anim.paletteIndex;
		if ((anim.animFlags & 2048) != 0) {
			a.drawFlags |= 1;
		}
		for (int i = 127; i >= 0; --i) {
			if (attachments[i] != null) continue;
			this.attachments[i] = a;
			return;
		}
	}

	/**
	 * Render flag 0x10000000 marks an actor already in talkActors, so each actor joins at most
	 * once, and a talkId already present is skipped. With no free slot nothing happens.
	 */
	private void registerTalkActor(Actor a, int talkId) {
		if ((a.renderFlags & 0x10000000) != 0) {
			return;
		}
		if (this.script == null) {
			this.script = GameCanvas.recordStore.readResource("/talks.dat");
		}
		for (int i = 0; i < this.talkActors.length; ++i) {
			if (this.talkActors[i] == null || this.talkActors[i].talkId != talkId) continue;
			return;
		}
		int slot = 0;
		for (slot = 0; slot < this.talkActors.length && this.talkActors[slot] != null; ++slot) {
		}
		if (slot >= this.talkActors.length) {
			return;
		}
		this.talkActors[slot] = a;
		this.talkActors[slot].renderFlags |= 0x10000000;
		// Talk entries are 2-byte shorts: talkId 5 reads offset 10.
		this.talkActors[slot].scriptStart = nokia20.LzRecordStore.readShort(this.script, talkId * 2);
		this.talkActors[slot].scriptPos = 0;
		// Outside a scroll, the bounds open to the whole map.
		if (gameState.scrollLevel == 0) {
			this.setScrollBounds(camera.boundMinX, camera.boundMinY, camera.mapWidthPx, camera.mapHeightPx);
		}
	}

	/**
	 * Clears up to effectLimit rather than effectCount, so entries past the live count are
	 * released too.
	 */
	private static void clearAllEffects() {
		for (int i = effectLimit - 1; i >= 0; --i) {
			if (effects[i] != null) {
				effects[i].anim = null;
				effects[i].source = null;
			}
			effects[i] = null;
		}
		effectCount = 0;
	}

	private void updateEffects() {
		if (effectCount <= 0) {
			return;
		}
		SavedState[] list = effects;
		for (int i = effectCount - 1; i >= 0; --i) {
			SavedState e = list[i];
			// Life drops before the check, so an effect added with life 3 moves on two calls only.
			// Speeds are in eighths of a pixel: velY 16 moves 2 pixels a call.
			--e.life;
			if (e.life > 0) {
				// effects flagged 0x2008 stretch their box instead of moving
				if ((e.effectFlags & 8200) != 0) {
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
				e.effectFlags &= nokia20.LzRecordStore.invert(2);
				--e.linger;
				if ((e.effectFlags & 8200) == 0) continue;
				e.linger = 0;
				continue;
			}
		}
		// An effect is removed only when life and linger are both used up and flag 0x400 is clear.
		// The loop walks backwards so shifting later entries down never skips one still to be
		// checked.
		for (int i = effectCount - 1; i >= 0; --i) {
			if (list[i].life > 0 || list[i].linger > 0 || (list[i].effectFlags & 0x400) != 0) continue;
			if ((list[i].effectFlags & 4) != 0) {
				this.spawnParticles(list[i].source, list[i].posX, list[i].posY, 4, 3, list[i].kind);
			}
			if ((list[i].effectFlags & 0x80) != 0 && list[i].next != null) {
				if ((list[i].next.effectFlags & 0x800) != 0) {
					list[i].next.posX = list[i].posX;
					list[i].next.posY = list[i].posY;
				}
				// The chained effect is appended before this one is removed, so a full array drops
				// it. It lands past index i, so it is first updated on the next call.
				GameCanvas.addEffect(list[i].next);
			}
			effects[i].anim = null;
			effects[i].source = null;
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

	private void spawnEffect(Actor owner, int animId, int sequence, int type, int x, int y) {
		SavedState effect = new SavedState();
		effect.anim = new Item();
		effect.source = owner;
		switch (type) {
		case 0:
			effect.anim.animId = animId;
			effect.anim.sequence = sequence;
			actionRunner.runActionsSimple(effect.anim);
			effect.posX = x;
			effect.posY = y;
			effect.velX = -14;
			effect.velY = -58;
			effect.life = 99;
			// 16385 is 16384 | 1. Types 10 and 11 use only 16384, and type 12 uses only 1.
			effect.effectFlags = 16385;
			addEffect(effect);
			return;
		case 1: {
			effect.anim.animId = animId;
			effect.anim.sequence = sequence;
			actionRunner.runActionsSimple(effect.anim);
			// scatter the start point away from the target
			int spreadX = randomSigned(30);
			int spreadY = randomSigned(40);
			// Pushes each offset out by 20, so the start point is never within 20 of the target on
			// either axis. A zero offset goes to -20.
			if (spreadX > 0) {
				spreadX += 20;
			} else {
				spreadX -= 20;
			}
			if (spreadY > 0) {
				spreadY += 20;
			} else {
				spreadY -= 20;
			}
			effect.posX = x + spreadX;
			effect.posY = y + spreadY;
			effect.life = 3 + randomBelow(6);
			// Velocity points back at (x, y), so the effect closes in on the target. It grows with
			// the start offset and shrinks with life: an offset of 30 with life 5 gives 30 * 8 / 5
			// = 48. life is never zero while randomBelow(6) is non-negative.
			effect.velX = (x - effect.posX) * 8 / effect.life;
			effect.velY = (y - effect.posY) * 8 / effect.life;
			effect.effectFlags = 0;
			addEffect(effect);
			return;
		}
		case 2:
			effect.anim.animId = animId;
			effect.anim.sequence = sequence;
			actionRunner.runActionsSimple(effect.anim);
			effect.posX = x;
			effect.posY = y;
			effect.life = 9;
			effect.velX = 0;
			effect.velY = -128;
			effect.accelY = -48;
			effect.effectFlags = 0;
			addEffect(effect);
			return;
		case 10:
			effect.anim.animId = animId;
			effect.anim.sequence = sequence;
			actionRunner.runActionsSimple(effect.anim);
			effect.posX = x;
			effect.posY = y;
			effect.velX = 0;
			effect.velY = 0;
			effect.life = 99;
			effect.effectFlags = 16384;
			addEffect(effect);
			return;
		case 11:
			effect.anim.animId = animId;
			// Frames come in pairs per facing, and facing bit 0 picks the second one.
			effect.anim.sequence = sequence + (owner.facing & 1);
			actionRunner.runActionsSimple(effect.anim);
			effect.posX = x;
			effect.posY = y;
			effect.velX = 0;
			effect.velY = 0;
			effect.life = 99;
			effect.effectFlags = 16384;
			addEffect(effect);
			return;
		case 12:
			effect.anim.animId = animId;
			effect.anim.sequence = sequence;
			actionRunner.runActionsSimple(effect.anim);
			effect.posX = x;
			effect.posY = y;
			// Drifts 4 per tick in the direction the owner faces.
			if ((owner.facing & 1) == 0) {
				effect.velX = 4;
			} else {
				effect.velX = -4;
			}
			effect.velY = 0;
			effect.life = 15;
			effect.effectFlags = 1;
			addEffect(effect);
			break;
		// Unknown types build an Effect but never register it.
		default:
			break;
		}
	}

	private void openRanking(int mode) {
		rankSlot = -1;
		rankButton = 0;
		rankColumn = 0;
		rankMode = mode;
		form = null;
		nameField = null;
		okCommand = null;
		exitCommand = null;
		for (int i = 0; i < serverReply.length; i++)
			serverReply[i] = 0;
		// Scores from the main menu never count toward a record.
		if (mainMenuMode)
			gameState.score = 0;
		shownRecord[0] = bestRecord[0];
		shownRecord[1] = bestRecord[1];
		shownRecord[2] = bestRecord[2];
		shownRecord[3] = bestRecord[3];
		if (rankMode != 0) {
			// updateRecords returns the changed slot, or a negative value when nothing beat the
			// stored best. Only a change is saved.
			rankSlot = updateRecords();
			if (rankSlot >= 0) {
				System.out.println("save chart...");
				saveBestRecords();
			}
			if (rankMode == 2) {
				shownRecord[0] = currentLevel;
				// Worked value: clock[1] = 2 and clock[2] = 1 give 120 + 3600 = 3720. clock[0] is
				// not used.
				shownRecord[1] = gameState.playTime[1] * 60
						+ gameState.playTime[2] * 60 * 60;
				shownRecord[2] = gameState.totalKills;
				shownRecord[3] = gameState.score;
			} else {
				shownRecord[0] = bestRecord[0];
				shownRecord[1] = bestRecord[1];
				shownRecord[2] = bestRecord[2];
				shownRecord[3] = bestRecord[3];
			}
		}
		if (rankMode == 0)
			soundPlayer.play(2, 1);
		rankColumn = 0;
		errorBoxInset = 12;
		rankState = 0;
	}

	private void resetCursor() {
		cursorIndex = 0;
		cursorLimit = 7;
		cursorOffset = 0;
	}

	private void initCaption() {
		endingPhase = 10;
		captionScrollY = 0;
		menuTimers[0] = menuTimers[1] = 0;
		soundPlayer.play(6, 0);
		ScreenHelper.setPaletteColor(6, accentColor);
		captionWidth = ScreenHelper.screenWidth - 20;
		captionLines = graphics.countLines(GameData.caption, captionWidth);
	}

	private void initResult(boolean stageCleared) {
		resultTick = 0;
		resultStep = 0;
		this.stageCleared = stageCleared;
		resultCounter = 0;
		stageBonus = 0;
		menuIndex = 0;
		menuItemCount = 5;
		resultTick = 0;
		for (int i = 0; i < 4; i++) {
			resultValues[i] = 0;
			resultStates[i] = 0;
		}
		if (stageCleared) {
			resultStates[0] = 5;
			// bonus paired with the current stage
			for (int j = 0; j < GameData.stageBonuses.length; j++)
				if (GameData.stageBonuses[j][0] == currentLevel) {
					stageBonus = GameData.stageBonuses[j][1];
					return;
				}
			return;
		}
		resultStates[0] = 4;
	}

	private void startGameOver() {
		soundPlayer.play(4, 1);
		gameOverStep = 0;
	}

	/**
	 * Three outcomes: mode 8 only waits, main-menu mode loads at once, otherwise the game loads
	 * paused with a 20 tick delay.
	 */
	private void openMenu(int mode, boolean asMainMenu) {
		screenDone = true;
		this.mainMenuMode = asMainMenu;
		helpText = null;
		menuIndex = 0;
		panelWidth = 10;
		panelHeight = 10;
		if (mode == 8) {
			menuScreenState = 9999;
			return;
		}
		menuOpen = true;
		if (this.mainMenuMode) {
			menuScreenState = 0;
			menuIndex = 0;
			menuItemCount = 7;
			keyRepeatPeriod = 2;
			return;
		}
		paused = true;
		screenDone = false;
		menuScreenState = STATE_MAIN_MENU;
		menuItemCount = 7;
		keyRepeatPeriod = 2;
	}

	private void launchUrl(String url) {
		// A failed platform request is ignored and the game carries on.
		try {
			midlet.openUrl(url);
		} catch (Exception e) {
		}
	}

	private void initScroll(int mode) {
		if (mode == 8) {
			scrollState = 80;
			return;
		}
		scrollActive = true;
		scrollState = 0;
	}

	private void startAttack(Actor actor, int action) {
		// Bit 0x20000 lets an action start only once. resolveAttack clears it when the actor is
		// hit.
		if ((actor.renderFlags & 0x20000) != 0)
			return;
		actor.renderFlags |= 0x20000;
		if ((actor.renderFlags & 1) != 0) {
			if (action == 12) {
				if (actor.comboStep >= 5)
					return;
				// Each combo step has a pair of frames from 16 on. Step 2 facing 1 gives 16 + 4 +
				// 1 = 21.
				actor.currentAction.sequence = 16 + actor.comboStep * 2
						+ (actor.facing & 1);
				actionRunner.runActions(actor.currentAction, actor);
			} else if (action == 30) {
				actor.currentAction.sequence = 16 + (actor.facing & 1);
				actionRunner.runActions(actor.currentAction, actor);
			} else if (action == 80) {
				actor.currentAction.sequence = 28 + (actor.facing & 1);
				actor.currentAction.animFlags &= LzRecordStore.invert(33);
				actor.renderFlags |= 0x40000000;
				actor.statusFlags &= LzRecordStore.invert(32);
				flashTime = 99;
				actor.attackState = 81;
				flashOffset = -80;
				flashMode = 2;
				actionRunner.runActions(actor.currentAction, actor);
			}
			actor.attackState = action;
			return;
		}
		// A zero skillIndex draws 1..skillCount, then the decrement makes it a 0-based index. A
		// nonzero value reuses the stored index minus one.
		if (actor.skillIndex == 0)
			actor.skillIndex = randomBelow(actor.skillCount) + 1;
		actor.skillIndex--;
		if (actor.skillIndex >= actor.skillCount)
			actor.skillIndex = 0;
		if (actor.skillIndex < 0) {
			actor.attackState = 100;
			return;
		}
		actor.currentAction.sequence = 16 + actor.skillIndex * 2 + (actor.facing & 1);
		byte skillType = actor.skillTable[actor.skillIndex][0];
		if (actor.skillTable[actor.skillIndex][0] == 3) {
			actor.attackState = 25;
		} else if (actor.skillTable[actor.skillIndex][0] == 4) {
			actor.attackState = 20;
		} else if (actor.skillTable[actor.skillIndex][0] == 5) {
			actor.attackState = 30;
		} else if (actor.skillTable[actor.skillIndex][0] == 6) {
			actor.attackState = 40;
		} else if (actor.skillTable[actor.skillIndex][0] == 7) {
			actor.attackState = 50;
		} else if (actor.skillTable[actor.skillIndex][0] == 8) {
			actor.attackState = 60;
		} else if (actor.skillTable[actor.skillIndex][0] == 9) {
			actor.attackState = 11;
		} else if (actor.skillTable[actor.skillIndex][0] == 10) {
			actor.attackState = 65;
		} else {
			if ((actor.renderFlags & 2) != 0) {
				Actor hero = gameState.player;
				boundLeft = actor.x + actor.attackLeft;
				boundRight = actor.x + actor.attackRight;
				boundTop = actor.y + actor.attackTop;
				boundBottom = actor.y + actor.attackBottom;
				// hero out of reach: pick another skill
				if (!overlapsRect(boundLeft - 16, boundTop - 16, boundRight
						+ 16, boundBottom + 16, hero)) {
					if (actor.skillCount > 1) {
						actor.skillIndex = 1
								+ randomBelow(actor.skillCount - 1);
						if (actor.skillTable[actor.skillIndex][0] == 3) {
							actor.attackState = 25;
							return;
						}
						if (actor.skillTable[actor.skillIndex][0] == 4) {
							actor.attackState = 20;
							return;
						}
						if (actor.skillTable[actor.skillIndex][0] == 5) {
							actor.attackState = 30;
							return;
						}
						if (actor.skillTable[actor.skillIndex][0] == 6) {
							actor.attackState = 40;
							return;
						}
						if (actor.skillTable[actor.skillIndex][0] == 7) {
							actor.attackState = 50;
							return;
						}
						if (actor.skillTable[actor.skillIndex][0] == 8) {
							actor.attackState = 60;
							return;
						}
						if (actor.skillTable[actor.skillIndex][0] == 9) {
							actor.attackState = 11;
							return;
						}
						if (actor.skillTable[actor.skillIndex][0] == 10) {
							actor.attackState = 65;
							return;
						}
					}
					actor.attackState = 100;
				}
			}
			// The first skill byte also caps the combo length, so the combo restarts once
			// comboStep reaches it.
			if (actor.comboStep >= skillType)
				actor.comboStep = 0;
			actor.attackState = 10;
		}
	}

	private void hitActor(Actor attacker, Actor target, int damage, boolean showEffect) {
		if ((attacker == null) || (target == null))
			return;
		boolean showImpact = true;
		if (((attacker.currentAction.animFlags & 0x10000000) != 0) || (!showEffect))
			showImpact = false;
		// Actors with these status or state bits take no hit at all.
		if (((target.statusFlags & 5) != 0) || ((target.renderFlags & 0x818078) != 0)) {
			return;
		}
		// A target carrying 0x40000000 can only be hit by an attacker that also carries it.
		if (((attacker.renderFlags & 0x40000000) == 0)
				&& ((target.renderFlags & 0x40000000) != 0))
			return;
		// Bit 4 makes any hit fatal at once, skipping damage and effects.
		if ((target.renderFlags & 4) != 0) {
			target.renderFlags |= 0x800000;
			target.knockdownTimer = 0;
			target.hurtTimer = 0;
			target.health = 0;
			return;
		}
		if (target.currentAction == null)
			return;
		// With 0x200 set the hit drains no health. Power is still gained and a type 1 hit effect is
		// shown.
		if ((target.renderFlags & 0x200) != 0) {
			if (damage > 0) {
				damage -= target.defenseStat;
				if (damage < 0)
					damage = 0;
			} else {
				damage = calcDamage(attacker, target);
			}
			// The target gains a third of the damage and the attacker an eighth. 20 damage gives 6
			// and 2.
			gainPower(target, damage / 3);
			gainPower(attacker, damage / 8);
			byte width = target.width;
			// Hit height is the skill's vertical offset plus half its height byte.
			int hitY = attacker.y + attacker.skillTable[attacker.skillIndex][2]
					+ (attacker.skillTable[attacker.skillIndex][4] >> 1);
			// Keeps the randomSigned range positive for actors with no width.
			if (width <= 0)
				width = 1;
			queueAttackEffect(attacker, target.x + randomSigned(width), hitY, 1,
					showImpact);
			return;
		}
		// Knockback is 6 away from the attacker unless 0x400 is set. Bits 0x300 reset knockdownTimer
		// instead of pushing.
		if ((target.renderFlags & 0x400) == 0) {
			if ((target.renderFlags & 0x300) != 0) {
				target.knockdownTimer = 0;
			} else if (attacker.facing == 0) {
				nudgeActor(target, -6, 0);
			} else {
				nudgeActor(target, 6, 0);
			}
		}
		target.renderFlags |= 0x800000;
		target.hurtTimer = 6;
		target.renderFlags &= ~0x20000;
		// Clears bit 30 of effectFlags.
		target.effectFlags &= 0xbfffffff;
		if (target.currentAction != null) {
			if (((target.renderFlags & 3) != 0) || ((target.effectFlags & 4) != 0)) {
				target.currentAction.sequence = 4 + (target.facing & 1);
				actionRunner.runActionsSimple(target.currentAction);
			}
		}
		if (damage > 0) {
			damage -= target.defenseStat;
			if (damage < 0)
				damage = 0;
		} else {
			damage = calcDamage(attacker, target);
		}
		changeHp(target, -damage);
		gainPower(target, damage / 3);
		gainPower(attacker, damage / 8);
		if ((target.effectFlags & 4) == 0)
			playHurt(target);
		if (attacker != null) {
			byte width = target.width;
			int hitY = attacker.y + attacker.skillTable[attacker.skillIndex][2]
					+ (attacker.skillTable[attacker.skillIndex][4] >> 1);
			if (width <= 0)
				width = 1;
			queueAttackEffect(attacker, target.x + randomSigned(width), hitY, 0,
					showImpact);
		}
		// A killed target gets knockdownTimer 22.
		if (target.health <= 0)
			target.knockdownTimer = 22;
	}

	private void openSlotScreen(int mode, boolean forSaving, int returnTo) {
		this.returnState = returnTo;
		if (mode == 8) {
			slotState = 80;
			return;
		}
		this.saveMode = forSaving;
		slotState = 0;
	}

	private void buildUnitList(int mode, int listState) {
		partySize = gameState.partySlots;
		short[] stats = GameData.recordShorts;
		int count = 0;
		// Compacts the slots into unitIds, skipping negative entries. partySize ends as the number
		// kept.
		for (int i = 0; i < partySize; i++) {
			if (gameState.partyIds[i] >= 0) {
				gameState.unitIds[count] = gameState.partyIds[i];
				unitLocked[count] = 0;
				// Forcing level 99 unlocks every unit whose required level is 99 or less.
				if (unlockAll) {
					gameState.level = 99;
				}
				// unitStats holds three shorts per row, indexed by unitTable column 7. Row 5 uses
				// entries 15 (class) and 16 (level before levelBonus).
				unitHp[count] = stats[GameData.itemTable[gameState.unitIds[count]][7]
						* 3 + 0];
				unitLevels[count] = stats[GameData.itemTable[gameState.unitIds[count]][7]
						* 3 + 1] + gameState.levelBonus;
				if (gameState.level < unitLevels[count]) {
					unitLocked[count] = 1;
				}
				count++;
			}
		}
		partySize = count;
		// Mode 8 jumps straight to the final state 80 and skips the layout, as in openMenu,
		// initScroll and openSlotScreen.
		if (mode == 8) {
			this.helperMenuStep = 80;
			return;
		}
		unitSlideX[0] = 0;
		unitSlideY[0] = 25;
		unitSlideX[1] = -24;
		unitSlideY[1] = 0;
		unitSlideX[2] = 0;
		unitSlideY[2] = -24;
		unitSlideX[3] = 17;
		unitSlideY[3] = 0;
		gameState.isLeader = true;
		this.helperMenuStep = listState;
	}

	private void startStageIntro() {
		// Layer 0 is kept; layers 1 to 9 are cleared.
		for (int i = 1; i < 10; i++)
			SpriteCache.clearFrame(i);
		stageIntroState = 0;
		menuTimers[0] = ScreenHelper.screenWidth;
		menuTimers[1] = 16;
	}

	private void startStageResult() {
		soundPlayer.play(3, 1);
		creditsPhase = 0;
		menuTimers[0] = 0;
	}

	private void startMessage(int layoutCode, int textId, int textFlags) {
		this.messageId = textId;
		messageState = 0;
		this.messageLayout = layoutCode;
		this.messageFlags = textFlags;
	}

	private void startCameraPan(int cameraStepX, int cameraStepY, int cameraSteps) {
		followTarget = null;
		followSpeed = 0;
		this.cameraSteps = cameraSteps;
		this.cameraStepX = cameraStepX;
		this.cameraStepY = cameraStepY;
		// where the camera ends after the given number of steps
		cameraTargetX = cameraStartX = cameraX + cameraStepX * cameraSteps;
		cameraTargetY = cameraStartY = cameraY + cameraStepY * cameraSteps;
	}

	private void updateCamera() {
		if (cameraSteps > 0) {
			cameraSteps--;
			cameraX += this.cameraStepX;
			cameraY += this.cameraStepY;
		} else {
			int stepX = this.cameraStepX;
			int stepY = this.cameraStepY;
			if (followTarget != null) {
				startCameraFollow(followTarget, cameraMoveMode);
				int speed = this.followSpeed;
				if (speed <= 0)
					speed = cameraSpeed;
				// While following, the stored step is replaced by the speed only when the gap
				// divided by 4 reaches it. Vertical uses speed - 2 and is skipped when the target
				// has 0x10000.
				if ((Math.abs(cameraX - cameraTargetX) >> 2) >= speed) {
					if (stepX < 0) {
						stepX = -speed;
					} else
						stepX = speed;
				}
				int speedY = speed - 2;
				if ((Math.abs(cameraY - cameraTargetY) >> 2) >= speedY
						&& ((followTarget.renderFlags & 0x10000) == 0)) {
					if (stepY < 0) {
						stepY = -speedY;
					} else
						stepY = speedY;
				}
			}
			cameraX += stepX;
			// Clamps so the camera lands on the target instead of overshooting.
			if (stepX < 0) {
				if (cameraX <= cameraTargetX)
					cameraX = cameraTargetX;
			} else if (cameraX >= cameraTargetX)
				cameraX = cameraTargetX;
			cameraY += stepY;
			if (stepY < 0) {
				if (cameraY <= cameraTargetY)
					cameraY = cameraTargetY;
			} else if (cameraY >= cameraTargetY)
				cameraY = cameraTargetY;
		}
		// Layers are recentred only when they hold something.
		if (firstMapId > 0)
			firstMap.centerCamera(cameraX, cameraY);
		if (secondMapId > 0)
			camera.centerCamera(cameraX, cameraY);
	}

	private void handleRankingInput() {
		switch (rankState) {
		case 14:
			if (messageBox.isDone()) {
				form = new Form("請輸入匿稱");
				nameField = new TextField("匿稱", nickname, 12, TextField.ANY);
				okCommand = new Command("確定", Command.OK, 1);
				exitCommand = new Command("離開", Command.EXIT, 1);
				form.append(nameField);
				form.addCommand(okCommand);
				form.addCommand(exitCommand);
				form.setCommandListener(this);
				DalneRex_2.display.setCurrent(form);
				errorBoxInset = 0;
				rankState = 50;
			}
			break;
		case 20:
			// Column 0 shows the current run and column 1 the stored best, in mode 2 only.
			if (recordStore.isAutoRepeat(63, 3) || recordStore.isAutoRepeat(114, 3)) {
				rankColumn = 0;
				if (rankMode == 2) {
					shownRecord[0] = currentLevel;
					shownRecord[1] = gameState.playTime[1] * 60
							+ gameState.playTime[2] * 60 * 60;
					shownRecord[2] = gameState.totalKills;
					shownRecord[3] = gameState.score;
				}
			} else if (recordStore.isAutoRepeat(62, 3) || recordStore.isAutoRepeat(120, 3)) {
				rankColumn = 1;
				if (rankMode == 2) {
					shownRecord[0] = bestRecord[0];
					shownRecord[1] = bestRecord[1];
					shownRecord[2] = bestRecord[2];
					shownRecord[3] = bestRecord[3];
				}
			}
			if (recordStore.isAutoRepeat(61, 3) || recordStore.isAutoRepeat(116, 3)) {
				rankButton = 0;
			} else if (recordStore.isAutoRepeat(60, 3) || recordStore.isAutoRepeat(118, 3)) {
				rankButton = 1;
			}
			if ((recordStore.isJustPressed(117))
					|| (recordStore.isJustPressed(58))
					|| (recordStore.isJustPressed(59))) {
				// Button 0 uploads and button 1 leaves through state 80.
				if (rankButton == 0) {
					if (nickname == null)
						nickname = "";
					if (nickname.equals("")) {
						// Width is rounded down to a multiple of 12, so 176 becomes 168.
						messageBox.initText(GameData.labelText, 0, 0, 0, 0,
								0, ScreenHelper.screenWidth / 12 * 12, 144,
								15000L, 70);
						rankState = 14;
						break;
					}
					if (countUsedRecords() <= 0) {
						String noDataText = "%C2無資料可上傳";
						messageBox.initText(noDataText, 0, 0, 0, 0, 0, graphics
								.stringWidth(noDataText) + 36, 48, 2500L, 70);
						rankState = 25;
						break;
					}
					// State 30 waits until this 2500 delay ends before connecting.
					FramePacer.startDelay(2500);
					rankState = 30;
				} else {
					rankState = 80;
				}
			}
			break;
		case 25:
			if (messageBox.isDone())
				rankState = 20;
			break;
		case 40:
			if (recordStore.anyAutoRepeat(5))
				rankState = 20;
			break;
		case 70:
			// From 12, six frames pass before a key returns to state 20.
			errorBoxInset -= 2;
			if (errorBoxInset <= 0) {
				errorBoxInset = 0;
				if (recordStore.anyAutoRepeat(5))
					rankState = 20;
			}
			break;
		default:
			break;
		}
	}

	private boolean updateRanking() {
		switch (rankState) {
		// States 0, 10 and 15 each advance once per call, reaching 20 unless a nickname is
		// missing.
		case 0:
			rankState = 10;
			break;
		case 10:
			if (nickname == null)
				nickname = "";
			if (nickname.equals("")) {
				messageBox.initText(GameData.labelText, 0, 0, 0, 0, 0,
						ScreenHelper.screenWidth / 12 * 12, 144, 15000L, 70);
				rankState = 14;
				break;
			}
			rankState = 15;
			break;
		case 15:
			rankState = 20;
			break;
		case 30:
			if (!FramePacer.isDelayRunning()) {
				try {
					if (authClient.startAuth("" + GameData.gameId,
							nickname) != 0) {
						// A failed start of authentication is reported as -12. Exceptions are
						// reported as -3.
						errorCode = -12;
						errorBoxInset = 12;
						rankState = 70;
						break;
					}
					// The record goes out as its four values joined by "*", like "3*120*7*500".
					String record = "" + bestRecord[0] + "*" + bestRecord[1]
							+ "*" + bestRecord[2] + "*" + bestRecord[3];
					errorCode = authClient.exchangeData(record, serverReply, 2);
					authClient.closeConnection();
					// A result of 0 or more counts as success.
					if (errorCode >= 0) {
						rankState = 40;
						break;
					}
					if (errorCode == 0) {
						System.out.println("找不到資料 !");
					} else {
						System.out.println("傳送過程發生錯誤!");
					}
					errorBoxInset = 12;
					rankState = 70;
				} catch (Exception e) {
					System.out.println("error:" + e);
					errorCode = -3;
					errorBoxInset = 12;
					rankState = 70;
				}
			}
			break;
		case 80:
		case 100:
			screenDone = true;
			form = null;
			nameField = null;
			okCommand = null;
			exitCommand = null;
			// Records changed on entry are written again when the screen closes.
			if (rankSlot >= 0)
				saveBestRecords();
			if (mainMenuMode)
				soundPlayer.play(0, 0);
			// true tells the caller the ranking screen is finished.
			return true;
		default:
			break;
		}
		return false;
	}

	private void drawRankingScreen() {
		int lineStep = graphics.fontHeight + 2;
		drawBackground();
		// Only rankState values strictly between 10 and 80 draw anything beyond the backdrop.
		if (rankState <= 10 || rankState >= 80) {
			return;
		}
		if (rankState <= 14 || rankState == 25) {
			messageBox.render();
			return;
		}
		int by;
		int tx;
		int ty;
		int bx;
		int bw;
		if (rankState == 30) {
			String[] dots = {".", "..", "...", "..."};
			// Width is rounded down to whole 12-pixel cells because drawPanel takes cells. A width
			// of 176 gives 168 and bx 4.
			bw = (nokia20.ScreenHelper.screenWidth / 12) * 12;
			bx = (nokia20.ScreenHelper.screenWidth - bw) >> 1;
			by = (nokia20.ScreenHelper.screenHeight - 72) >> 1;
			MessageBox.drawFrame(bx, by, bw / 12, 6, 0, 16);
			ty = by + 16;
			tx = bx + ((bw - graphics.stringWidth("連線中")) >> 1);
			// (frameCount & 7) >> 1 yields 0..3 and changes every 2 frames; index 3 repeats "...",
			// so the full set stays up twice as long.
			String dot = dots[(nokia20.FramePacer.frameCount & 7) >> 1];
			graphics.drawOutlinedString("連線中" + dot, tx, ty, 16777215, nokia20.ScreenHelper.rgb(20, 0, 200));
			return;
		}
		if (rankState == 70) {
			// The panel is 14 - errorBoxInset cells wide, and its text is drawn only once errorBoxInset is
			// 0 or less.
			bw = (14 - errorBoxInset) * 12;
			bx = (nokia20.ScreenHelper.screenWidth - bw) >> 1;
			by = (nokia20.ScreenHelper.screenHeight - 120) >> 1;
			MessageBox.drawFrame(bx, by, 14 - errorBoxInset, 10, 0, 16);
			tx = bx + 14;
			ty = by + 30;
			if (errorBoxInset <= 0) {
				graphics.drawOutlinedString("連線失敗!!", tx, ty, nokia20.ScreenHelper.rgb(255, 0, 0), 16777215);
				ty += lineStep + 2;
				String err = "錯誤代碼:" + errorCode;
				graphics.drawString(err, tx, ty, nokia20.ScreenHelper.rgb(255, 0, 0));
				graphics.drawString("請再嘗試上傳", tx, ty + lineStep + 2, 0);
			}
			return;
		}
		bw = 168;
		bx = (nokia20.ScreenHelper.screenWidth - bw) >> 1;
		by = 86;
		MessageBox.drawFrame(bx, by, 14, 10, 1, 16);
		Image img = sprites.getImage(212);
		graphics.drawImage(img, (nokia20.ScreenHelper.screenWidth - img.getWidth()) >> 1, by - 84);
		bx = ((nokia20.ScreenHelper.screenWidth - 144) >> 1) + 24;
		by = by - 60;
		MessageBox.drawFrame(bx, by, 12, 3, 2, 0);
		tx = bx + 8;
		ty = by + 6;
		String name = "" + nickname;
		graphics.drawOutlinedString(name, tx, ty, 0, 16777215);
		if (rankState == 40) {
			for (int i = 0; i < 4; i++) {
				drawGaugeBar(78, 113 + 25 * i, 6);
			}
		} else {
			for (int i = 0; i < 4; i++) {
				drawGaugeBar(92, 111 + 25 * i, 6);
			}
		}
		if (rankState == 40) {
			sprites.drawFrame(5, 14, 63, 97, 0);
			sprites.drawFrame(5, 16, 63, 122, 0);
			sprites.drawFrame(5, 18, 63, 147, 0);
			sprites.drawFrame(5, 20, 63, 172, 0);
			drawNumber(146, 100, serverReply[0], 1, 2);
			drawNumber(146, 125, serverReply[1], 1, 2);
			drawNumber(146, 150, serverReply[2], 1, 2);
			drawNumber(146, 175, serverReply[3], 1, 2);
			for (int i = 0; i < 4; i++) {
				sprites.drawFrame(5, 13, 148, 97 + 25 * i, 0);
			}
		} else {
			if (rankMode == 2) {
				if (rankColumn == 0) {
					sprites.drawFrame(5, 15, 47, 97, 0);
					sprites.drawFrame(5, 17, 47, 122, 0);
					sprites.drawFrame(5, 19, 47, 147, 0);
					sprites.drawFrame(5, 21, 47, 172, 0);
					drawScrollArrow(nokia20.ScreenHelper.screenWidth - 14, 214, 1);
				} else {
					sprites.drawFrame(5, 22, 47, 97, 0);
					sprites.drawFrame(5, 23, 47, 122, 0);
					sprites.drawFrame(5, 24, 47, 147, 0);
					sprites.drawFrame(5, 25, 47, 172, 0);
					drawScrollArrow(nokia20.ScreenHelper.screenWidth - 14, 76, 0);
				}
			} else {
				sprites.drawFrame(5, 22, 47, 97, 0);
				sprites.drawFrame(5, 23, 47, 122, 0);
				sprites.drawFrame(5, 24, 47, 147, 0);
				sprites.drawFrame(5, 25, 47, 172, 0);
			}
			sprites.drawFrame(5, 10, 112, 97, 0);
			sprites.drawFrame(5, 11, 166, 97, 0);
			drawNumber(157, 98, shownRecord[0], 0, 2);
			// Splits shownRecord[1] by 60 twice. For example, 7325 gives 7325/3600 = 2 and
			// (7325/60)%60 = 2.
			int mins = shownRecord[1] / 60 / 60;
			int secs = (shownRecord[1] / 60) % 60;
			// A zero is drawn in the tens place when the value is below 10, so 5 shows as "05".
			if (mins < 10) {
				drawNumber(131, 124, 0, 0, 2);
			}
			drawNumber(140, 124, mins, 0, 2);
			sprites.drawFrame(5, 12, 143, 124, 0);
			if (secs < 10) {
				drawNumber(164, 124, 0, 0, 2);
			}
			drawNumber(173, 124, secs, 0, 2);
			drawNumber(179, 149, shownRecord[2], 0, 2);
			drawNumber(179, 174, shownRecord[3], 1, 2);
		}
		by = nokia20.ScreenHelper.screenHeight - 20;
		if (rankState != 40) {
			sprites.drawFrame(5, 8, 16, by, 0);
		}
		sprites.drawFrame(5, 9, 198, by, 0);
		Image head = sprites.getImage(5);
		graphics.drawImage(head, 21, 34);
		if (rankState != 40) {
			// The cursor sits at x 17 when rankButton is 0 and x 199 when it is 1.
			drawCursor(17 + 182 * rankButton, by + 1, 40);
			return;
		}
		drawCursor(199, by + 1, 40);
	}

	private boolean checkCampStage() {
		if ((stageFlags & 0x80) == 0) {
			return false;
		}
		openEquipMenu(true);
		return true;
	}

	/**
	 * Returns the removed target's index, or findItemIndex's negative result unchanged when
	 * there is no target.
	 */
	private int pickUpItem(Actor picker) {
		int targetIndex = 0;
		if ((targetIndex = findItemIndex(picker)) < 0) {
			return targetIndex;
		}
		if ((picker.statusFlags & 16) == 0) {
			picker.currentAction.sequence = 12 + (picker.facing & 1);
			picker.effectFlags |= 0x40000000;
			actionRunner.runActions(picker.currentAction, picker);
		}
		// Read the target's item id before removeActorAt below, because removal shifts every later
		// entry of actors down one slot.
		short pickedItemId = actors[targetIndex].recordId;
		short effectRow = GameData.itemTable[pickedItemId][7];
		short itemFlags = GameData.itemTable[pickedItemId][0];
		// When statusFlags bit 16 and item flag 0x10 are both set, the call returns 0 and the
		// target stays in actors.
		if ((picker.statusFlags & 16) != 0 && (itemFlags & 0x10) != 0) {
			return 0;
		}
		removeActorAt(targetIndex);
		short effectCode = GameData.effectTable[effectRow][0];
		short amount = GameData.effectTable[effectRow][1];
		short duration = GameData.effectTable[effectRow][2];

		if ((itemFlags & 16) != 0) {
			// Bit 31 is the sign bit, so effectFlags becomes negative.
			gameState.player.effectFlags |= 0x80000000;
			gameState.targetY = effectRow;
			gameState.targetX = duration;
			return targetIndex;
		}
		// Items without flag 4 are not applied here; their ids go into lootIds (the loot list), and once 128 are
		// stored any further ids are dropped.
		if ((itemFlags & 4) == 0) {
			if (gameState.lootCount < 128) {
				gameState.lootIds[gameState.lootCount] = pickedItemId;
				gameState.lootCount++;
			}
			return targetIndex;
		}
		if (effectCode == 0) {
			gameState.pickupCount++;
			if (gameState.pickupCount >= 99) {
				gameState.pickupCount = 99;
			}
		} else if (effectCode == 1) {
			healActor(picker, amount);
			spawnEffect(picker, 142, 0, 10, picker.x, picker.y);
		} else if (effectCode == 2) {
			addPower(picker, amount);
			picker.maxEnergy += duration;
			picker.energy = picker.maxEnergy;
			spawnEffect(picker, 144, 0, 10, picker.x, picker.y);
		} else if (effectCode == 3) {
			// Timers store duration times 15, so a duration of 4 gives 60.
			gameState.speedBonusTimer = (short) (duration * 15);
			gameState.speedBonus = (byte) amount;
			// Flag 8 stops the speed bonus from stacking: a repeat pickup refreshes the timer and
			// speedBonus but adds no more speed. Flags 2 and 256 do the same for attack and defence
			// below.
			if ((picker.statusFlags & 8) == 0) {
				picker.walkSpeed += gameState.speedBonus;
			}
			picker.statusFlags |= 8;
		} else if (effectCode == 4) {
			gameState.invincibleTimer = (short) (duration * 15);
			picker.statusFlags |= 4;
		} else if (effectCode == 5) {
			gameState.attackBonusTimer = (short) (duration * 15);
			gameState.attackBonus = (byte) amount;
			if ((picker.statusFlags & 2) == 0) {
				picker.attackStat += gameState.attackBonus;
			}
			picker.statusFlags |= 2;
		} else if (effectCode == 6) {
			gameState.defenseBonusTimer = (short) (duration * 15);
			gameState.defenseBonus = (byte) amount;
			if ((picker.statusFlags & 256) == 0) {
				picker.defenseStat += gameState.defenseBonus;
			}
			picker.statusFlags |= 256;
		} else if (effectCode == 7) {
			picker.attackStat += amount;
		} else if (effectCode == 8) {
			picker.defenseStat += amount;
		} else if (effectCode == 9) {
			gameState.coins += amount;
			if (gameState.coins > 999999) {
				gameState.coins = 999999;
			}
			picker.effectFlags |= 16;
			gameState.coinPopupTimer = 20;
			gameState.coinPopupAmount = amount;
			gameState.effectYs[0] = 0;
		} else if (effectCode == 10) {
			gameState.rank++;
			gameState.lives++;
			spawnEffect(picker, 181, 5, 0, picker.x, picker.y);
		} else if (effectCode == 11) {
			healActor(picker, picker.maxHealth);
			spawnEffect(picker, 142, 0, 10, picker.x, picker.y);
		} else if (effectCode == 12) {
			healActor(picker, amount);
			addPower(picker, duration);
			spawnEffect(picker, 142, 1, 10, picker.x, picker.y);
		} else if (effectCode == 13) {
			picker.maxHealth += amount;
		} else if (effectCode == 14) {
			picker.maxCharge += amount;
		}
		return targetIndex;
	}

	/**
	 * Uses a fixed threshold of 10 matching rows, whatever gameState.inventoryCount is.
	 */
	private static boolean hasTenOfKind(int kindMask) {
		int cnt = 0;
		for (int i = 0; i < gameState.inventoryCount; i++) {
			if ((gameState.inventory[i][1] & kindMask) != 0) {
				cnt++;
			}
		}
		if (cnt >= 10) {
			return true;
		}
		return false;
	}

	public final void commandAction(Command c, Displayable d) {
		// Commands are ignored unless rankState is 50.
		if (rankState != 50) {
			return;
		}
		if (c == okCommand) {
			nickname = nameField.getString();
			// An empty nickname leaves the entry screen up and rankState unchanged.
			if (!nickname.equals("")) {
				saveNickname();
				DalneRex_2.display.setCurrent(DalneRex_2.canvas);
				rankState = 20;
			}
		} else if (c == exitCommand) {
			DalneRex_2.display.setCurrent(DalneRex_2.canvas);
			rankState = 20;
		}
	}

	/**
	 * The result is never negative. Integer division truncates each scaling step.
	 */
	private int calcDamage(Actor striker, Actor defender) {
		int base = striker.attackStat + striker.skillPower[striker.skillIndex];
		// comboStep 3 and above add 20% plus 10% per level over 3. For example, comboStep 5 and base 50
		// give 50*140/100 = 70.
		if (striker.comboStep >= 3) {
			base = base * (120 + (striker.comboStep - 3) * 10) / 100;
		}
		base += randomBelow(4);
		// The multipliers apply only when attrFlags bit 1 is clear and statusFlags bit 16 is set,
		// and the first matching branch wins.
		if ((striker.mutateFlags & 1) == 0) {
			if ((striker.statusFlags & 16) != 0 && (striker.mutateFlags & 128) == 0) {
				base = base * 150 / 100;
			} else if ((striker.statusFlags & 16) != 0 && (striker.effectFlags & 8) == 0) {
				base = base * 200 / 100;
			} else if ((striker.statusFlags & 16) != 0 && (striker.effectFlags & 16) == 0) {
				base = base * 200 / 100;
			}
		}
		base -= defender.defenseStat;
		if (base <= 0) {
			base = 0;
		}
		return base;
	}

	/**
	 * Returns true once the choice is confirmed and handled.
	 */
	private boolean updateContinuePrompt() {
		// Steps 0, 10, 15, 20, then 80. Only 80 or 100 finishes, resets to 0 and returns true.
		switch (continueState) {
			case 0:
				continueState = 10;
				break;
			case 10:
				// bannerTimer falls by 2 per call, and the panel in drawContinuePrompt widens as it
				// falls.
				bannerTimer -= 2;
				if (bannerTimer <= 0) {
					continueState = 15;
				}
				break;
			case 15:
				continueState = 20;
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
					continueState = 80;
				}
				break;
			case 80:
			case 100:
				continueState = 0;
				if (choiceIndex == 0) {
					gameState.continueCount++;
					enterScene(GameCanvas.currentLevel);
					gameState.player.troopCount = gameState.savedHp = gameState.savedMaxHp;
					resetPlayerState();
					startStageIntro();
					mainState = 18;
				} else {
					firstMap.reset();
					camera.reset();
					sprites.clearAllImages();
					sprites.clearAllFrames();
					clearAllEffects();
					clearActors();
					releaseAllTalkActors();
					if (canContinue()) {
						openRanking(1);
						mainState = 3000;
					} else {
						mainState = 0;
					}
				}
				return true;
		}
		return false;
	}

	private void drawContinuePrompt() {
		if (continueState < 20) {
			drawScene();
		}
		// The panel is 8 - bannerTimer cells wide, and its buttons appear only once bannerTimer is
		// 0 or less.
		int bgW = 8 - bannerTimer;
		int bgH = 6;
		int bx = (nokia20.ScreenHelper.screenWidth - bgW * 12) >> 1;
		int by = (nokia20.ScreenHelper.screenHeight - bgH * 12) >> 1;
		MessageBox.drawFrame(bx, by, bgW, bgH, 0, 16);
		if (bannerTimer > 0) {
			return;
		}
		int ix = bx + 7;
		int iy = by;
		Image img = sprites.getImage(152);
		graphics.drawImage(img, ix + 14, iy + 7);
		// The option that is not selected is drawn darkened.
		if (choiceIndex == 0) {
			sprites.drawFrame(2, 23, ix + 18, iy + 43, 0);
		} else {
			// The tint is set again before each tinted draw because setColorAdjust is static on
			// SpriteCache, not set on an instance.
			SpriteCache.setColorAdjust(50, 50, 50);
			sprites.drawFrame(2, 23, ix + 18, iy + 43, 0, 4, 0);
		}
		if (choiceIndex == 1) {
			sprites.drawFrame(2, 24, ix + 64, iy + 43, 0);
		} else {
			SpriteCache.setColorAdjust(50, 50, 50);
			sprites.drawFrame(2, 24, ix + 64, iy + 43, 0, 4, 0);
		}
	}

	/**
	 * Moves pendingScore into score in steps: 100 while pendingScore is above 100, 10 while it is at least
	 * 10, otherwise the remainder. It returns true while anything moved, so pendingScore 125 takes four
	 * calls (25, 15, 5, 0) and the fifth returns false.
	 */
	private static boolean tallyPendingScore() {
		if (gameState.pendingScore > 0) {
			if (gameState.pendingScore > 100) {
				gameState.score += 100;
				gameState.pendingScore -= 100;
			} else if (gameState.pendingScore >= 10) {
				gameState.score += 10;
				gameState.pendingScore -= 10;
			} else {
				gameState.score += gameState.pendingScore;
				if (gameState.score < 0) {
					gameState.score = 0;
				}
				gameState.pendingScore = 0;
			}
			return true;
		}
		return false;
	}

	/**
	 * Advances the counters in playTime only while mainState is 20. [3] rolls into [0] after
	 * 16 ticks, [0] and [1] wrap at 60 into the next slot, and [2] is capped at 99. For example,
	 * [3]=15 and [0]=59 become [3]=0, [0]=0, [1]+1.
	 */
	private static void tickClock() {
		if (mainState != 20) {
			return;
		}
		// The counters freeze once [2] reaches 99 and [1] reaches 59.
		if (gameState.playTime[2] >= 99 && gameState.playTime[1] >= 59) {
			return;
		}
		gameState.playTime[3]++;
		if (gameState.playTime[3] > 15) {
			gameState.playTime[3] = 0;
			gameState.playTime[0]++;
		}
		if (gameState.playTime[0] > 59) {
			gameState.playTime[0] = 0;
			gameState.playTime[1]++;
		}
		if (gameState.playTime[1] > 59) {
			gameState.playTime[1] = 0;
			gameState.playTime[2]++;
		}
		if (gameState.playTime[2] > 99) {
			gameState.playTime[2] = 99;
		}
	}

	/**
	 * Each releaseTalkActor call nulls the slot it finds, so every occupied slot is emptied.
	 */
	private void releaseAllTalkActors() {
		for (int i = 0; i < talkActors.length; i++) {
			if (talkActors[i] == null) {
				continue;
			}
			releaseTalkActor(talkActors[i].talkId);
		}
	}

	/**
	 * Matching effects stay in their slots; only life, velX and tick are zeroed.
	 */
	private static void resetEffectsOfOwner(Actor owner, int kind) {
		for (int i = effectLimit - 1; i >= 0; i--) {
			if (effects[i] == null || owner != effects[i].source || effects[i].anim.kind != kind) {
				continue;
			}
			effects[i].life = 0;
			effects[i].velX = 0;
			effects[i].tick = 0;
		}
	}

	private static void resetEffectsByKind(int kind, int kindVariant) {
		for (int i = effectLimit - 1; i >= 0; i--) {
			if (effects[i] == null || effects[i].anim.kind != kind || effects[i].anim.variant != kindVariant) {
				continue;
			}
			effects[i].life = 0;
			effects[i].velX = 0;
			effects[i].tick = 0;
		}
	}

	/**
	 * Index 0 or any index at or past platformCount empties the whole list instead of removing
	 * one entry.
	 */
	private static void removePlatformRect(int rectRow) {
		if (rectRow <= 0 || rectRow >= platformCount) {
			platformCount = 0;
			return;
		}
		for (int i = rectRow; i <= platformCount; i++) {
			platformLeft[i] = platformLeft[i + 1];
			platformTop[i] = platformTop[i + 1];
			platformRight[i] = platformRight[i + 1];
			platformBottom[i] = platformBottom[i + 1];
		}
		platformCount--;
	}

	private void removeActor(Actor removedActor) {
		for (int i = 0; i < actorCount; i++) {
			if (removedActor == actors[i]) {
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
			actors[i] = i + 1 < actors.length ? actors[i + 1] : null;
		}
		actorCount--;
		clearActorFrames(actors[actorCount]);
	}

	/**
	 * Acts on the first unit whose talkId matches and returns when none does.
	 */
	private void releaseTalkActor(int talkId) {
		if (talkActors == null) {
			return;
		}
		int targetSlot = talkActors.length;
		for (int i = 0; i < talkActors.length; i++) {
			if (talkActors[i] != null && talkActors[i].talkId == talkId) {
				targetSlot = i;
				break;
			}
		}
		if (targetSlot >= talkActors.length) {
			return;
		}
		talkActors[targetSlot].partyState = 0;
		// Clears bit 28 (268435456) on both the unit and player.
		talkActors[targetSlot].mutateFlags &= nokia20.LzRecordStore.invert(268435456);
		gameState.player.mutateFlags &= nokia20.LzRecordStore.invert(268435456);
		startCameraFollow(gameState.player, 1);
		initScroll(1);
		// The two layers are restored only when scrollLevel is 0.
		if (gameState.scrollLevel == 0) {
			firstMap.restoreBounds();
			camera.restoreBounds();
		}
		// The slot is nulled last because the steps above still read it.
		talkActors[targetSlot] = null;
	}

	/**
	 * Saves the settings and progress, then stops the sound.
	 */
	public final void destroy() {
		destroyed = true;
		// musicOn is stored in configData[0] as 1 or 0 before the record is written. The store is
		// opened, written and closed before the other saves run.
		recordStore.openStoreWithData("cfg", configData, configData.length);
		if (musicOn) {
			configData[0] = 1;
		} else {
			configData[0] = 0;
		}
		nokia20.LzRecordStore.writeRecord(configData, configData.length);
		nokia20.LzRecordStore.closeStore();
		saveBestRecords();
		saveEndings();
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
		// mainState.
		if (!started) {
			started = true;
			startThread();
			repaint();
		} else {
			if (mainState == 10) {
				soundPlayer.play(0, 0);
			} else if (mainState >= 20) {
				soundPlayer.play(11, 0);
			}
		}
	}

	/**
	 * Draws a left cap, then count middle pieces 12 pixels apart and 1 pixel lower, then a right
	 * cap. With count 6 the right cap lands at x + 84.
	 */
	private static void drawGaugeBar(int x, int y, int count) {
		Image image = sprites.getImage(11);
		graphics.drawImage(image, x, y);
		x += 12;
		image = sprites.getImage(12);
		int pieceOffset = 0;
		for (int i = 0; i < count; i++) {
			graphics.drawImage(image, x + pieceOffset, y + 1);
			pieceOffset += 12;
		}
		image = sprites.getImage(13);
		graphics.drawImage(image, x + pieceOffset, y);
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
		graphics.gfx.setClip(nokia20.ScreenHelper.originX, nokia20.ScreenHelper.originY, nokia20.ScreenHelper.screenWidth, nokia20.ScreenHelper.screenHeight);
		graphics.gfx.setColor(color);
		graphics.gfx.fillTriangle(_x1, _y1, _x2, _y2, _x3, _y3);
	}

	private boolean updateEnding() {
		switch (endingPhase) {
			case 0:
				// menuTimers[0] holds drawTextBlock's result from drawEnding. The counter
				// advances only on frames where it is 0, and after 16 such frames phase 1 starts.
				if (menuTimers[0] == 0) {
					menuTimers[1]++;
				}
				if (menuTimers[1] > 15) {
					endingPhase = 1;
					menuTimers[0] = (menuTimers[1] = 0);
				}
				break;
			case 1:
				menuTimers[1]++;
				if (isSelectPressed()) {
					endingPhase = 2;
				}
				break;
			case 10:
				if (screenTransition.update()) {
					endingPhase = 0;
				}
				break;
			// Only phase 2 reports completion.
			case 2:
				return true;
		}
		return false;
	}

	private void drawEnding() {
		Image image = null;
		if (endingPhase == 10) {
			screenTransition.drawFrame();
			return;
		}
		graphics.fillRect(0, 0, nokia20.ScreenHelper.screenWidth, nokia20.ScreenHelper.screenHeight, 0);
		switch (endingPhase) {
			case 0:
				menuTimers[0] = graphics.drawTextBlock(GameData.caption,
						graphics.fontHeight, 0, captionWidth, 0, captionLines,
						(nokia20.ScreenHelper.screenWidth - captionWidth) / 2, captionScrollY + nokia20.ScreenHelper.screenHeight,
						highlightColor, 1);
				// Scrolls faster while a key is held.
				if (recordStore.isDown(117) || recordStore.isDown(59) || recordStore.isDown(58) || recordStore.isDown(59))
					captionScrollY -= 9;
				else
					captionScrollY--;
				break;
			case 1:
				image = sprites.getImage(198);
				graphics.drawImage(image,
						nokia20.ScreenHelper.screenWidth - image.getWidth(),
						nokia20.ScreenHelper.screenHeight - image.getHeight());
				break;
		}
	}

	private void allocateTables() {
		inventoryRows = new int[99];
		itemIdList = new int[99];
		itemCosts = new int[99];
		itemStates = new int[99];
	}

	/**
	 * Does nothing when player is null. Only effects 7, 8 and 13 to 16 are applied here;
	 * others are ignored.
	 */
	private static void applyEffectToPlayer(int itemId) {
		Actor player = gameState.player;
		if (player == null) {
			return;
		}
		short eid = GameData.itemTable[itemId][7];
		short effect = GameData.effectTable[eid][0];
		short amount = GameData.effectTable[eid][1];
		if (effect == 7) {
			player.attackStat += amount;
		} else if (effect == 8) {
			player.defenseStat += amount;
		} else if (effect == 13) {
			player.maxHealth += amount;
		} else if (effect == 14) {
			player.maxCharge += amount;
		} else if (effect == 15) {
			gameState.tier = -1;
		} else if (effect == 16) {
			gameState.player.walkSpeed += amount;
		}
	}

	private boolean updateEquipMenu() {
		// With no player there is nothing to show, so the menu reports finished at once.
		if (gameState.player == null) {
			return true;
		}

		// itemMenuState is the menu state. 0 enters, 10 is the top menu, 20 the item list, 30 the
		// purchase confirm and 40 the leave confirm. 45 and 50 end the menu.
		switch (itemMenuState) {
			case 0:
				itemMenuState = 10;
				break;

			case 10:
				if (isUpPressed()) {
					cursorRow[0]--;
					if (cursorRow[0] < 0) {
						cursorRow[0] = listSizes[0] - 1;
					}
				}

				if (isDownPressed()) {
					cursorRow[0]++;
					if (cursorRow[0] >= listSizes[0]) {
						cursorRow[0] = 0;
					}
				}

				itemCategory = cursorRow[0];

				// Select or left moves into a column. Cancel or right backs out.
				if (isSelectPressed() || isLeftPressed()) {
					if (itemCategory == 0) {
						if (!hasUnits) {
							break;
						}
						listSizes[1] = listItemsByMask(1);
						cursorRow[1] = rowScroll[1] = 0;
						if (listSizes[1] == 0) {
							break;
						}

						this.hintText = GameData.nameList[GameData.itemTable[itemIdList[0]][1] - 1];
						rowHeight = 20;
						// The visible rows are the item count, capped at 6.
						if (listSizes[1] < 6) {
							visibleRows = listSizes[1];
						} else {
							visibleRows = 6;
						}
						if (listSizes[1] > 0) {
							itemMenuState = 20;
						}
					} else if (itemCategory == 1) {
						if (!hasUnits) {
							break;
						}
						listSizes[1] = listItemsByMask(8);
						cursorRow[1] = rowScroll[1] = 0;
						if (listSizes[1] == 0) {
							break;
						}

						this.hintText = GameData.nameList[GameData.itemTable[itemIdList[0]][1] - 1];
						rowHeight = 20;
						if (listSizes[1] < 6) {
							visibleRows = listSizes[1];
						} else {
							visibleRows = 6;
						}
						if (listSizes[1] > 0) {
							itemMenuState = 20;
						}
					} else if (itemCategory == 2) {
						if (!hasUnits) {
							break;
						}
						listSizes[1] = listItemsByMask(2);
						cursorRow[1] = rowScroll[1] = 0;
						if (listSizes[1] == 0) {
							break;
						}
						this.hintText = GameData.nameList[GameData.itemTable[itemIdList[0]][1] - 1];
						rowHeight = 20;
						if (listSizes[1] < 6) {
							visibleRows = listSizes[1];
						} else {
							visibleRows = 6;
						}

						if (listSizes[1] > 0) {
							itemMenuState = 20;
						}
					} else if (itemCategory == 3) {
						if (!hasUnits) {
							itemMenuState = 50;
							break;
						}
						// Without units, column 3 goes straight to state 50, which ends the menu.
						itemMenuState = 20;
						listSizes[1] = buildSelectableList(mapOffset);
						cursorRow[1] = rowScroll[1] = 0;
						this.hintText = GameData.nameList[GameData.itemTable[itemIdList[0]][1] - 1];
						rowHeight = 20;
						visibleRows = listSizes[1] < 6 ? listSizes[1] : 6;
					} else if (itemCategory == 4) {
						itemMenuState = 40;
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
					if (cursorRow[1] == visibleRows - 1 && rowScroll[1] < listSizes[1] - visibleRows) {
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
					this.hintText = GameData.nameList[GameData.itemTable[itemIdList[index]][1] - 1];
				}

				if (isSelectPressed() || isLeftPressed()) {
					if (itemCategory == 0) {
						// bit 2 of an item state marks an entry that is already equipped
						if ((itemStates[index] & 2) == 0) {
							// At most one entry carries bit 20 through this path. The previous
							// one, recorded in mainEquipRow and mainEquipId (-1 means none), is
							// passed to removeItemEffect and has its bit cleared before the new one
							// is set.
							if (gameState.mainEquipRow >= 0) {
								removeItemEffect(gameState.mainEquipId);
								gameState.inventory[gameState.mainEquipRow][1] &= 0xFFEFFFFF;
								gameState.mainEquipId = gameState.mainEquipRow = -1;
							}

							gameState.inventory[inventoryRows[index]][1] |= 1 << 20;
							applyEffectToPlayer(itemIdList[index]);
							itemStates[index] |= 2;
							gameState.mainEquipRow = inventoryRows[index];
							gameState.mainEquipId = itemIdList[index];
							// The list is rebuilt so itemStates and markedCount reflect the changed
							// bits. This also resets filteredCount.
							listItemsByMask(1);
						}
					} else if (itemCategory == 1) {
						if ((itemStates[index] & 2) == 0) {
							int usedCount = 0;
							int shift = 0;

							int slot;
							// A negative sideEquipRows entry is an empty slot. The first free slot is
							// taken as usedCount, which holds only while used slots are packed at
							// the front.
							for (slot = 0; slot < gameState.sideEquipSlots; ++slot) {
								if (gameState.sideEquipRows[slot] >= 0) {
									++usedCount;
								}
							}

							if (usedCount < gameState.sideEquipSlots) {
								slot = usedCount;
							} else {
								slot = usedCount - 1;
							}

							// all slots taken: drop the oldest entry and shift the rest down
							if (usedCount >= gameState.sideEquipSlots) {
								removeItemEffect(gameState.sideEquipIds[0]);
								gameState.inventory[gameState.sideEquipRows[0]][1] &= 0xFEFFFFFF;

								for (shift = 0; shift < gameState.sideEquipSlots - 1; ++shift) {
									gameState.sideEquipRows[shift] = gameState.sideEquipRows[shift + 1];
									gameState.sideEquipIds[shift] = gameState.sideEquipIds[shift + 1];
									itemStates[shift] = itemStates[shift + 1];
								}
							}

							gameState.inventory[inventoryRows[index]][1] |= 1 << 24;
							itemStates[index] |= 2;
							applyEffectToPlayer(itemIdList[index]);
							gameState.sideEquipRows[slot] = inventoryRows[index];
							gameState.sideEquipIds[slot] = itemIdList[index];
							listItemsByMask(8);
						}
					} else if (itemCategory == 2) {
						if ((itemStates[index] & 2) == 0) {
							int usedCount = 0;
							int shift = 0;

							int slot;
							for (slot = 0; slot < gameState.partySlots; ++slot) {
								if (gameState.partyRows[slot] >= 0) {
									++usedCount;
								}
							}

							if (usedCount < gameState.partySlots) {
								slot = usedCount;
							} else {
								slot = usedCount - 1;
							}

							// This follows the same eviction rule as column 1, with partySlots as the
							// capacity and bit 21 (cleared by 0xFFDFFFFF) as the marker. No item
							// effect is applied or removed here.
							if (usedCount >= gameState.partySlots) {
								gameState.inventory[gameState.partyRows[0]][1] &= 0xFFDFFFFF;

								for (shift = 0; shift < gameState.partySlots - 1; ++shift) {
									gameState.partyRows[shift] = gameState.partyRows[shift + 1];
									gameState.partyIds[shift] = gameState.partyIds[shift + 1];
									itemStates[shift] = itemStates[shift + 1];
								}
							}

							gameState.inventory[inventoryRows[index]][1] |= 1 << 21;
							itemStates[index] |= 2;
							gameState.partyRows[slot] = inventoryRows[index];
							gameState.partyIds[slot] = itemIdList[index];
							listItemsByMask(2);
						}
					} else if (itemCategory == 3) {
						if ((itemStates[index] & 1) == 0) {
							itemMenuState = 30;
							cursorRow[2] = 0;
						}
					}
				}

				if (isCancelPressed() || isRightPressed()) {
					itemMenuState = 10;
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
					itemMenuState = 20;
				}

				if (isSelectPressed()) {
					itemMenuState = 20;

					if (cursorRow[2] == 1) {
						break;
					}
					int index = cursorRow[1] + rowScroll[1];
					// A negative result from addInventoryItem aborts the purchase, and coins are
					// deducted only after a record is added. The list is then rebuilt from row 0.
					if (addInventoryItem(itemIdList[index], 1) < 0) {
						break;
					}

					gameState.coins -= itemCosts[index];
					listSizes[1] = buildSelectableList(mapOffset);
					cursorRow[1] = rowScroll[1] = 0;

					this.hintText = GameData.nameList[GameData.itemTable[itemIdList[0]][1] - 1];
					rowHeight = 20;
					visibleRows = listSizes[1] < 6 ? listSizes[1] : 6;
				}
				break;

			case 40:
				if (isRightPressed() || isLeftPressed()) {
					cursorRow[2]++;
					cursorRow[2] &= 1;
				}

				if (isCancelPressed()) {
					itemMenuState = 10;
				}

				if (isSelectPressed()) {
					itemMenuState = 10;

					// Option 0 (the first button) confirms leaving through state 45. Any other
					// choice returns to the top menu.
					if (cursorRow[2] == 0) {
						itemMenuState = 45;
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

	private void drawEquipMenu() {
		if (gameState.player == null) {
			return;
		}

		if (itemMenuState < 10) {
			return;
		}

		// The panel is 176 by 200 and centred on screen. A 176x208 screen gives left 0 and top 4.
		int left = (ScreenHelper.screenWidth - 176) / 2;
		int top = (ScreenHelper.screenHeight - 200) / 2;
		drawBackground();

		if (itemMenuState == 10 || itemMenuState >= 40) {
			drawStatusPanel(left, top);

			MessageBox.drawFrame(left, top += 108, 14, 8, 0, 15);

			int row = 1;
			// The row of menuLabelFrames picks the menu labels: row 0 with units, row 1 without.
			if (hasUnits) {
				row = 0;
			}

			for (int item = 0; item < listSizes[0]; ++item) {
				if (itemCategory == item) {
					sprites.drawFrame(2, menuLabelFrames[row][item], left, top + 10 + item * 16, 0);
				} else {
					SpriteCache.setColorAdjust(50, 50, 50);
					sprites.drawFrame(2, menuLabelFrames[row][item], left, top + 10 + item * 16, 0, 4, 0);
				}
			}

			if (itemCategory == 0) {
				if (gameState.mainEquipRow >= 0) {
					int x = left + 44;
					int y = top + 8;
					int itemId = gameState.mainEquipId;
					sprites.drawFrame(GameData.itemTable[itemId][3], GameData.itemTable[itemId][4], x, y, 0);
					y += 14;
					drawGaugeBar(x - 10, y, 9);
					y += 5;
					sprites.drawFrame(2, 9, x, y, 0);
					Image image = sprites.getImage(138);
					graphics.drawFrame(image, 10, 10, 12, x + 14, y + 2);
					drawNumberRaw(x + 24, y + 2, GameData.effectTable[GameData.itemTable[itemId][7]][1], 0, 0);
				}
			} else if (itemCategory == 1) {
				for (int slot = 0; slot < 5; ++slot) {
					int x = left + 44;
					int y = top + 6 + slot * 18;
					int itemId = gameState.sideEquipIds[slot];
					if (gameState.sideEquipRows[slot] >= 0) {
						sprites.drawFrame(GameData.itemTable[itemId][3], GameData.itemTable[itemId][4], x, y, 0);
						y += 14;
						if (slot < 4) {
							drawGaugeBar(x - 10, y, 9);
						}
					}
				}
			} else if (itemCategory == 2) {
				top += 4;

				for (int slot = 0; slot < 4; ++slot) {
					int x = left + 44;
					int y = top + 6 + slot * 23;
					int itemId = gameState.partyIds[slot];
					if (gameState.partyRows[slot] >= 0) {
						sprites.drawFrame(GameData.itemTable[itemId][3], GameData.itemTable[itemId][4], x, y, 0);
						Image image = sprites.getImage(28);
						graphics.drawImage(image, x + 78, y - 6);
						drawNumberRaw(x + 117, y, GameData.threeShortTable[GameData.itemTable[itemId][7]][1], 0, 2);
						y += 14;
						if (slot < 3) {
							drawGaugeBar(x - 10, y, 9);
						}
					}
				}
			}
		}

		if (itemMenuState >= 20 && itemMenuState < 40) {
			left = (ScreenHelper.screenWidth - 176) / 2;
			top = (ScreenHelper.screenHeight - 200) / 2;
			MessageBox.drawFrame(left, top, 14, 14, 0, 15);

			int x = left + 18;
			drawGaugeBar(left + 33, top + 18, 9);
			int y = top + 28;
			int cursor = cursorRow[1];
			int shown;
			if ((shown = listSizes[1]) > visibleRows) {
				shown = visibleRows;
			}

			// highlight bar behind the selected row
			int barX = x - 12;
			int barY = cursor * rowHeight + y - 2;
			graphics.fillRect(barX, barY, barX + 156, barY + 18, ScreenHelper.rgb(232, 107, 207));
			short equippedValue = 0;
			if (gameState.mainEquipId >= 0) {
				equippedValue = GameData.effectTable[GameData.itemTable[gameState.mainEquipId][7]][1];
			}

			for (int line = 0; line < shown; ++line) {
				int entry = line + rowScroll[1];
				int itemId = itemIdList[entry];
				// Entries with state bit 1 are drawn tinted. In column 3 they cannot be opened for
				// purchase.
				if ((itemStates[entry] & 1) != 0) {
					SpriteCache.setColorAdjust(10, -160, -160);
					sprites.drawFrame(GameData.itemTable[itemId][3], GameData.itemTable[itemId][4], x, y + line * rowHeight, 0, 1, 0);
				} else {
					sprites.drawFrame(GameData.itemTable[itemId][3], GameData.itemTable[itemId][4], x, y + line * rowHeight, 0);
				}

				// The equipped marker (state bit 2) is drawn only for columns 0 to 2.
				if (itemCategory < 3 && (itemStates[entry] & 2) != 0) {
					Image image = sprites.getImage(7);
					graphics.drawImage(image, x, y + 4 + line * rowHeight);
				}

				if (itemCategory == 0) {
					short value;
					// Each value is compared with the one from the entry in mainEquipId (0 when
					// none), and an up or down icon is drawn beside higher or lower values.
					if ((value = GameData.effectTable[GameData.itemTable[itemId][7]][1]) > equippedValue) {
						Image image = sprites.getImage(142);
						graphics.drawFrame(image, 10, 10, 12, x + 103, y + 2 + line * rowHeight);
						drawNumberRaw(x + 134, y + 2 + line * rowHeight, value, 4, 2);
					} else if (value < equippedValue) {
						Image image = sprites.getImage(143);
						graphics.drawFrame(image, 11, 10, 12, x + 103, y + 2 + line * rowHeight);
						drawNumberRaw(x + 134, y + 2 + line * rowHeight, value, 5, 2);
					} else {
						drawNumberRaw(x + 134, y + 2 + line * rowHeight, value, 0, 2);
					}
				} else if (itemCategory == 2) {
					Image image = sprites.getImage(28);
					graphics.drawImage(image, x + 98, y - 6 + line * rowHeight);
					drawNumberRaw(x + 136, y + line * rowHeight, GameData.threeShortTable[GameData.itemTable[itemId][7]][1], 0, 2);
				} else if (itemCategory == 3) {
					drawNumberRaw(x + 96 + 30, y + 4 + line * rowHeight, itemCosts[entry], 2, 2);
					sprites.drawFrame(2, 11, x + 98 + 30, y + 4 + line * rowHeight, 0);
				}
			}

			// scroll arrows bob up and down unless the confirm box is open
			int bob = (frameTick & 2) >> 1;
			if (itemMenuState == 30) {
				bob = 0;
			}

			Image downArrow = sprites.getImage(6);
			// The down arrow shows only while rows remain below the window.
			if (listSizes[1] >= 6 && rowScroll[1] < listSizes[1] - visibleRows) {
				graphics.drawImage(downArrow, x + 140, y + 102 + bob);
			}

			Image upArrow = sprites.getImage(8);
			if (rowScroll[1] > 0 && rowScroll[1] <= listSizes[1] - visibleRows) {
				graphics.drawImage(upArrow, x + 140, y + (bob + 1 & 1));
			}

			if (itemCategory == 0) {
				Image title = sprites.getImage(166);
				graphics.drawImage(title, left + 10, top - 2);
			} else if (itemCategory == 1) {
				Image title = sprites.getImage(160);
				graphics.drawImage(title, left + 10, top - 2);
				drawNumberRaw(left + 121, top - 2 + 8, markedCount, 0, 2);
				drawNumberRaw(left + 141, top - 2 + 8, gameState.sideEquipSlots, 0, 2);
				Image slash = sprites.getImage(138);
				graphics.drawFrame(slash, 13, 10, 12, left + 121, top - 2 + 9);
			} else if (itemCategory == 2) {
				Image title = sprites.getImage(159);
				graphics.drawImage(title, left + 10, top - 2);
				drawNumberRaw(left + 121, top - 2 + 8, markedCount, 0, 2);
				drawNumberRaw(left + 141, top - 2 + 8, gameState.partySlots, 0, 2);
				Image slash = sprites.getImage(138);
				graphics.drawFrame(slash, 13, 10, 12, left + 121, top - 2 + 9);
			} else if (itemCategory == 3) {
				Image title = sprites.getImage(170);
				graphics.drawImage(title, left + 10, top - 2);
				Image icon = sprites.getImage(117);
				graphics.drawRegion(icon, 0, 0, 13, 14, left + 88, top - 2 + 6);
				drawNumberRaw(left + 141, top - 2 + 10, gameState.coins, 2, 2);
				sprites.drawFrame(2, 11, left + 143, top - 2 + 10, 0);
			}

			MessageBox.drawFrame(-16, top + 149, 24, 6, 0, 16);

			if (this.hintText == null) {
				return;
			}

			graphics.drawOutlinedString(this.hintText, ScreenHelper.screenWidth - hintScroll, top + 164, ScreenHelper.rgb(250, 250, 250), 0);
		}

		if (itemMenuState >= 30 && itemMenuState < 50) {
			int boxX;
			int boxY;
			// The purchase confirm (30) is centred on the screen. The leave confirm states sit at
			// a fixed offset inside the panel.
			if (itemMenuState == 30) {
				boxX = (ScreenHelper.screenWidth - 96) / 2;
				boxY = (ScreenHelper.screenHeight - 72) / 2;
			} else {
				boxX = left + 50;
				boxY = top + 10;
			}

			MessageBox.drawFrame(boxX, boxY, 8, 6, 0, 16);
			Image image = sprites.getImage(153);
			graphics.drawImage(image, boxX + 14, boxY + 7);
			if (cursorRow[2] == 0) {
				sprites.drawFrame(2, 23, boxX + 18, boxY + 43, 0);
			} else {
				SpriteCache.setColorAdjust(50, 50, 50);
				sprites.drawFrame(2, 23, boxX + 18, boxY + 43, 0, 4, 0);
			}

			if (cursorRow[2] == 1) {
				sprites.drawFrame(2, 24, boxX + 64, boxY + 43, 0);
			} else {
				SpriteCache.setColorAdjust(50, 50, 50);
				sprites.drawFrame(2, 24, boxX + 64, boxY + 43, 0, 4, 0);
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

	private static void clearExtraImages() {
		// Clears image slots 256 to 335.
		for (int i = 0; i < 80; ++i) {
			SpriteCache.clearImage(256 + i);
		}
	}

	/**
	 * Accepts null. It empties every skillTable row and the current action, but keeps the skillTable array
	 * itself.
	 */
	private static void clearActorFrames(Actor actor) {
		if (actor == null) {
			return;
		}
		for (int i = 0; i < actor.skillTable.length; ++i) {
			actor.skillTable[i] = null;
		}

		actor.currentAction = null;
	}

	private void enterScene(int sceneId) {
		if (sceneId < 0) {
			return;
		}
		// The scene row gives the level index. That level's row supplies firstMapId (column
		// 2), secondMapId (column 3) and stageFlags (column 11).
		byte level = GameData.stageTable[sceneId][0];
		sceneTimer = 0;
		firstMapId = GameData.stageTable[level][2];
		secondMapId = GameData.stageTable[level][3];
		levelIndex = level;
		sprites.clearAllImages();
		sprites.clearAllFrames();
		// Both caches are emptied before collection and a short pause, so their memory can be
		// reclaimed before the stage loads. Any exception is ignored.
		try {
			System.gc();
			Thread.sleep(50L);
		} catch (Exception e) {
		}

		paused = false;
		attackActive = false;
		stageFlags = 0;

		currentLevel = level;
		stageFlags = LzRecordStore.toUnsignedByte(GameData.stageTable[level][11]);
		// Flag 8 picks one of three layouts at random. Entries 0 to 5 hold each position less 16.
		// Entries 6 to 11 hold x plus 64 and y plus 104. With x = 40, the entries are 24 and 104.
		if ((stageFlags & 8) != 0) {
			int layout = randomBelow(3);

			for (int i = 0; i < 6; ++i) {
				hitMinX[i] = randomLayoutX[layout][i] - 16;
				hitMinY[i] = randomLayoutY[layout][i] - 16;
				hitMinX[i + 6] = randomLayoutX[layout][i] + 64;
				hitMinY[i + 6] = randomLayoutY[layout][i] + 104;
			}
		}

		startLevel(level);
		loadStage(level);
		buildRegionList(level);
		clearAllEffects();
		releaseAllTalkActors();
	}

	/**
	 * This is the game-over sequence (state 1000). State 10 waits until loading ends, then starts a 5000 pacer.
	 * State 20 waits until the pacer stops. State 100 frees image 155, resets to 0 and returns
	 * true only on that call.
	 */
	private boolean updateGameOver() {
		switch (gameOverStep) {
			case 0:
				waitTimer = 2;
				gameOverStep = 10;
				break;
			case 10:
				if (!tickWait()) {
					FramePacer.startDelay(5000);
					gameOverStep = 20;
				}
				break;
			case 20:
				if (!FramePacer.isDelayRunning()) {
					gameOverStep = 100;
				}
				break;
			case 80:
				gameOverStep = 100;
				break;
			case 100:
				gameOverStep = 0;
				SpriteCache.clearImage(155);
				return true;
			default:
				break;
		}
		return false;
	}

	private void paintGameOver() {
		// Image 154 is shown while state 10 waits for loading, image 155 otherwise, and nothing
		// from state 80 on. A missing image is skipped.
		if (gameOverStep < 80) {
			Image image;
			if (gameOverStep == 10) {
				image = sprites.getImage(154);
			} else {
				image = sprites.getImage(155);
			}

			if (image != null) {
				// Subtraction binds tighter than >>, so both coordinates halve (screen size -
				// image size). The image is centred, with x shifted right by 10.
				graphics.drawImage(image, (ScreenHelper.screenWidth - image.getWidth() >> 1) + 10, ScreenHelper.screenHeight - image.getHeight() >> 1);
			}
		}
	}

	private static boolean isCancelPressed() {
		return recordStore.isJustPressed(115);
	}

	private static boolean isDownPressed() {
		return recordStore.isAutoRepeat(62, keyRepeatPeriod) || recordStore.isAutoRepeat(120, keyRepeatPeriod);
	}

	private static boolean isSelectPressed() {
		return recordStore.isJustPressed(117) || recordStore.isJustPressed(59) || recordStore.isJustPressed(58) || recordStore.isJustPressed(59);
	}

	private static boolean isRightPressed() {
		return recordStore.isAutoRepeat(61, keyRepeatPeriod) || recordStore.isAutoRepeat(116, keyRepeatPeriod);
	}

	private static boolean isLeftPressed() {
		return recordStore.isAutoRepeat(60, keyRepeatPeriod) || recordStore.isAutoRepeat(118, keyRepeatPeriod);
	}

	private static boolean isUpPressed() {
		return recordStore.isAutoRepeat(63, keyRepeatPeriod) || recordStore.isAutoRepeat(114, keyRepeatPeriod);
	}

	private int findHittingEffect(Actor actor) {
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
			// that hits the actor, or -1 when none does. An effect counts only while its effectFlags
			// carries 2. An effect with a source is skipped when that source shares the actor's
			// side bits, held in mask. An effect without a source hits only actors carrying
			// renderFlags bit 1.
			for (index = effectCount - 1; ; --index) {
				if (index < 0) {
					return -1;
				}
				if (((effect = effects[index]).effectFlags & 2) != 0) {
					if (effect.source != null) {
						if ((effect.source.renderFlags & mask) != 0) {
							continue;
						}
					} else if ((actor.renderFlags & 1) == 0) {
						continue;
					}

					// The saved box edges are offsets added to the effect's origin (posX, posY).
					// For example, posX 50 with boxLeft -8 and boxRight 8 gives an x span of
					// 42 to 58.
					if (overlapsRect(effect.posX + effect.boxLeft, effect.posY + effect.boxTop, effect.posX + effect.boxRight, effect.posY + effect.boxBottom, actor)) {
						break;
					}
				}
			}

			// An effectFlags value carrying 4 marks a single-hit effect. Its effectFlags is masked with invert(6) and
			// life/linger are zeroed before the particles spawn, so later scans skip it.
			if ((effect.effectFlags & 4) != 0) {
				effect.effectFlags &= LzRecordStore.invert(6);
				effect.life = effect.linger = 0;
				if ((actor.renderFlags & 256) == 0) {
					actor.knockdownTimer = 22;
				}

				spawnParticles(effect.source, effect.posX, effect.posY, 4, 3, effect.kind);
			}

			if ((effect.effectFlags & 32) != 0) {
				if ((actor.renderFlags & 256) == 0) {
					actor.knockdownTimer = 22;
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
	private int findLiftableIndex(Actor actor) {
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

	private int listItemsByMask(int mask) {
		this.filteredCount = 0;
		this.markedCount = 0;

		// inventoryRows, itemStates, itemIdList and itemCosts must each hold up to gameState.inventoryCount
		// entries. Columns 0, 1 and 2 select rows by bits 1, 8 and 2 of inventory[i][1].
		for (int i = 0; i < gameState.inventoryCount; ++i) {
			if ((mask & gameState.inventory[i][1]) != 0) {
				this.inventoryRows[this.filteredCount] = i;
				this.itemStates[this.filteredCount] = 0;
				this.itemIdList[this.filteredCount] = gameState.inventory[i][0];
				this.itemCosts[this.filteredCount] = gameState.inventory[i][3];
				// 0x1300000 covers bits 20, 21 and 24, the three equip markers set from columns 0
				// to 2. markedCount counts the marked entries and is drawn as the used count in the
				// list header.
				if ((gameState.inventory[i][1] & 0x1300000) != 0) {
					this.itemStates[this.filteredCount] |= 2;
					++this.markedCount;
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
	private int findItemIndex(Actor actor) {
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

	// Lists the player's items whose flags match the mask, skipping the 0x1300000 kinds.
	private int listOwnedItems(int mask) {
		listCount = 0;
		listCursor = 0;
		for (int i = 0; i < gameState.inventoryCount; i++) {
			// Any bit shared with the mask is enough. inventory[i][0] is the id, [1] the flags and
			// [3] the price.
			if ((mask & gameState.inventory[i][1]) != 0 && (gameState.inventory[i][1] & 0x1300000) == 0) {
				inventoryRows[listCount] = i;
				itemStates[listCount] = 0;
				itemIdList[listCount] = gameState.inventory[i][0];
				itemCosts[listCount] = gameState.inventory[i][3];
				listCount++;
			}
		}
		return listCount;
	}

	/**
	 * Only ids and disabled flags are filled. Nothing in the stored list is disabled.
	 */
	private int listLootItems() {
		listCount = gameState.lootCount;
		listCursor = 0;
		for (int i = 0; i < gameState.lootCount; i++) {
			itemStates[i] = 0;
			itemIdList[i] = gameState.lootIds[i];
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
	private int tileAt(int x, int y) {
		int tile = 0;
		if (firstMapId > 0 && (tile = firstMap.getAttribute(x, y)) > 0) {
			return tile;
		}
		if (secondMapId > 0) {
			tile = camera.getAttribute(x, y);
		}
		return tile;
	}

	// Copies the 15-byte record with the given key from the given group of mapsData.
	private static void findRecord(int group, int key, byte[] out) {
		// Each group's starting offset is an unsigned short at byte group*2. Every record step
		// moves 2 marker bytes plus 15 data bytes, so records lie 17 bytes apart. The marker 32767
		// ends the group.
		for (int offset = LzRecordStore.toUnsignedShort(LzRecordStore.readShort(mapsData, group * 2)); offset < mapsData.length; offset += 15) {
			short marker = LzRecordStore.readShort(mapsData, offset);
			offset += 2;
			if (marker == 32767) {
				return;
			}
			// The scan does not stop at a match, so when keys repeat the last matching record is
			// what ends up in out. When nothing matches, out is left unchanged.
			if (key == LzRecordStore.toUnsignedByte(mapsData[offset])) {
				System.arraycopy(mapsData, offset, out, 0, 15);
			}
		}
	}

	/**
	 * Searches newest first, so if ids repeat the later actor is returned. Returns null when none
	 * matches.
	 */
	private static Actor findActorById(int id) {
		for (int i = actorCount - 1; i >= 0; i--) {
			if (actors[i].id == id) {
				return actors[i];
			}
		}
		return null;
	}

	// Lists the items of a shop; an item is disabled when owned, too dear, or its kind already holds 10.
	private int buildSelectableList(int shop) {
		int kind1Count = 0;
		int kind8Count = 0;
		int kind2Count = 0;
		// This is scratch space for itemTable.listItems. Shops are assumed to list at most 99
		// items.
		int[] ids = new int[99];
		for (int i = 0; i < gameState.inventoryCount; i++) {
			if ((gameState.inventory[i][1] & 1) != 0) {
				kind1Count++;
			} else if ((gameState.inventory[i][1] & 8) != 0) {
				kind8Count++;
			} else if ((gameState.inventory[i][1] & 2) != 0) {
				kind2Count++;
			}
		}
		listCount = gameData.readSequence(shop, ids);
		for (int i = 0; i < listCount; i++) {
			itemIdList[i] = ids[i];
			itemCosts[i] = GameData.itemTable[ids[i]][2];
			itemStates[i] = 0;
			for (int j = 0; j < gameState.inventoryCount; j++) {
				if (itemIdList[i] == gameState.inventory[j][0]) {
					itemStates[i] = 1;
					break;
				}
			}
			if ((itemStates[i] & 1) == 0) {
				if (gameState.coins < itemCosts[i]) {
					itemStates[i] = 1;
				} else if ((GameData.itemTable[ids[i]][0] & 1) != 0) {
					if (kind1Count >= 10) {
						itemStates[i] = 1;
					}
				} else if ((GameData.itemTable[ids[i]][0] & 8) != 0) {
					if (kind8Count >= 10) {
						itemStates[i] = 1;
					}
				} else if ((GameData.itemTable[ids[i]][0] & 2) != 0 && kind2Count >= 10) {
					itemStates[i] = 1;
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
			if (bestRecord[i] > 0) {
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
		pause();
	}

	// Draws the connecting box; on the next call, once idle, opens the site and exits.
	private void drawConnecting() {
		String[] dots = {".", "..", "...", "..."};
		if (connectState == 100 && !FramePacer.isDelayRunning()) {
			midlet.openUrl("http://wap.game.example/");
			DalneRex_2.shutdown();
			return;
		}
		int columns;
		// The box is a whole number of 12-pixel columns. A 176-pixel screen gives 14 columns, a
		// 168-pixel box and a left margin of 4. The 72-pixel height is 6 rows of 12.
		int boxWidth = (columns = ScreenHelper.screenWidth / 12) * 12;
		int left = ScreenHelper.screenWidth - boxWidth >> 1;
		int top = ScreenHelper.screenHeight - 72 >> 1;
		MessageBox.drawFrame(left, top, columns, 6, 0, 15);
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

	private static boolean isEffectDone(int animId, int sequence) {
		for (int i = effectCount - 1; i >= 0; i--) {
			SavedState liveEffect;
			if ((liveEffect = effects[i]).anim != null && (liveEffect.life > 0 || liveEffect.linger > 0) && liveEffect.anim.animId == animId && liveEffect.anim.sequence == sequence) {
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
	private boolean isCameraMoving() {
		if (followTarget == null && cameraSteps != -1) {
			if (cameraSteps <= 0) {
				return false;
			}
		} else if (cameraX == cameraTargetX && cameraY == cameraTargetY) {
			return false;
		}
		return true;
	}

	private static boolean canContinue() {
		return true;
	}

	private static boolean isInitialized() {
		return initialized;
	}

	private static boolean overlapsRect(int left, int top, int right, int bottom, Actor actor) {
		int actorLeft = actor.x + actor.boxLeft;
		int actorTop = actor.y + actor.boxTop;
		int actorRight = actor.x + actor.boxRight;
		int actorBottom = actor.y + actor.boxBottom;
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
	private static boolean actorsOverlap(Actor first, Actor second) {
		if (first == second) {
			return false;
		}
		int left1 = first.x + first.boxLeft;
		int top1 = first.y + first.boxTop;
		int right1 = first.x + first.boxRight;
		int bottom1 = first.y + first.boxBottom;
		int left2 = second.x + second.boxLeft;
		int top2 = second.y + second.boxTop;
		int right2 = second.x + second.boxRight;
		int bottom2 = second.y + second.boxBottom;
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
	private static boolean overlapsVertically(int top, int bottom, Actor actor) {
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
	private boolean spanOverlaps(Actor first, Actor second) {
		return overlapsVertically(first.y + first.depthTop, first.y + first.depthBottom, second);
	}

	// Returns 1 when the actor may move by (dx, dy), 0 when blocked.
	private int canMove(Actor actor, int dx, int dy) {
		if ((actor.statusFlags & 0x200) != 0) {
			return 1;
		}
		if ((actor.mutateFlags & 0x10000000) != 0) {
			if (tileAt(actor.x + dx, actor.groundY) > 0) {
				return 0;
			}
		} else if (tileAt(actor.x + dx, actor.y + dy) > 0) {
			return 0;
		}
		return 1;
	}

	public final void keyPressed(int keyCode) {
		if (introScene != null) {
			IntroScene.lastKeyCode = keyCode;
		}
		IntroScene.lastKeyCode = keyCode;
		getGameAction(keyCode);
		recordStore.pressKey(keyCode);
	}

	public final void keyReleased(int keyCode) {
		getGameAction(keyCode);
		recordStore.releaseKey(keyCode);
	}

	private void loadBestRecords() {
		byte[] data = new byte[2048];
		if (!recordStore.openStoreWithData(chartName, data, data.length)) {
			LzRecordStore.closeStore();
			return;
		}
		LzRecordStore.readRecord(data, data.length);
		LzRecordStore.closeStore();
		int pos = 0;
		// Each value is a 4-byte int taken in order. When the record is missing, bestRecord
		// keeps what it held.
		for (int i = 0; i < bestRecord.length; i++) {
			bestRecord[i] = LzRecordStore.readInt(data, pos);
			pos += 4;
		}
	}

	private void loadEndings() {
		try {
			byte[] data = new byte[64];
			if (!recordStore.openStoreWithData("end_61", data, data.length)) {
				LzRecordStore.closeStore();
				resetEndings();
				return;
			}
			LzRecordStore.readRecord(data, data.length);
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
				setFlag(206);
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
				saveSlots[slot] = new General();
			}
			General save = saveSlots[slot];
			byte[] data = new byte[4096];
			if (!recordStore.openStoreWithData(new StringBuffer().append("save_66_").append(slot).toString(), data, data.length)) {
				LzRecordStore.closeStore();
				return 0;
			}
			LzRecordStore.readRecord(data, data.length);
			LzRecordStore.closeStore();
			int pos = 0;
			// The first int is what the method returns. 0 means failure, so a slot whose stored
			// stamp is 0 looks the same as a missing one.
			int stamp = LzRecordStore.readInt(data, 0);
			pos += 4;
			save.sceneId = LzRecordStore.readInt(data, 4);
			pos += 4;
			// Single-byte fields are read as signed Java bytes, so each holds -128 to 127.
			save.faceId = data[8];
			pos++;
			save.level = data[9];
			pos++;
			save.rank = data[10];
			pos++;
			save.troopType = data[11];
			pos++;
			save.formation = data[12];
			pos++;
			save.title = data[13];
			pos++;
			save.exp = LzRecordStore.readInt(data, 14);
			pos += 4;
			save.soldiers = LzRecordStore.readInt(data, 18);
			pos += 4;
			save.savedPower = (short) LzRecordStore.readInt(data, 22);
			pos += 4;
			save.money = LzRecordStore.readInt(data, 26);
			save.pendingEvent = 0;
			pos += 4;
			save.weapon = LzRecordStore.readShort(data, 30);
			pos += 2;
			save.weaponLevel = data[32];
			pos++;
			save.boxHeight = LzRecordStore.readShort(data, 33);
			pos += 2;
			save.armorLevel = data[35];
			pos++;
			save.horse = LzRecordStore.readShort(data, 36);
			pos += 2;
			save.horseLevel = data[38];
			pos++;
			save.accessory = LzRecordStore.readShort(data, 39);
			pos += 2;
			save.savedHp = LzRecordStore.readShort(data, 41);
			pos += 2;
			save.savedMaxHp = LzRecordStore.readShort(data, 43);
			pos += 2;
			save.savedAttack = LzRecordStore.readShort(data, 45);
			pos += 2;
			save.savedDefense = LzRecordStore.readShort(data, 47);
			pos += 2;
			save.savedSpeed = data[49];
			pos++;
			save.savedStatusFlags = LzRecordStore.readInt(data, 50);
			pos += 4;
			save.coins = LzRecordStore.readShort(data, 54);
			pos += 2;
			save.savedMaxPower = LzRecordStore.readShort(data, 56);
			pos += 2;
			save.savedSkill = data[58];
			pos++;
			save.savedLuck = data[59];
			pos++;
			save.savedWeaponId = LzRecordStore.readInt(data, 60);
			pos += 4;
			// From here the offsets stop being fixed. The header ends at byte 64, and the 99 by 4
			// item grid of ints takes 1584 bytes, so inventoryCount sits at byte 1648. mainEquipRow and
			// mainEquipId follow at 1649 and 1653, the stat pairs end at 1697, and the gear pairs
			// end at 1729.
			for (int i = 0; i < 99; i++) {
				for (int j = 0; j < 4; j++) {
					save.inventory[i][j] = LzRecordStore.readInt(data, pos);
					pos += 4;
				}
			}
			save.inventoryCount = data[pos];
			pos++;
			save.mainEquipRow = LzRecordStore.readInt(data, pos);
			pos += 4;
			save.mainEquipId = LzRecordStore.readInt(data, pos);
			pos += 4;
			for (int i = 0; i < 5; i++) {
				save.sideEquipRows[i] = LzRecordStore.readInt(data, pos);
				pos += 4;
				save.sideEquipIds[i] = LzRecordStore.readInt(data, pos);
				pos += 4;
			}
			for (int i = 0; i < 4; i++) {
				save.partyRows[i] = LzRecordStore.readInt(data, pos);
				pos += 4;
				save.partyIds[i] = LzRecordStore.readInt(data, pos);
				pos += 4;
			}
			for (int i = 0; i < gameState.storyFlags.length; i++) {
				save.storyFlags[i] = data[pos];
				pos++;
			}
			for (int i = 0; i < gameState.lootIds.length; i++) {
				save.lootIds[i] = LzRecordStore.readInt(data, pos);
				pos += 4;
			}
			save.lootCount = data[pos];
			pos++;
			save.casing = LzRecordStore.readInt(data, pos);
			pos += 4;
			save.maxCombo = LzRecordStore.readInt(data, pos);
			pos += 4;
			int i = 0;
			// The extras stop early if the 4096-byte buffer runs out. The fields after them are
			// then read from whatever position was reached.
			for (; i < flagBits.length && pos < data.length; pos++, i++) {
				flagBits[i] = data[pos];
			}
			save.battleCount = LzRecordStore.readInt(data, pos);
			pos += 4;
			save.difficulty = data[pos];
			pos++;
			save.mode = data[pos];
			pos++;
			save.score = LzRecordStore.readInt(data, pos);
			pos += 4;
			save.totalKills = LzRecordStore.readInt(data, pos);
			pos += 4;
			save.questIndex = LzRecordStore.readInt(data, pos);
			return stamp;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Runs once, and only when introPhase is 2. Before then it does nothing, so callers can keep
	 * calling it each frame.
	 */
	private void startGame() {
		if (initialized) {
			return;
		}
		if (introPhase == 2) {
			initResources();
			firstMap.reset();
			camera.reset();
			sprites.clearAllImages();
			sprites.clearAllFrames();
			clearAllEffects();
			clearActors();
			releaseAllTalkActors();
			loadBestRecords();
			loadNickname();
			introScene = null;
			initialized = true;
		}
	}

	/**
	 * Scene 0 is loaded first, then the target scene. Non-positive scenes are ignored.
	 */
	private void respawnStageActors(int scene) {
		if (scene <= 0) {
			return;
		}
		clearActors();
		spawnMapActors(0, true);
		spawnMapActors(scene, true);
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

	private void handleMenuKeys() {
		if (menuScreenState == 50) {
			if (isSelectPressed()) {
				// helpTopLine is the first visible line. Once it has passed the last full page, a
				// confirm leaves the text. Otherwise it moves forward one page.
				if (helpTopLine > helpLineCount - helpPageLines) {
					menuBoxCols = 10;
					menuBoxRows = 10;
					showMenuIcons = false;
					helpText = null;
					if (mainMenuMode) {
						soundPlayer.play(0, 0);
					}

					menuScreenState = STATE_MAIN_MENU;
				} else {
					showMenuIcons = true;
					helpTopLine += helpPageLines;
				}
			}
			return;
		}

		if (menuScreenState == 70) {
			handleRankingInput();
			return;
		}

		if (menuScreenState == STATE_MAIN_MENU) {
			if (mainMenuMode) {
				if (recordStore.isAutoRepeat(61, keyRepeatPeriod) || recordStore.isAutoRepeat(116, keyRepeatPeriod)) {
					menuIndex--;
					if (menuIndex < 0) {
						menuIndex = menuItemCount - 1;
					}
				}

				if (recordStore.isAutoRepeat(60, keyRepeatPeriod) || recordStore.isAutoRepeat(118, keyRepeatPeriod)) {
					menuIndex++;
					if (menuIndex > menuItemCount - 1) {
						menuIndex = 0;
					}
				}
			} else {
				if (recordStore.isAutoRepeat(63, keyRepeatPeriod) || recordStore.isAutoRepeat(114, keyRepeatPeriod)) {
					menuIndex--;
					// Adding menuItemCount before the modulo turns -1 into menuItemCount - 1. This path
					// and the wrap checks above need menuItemCount > 0.
					menuIndex = (menuIndex + menuItemCount) % menuItemCount;
					showMenuIcons = true;
				} else if (recordStore.isAutoRepeat(62, keyRepeatPeriod) || recordStore.isAutoRepeat(120, keyRepeatPeriod)) {
					menuIndex++;
					menuIndex = (menuIndex + menuItemCount) % menuItemCount;
					showMenuIcons = true;
				}
			}

			if (!mainMenuMode && (recordStore.isJustPressed(57) || recordStore.isJustPressed(115))) {
				openMenu(8, false);
				showMenuIcons = true;
			} else if (recordStore.isJustPressed(58) || recordStore.isJustPressed(59) || recordStore.isJustPressed(113) || recordStore.isJustPressed(117)) {
				showMenuIcons = true;
				if (mainMenuMode) {
					switch (menuIndex) {
						case 0:
							menuScreenState = 80;
							return;
						case 1:
							openSlotScreen(1, false, 10);
							openMenu(8, false);
							mainState = 300;
							return;
						case 2:
							helpText = messageBox.getMessage(6);
							// Sets how many lines fit in a 240-pixel page. With a 15-pixel font,
							// that is 240 / 16 = 15 lines.
							helpPageLines = 240 / (graphics.fontHeight + 1);
							helpLineCount = graphics.countLines(helpText, 240);
							helpTopLine = 0;
							menuBoxRows = 14;
							menuScreenState = 50;
							return;
						case 3:
							if (!musicOn) {
							   musicOn = true;
							   soundPlayer.setEnabled(true);
							   soundPlayer.play(0, 0);
							} else {
							   musicOn = false;
							   soundPlayer.stop();
							   soundPlayer.setEnabled(false);
							}

							return;
						case 4:
						   menuScreenState = 60;
						   return;
						case 5:
						   if (updateRecords() >= 0) {
							  saveBestRecords();
						   }

						   if (!destroyed) {
							  DalneRex_2.shutdown();
						   }

						   return;
						case 6:
						   openRanking(0);
						   menuScreenState = 70;
						   return;
						default:
							return;
					}
				} else {
					switch (menuIndex) {
						case 0:
							soundPlayer.play(11, 0);
							openMenu(8, false);
							break;
						case 1:
							openMenu(8, false);
							openEquipMenu(false);
							mainState = 500;
							break;
						case 2:
							openSlotScreen(1, false, 20);
							openMenu(8, false);
							mainState = 300;
							break;
						case 3:
							helpText = messageBox.getMessage(6);
							helpPageLines = 240 / (graphics.fontHeight + 1);
							helpLineCount = graphics.countLines(helpText, 240);
							ScreenHelper.setPaletteColor(3, ScreenHelper.rgb(119, 0, 0));
							helpTopLine = 0;
							menuBoxRows = 20;
							menuBoxCols = 20;
							menuScreenState = 50;
							showMenuIcons = false;
							break;
						case 4:
						   if (!musicOn) {
							musicOn = true;
							soundPlayer.setEnabled(true);
							soundPlayer.play(11, 0);
						 } else {
							musicOn = false;
							soundPlayer.stop();
							soundPlayer.setEnabled(false);
						 }

							break;
						case 5:
							openRanking(2);
							menuScreenState = 70;
							break;
						case 6:
							openMenu(8, false);
							mainState = 0;
							firstMap.reset();
							camera.reset();
							sprites.clearAllImages();
							sprites.clearAllFrames();
					}
				}
			}
		}
	}

	private void updateMenuState() {
		switch (menuScreenState) {
			case 0:
				for (int i = 0; i < menuTimers.length; i++) {
					menuTimers[i] = 0;
					layoutOffsets[i] = 0;
				}

				menuTimers[2] = 28;

				// With menuTimers[2] set to 28, slot (28 + i*4) % 28 is just i*4. The seven units
				// sit 4 steps apart on a 28-slot ring, at 0, 4, 8 and so on up to 24.
				for (int i = 0; i < 7; i++) {
					ringIcons[i] = ringIconIds[i];
					ringItemX[i] = ringX[(menuTimers[2] + i * 4) % 28];
					ringItemY[i] = ringY[(menuTimers[2] + i * 4) % 28] + 7;
				}

				menuTimers[2] = 0;
				sortRingIcons();
				layoutOffsets[1] = -134;
				titleRevealStep = 0;
				menuScreenState = 1;
				break;
			case 1:
				menuTimers[3] = 74;
				layoutOffsets[3] = 0;
				menuTimers[4] = 90;
				layoutOffsets[4] = 0;
				menuTimers[5] = 93;
				layoutOffsets[5] = 123;
				menuScreenState = 2;
				break;
			case 2:
				menuTimers[3] = -86;
				layoutOffsets[3] = 0;
				menuTimers[4] = 136;
				layoutOffsets[4] = 0;
				menuTimers[5] = 128;
				layoutOffsets[5] = 222;
				menuScreenState = 3;
				break;
			case 3:
				menuScreenState = 4;
				break;
			case 4:
				if (tickWait()) {
					break;
				}
				menuScreenState = 5;
				break;
			case 5:
				// Holds for four ticks before the slide starts.
				titleRevealStep++;
				if (titleRevealStep > 3) {
					menuScreenState = 9;
					break;
				}
				break;
			case 9:
				// The title slides in from -134 by 52 per tick, giving -82, -30, then 22, which is
				// clamped to 0. That is three ticks before the main menu opens.
				layoutOffsets[1] += 52;
				if (layoutOffsets[1] > 0) {
					layoutOffsets[1] = 0;
					menuScreenState = STATE_MAIN_MENU;
					break;
				}
				break;
			// Turns the ring by one slot per tick, down when layoutOffsets[2] is 1 and up
			// otherwise, wrapping within 0 to 27. The turn ends when the index reaches a multiple
			// of 4, which is after four steps when starting from a multiple of 4. For example 0
			// goes 1, 2, 3, 4 and stops.
			case STATE_CURSOR_INPUT:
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
					ringIcons[i] = ringIconIds[i];
					ringItemX[i] = ringX[(menuTimers[2] + i * 4) % 28];
					ringItemY[i] = ringY[(menuTimers[2] + i * 4) % 28] + 7;
				}

				sortRingIcons();

				if (menuTimers[2] % 4 == 0) {
					menuScreenState = STATE_MAIN_MENU;
					break;
				}

				// The countdown is reset to 0 so the next tick steps again at once.
				menuTimers[3] = 0;
				break;
			case STATE_MAIN_MENU:
				// Right turns the ring upward and left turns it downward. Both restart the step
				// countdown.
				if (isRightPressed()) {
					layoutOffsets[2] = 0;
					menuTimers[3] = 0;
					menuScreenState = STATE_CURSOR_INPUT;
				} else if (isLeftPressed()) {
					layoutOffsets[2] = 1;
					menuTimers[3] = 0;
					menuScreenState = STATE_CURSOR_INPUT;
				}
				break;
			case 60:
				waitTimer = 10;
				menuScreenState = 61;
				break;
			case 61:
				if (tickWait()) {
					break;
				}
				launchUrl(portalUrl);
				firstMap.reset();
				camera.reset();
				sprites.clearAllFrames();
				sprites.clearAllImages();
				openMenu(1, true);
				mainState = 10;
				break;
			case 70:
				if (updateRanking()) {
					menuScreenState = STATE_MAIN_MENU;
					break;
				}
				break;
			case 80:
				screenTransition.setMode(13);
				menuScreenState = 81;
				break;
			case 81:
				if (screenTransition.update()) {
					menuScreenState = 85;
					break;
				}
				break;
			case 85:
				startNewGame();
				if (isInitialized()) {
					openMenu(8, false);
				}
				break;
			// Waits one extra tick before paused and menuOpen are cleared.
			case 9999:
				menuScreenState = 10000;
				break;
			case 10000:
				paused = false;
				menuOpen = false;
				break;
		}
	}

	/**
	 * Full-screen canvas that draws the game and handles the player's input. Most state is static and
	 * shared across screens.
	 */

	private void paintMenu() {
		if (this.menuScreenState == 9999) {
			if (this.mainMenuMode) {
				return;
			}
			this.drawScene();
		} else if (this.menuScreenState == 50) {
			if (this.helpText != null) {
				// menuBoxCols and menuBoxRows shrink by 2 per frame here, and the box is 20 minus
				// them in each axis. The text appears only once both reach 0 and the box is 20 by
				// 20 cells.
				menuBoxCols -= 2;
				if (menuBoxCols <= 0) {
					menuBoxCols = 0;
				}
				menuBoxRows -= 2;
				if (menuBoxRows <= 0) {
					menuBoxRows = 0;
				}
				// Subtraction binds tighter than >>, so the box is centred. For example, areaWidth
				// 240 and a 20-cell box give (240 - 240) >> 1 = 0.
				int boxX = ScreenHelper.screenWidth - (20 - menuBoxCols) * 12 >> 1;
				int boxY = ScreenHelper.screenHeight - (20 - menuBoxRows) * 12 >> 1;
				MessageBox.drawFrame(boxX, boxY, 20 - menuBoxCols, 20 - menuBoxRows, 0, 15);
				boxY += 10;
				boxX += 12;
				if (menuBoxCols == 0 && menuBoxRows == 0) {
					graphics.drawWrappedText(this.helpText, graphics.fontHeight + 1, 210, this.helpTopLine, this.helpPageLines, boxX, boxY, ScreenHelper.rgb(248, 174, 0));
				}
			}
		} else if (this.menuScreenState >= 60 && this.menuScreenState < 70) {
			// The box height is counted in 12-pixel cells and fits two text lines plus 48 pixels.
			// For example, lineHeight 16 gives 80 / 12 = 6 rows.
			int rows = (graphics.fontHeight * 2 + 48) / 12;
			int boxY = (ScreenHelper.screenHeight - rows * 12) / 2;
			// 14 cells of 12 pixels give 168 pixels, matching the centring offset.
			MessageBox.drawFrame((ScreenHelper.screenWidth - 168) / 2, boxY, 14, rows, 2);
			String string = "\u6b63\u5728\u9023\u7dda\u81f3";
			graphics.drawOutlinedString(string, (ScreenHelper.screenWidth - graphics.stringWidth(string)) / 2, boxY + 12, ScreenHelper.rgb(250, 250, 250), ScreenHelper.rgb(0, 0, 0));
			graphics.drawOutlinedString(portalUrl, (ScreenHelper.screenWidth - graphics.stringWidth(portalUrl)) / 2, boxY + 12 + graphics.fontHeight, ScreenHelper.rgb(250, 250, 250), ScreenHelper.rgb(0, 0, 0));
		} else if (this.menuScreenState == 70) {
			this.drawRankingScreen();
		} else if ((this.menuScreenState < 80 || this.menuScreenState >= 90) && this.menuScreenState >= 0 && this.menuScreenState <= 20) {
			if (this.mainMenuMode) {
				graphics.fillRect(0, 0, ScreenHelper.canvasWidth, ScreenHelper.canvasHeight, 0);
				this.drawMainMenu();
			} else {
				int[] iconOrder = {0, 1, 2, 3, 4, 6, 7, 5};
				// the menu box grows by two cells per frame until it is full size
				if (menuBoxCols + 2 >= 12) {
					menuBoxCols = 12;
				} else if (menuBoxCols + 2 < 12) {
					menuBoxCols += 2;
				}
				if (menuBoxRows + 2 >= 14) {
					menuBoxRows = 14;
				} else if (menuBoxRows + 2 < 14) {
					menuBoxRows += 2;
				}
				// Icons are drawn only on a frame where the box has reached 12 by 14 cells. The
				// flag is cleared at the end of every paint.
				if (menuBoxCols >= 12 && menuBoxRows >= 14) {
					this.showMenuIcons = true;
				}
				int boxX = ScreenHelper.screenWidth - 12 * menuBoxCols >> 1;
				int boxY = ScreenHelper.screenHeight - 12 * menuBoxRows >> 1;
				int offset = 0;
				int itemX = boxX + 45;
				int itemY;
				// The 14-row box is 168 pixels high, and menuItemCount items of 20 pixels are centred
				// in it. For example, 5 items give (168 - 100) >> 1 = 34.
				int cursorTop = (itemY = boxY + (168 - 20 * menuItemCount >> 1)) + 1;
				MessageBox.drawFrame(boxX, boxY, menuBoxCols, menuBoxRows, 0, 15);
				if (this.showMenuIcons) {
					int item = 0;
					while (item < menuItemCount) {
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
						sprites.drawFrame(5, icon, itemX, itemY, 0);
						item++;
						itemY += 20;
					}
					drawCursor(itemX - 8, menuIndex * 20 + cursorTop, 80);
				}
			}
		}
		this.showMenuIcons = false;
	}

	private static void loadMapData() {
		// Clearing the reference first lets the old data be collected while the new file is read.
		mapsData = null;
		mapsData = recordStore.readResource("/maps.dat");
	}

	private void loadStage(int stage) {
		selectedActor = null;
		int statusBit = 0;
		// Columns 2 and 3 hold map ids, and 0 means no map. When both are set, the second map's
		// tile size wins.
		if (GameData.stageTable[stage][2] != 0) {
			TileMap.setRecolorMode(0);
			// Scale mode 1 is used only when flag 0x40 is set, and is set again before each load.
			if ((this.stageFlags & 0x40) != 0) {
				TileMap.setRecolorMode(1);
			}
			firstMap.loadMap(GameData.stageTable[stage][2]);
			firstMap.setBounds(firstMap.boundMinX, firstMap.boundMinY, firstMap.mapWidthPx, firstMap.mapHeightPx);
			firstMap.setViewport(ScreenHelper.originX, ScreenHelper.originY, 240, 290);
			this.halfTileWidth = firstMap.halfTileW;
			this.halfTileHeight = firstMap.halfTileH;
		}
		if (GameData.stageTable[stage][3] != 0) {
			TileMap.setRecolorMode(0);
			if ((this.stageFlags & 0x40) != 0) {
				TileMap.setRecolorMode(1);
			}
			camera.loadMap(GameData.stageTable[stage][3]);
			camera.setBounds(camera.boundMinX, camera.boundMinY, camera.mapWidthPx, camera.mapHeightPx);
			camera.setViewport(ScreenHelper.originX, ScreenHelper.originY, 240, 290);
			this.halfTileWidth = camera.halfTileW;
			this.halfTileHeight = camera.halfTileH;
		}
		visibleMinX = ScreenHelper.originX - 80;
		visibleMaxX = ScreenHelper.originX + ScreenHelper.screenWidth + 80;
		platformCount = 0;
		// keep the player's stats across the stage reload
		if (gameState.player != null) {
			gameState.savedMaxHp = gameState.player.maxHealth;
			gameState.savedHp = gameState.player.health;
			gameState.savedAttack = gameState.player.attackStat;
			gameState.savedDefense = gameState.player.defenseStat;
			gameState.savedSpeed = gameState.player.walkSpeed;
			gameState.savedStatusFlags = gameState.player.statusFlags;
			if ((gameState.player.effectFlags & 1) != 0) {
				statusBit = 1;
			}
			gameState.savedPower = gameState.player.charge;
			gameState.savedMaxPower = gameState.player.maxCharge;
			gameState.savedSkill = gameState.player.skill;
			gameState.savedLuck = gameState.player.luck;
			gameState.savedMountId = gameState.player.mountId;
			gameState.savedWeaponId = gameState.player.weaponId;
		}
		this.respawnStageActors(GameData.stageTable[stage][5]);
		if (gameState.player != null) {
			// A positive savedMaxHp means there were stats to restore, so they are written back
			// onto the actor. Otherwise gameState is filled from the actor and flagBits is copied
			// into storyFlags, the reverse direction.
			if (gameState.savedMaxHp > 0) {
				gameState.player.maxHealth = gameState.savedMaxHp;
				gameState.player.health = gameState.savedHp;
				gameState.player.attackStat = gameState.savedAttack;
				gameState.player.defenseStat = gameState.savedDefense;
				gameState.player.walkSpeed = gameState.savedSpeed;
				gameState.player.statusFlags = gameState.savedStatusFlags;
				if (statusBit == 1) {
					gameState.player.effectFlags |= 1;
				}
				gameState.player.charge = gameState.savedPower;
				gameState.player.maxCharge = gameState.savedMaxPower;
				gameState.player.skill = gameState.savedSkill;
				gameState.player.luck = gameState.savedLuck;
				gameState.player.mountId = gameState.savedMountId;
				gameState.player.weaponId = gameState.savedWeaponId;
				if ((gameState.player.statusFlags & 0x10) != 0) {
					if (gameState.player.weaponId == 20) {
						gameState.player.currentAction.sequence = 43;
					} else if (gameState.player.weaponId == 21) {
						gameState.player.currentAction.sequence = 44;
					} else if (gameState.player.weaponId == 22) {
						gameState.player.currentAction.sequence = 45;
					}
				}
				for (int index = 0; index < flagBits.length; index++) {
					flagBits[index] = gameState.storyFlags[index];
				}
			} else {
				gameState.savedMaxHp = gameState.player.maxHealth;
				gameState.savedHp = gameState.player.health;
				gameState.savedAttack = gameState.player.attackStat;
				gameState.savedSpeed = gameState.player.walkSpeed;
				gameState.savedStatusFlags = gameState.player.statusFlags;
				gameState.savedPower = gameState.player.charge;
				gameState.savedMaxPower = gameState.player.maxCharge;
				gameState.savedSkill = gameState.player.skill;
				gameState.savedLuck = gameState.player.luck;
				gameState.savedMountId = gameState.player.mountId;
				for (int index = 0; index < flagBits.length; index++) {
					gameState.storyFlags[index] = flagBits[index];
				}
			}
			// Tile coordinates are read unsigned (0..255) and placed at the tile centre. For
			// example, column 3 with halfTileWidth 16 gives 3*16 + 8 = 56.
			gameState.player.homeX = gameState.player.x = (short)(LzRecordStore.toUnsignedByte(GameData.stageTable[stage][6]) * this.halfTileWidth + (this.halfTileWidth >> 1));
			gameState.player.homeY = gameState.player.y = (short)(LzRecordStore.toUnsignedByte(GameData.stageTable[stage][7]) * this.halfTileHeight + (this.halfTileHeight >> 1));
			gameState.player.facing = GameData.stageTable[stage][8];
			// Bit 0x8000 is cleared first so it only reflects this stage's facing entry, which is
			// 2 or more when set.
			gameState.player.renderFlags &= LzRecordStore.invert(32768);
			if (GameData.stageTable[stage][8] >= 2) {
				gameState.player.renderFlags |= 0x8000;
			}
			// The even part of direction picks the animation pair and the low bit comes from
			// facing. For example, direction 3 with facing 0 becomes 2.
			gameState.player.currentAction.sequence = gameState.player.currentAction.sequence / 2 * 2 + (gameState.player.facing & 1);
			actionRunner.runActionsSimple(gameState.player.currentAction);
			this.startCameraMove(gameState.player.x, gameState.player.y, gameState.player.walkSpeed, 0);
			this.startCameraFollow(gameState.player, 1);
			// With cheatMode set, maxHealth, health and attackStat are forced to 999 after the stats are
			// restored.
			if (this.cheatMode) {
				gameState.player.maxHealth = 999;
				gameState.savedMaxHp = 999;
				gameState.player.health = 999;
				gameState.savedHp = 999;
				gameState.player.attackStat = 999;
				gameState.savedAttack = 999;
			}
		}
	}

	/**
	 * Step machine 0 → 10 → 20 → 80 → 100. It returns true once, after cleanup at step 100, and
	 * resets to 0 so the next call starts over. A zero in column 9 skips straight to cleanup.
	 */
	private boolean updateStageEvent() {
		switch (this.stageStep) {
			case 0:
				if (GameData.stageTable[currentLevel][9] == 0) {
					this.stageStep = 100;
					break;
				}
				screenTransition.setMode(7);
				this.enterScene(0);
				this.registerTalkActor(gameState.player, GameData.stageTable[currentLevel][9]);
				this.initScroll(8);
				this.stageStep = 10;
				break;
			case 10:
				if (screenTransition.update()) {
					this.stageStep = 20;
				}
				break;
			case 20:
				// The step stays at 20 while the actor holds bit 0x10000000, until key 5 is
				// pressed.
				if ((gameState.player.renderFlags & 0x10000000) != 0 && !recordStore.anyAutoRepeat(5)) {
					break;
				}
				this.releaseTalkActor(GameData.stageTable[currentLevel][9]);
				screenTransition.setMode(13);
				this.stageStep = 80;
				break;
			case 80:
				if (screenTransition.update()) {
					this.stageStep = 100;
				}
				break;
			case 100:
				this.finishStageEvent();
				sprites.clearAllImages();
				sprites.clearAllFrames();
				firstMap.reset();
				camera.reset();
				this.stageStep = 0;
				return true;
			default:
				break;
		}
		return false;
	}

	private void drawStageEvent() {
		// Scenes are drawn only while a stage transition is between its first and last step.
		if (this.stageStep > 0 && this.stageStep < 100) {
			this.resetCursor();
			this.drawScene();
			messageBox.render();
			return;
		}
	}

	public final void paint(Graphics g) {
		// Once destroyed is set nothing is drawn, not even screen.begin and end.
		if (this.destroyed) {
			return;
		}
		Graphics graphics2 = graphics.begin(g);
		if (initialized) {
			if (this.menuOpen) {
				this.paintMenu();
			} else if (mainState == 300) {
				this.paintSlotScreen();
			} else if (mainState == 500) {
				this.drawEquipMenu();
			} else if (mainState == 2000) {
				this.drawContinuePrompt();
			} else if (mainState == 3000) {
				this.drawRankingScreen();
			} else if (mainState == 7777) {
				this.drawConnecting();
			} else if (mainState == 8888) {
				this.drawStageEvent();
			} else if (mainState == 9999) {
				this.drawEnding();
			} else if (mainState == 60) {
				this.drawScene();
				this.drawMessage();
			} else if (mainState >= 18) {
				this.drawScene();
				messageBox.render();
			}
			// Overlays for modes 18, 200 and 1000 go on top of the scene drawn above.
			if (mainState == 18) {
				this.drawStageIntro();
			} else if (mainState == 200) {
				this.drawStageResult();
			} else if (mainState == 1000) {
				this.paintGameOver();
			}
		} else {
			this.paintIntro(graphics2);
		}
		// The transition panel is painted last so it covers the scene.
		screenTransition.drawFrame();
		tickClock();
		graphics.end();
	}

	private void resetUnits() {
		resetPlayerState();
		gameState.mainEquipRow = -1;
		gameState.mainEquipId = -1;
		for (int index = 0; index < gameState.sideEquipRows.length; index++) {
			gameState.sideEquipRows[index] = -1;
			gameState.sideEquipIds[index] = -1;
		}
		for (int index = 0; index < gameState.partyRows.length; index++) {
			gameState.partyRows[index] = -1;
			gameState.partyIds[index] = -1;
		}
	}

	private static void resetPlayerState() {
		int index = 0;
		gameState.savedPower = 0;
		gameState.comboTimer = 0;
		gameState.combo = 0;
		gameState.battleScore = 0;
		gameState.stepCount = 0;
		gameState.turnCount = 0;
		gameState.hitCount = 0;
		gameState.missCount = 0;
		gameState.stageKills = 0;
		gameState.deathCount = 0;
		gameState.score = 0;
		gameState.exp = 0;
		gameState.bonusValue = 0;
		// A reset character starts with 2 lives, not 0.
		gameState.lives = 2;
		gameState.stageScore = 0;
		gameState.savedMountId = 0;
		gameState.rankLevel = 0;
		for (int slot = 0; slot < 4; slot++) {
			gameState.effectXs[slot] = 0;
		}
		gameState.questStage = 0;
		gameState.speedBonusTimer = 0;
		gameState.speedBonus = 0;
		gameState.attackBonusTimer = 0;
		gameState.attackBonus = 0;
		gameState.defenseBonusTimer = 0;
		gameState.defenseBonus = 0;
		gameState.invincibleTimer = 0;
		gameState.pendingSkill = 0;
		gameState.pendingItem = 0;
	}

	private void handlePlayerInput() {
		Actor actor;
		// Any of these state bits blocks all input for this frame.
		if (((actor = gameState.player).renderFlags & 0x1003c000) != 0) {
			return;
		}
		if ((actor.renderFlags & 0x800000) != 0 && actor.busyCount >= 1) {
			return;
		}
		// wait for the current action animation to finish
		if ((actor.effectFlags & 0x40000000) != 0) {
			actionRunner.runActions(actor.currentAction, actor);
			if ((actor.currentAction.animFlags & 1) == 0) {
				return;
			}
			actor.effectFlags &= 0xbfffffff;
			if ((actor.effectFlags & 0x80000000) != 0) {
				int sequence = actor.currentAction.sequence;
				actor.currentAction.sequence = gameState.altSequence;
				gameState.altSequence = sequence;
			}
		}
		// The moving bit is cleared every frame, and each direction key sets it again. The idle
		// animation at the end therefore plays only on frames with no movement.
		actor.renderFlags &= LzRecordStore.invert(524288);
		if ((actor.effectFlags & 0x40000000) == 0) {
			if (recordStore.isJustPressed(112)) {
				if ((actor.effectFlags & 0x80000000) != 0) {
					this.startAttack(actor, 30);
					return;
				}
				if ((actor.statusFlags & 0x20) != 0) {
					this.startAttack(actor, 80);
					return;
				}
			}
			if ((recordStore.isJustPressed(119) || recordStore.isJustPressed(121)) && !gameState.inputLocked) {
				int members = 0;
				for (int slot = 0; slot < gameState.partySlots; slot++) {
					if (gameState.partyIds[slot] >= 0) {
						members++;
					}
				}
				if (members > 0) {
					this.buildUnitList(1, 0);
					mainState = 50;
					return;
				}
			}
			if (recordStore.isJustPressed(113)) {
				if ((actor.statusFlags & 0x10) != 0) {
					this.handleGrab(actor, 0);
					return;
				}
				this.handleGrab(actor, 1);
				return;
			}
		}
		// The direction checks are separate ifs, so a vertical and a horizontal key can both move
		// the actor in one frame. Vertical steps use speed - 2, so at speed 2 the actor doesn't
		// move up or down.
		if (recordStore.isDown(63) || recordStore.isDown(114)) {
			actor.renderFlags |= 0x80000;
			actor.currentAction.sequence = 2 + (actor.facing & 1);
			actionRunner.runActions(actor.currentAction, actor);
			this.nudgeActor(actor, 0, -(actor.walkSpeed - 2));
		}
		if (recordStore.isDown(62) || recordStore.isDown(120)) {
			actor.renderFlags |= 0x80000;
			actor.currentAction.sequence = 2 + (actor.facing & 1);
			actionRunner.runActions(actor.currentAction, actor);
			this.nudgeActor(actor, 0, actor.walkSpeed - 2);
		}
		if (recordStore.isDown(61) || recordStore.isDown(116)) {
			actor.renderFlags |= 0x80000;
			actor.facing = 0;
			actor.currentAction.sequence = 2;
			actionRunner.runActions(actor.currentAction, actor);
			this.nudgeActor(actor, -actor.walkSpeed, 0);
		}
		if (recordStore.isDown(60) || recordStore.isDown(118)) {
			actor.renderFlags |= 0x80000;
			actor.facing = 1;
			actor.currentAction.sequence = 3;
			actionRunner.runActions(actor.currentAction, actor);
			this.nudgeActor(actor, actor.walkSpeed, 0);
		}
		if (!gameState.inputLocked) {
			// With buff 0x10 the skill effect fires every frame, whether or not a key is pressed.
			if ((actor.statusFlags & 0x10) != 0) {
				this.pickUpItem(actor);
			}
			if (recordStore.isSingleOrEven(59) || recordStore.isSingleOrEven(117)) {
				if ((actor.statusFlags & 0x10) == 0) {
					if ((actor.effectFlags & 0x80000000) != 0) {
						this.startAttack(actor, 30);
						return;
					}
					// A positive result starts an action animation, which the check at the top of
					// this method then waits out.
					if (this.pickUpItem(actor) > 0) {
						actor.effectFlags |= 0x40000000;
						return;
					}
				}
				if ((actor.statusFlags & 0x10) != 0) {
					actor.attackMode = 1;
				} else {
					actor.attackMode = 0;
				}
				this.startAttack(actor, 12);
				return;
			}
		}
		if ((actor.renderFlags & 0x80000) == 0) {
			actor.currentAction.sequence = 0 + (actor.facing & 1);
			actionRunner.runActions(actor.currentAction, actor);
		}
	}

	private void startLevel(int stage) {
		if (this.cheatMode) {
			gameState.coins = 99999;
		}
		// a new game starts from stage one or below
		if (stage <= 1) {
			gameState.classId = 3;
			for (int index = 0; index < flagBits.length; index++) {
				flagBits[index] = 0;
				gameState.storyFlags[index] = 0;
			}
			gameState.player = null;
			gameState.level = 1;
			gameState.score = 0;
			gameState.totalKills = 0;
			gameState.exp = 0;
			gameState.savedHp = 0;
			gameState.savedMaxHp = 0;
			gameState.savedAttack = 0;
			gameState.savedSpeed = 0;
			gameState.savedPower = 0;
			gameState.savedMaxPower = 0;
			gameState.savedSkill = 0;
			gameState.savedLuck = 0;
			gameState.savedMountId = 0;
			gameState.rankLevel = 0;
			short[] record;
			if ((record = GameData.getRecord(recordStore, gameState.classId, gameState.level)) != null) {
				gameState.nextLevelExp = record[0];
				gameState.savedMaxPower = record[3];
				gameState.savedSkill = (byte)record[4];
				gameState.sideEquipSlots = (byte)record[5];
				gameState.partySlots = (byte)record[6];
			}
			gameState.bonusValue = 0;
			gameState.lives = 2;
			gameState.stageScore = 0;
			gameState.speedBonusTimer = 0;
			gameState.speedBonus = 0;
			gameState.attackBonusTimer = 0;
			gameState.attackBonus = 0;
			gameState.defenseBonusTimer = 0;
			gameState.defenseBonus = 0;
			gameState.invincibleTimer = 0;
			gameState.pendingSkill = 0;
		}
		gameState.talkCount = 0;
		gameState.stepCount = 0;
		gameState.turnCount = 0;
		gameState.hitCount = 0;
		gameState.missCount = 0;
		gameState.stageKills = 0;
		gameState.deathCount = 0;
		gameState.combo = 0;
		gameState.comboTimer = 0;
		gameState.regionLock = 0;
		gameState.eventStep = 0;
		gameState.stageTimer = 0;
		GameData.findRecords(recordStore, gameState.classId);
		gameState.eventActive = false;
		gameState.inputLocked = false;
		// The scroll mode follows the same facing column that loadStage uses.
		if (GameData.stageTable[stage][8] >= 2) {
			this.initScroll(8);
			return;
		}
		this.initScroll(1);
	}

	private void updatePlayer() {
		Actor actor;
		if ((actor = gameState.player) == null) {
			return;
		}
		if ((actor.renderFlags & 0x10004000) != 0) {
			return;
		}
		if ((actor.statusFlags & 1) != 0) {
			return;
		}
		tallyPendingScore();
		this.updateUnitSelect();
		gameState.comboTimer--;
		// The combo count survives only while comboTimer stays at zero or above.
		if (gameState.comboTimer < 0) {
			gameState.combo = 0;
			gameState.comboTimer = 0;
		}
		if ((actor.effectFlags & 0x10) != 0) {
			gameState.coinPopupTimer--;
			gameState.effectYs[0]--;
			if (gameState.coinPopupTimer <= 0) {
				actor.effectFlags &= ~0x10;
			}
		}
		// count down timed buffs and take them back when they run out
		if ((actor.statusFlags & 4) != 0) {
			gameState.invincibleTimer--;
			if (gameState.invincibleTimer <= 0) {
				gameState.invincibleTimer = 0;
				actor.statusFlags &= LzRecordStore.invert(4);
			}
		}
		if ((actor.statusFlags & 8) != 0) {
			gameState.speedBonusTimer--;
			if (gameState.speedBonusTimer <= 0) {
				// On expiry the amount the buff added is taken back. For example, speed 6 with a
				// +2 buff returns to 4.
				actor.walkSpeed -= gameState.speedBonus;
				gameState.speedBonusTimer = 0;
				actor.statusFlags &= LzRecordStore.invert(8);
			}
		}
		if ((actor.statusFlags & 2) != 0) {
			gameState.attackBonusTimer--;
			if (gameState.attackBonusTimer <= 0) {
				actor.attackStat -= gameState.attackBonus;
				gameState.attackBonusTimer = 0;
				actor.statusFlags &= LzRecordStore.invert(2);
			}
		}
		if ((actor.statusFlags & 0x100) != 0) {
			gameState.defenseBonusTimer--;
			if (gameState.defenseBonusTimer <= 0) {
				actor.defenseStat -= gameState.defenseBonus;
				gameState.defenseBonusTimer = 0;
				actor.statusFlags &= LzRecordStore.invert(256);
			}
		}
		// Bit 0x20 marks a full charge. handlePlayerInput checks it to allow action 80.
		if (actor.charge >= actor.maxCharge) {
			if ((actor.statusFlags & 0x20) == 0) {
				actor.statusFlags |= 0x20;
			}
		} else {
			actor.statusFlags &= LzRecordStore.invert(32);
		}
		this.updateCameraScroll(camera.getBackTile(actor.x), camera.getFrontTile(actor.x));
		// While this state bit is set, levelling and region events are skipped for the frame.
		if ((actor.renderFlags & 0x40000000) != 0) {
			return;
		}
		if (gameState.exp >= gameState.nextLevelExp) {
			// The surplus carries over. For example, 130 experience against 100 needed leaves 30.
			// Only one level is gained per call.
			gameState.exp -= gameState.nextLevelExp;
			gameState.level++;
			// At the level cap the level is held at matchCount and no stats are added, but
			// experience is still spent.
			if (gameState.level >= GameData.matchCount) {
				gameState.level = (byte)GameData.matchCount;
			} else {
				short[] record = GameData.getRecord(recordStore, gameState.classId, gameState.level);
				gameState.nextLevelExp = record[0];
				actor.maxHealth += record[1];
				actor.attackStat += record[2];
				actor.maxCharge += record[3];
				actor.skill += record[4];
				actor.statusFlags &= LzRecordStore.invert(32);
				gameState.sideEquipSlots += (byte)record[5];
				gameState.partySlots += (byte)record[6];
				this.spawnEffect(actor, 181, 4, 0, actor.x, actor.y);
			}
		}
		// Ranks follow the thresholds in rankThresholds, one rank and one extra life per call, and stop
		// at the end of the table.
		if (gameState.rankLevel < GameData.rankThresholds.length && gameState.score >= GameData.rankThresholds[gameState.rankLevel]) {
			gameState.rankLevel++;
			gameState.lives++;
			this.spawnEffect(actor, 181, 5, 0, actor.x, actor.y);
		}
		int region;
		// Entering a region with regionLock 0 starts its event. Column 10 decides between the
		// camera setup (mode 300) and a plain transition (mode 30).
		if (gameState.regionLock == 0 && (region = regionAt(actor.x, actor.y)) > 0) {
			currentLevel = region;
			FramePacer.startDelay(1000);
			if (GameData.stageTable[currentLevel][10] > 0) {
				this.openSlotScreen(1, true, -1);
				mainState = 300;
				return;
			}
			screenTransition.setMode(13);
			mainState = 30;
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

	private void spawnMapActors(int mapIndex, boolean create) {
		byte[] record = new byte[18];
		// each entry is a two-byte marker followed by 17 bytes of actor data
		for (int offset = LzRecordStore.toUnsignedShort(LzRecordStore.readShort(mapsData, mapIndex * 2)); offset < mapsData.length; offset += 17) {
			short marker = LzRecordStore.readShort(mapsData, offset);
			offset += 2;
			// A marker of 32767 ends the list for this map. Without it the scan stops only at the
			// end of mapsData.
			if (marker == 32767) {
				return;
			}
			// Maps above 120 create their actors with mode 1 and all others with mode 0. With
			// create false the entries are only walked.
			if (mapIndex > 120) {
				System.arraycopy(mapsData, offset, record, 0, 17);
				if (create) {
					this.createActor(record, 1);
				}
			} else {
				System.arraycopy(mapsData, offset, record, 0, 17);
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

	// Steps the actor's AI script in aiData; returns false when the script does not run this tick.
	private boolean runAiScript(Actor actor) {
		// A flash pauses every script without counting aiCountdown down.
		if (flashTimer > 0) {
			return false;
		}
		// While a dash is in progress (0x400000, set by opcodes 13 and 15 through 0x480000), the
		// countdown is zeroed, so the script runs on every call instead of waiting aiInterval
		// calls.
		if ((actor.renderFlags & 0x400000) != 0) {
			actor.aiCountdown = 0;
		}
		if ((actor.renderFlags & 0x34000) != 0) {
			return false;
		}
		if ((actor.renderFlags & 0x800000) != 0) {
			return false;
		}
		// aiCountdown counts the calls left until the next run and is reloaded from aiInterval. An
		// aiInterval of 3 runs the script on every third call; 0 or less runs it on every call.
		actor.aiCountdown--;
		if (actor.aiCountdown > 0) {
			return false;
		}
		actor.aiCountdown = actor.aiInterval;
		byte[] data = aiData;
		// aiScriptStart of 0 means no script is loaded. The start offset is read as a 16-bit entry at
		// aiScriptId*2 (aiScriptId 5 reads bytes 10 and 11), and aiScriptPos restarts at 0. Jumps therefore only
		// set aiScriptId and zero aiScriptStart.
		if (actor.aiScriptStart == 0) {
			actor.aiScriptStart = LzRecordStore.readShort(data, actor.aiScriptId << 1);
			actor.aiScriptPos = 0;
		}
		boolean cont = true;
		while (cont) {
			int cp = actor.aiScriptStart + actor.aiScriptPos;
			// Each opcode starts at data[cp] and adds its length to aiScriptPos when done. Opcodes that
			// leave cont true chain into the next opcode in the same tick. Those that clear it end
			// the tick. Bytes read straight from data are signed, so values above 127 read
			// negative.
			switch (data[cp]) {
				case 16: {
					// maxHealth must be nonzero, or the division throws ArithmeticException.
					// Example: 30 of 120 gives 25, so a threshold byte of 25 passes and 24 does
					// not.
					int hpPct = actor.health * 100 / actor.maxHealth;
					if (hpPct <= data[cp + 2]) {
						actor.currentAction.sequence = data[cp + 3];
						actionRunner.runActions(actor.currentAction, actor);
					}
					actor.aiScriptPos += 4;
					break;
				}
				case 17: {
					int hpPct = actor.health * 100 / actor.maxHealth;
					if (hpPct <= data[cp + 2]) {
						if (data[cp + 7] != 0) {
							actor.knockdownTimer = 22;
							actor.renderFlags |= 0x800000;
						}
						if (data[cp + 6] != 0) {
							actor.renderFlags &= LzRecordStore.invert(205915135);
							actor.renderFlags &= ~0x80;
							actor.mutateFlags &= ~0x18;
							actor.statusFlags &= ~0x10;
							actor.renderFlags |= data[cp + 6];
						}
						if (data[cp + 5] != 0) {
							actor.aiScriptId = (short) data[cp + 5];
							actor.aiScriptStart = 0;
							actor.aiScriptPos = 0;
						}
						if (data[cp + 4] != 0) {
							actor.currentAction.sequence = data[cp + 4];
							actionRunner.runActions(actor.currentAction, actor);
						}
						if (data[cp + 3] != 0) {
							actor.recordId = (short) data[cp + 3];
							loadActorData(actor, actor.recordId);
						}
					}
					// A jump at cp+5 is still followed by this +8, but aiScriptStart is 0, so the next run
					// reloads the script and zeroes aiScriptPos.
					actor.aiScriptPos += 8;
					cont = false;
					break;
				}
				case 18: {
					int hpPct = actor.health * 100 / actor.maxHealth;
					int effectId = 20;
					if (hpPct <= data[cp + 2]) {
						// Variant 1 uses effect 21, variant 2 uses effect 22, and any other value
						// keeps 20.
						if (data[cp + 4] == 1) {
							effectId = 21;
						}
						if (data[cp + 4] == 2) {
							effectId = 22;
						}
						spawnLiftable(actor,
								actor.x, actor.y,
								actor.facing, data[cp + 3], effectId);
					}
					actor.aiScriptPos += 5;
					cont = false;
					break;
				}
				case 19: {
					int hpPct = actor.health * 100 / actor.maxHealth;
					if (hpPct <= data[cp + 2]) {
						// The count is a signed byte, so a negative count spawns nothing.
						int numProjs = data[cp + 3];
						for (int p = 0; p < numProjs; p++) {
							spawnStageActor(actor.kindId, data[cp + 4],
									actor.x, actor.y,
									actor.facing);
						}
						// With a zero in cp+4, the actor removes itself and aiScriptPos stays on this
						// opcode.
						if (data[cp + 4] == 0) {
							actor.renderFlags |= 0x2008000;
							removeActor(actor);
							cont = false;
							break;
						}
					}
					actor.aiScriptPos += 5;
					cont = false;
					break;
				}
				case 11: {
					if ((actor.renderFlags & 0x500000) == 0) {
						int arTileDx = data[cp + 2] * halfTileWidth;
						int arXdist = Math.abs(
								gameState.player.x - actor.x);
						int arRand = randomBelow(100);
						// Flag 0x4000000 (set by opcode 14) forces the approach and skips both the
						// chance roll and the reach test.
						if ((actor.renderFlags & 0x4000000) != 0 ||
								(arRand <= data[cp + 5] && arXdist <= arTileDx)) {

							int arTileDxRng = data[cp + 3] * halfTileWidth;
							int arTileDyRng = data[cp + 4] * halfTileHeight;
							int arYdist = Math.abs(
									gameState.player.y - actor.y);
							// Inside range on both axes, the approach stops and the next opcode
							// runs in the same tick. The break below skips the +6 at the end of
							// the case, so aiScriptPos is not advanced twice.
							if (arXdist < arTileDxRng && arYdist < arTileDyRng) {
								actor.renderFlags &= LzRecordStore.invert(786432);
								actor.aiScriptPos += 6;
							} else {
								// Bit 0 of facing is set to 1 when the target is to the
								// right. The high nibble is kept for opcode 22.
								if ((actor.x - gameState.player.x) < 0) {
									actor.facing = (byte) ((actor.facing & 0xf0) | 1);
								} else {
									actor.facing = (byte) ((actor.facing & 0xf0) | 0);
								}
								if (actor.walkSpeed > 0) {
									int arXstep;
									// arXsum is twice the x gap, so horizontal movement starts
									// once the gap exceeds half the x range.
									int arXsum = arXdist + Math.abs(gameState.player.x - actor.x);
									if (arXsum > arTileDxRng ||
											(actor.renderFlags & 0x4000000) != 0) {
										// The horizontal step is capped at walkSpeed pixels per run.
										// A smaller gap is closed in one step.
										if (arXdist > actor.walkSpeed) {
											arXstep = gameState.player.x - actor.x;
											if (arXstep < 0) {
												arXstep = -actor.walkSpeed;
											} else {
												arXstep = actor.walkSpeed;
											}
										} else {
											arXstep = gameState.player.x - actor.x;
										}
										nudgeActor(actor, arXstep, 0);
									}
									arYdist = Math.abs(gameState.player.y - actor.y);
									if (arYdist > arTileDyRng ||
											(actor.renderFlags & 0x4000000) != 0) {
										int arYoffset = gameState.player.y - actor.y;
										// The vertical gap is split into arYdist/walkSpeed parts. An
										// offset of 40 with walkSpeed 8 gives 5 parts and a step of
										// 8. A gap below walkSpeed gives 0 parts, and the whole
										// offset is moved. walkSpeed is positive here, so the
										// division is defined.
										int arYstep = arYdist / actor.walkSpeed;
										if (arYstep > 0) {
											nudgeActor(actor, 0, arYoffset / arYstep);
										} else {
											nudgeActor(actor, 0, arYoffset);
										}
									}
								}
								// Directions 2 and 3 are the moving frames picked by the facing
								// bit. Directions 0 and 1 are used after the idle count at the end
								// of the method.
								actor.currentAction.sequence = 2 + (actor.facing & 1);
								actionRunner.runActions(actor.currentAction, actor);
								actor.renderFlags |= 0xc0000;
								actor.idleRuns = 0;
								actor.aiScriptPos += 6;
								cont = false;
							}
							break;
						}
						actor.renderFlags &= LzRecordStore.invert(786432);
					}
					actor.aiScriptPos += 6;
					break;
				}
				case 12: {
					if ((actor.renderFlags & 0x400000) != 0) {
						actor.aiScriptPos += 5;
						break;
					}
					int arTileDx = data[cp + 2] * halfTileWidth;
					int arXdist = Math.abs(
							gameState.player.x - actor.x);
					int arRand = randomBelow(100);
					// With 0x100000 set, the roll is forced to 100, so a retreat only starts when
					// the chance byte is 100 or more.
					if ((actor.renderFlags & 0x100000) != 0) {
						arRand = 100;
					}
					if (arRand > data[cp + 4] || arXdist > arTileDx) {
						actor.renderFlags &= LzRecordStore.invert(1572864);
						actor.aiScriptPos += 5;
						break;
					}
					if ((actor.x - gameState.player.x) < 0) {
						actor.facing = (byte) ((actor.facing & 0xf0) | 1);
					} else {
						actor.facing = (byte) ((actor.facing & 0xf0) | 0);
					}
					int arTileDxRng = data[cp + 3] * halfTileWidth;
					int arXstep;
					if (actor.walkSpeed > 0) {
						if (arXdist < arTileDxRng) {
							// Moves away from the target: a step of walkSpeed pixels away from the
							// target's side, or the whole gap again when the gap is no larger than
							// walkSpeed.
							if (arXdist > actor.walkSpeed) {
								arXstep = gameState.player.x - actor.x;
								if (arXstep > 0) {
									arXstep = -actor.walkSpeed;
								} else {
									arXstep = actor.walkSpeed;
								}
							} else {
								arXstep = -(gameState.player.x - actor.x);
							}
							nudgeActor(actor, arXstep, 0);
							actor.currentAction.sequence = 2 + (actor.facing & 1);
							actionRunner.runActions(actor.currentAction, actor);
							actor.renderFlags |= 0x180000;
							actor.idleRuns = 0;
						} else {
							actor.renderFlags &= LzRecordStore.invert(1048576);
						}
					}
					actor.aiScriptPos += 5;
					cont = false;
					break;
				}
				case 13: {
					if ((actor.renderFlags & 0x100000) != 0) {
						actor.aiScriptPos += 5;
						break;
					}
					if (randomBelow(100) > data[cp + 3] &&
							(actor.renderFlags & 0x400000) == 0) {
						actor.aiScriptPos += 5;
						break;
					}
					// Indexed by the facing bit. Bit 1 gives +2, so the dash covers twice walkSpeed
					// (or twice the byte at cp+4) per run.
					int[] arXoffset = new int[]{-2, 2};
					int hpPct;
					if ((actor.renderFlags & 0x40) != 0) {
						// With 0x40 set, durability is compared against the threshold instead of the
						// health percentage, and the facing is left as it is.
						hpPct = actor.durability;
					} else {
						hpPct = actor.health * 100 / actor.maxHealth;
					}
					// While 0x400000 is set, the chance and threshold tests are skipped and the
					// actor dashes on every run.
					if ((actor.renderFlags & 0x400000) != 0) {
						if (data[cp + 4] > 0) {
							actor.x += data[cp + 4]
									* arXoffset[actor.facing & 1];
						} else {
							actor.x += actor.walkSpeed
									* arXoffset[actor.facing & 1];
						}
						actor.currentAction.sequence = 2 + (actor.facing & 1);
						actionRunner.runActions(actor.currentAction, actor);
						actor.renderFlags |= 0x480000;
						actor.idleRuns = 0;
						if ((actor.facing & 1) != 0) {
							// Once the actor is more than 32 px past the camera bound, it is reset
							// in place if spawnY is positive, otherwise it is removed.
							if (actor.x > camera.boundRight + 32) {
								if (actor.spawnY > 0) {
									actor.lifeLeft = actor.lifeSpan;
									actor.renderFlags &= LzRecordStore.invert(33554432);
									actor.renderFlags |= 0x8000;
									actor.statusFlags |= 1;
									actor.knockdownTimer = 0;
									actor.currentAction.sequence = 0 + (actor.facing & 1);
									actionRunner.runActions(actor.currentAction, actor);
								} else {
									removeActor(actor);
								}
							}
						} else if (actor.x < camera.boundLeft - 32) {
							if (actor.spawnY > 0) {
								actor.lifeLeft = actor.lifeSpan;
								actor.renderFlags &= LzRecordStore.invert(33554432);
								actor.renderFlags |= 0x8000;
								actor.statusFlags |= 1;
								actor.knockdownTimer = 0;
								actor.currentAction.sequence = 0 + (actor.facing & 1);
								actionRunner.runActions(actor.currentAction, actor);
							} else {
								removeActor(actor);
							}
						}
						cont = false;
					} else if (hpPct <= data[cp + 2]) {
						actor.renderFlags |= 0x480000;
						if ((actor.renderFlags & 0x40) == 0) {
							if ((actor.x - gameState.player.x) < 0) {
								actor.facing = (byte) ((actor.facing & 0xf0) | 0);
							} else {
								actor.facing = (byte) ((actor.facing & 0xf0) | 1);
							}
						}
					}
					actor.aiScriptPos += 5;
					break;
				}
				case 14: {
					int arTileDxRng = data[cp + 2] * halfTileWidth;
					int arXdist = Math.abs(
							gameState.player.x - actor.x);
					if (arXdist < arTileDxRng) {
						actor.renderFlags |= 0x4000000;
					}
					actor.aiScriptPos += 3;
					break;
				}
				case 21: {
					if ((actor.renderFlags & 0x540000) != 0) {
						actor.aiScriptPos += 3;
						break;
					}
					actor.idleRuns = 0;
					int arTileDxRng = data[cp + 2] * halfTileWidth;
					if ((actor.facing & 1) == 0) {
						// Patrols horizontally between spawnX minus and plus the range. Turning
						// assigns the whole byte, which also clears the nibble used by opcode 22.
						if (actor.x <= actor.spawnX - arTileDxRng) {
							actor.facing = 1;
						} else {
							nudgeActor(actor, -actor.walkSpeed, 0);
						}
					} else if (actor.x >= actor.spawnX + arTileDxRng) {
						actor.facing = 0;
					} else {
						nudgeActor(actor, actor.walkSpeed, 0);
					}
					actor.renderFlags |= 0x80000;
					actor.currentAction.sequence = 2 + (actor.facing & 1);
					actionRunner.runActions(actor.currentAction, actor);
					actor.aiScriptPos += 3;
					cont = false;
					break;
				}
				case 22: {
					if ((actor.renderFlags & 0x540000) != 0) {
						actor.aiScriptPos += 3;
						break;
					}
					actor.idleRuns = 0;
					int arTileDyRng = data[cp + 2] * halfTileHeight;
					// A high nibble of 0x10 moves up (y decreasing) until origin minus
					// range, then switches to 0x20. Otherwise it moves down until origin plus
					// range. The facing nibble is kept.
					if ((actor.facing & 0xf0) == 0x10) {
						if (actor.y <= actor.patrolOriginY - arTileDyRng) {
							actor.facing = (byte) ((actor.facing & 0xf) + 0x20);
						} else {
							nudgeActor(actor, 0, -actor.walkSpeed);
						}
					} else if (actor.y >= actor.patrolOriginY + arTileDyRng) {
						actor.facing = (byte) ((actor.facing & 0xf) + 0x10);
					} else {
						nudgeActor(actor, 0, actor.walkSpeed);
					}
					actor.renderFlags |= 0x80000;
					actor.currentAction.sequence = 2 + (actor.facing & 1);
					actionRunner.runActions(actor.currentAction, actor);
					actor.aiScriptPos += 3;
					cont = false;
					break;
				}
				case 32: {
					if ((actor.renderFlags & 0x400000) == 0) {
						// While ticksLeft stays at 0 or above, aiScriptPos is not advanced, so this opcode
						// repeats on each run and moves by speedX and speedY each time. A ticksLeft of 3
						// gives four moves before the script moves on. The values come from opcode
						// 31.
						actor.ticksLeft--;
						actor.x += actor.speedX;
						actor.y += actor.speedY;
						actor.renderFlags |= 0x80000;
						actor.idleRuns = 0;
						actor.currentAction.sequence = 2 + (actor.facing & 1);
						actionRunner.runActions(actor.currentAction, actor);
						cont = false;
						if (actor.ticksLeft < 0) {
							actor.speedX = 0;
							actor.speedY = 0;
							actor.aiScriptPos += 2;
						}
						// With action flag 4, the actor's box is built from its saved offsets,
						// kept in the canvas fields and passed to resolveCollision.
						if ((actor.currentAction.animFlags & 4) != 0) {
							boundLeft = actor.x + actor.attackLeft;
							hitBoxRight = actor.x + actor.attackRight;
							boundTop = actor.y + actor.attackTop;
							boundBottom = actor.y + actor.attackBottom;
							hitActorsInBox(actor, boundLeft, boundTop,
									hitBoxRight, boundBottom, false, false);
						}
						break;
					}
					actor.aiScriptPos += 2;
					cont = false;
					break;
				}
				case 41: {
					// The cooldown drops on every run, even when nothing triggers. Once it reaches
					// 0 or below, a trigger resets it to attackInterval, so with attackInterval 10 it fires at most
					// once in 10 runs.
					actor.attackWait--;
					// The half sizes are read through toUnsignedByte. The chance and skillIndex bytes
					// are signed.
					int arHalfW = LzRecordStore.toUnsignedByte(data[cp + 2]);
					int arHalfH = LzRecordStore.toUnsignedByte(data[cp + 3]);
					if (overlapsRect(actor.x - arHalfW,
							actor.y - arHalfH,
							actor.x + arHalfW,
							actor.y + arHalfH,
							gameState.player)
							&& randomBelow(100) < data[cp + 4]
							&& actor.attackWait <= 0) {
						actor.attackWait = actor.attackInterval;
						actor.idleRuns = 0;
						actor.skillIndex = data[cp + 5];
						startAttack(actor, 0);
					}
					actor.aiScriptPos += 6;
					cont = false;
					break;
				}
				// Same as opcode 13 without the threshold or the dash length byte. cp+2 is the
				// chance.
				case 15: {
					if ((actor.renderFlags & 0x100000) != 0) {
						actor.aiScriptPos += 3;
						break;
					}
					if (randomBelow(100) > data[cp + 2] &&
							(actor.renderFlags & 0x400000) == 0) {
						actor.aiScriptPos += 3;
						break;
					}
					int[] arXoffset = new int[]{-2, 2};
					if ((actor.renderFlags & 0x400000) != 0) {
						actor.x += actor.walkSpeed
								* arXoffset[actor.facing & 1];
						actor.currentAction.sequence = 2 + (actor.facing & 1);
						actionRunner.runActions(actor.currentAction, actor);
						actor.renderFlags |= 0x480000;
						actor.idleRuns = 0;
						if ((actor.facing & 1) != 0) {
							if (actor.x > camera.boundRight + 32) {
								if (actor.spawnY > 0) {
									actor.lifeLeft = actor.lifeSpan;
									actor.renderFlags &= LzRecordStore.invert(33554432);
									actor.renderFlags |= 0x8000;
									actor.statusFlags |= 1;
									actor.knockdownTimer = 0;
									actor.currentAction.sequence = 0 + (actor.facing & 1);
									actionRunner.runActions(actor.currentAction, actor);
								} else {
									removeActor(actor);
								}
							}
						} else if (actor.x < camera.boundLeft - 32) {
							if (actor.spawnY > 0) {
								actor.lifeLeft = actor.lifeSpan;
								actor.renderFlags &= LzRecordStore.invert(33554432);
								actor.renderFlags |= 0x8000;
								actor.statusFlags |= 1;
								actor.knockdownTimer = 0;
								actor.currentAction.sequence = 0 + (actor.facing & 1);
								actionRunner.runActions(actor.currentAction, actor);
							} else {
								removeActor(actor);
							}
						}
						actor.aiScriptPos += 3;
						cont = false;
						break;
					}
					// A positive global cooldown blocks starting a new dash. A dash already
					// running was handled above and is not affected.
					if (cooldown > 0) {
						actor.aiScriptPos += 3;
						break;
					}
					actor.renderFlags |= 0x480000;
					if ((actor.renderFlags & 0x40) == 0) {
						if ((actor.x - gameState.player.x) < 0) {
							actor.facing = (byte) ((actor.facing & 0xf0) | 0);
						} else {
							actor.facing = (byte) ((actor.facing & 0xf0) | 1);
						}
					}
					actor.aiScriptPos += 3;
					break;
				}
				case 31: {
					if ((actor.renderFlags & 0x400000) != 0) {
						actor.aiScriptPos += 5;
						break;
					}
					// Sets the velocity and run count read by opcode 32. It is skipped during a
					// dash.
					actor.speedX = data[cp + 2];
					actor.speedY = data[cp + 3];
					actor.ticksLeft = data[cp + 4];
					actor.idleRuns = 0;
					actor.aiScriptPos += 5;
					cont = false;
					break;
				}
				case 2: {
					// Jumps to the script numbered by the unsigned byte. Zeroing aiScriptStart makes the
					// next run reload from the offset table.
					actor.aiScriptId = (short) LzRecordStore.toUnsignedByte(data[cp + 2]);
					actor.aiScriptStart = 0;
					actor.aiScriptPos = 0;
					cont = false;
					break;
				}
				case 42: {
					// Four unsigned bytes. This ends the tick.
					actor.recoverHalfW = LzRecordStore.toUnsignedByte(data[cp + 2]);
					actor.recoverHalfH = LzRecordStore.toUnsignedByte(data[cp + 3]);
					actor.recoverChance = LzRecordStore.toUnsignedByte(data[cp + 4]);
					actor.recoverSkill = LzRecordStore.toUnsignedByte(data[cp + 5]);
					actor.aiScriptPos += 6;
					cont = false;
					break;
				}
				case 35: {
					// Same as opcode 41 without the area test.
					actor.attackWait--;
					if (randomBelow(100) < data[cp + 2] && actor.attackWait <= 0) {
						actor.attackWait = actor.attackInterval;
						actor.idleRuns = 0;
						actor.skillIndex = data[cp + 3];
						startAttack(actor, 0);
					}
					actor.aiScriptPos += 4;
					cont = false;
					break;
				}
				case 36: {
					// A platform boxRight tiles wide and boxBottom tiles high. It moves by speedX
					// and speedY for a 16-bit count of runs through opcode 37. The rectangle is
					// registered only while the platform table has room, and its entry is kept in
					// platformRow.
					actor.boxLeft = 0;
					actor.boxTop = 0;
					actor.boxRight = data[cp + 2];
					actor.boxBottom = data[cp + 3];
					actor.speedX = data[cp + 4];
					actor.speedY = data[cp + 5];
					actor.ticksLeft = LzRecordStore.readShort(data, cp + 6);
					if (platformCount < platformLeft.length) {
						actor.platformRow = addPlatformRect(actor.x, actor.y,
								actor.x + actor.boxRight * halfTileWidth,
								actor.y + actor.boxBottom * halfTileHeight);
					}
					cont = false;
					actor.aiScriptPos += 8;
					break;
				}
				case 37: {
					actor.ticksLeft--;
					if (actor.ticksLeft >= 0) {
						int carryLeft = actor.x;
						int carryTop = actor.y;
						int carryRight = actor.x + actor.boxRight * halfTileWidth + 32;
						int carryBottom = actor.y + actor.boxBottom * halfTileHeight + 32;
						// Carries every other actor whose position lies in the platform rectangle
						// grown 32 px right and down. Actors with any 0xa000 flag, or with none of
						// 0x5f, are skipped. Passengers move by the same delta as the platform.
						for (int slotsLeft = actorCount; slotsLeft > 0; slotsLeft--) {
							Actor passenger;
							if ((passenger = actors[actorCount - slotsLeft]) == actor
									|| (passenger.renderFlags & 0xa000) != 0
									|| (passenger.renderFlags & 0x5f) == 0
									|| passenger.x < carryLeft
									|| passenger.y < carryTop
									|| passenger.x > carryRight
									|| passenger.y > carryBottom) {
								continue;
							}
							passenger.x += actor.speedX;
							passenger.y += actor.speedY;
						}
						actor.x += actor.speedX;
						actor.y += actor.speedY;
						movePlatformRect(actor.platformRow, actor.x, actor.y,
								actor.x + actor.boxRight * halfTileWidth,
								actor.y + actor.boxBottom * halfTileHeight);
						cont = false;
						break;
					}
					// When the count runs out, the rectangle's slot is cleared, ticksLeft is zeroed
					// and the script moves past this opcode.
					removePlatformRect(actor.platformRow);
					actor.ticksLeft = 0;
					actor.aiScriptPos += 2;
					cont = false;
					break;
				}
				case 50: {
					stopActor(actor);
					actor.aiScriptPos += 2;
					cont = false;
					break;
				}
				// Restarts the loaded script at its first opcode. aiScriptStart is unchanged, so no reload
				// happens.
				case 127: {
					actor.aiScriptPos = 0;
					cont = false;
					break;
				}
				default: {
					break;
				}
			}
		}
		// idleRuns counts the runs since the actor last moved. Moving opcodes reset it. After 6 idle
		// runs, unless a 0x880000 bit is set, the standing frame 0 or 1 is shown.
		actor.idleRuns++;
		if (actor.idleRuns >= 6 && (actor.renderFlags & 0x880000) == 0) {
			actor.currentAction.sequence = 0 + (actor.facing & 1);
			actionRunner.runActions(actor.currentAction, actor);
		}
		return true;
	}

	/**
	 * Advances one tick of an actor's attack state; returns false when its attack flag is not set.
	 * The attack is a per-tick state machine keyed by Actor.attackState. A state advances to the
	 * next one when its animation's status bits change, or when a countdown held in ticksLeft runs
	 * out.
	 */
	private boolean updateAttackState(Actor self) {
		// The comboTimer countdown runs before the attack gate below, so comboTimer and comboStep decay even for
		// actors that return false.
		self.comboTimer--;
		if (self.comboTimer <= 0) {
			self.comboTimer = 0;
			self.comboStep = 0;
		}
		// Bit 0x20000 is cleared again by state 100, so an actor stops returning true once its
		// attack returns to idle.
		if ((self.renderFlags & 0x20000) == 0) {
			return false;
		}
		switch (self.attackState) {
			case 12:
				// Frames come in left/right pairs: the low bit is the facing (facing & 1).
				// Example: comboStep 2 and facing 1 give 16 + 4 + 1 = 21.
				self.currentAction.sequence = 16 + (self.comboStep << 1) + (self.facing & 1);
				actionRunner.runActions(self.currentAction, self);
				if ((self.currentAction.animFlags & 0x40) != 0) {
					if ((self.renderFlags & 1) != 0) {
						self.skillIndex = 1;
					}
					self.attackState = 30;
				} else if ((self.currentAction.animFlags & 0x5) != 0) {
					// The box is the actor's position plus its saved offsets: x is the
					// horizontal base and y the vertical one.
					boundLeft = self.x + self.attackLeft;
					boundRight = self.x + self.attackRight;
					boundTop = self.y + self.attackTop;
					boundBottom = self.y + self.attackBottom;
					hitActorsInBox(self, boundLeft, boundTop, boundRight, boundBottom, false, false);
					self.attackState = 90;
				}
				break;

			case 11:
				actionRunner.runActions(self.currentAction, self);
				boundLeft = self.x + self.attackLeft;
				boundRight = self.x + self.attackRight;
				boundTop = self.y + self.attackTop;
				boundBottom = self.y + self.attackBottom;
				hitActorsInBox(self, boundLeft, boundTop, boundRight, boundBottom, false, false);
				if ((self.currentAction.animFlags & 0x40) != 0) {
					if ((self.renderFlags & 1) != 0) {
						self.skillIndex = 1;
					}
					self.attackState = 30;
				} else if ((self.currentAction.animFlags & 0x1) != 0) {
					self.attackState = 100;
				}
				break;

			case 10:
				if ((self.renderFlags & 2) != 0) {
					self.currentAction.sequence = 10 + (self.comboStep << 1) + (self.facing & 1);
				} else {
					self.currentAction.sequence = 16 + (self.comboStep << 1) + (self.facing & 1);
				}
				actionRunner.runActions(self.currentAction, self);
				boundLeft = self.x + self.attackLeft;
				boundRight = self.x + self.attackRight;
				boundTop = self.y + self.attackTop;
				boundBottom = self.y + self.attackBottom;
				hitActorsInBox(self, boundLeft, boundTop, boundRight, boundBottom, false, false);
				if ((self.currentAction.animFlags & 0x40) != 0) {
					if ((self.renderFlags & 1) != 0) {
						self.skillIndex = 1;
					}
					self.attackState = 30;
				} else if ((self.currentAction.animFlags & 0x1) != 0) {
					self.attackState = 100;
				}
				break;

			case 20:
				self.ticksLeft = 4;
				if ((self.renderFlags & 2) != 0) {
					self.facing = 0;
					// facing is 1 when the player's x is larger and 0 otherwise,
					// including when they are equal. Without bit 2 the previous facing is kept.
					if (self.x - gameState.player.x < 0) {
						self.facing = 1;
					}
				}
				if ((self.renderFlags & 2) != 0) {
					// Splits the gap to the player over ticksLeft (4) ticks of state 22. Example: a
					// gap of 40 gives a step of 10 per tick. The byte cast wraps steps outside
					// -128..127.
					self.speedX = (byte) ((gameState.player.x - self.x)
							/ self.ticksLeft);
					self.speedY = (byte) ((gameState.player.y - self.y)
							/ self.ticksLeft);
				} else {
					// Without bit 2 the lunge is a fixed 15 per tick in the facing direction for
					// 12 ticks. facing must already be 0 or 1 to index the two-element array.
					self.ticksLeft = 12;
					self.speedX = (byte) (15 * (new int[]{-1, 1})[self.facing]);
					self.speedY = 0;
				}
				// Clears the low bit and re-applies the facing, so the frame pair is kept but
				// turned toward the new direction.
				self.currentAction.sequence = (self.currentAction.sequence / 2 * 2)
						+ (self.facing & 1);
				pendingCount = 0;
				self.attackState = 21;
				break;

			case 21:
				actionRunner.runActions(self.currentAction, self);
				if ((self.currentAction.animFlags & 1) != 0
						|| (self.currentAction.animFlags & 32) != 0) {
					self.attackState = 22;
				}
				break;

			case 22:
				actionRunner.runActions(self.currentAction, self);
				nudgeActor(self, self.speedX, self.speedY);
				boundLeft = self.x + self.attackLeft;
				boundRight = self.x + self.attackRight;
				boundTop = self.y + self.attackTop;
				boundBottom = self.y + self.attackBottom;
				hitActorsInBox(self, boundLeft, boundTop, boundRight, boundBottom, true, true);
				// ticksLeft counts the lunge ticks. At zero, every collected target is knocked back in
				// this actor's facing.
				self.ticksLeft--;
				if (self.ticksLeft <= 0) {
					if ((self.renderFlags & 1) != 0) {
						for (int i = 0; i < pendingCount; i++) {
							Actor target;
							if ((target = actors[pendingIds[i]]) != null) {
								target.facing = (byte) (self.facing & 1);
								if ((target.renderFlags & 256) == 0) {
									target.knockdownTimer = 22;
								}
								hitActor(self, target, 0, true);
							}
						}
					}
					pendingCount = 0;
					self.comboStep = 0;
					self.comboTimer = 0;
					self.ticksLeft = 0;
					self.speedX = 0;
					self.speedY = 0;
					self.currentAction.sequence = 26 + (self.facing & 1);
					actionRunner.runActions(self.currentAction, self);
					self.attackState = 90;
				}
				break;

			case 25:
				self.ticksLeft = 4;
				self.facing = 0;
				if (self.x - gameState.player.x < 0) {
					self.facing = 1;
				}
				self.speedX = (byte) ((gameState.player.x - self.x)
						/ self.ticksLeft);
				self.speedY = (byte) ((gameState.player.y - self.y)
						/ self.ticksLeft);
				self.ticksLeft = 8;
				self.currentAction.sequence = (self.currentAction.sequence / 2 * 2)
						+ (self.facing & 1);
				pendingCount = 0;
				self.attackState = 21;
				break;

			case 30:
				actionRunner.runActions(self.currentAction, self);
				if ((self.currentAction.animFlags & 1) != 0
						|| (self.currentAction.animFlags & 96) != 0) {
					// Clears 0x20 and 0x40 so the same trigger does not spawn a second effect on
					// the next tick. Bit 0x1 is left set.
					self.currentAction.animFlags &= LzRecordStore.invert(96);
					int soff = 0;
					int facing = self.facing;
					// skillIndex selects which row of skillHitTypes, skillPower and skillTable is used. Hit
					// type 8 spawns a slot instead of an effect.
					int hitType = (int) self.skillHitTypes[self.skillIndex];
					int baseY = (int) self.skillPower[self.skillIndex] + self.attackStat;
					if (hitType == 8) {
						attackActive = true;
						spawnSparks(self, 2 + randomBelow(2), baseY);
						self.attackState = 32;
					} else {
						// A zero range falls back to halfTileWidth. px is kept in eighths and shifted
						// back with >> 3 when placing the effect. Example: range 5 gives px 40, an
						// offset of 5.
						int range = self.skillTable[self.skillIndex][3];
						if (range == 0) {
							range = halfTileWidth;
						}
						int px = range << 3;
						SavedState e = new SavedState();
						e.anim = new Item();
						e.effectFlags = 2;
						if ((self.renderFlags & 1) != 0) {
							// The sign bit of mutateFlags makes this attack take its type and
							// height from the data tables. tableRow is reset to 0 afterwards, so
							// the override applies to one attack. State 31 clears the sign bit.
							if ((self.mutateFlags & 0x80000000) != 0) {
								if (GameData.itemTable[gameState.tableRow][5] == 104) {
									hitType = 2;
								} else if (GameData.itemTable[gameState.tableRow][5] == 105) {
									hitType = 3;
								}
								baseY = (int) GameData.effectTable[GameData.itemTable[gameState.tableRow][7]][1] + self.attackStat;
								gameState.tableRow = 0;
							}
						}
						switch (hitType) {
							case 1:
								e.effectFlags |= 64;
								e.life = 15;
								e.originY = (byte) baseY;
								e.anim.id = 121;
								break;

							case 2:
								e.effectFlags |= 64;
								px = 90;
								e.life = 12;
								e.originY = (byte) baseY;
								e.anim.id = 122;
								break;

							case 3:
								e.effectFlags |= 4;
								px = 90;
								soff = -28;
								e.life = 12;
								e.originY = (byte) baseY;
								e.anim.id = 123;
								e.range = 20;
								e.velY = 8;
								e.velX = 0;
								break;

							case 4:
								e.effectFlags |= 64;
								e.life = 12;
								e.originY = (byte) baseY;
								e.anim.id = 124;
								break;

							case 5:
								e.effectFlags |= 48;
								e.life = 8;
								e.originY = (byte) baseY;
								e.anim.id = 125;
								e.range = self.attackInterval;
								// The effect lands 2 units short of the player. Example: a gap of
								// 10 gives px 64, an offset of 8. A gap below 2 makes px negative.
								px = (Math.abs(self.x - gameState.player.x) - 2) << 3;
								break;

							case 6:
								e.effectFlags |= 64;
								e.life = 15;
								e.originY = (byte) baseY;
								e.anim.id = 126;
								break;

							case 7:
								e.effectFlags |= 0x80c0;
								px = 128;
								e.life = 10;
								e.originY = (byte) baseY;
								e.anim.id = 127;
								e.velX = 0;
								e.velY = 8;
								soff = 0;
								// trailing effect chained to this one, sized to its animation
								SavedState e2 = new SavedState();
								e2.anim = new Item();
								e2.anim.id = 94;
								e2.anim.sequence = 1;
								// Rendering the animation first fills in the width and height read
								// below. The hit box is centred: width 20 gives -10..10.
								actionRunner.runActionsSimple(e2.anim);
								e2.life = 99;
								e2.travel = 0;
								e2.linger = 0;
								e2.velY = 0;
								e2.boxLeft = (byte) (-(e2.anim.width >> 1));
								e2.boxTop = (byte) (-(e2.anim.height >> 1));
								e2.boxRight = (byte) (e2.anim.width >> 1);
								e2.boxBottom = (byte) (e2.anim.height >> 1);
								e2.effectFlags = 18464;
								e2.source = self;
								e2.originY = e.originY;
								e.next = e2;
								break;
						}
						// Facing 0 places the effect toward smaller x, with
						// negative travel and negated velX, and uses animation frame 0. Facing 1
						// mirrors this.
						if ((facing & 1) != 1) {
							if ((e.effectFlags & 16) != 0) {
								e.posX = (self.x + self.currentAction.anchorX)
										- (px >> 3) + self.skillTable[self.skillIndex][1];
							} else {
								e.posX = (self.x + self.currentAction.anchorX)
										+ self.skillTable[self.skillIndex][1];
								e.travel = -px;
							}
							// The byte cast keeps only the low 8 bits of velX before widening
							// back to short.
							e.velX = (short) (byte) -e.velX;
							e.anim.sequence = 0;
						} else {
							if ((e.effectFlags & 16) != 0) {
								e.posX = ((self.x - self.currentAction.anchorX)
										+ (px >> 3)) - self.skillTable[self.skillIndex][1];
							} else {
								e.posX = (self.x - self.currentAction.anchorX)
										- self.skillTable[self.skillIndex][1];
								e.travel = px;
							}
							e.velX = (short) (byte) e.velX;
							e.anim.sequence = 1;
						}
						// Effects with flag 16 take their height from the player's position, not
						// from the attacker's.
						if ((e.effectFlags & 16) != 0) {
							e.posY = (gameState.player.y + gameState.player.currentAction.anchorY)
									+ self.skillTable[self.skillIndex][2];
						} else {
							e.posY = (self.y + self.currentAction.anchorY)
									+ self.skillTable[self.skillIndex][2];
						}
						e.source = self;
						e.linger = soff;
						addEffect(e);
						if ((self.mutateFlags & 0x80000000) != 0) {
							self.attackState = 31;
						} else {
							self.attackState = 90;
						}
					}
				}
				break;

			case 31:
				actionRunner.runActions(self.currentAction, self);
				if ((self.currentAction.animFlags & 1) != 0) {
					self.attackState = 100;
					// Clears only the sign bit that routed this attack through state 31.
					self.mutateFlags &= 2147483647;
					self.currentAction.id = gameState.spawnX;
				}
				break;

			case 32:
				int count = 0;
				// Waits until no effect with animation 166 remains on frame 0. This assumes every
				// effect below effectCount has a non-null anim.
				for (int i = 0; i < effectCount; i++) {
					if (effects[i].anim.id == 166 && effects[i].anim.sequence == 0) {
						count++;
					}
				}
				if (count == 0) {
					attackActive = false;
					self.attackState = 90;
				}
				break;

			case 40:
				if (self.x - gameState.player.x < 0) {
					self.facing = 1;
				} else {
					self.facing = 0;
				}
				self.ticksLeft = 4;
				self.speedX = (byte) ((gameState.player.x - self.x)
						/ self.ticksLeft);
				self.speedY = (byte) ((gameState.player.y - self.y)
						/ self.ticksLeft);
				self.currentAction.sequence = 16 + self.skillIndex * 2 + (self.facing & 1);
				// The extra decrement leaves 3 ticks in state 41, so the actor covers three
				// quarters of the gap. Example: a gap of 40 gives a step of 10 and 30 in total.
				self.ticksLeft--;
				self.attackState = 41;
				break;

			case 41:
				actionRunner.runActions(self.currentAction, self);
				nudgeActor(self, self.speedX, self.speedY);
				self.ticksLeft--;
				if (self.ticksLeft <= 0) {
					self.comboStep = 0;
					self.comboTimer = 0;
					self.ticksLeft = 0;
					self.speedX = 0;
					self.speedY = 0;
					self.currentAction.animFlags &= LzRecordStore.invert(33);
					self.currentAction.sequence = 20 + (self.facing & 1);
					self.attackState = 42;
				}
				break;

			case 42:
				actionRunner.runActions(self.currentAction, self);
				// Fires once, on status bit 0x1 or 0x4. Only the player is tested, and not while
				// the player carries bit 0x40000000.
				if ((self.currentAction.animFlags & 5) != 0) {
					self.currentAction.animFlags &= LzRecordStore.invert(32);
					Actor tar = gameState.player;
					if ((tar.renderFlags & 1073741824) == 0) {
						boundLeft = self.x + self.attackLeft;
						boundRight = self.x + self.attackRight;
						boundTop = self.y + self.attackTop;
						boundBottom = self.y + self.attackBottom;
						if (overlapsRect(boundLeft, boundTop, boundRight, boundBottom, tar)) {
							if ((tar.renderFlags & 256) == 0) {
								tar.knockdownTimer = 22;
							}
							hitActor(self, tar, 0, true);
						}
					}
					self.attackState = 90;
				}
				break;

			case 50:
				if (self.x - gameState.player.x < 0) {
					self.facing = 1;
				} else {
					self.facing = 0;
				}
				self.groundY = self.y;
				// A 7-tick jump in eighths: horizontal speed ±90 with no horizontal acceleration,
				// and vertical speed -120 plus 30 each tick. The vertical steps are -12, -8, -4,
				// 0, 3, 7, 11, so the jump ends 3 above its start. The arithmetic shift floors, so
				// a left jump moves 12 per tick and a right jump 11.
				self.ticksLeft = 7;
				self.speedX = 90;
				if (self.facing == 0) {
					self.speedX = -90;
				}
				self.speedY = -120;
				self.accelX = 0;
				self.accelY = 30;
				self.mutateFlags |= 268435456;
				self.currentAction.sequence = 16 + self.skillIndex * 2 + (self.facing & 1);
				self.attackState = 51;
				break;

			case 51:
				actionRunner.runActions(self.currentAction, self);
				self.speedX += self.accelX;
				self.speedY += self.accelY;
				// Horizontal movement is skipped on any tick where canMove returns 0 or less.
				// Vertical movement always applies.
				if (canMove(self, self.speedX >> 3, self.speedY >> 3) > 0) {
					self.x += self.speedX >> 3;
				}
				self.y += self.speedY >> 3;
				boundLeft = self.x + self.attackLeft;
				boundRight = self.x + self.attackRight;
				boundTop = self.y + self.attackTop;
				boundBottom = self.y + self.attackBottom;
				hitActorsInBox(self, boundLeft, boundTop, boundRight, boundBottom, false, true);
				self.ticksLeft--;
				if (self.ticksLeft <= 0) {
					self.comboStep = 0;
					self.comboTimer = 0;
					self.ticksLeft = 0;
					self.speedX = 0;
					self.speedY = 0;
					self.mutateFlags &= LzRecordStore.invert(268435456);
					self.currentAction.animFlags &= LzRecordStore.invert(33);
					self.currentAction.sequence = 20 + (self.facing & 1);
					self.attackState = 52;
				}
				break;

			case 52:
				actionRunner.runActions(self.currentAction, self);
				boundLeft = self.x + self.attackLeft;
				boundRight = self.x + self.attackRight;
				boundTop = self.y + self.attackTop;
				boundBottom = self.y + self.attackBottom;
				hitActorsInBox(self, boundLeft, boundTop, boundRight, boundBottom, false, true);
				if ((self.currentAction.animFlags & 1) != 0) {
					self.currentAction.animFlags &= LzRecordStore.invert(32);
					self.groundY = self.y;
					self.attackState = 100;
				}
				break;

			case 60:
				self.currentAction.sequence = 16 + self.skillIndex * 2 + (self.facing & 1);
				self.attackState = 61;
				break;

			case 61:
				actionRunner.runActions(self.currentAction, self);
				boundLeft = self.x + self.attackLeft;
				boundRight = self.x + self.attackRight;
				boundTop = self.y + self.attackTop;
				boundBottom = self.y + self.attackBottom;
				hitActorsInBox(self, boundLeft, boundTop, boundRight, boundBottom, false, true);
				if ((self.currentAction.animFlags & 32) != 0) {
					self.currentAction.animFlags &= LzRecordStore.invert(32);
					attackActive = true;
					spawnSparks(self, 2 + randomBelow(2), (int) self.skillPower[self.skillIndex]);
				}
				if ((self.currentAction.animFlags & 1) != 0) {
					attackActive = false;
					self.attackState = 90;
				}
				break;

			case 65:
				self.currentAction.sequence = 16 + self.skillIndex * 2 + (self.facing & 1);
				actionRunner.runActions(self.currentAction, self);
				boundLeft = self.x + self.attackLeft;
				boundRight = self.x + self.attackRight;
				boundTop = self.y + self.attackTop;
				boundBottom = self.y + self.attackBottom;
				hitActorsInBox(self, boundLeft, boundTop, boundRight, boundBottom, false, true);
				self.renderFlags |= 512;
				spawnEffect(self, 91, 0, 12, self.x, self.y);
				self.mutateFlags |= 268435456;
				self.groundY = self.y;
				// speedX counts down by 16 per tick while y rises by the same step. Starting
				// from 200 this takes 13 ticks (200 - 13 * 16 = -8).
				self.speedX = 200;
				self.speedY = -16;
				self.accelY = 2;
				self.attackState = 66;
				break;

			case 66:
				actionRunner.runActions(self.currentAction, self);
				boundLeft = self.x + self.attackLeft;
				boundRight = self.x + self.attackRight;
				boundTop = self.y + self.attackTop;
				boundBottom = self.y + self.attackBottom;
				hitActorsInBox(self, boundLeft, boundTop, boundRight, boundBottom, false, true);
				if (self.speedX > 0) {
					self.speedX += self.speedY;
					self.y += self.speedY;
					if (self.speedX < 160) {
						self.shadowSize = 1;
						break;
					}
					break;
				}
				self.currentAction.sequence = 18 + self.skillIndex * 2 + (self.facing & 1);
				self.attackState = 67;
				// Jumps horizontally to the player and records the player's vertical position as
				// the landing point.
				self.x = gameState.player.x;
				self.groundY = gameState.player.y;
				self.speedX = 0;
				self.speedY = 24;
				self.accelY = 4;
				break;

			case 67:
				actionRunner.runActions(self.currentAction, self);
				boundLeft = self.x + self.attackLeft;
				boundRight = self.x + self.attackRight;
				boundTop = self.y + self.attackTop;
				boundBottom = self.y + self.attackBottom;
				hitActorsInBox(self, boundLeft, boundTop, boundRight, boundBottom, false, true);
				// The accelerating fall of 24, 28, 32 and so on brings speedX to 24, 52, 84, 120,
				// 160, 204, so speedX reaches 200 on the sixth tick. y is then snapped to the
				// landing point.
				self.speedX += self.speedY;
				self.y += self.speedY;
				self.speedY += self.accelY;
				if (self.speedX > 130) {
					self.shadowSize = 1;
				}
				if (self.speedX > 160) {
					self.shadowSize = 2;
				}
				if (self.speedX >= 200) {
					// These masks clear exactly the bits 0x10000000 and 0x200 set in state 65.
					self.mutateFlags &= -268435457;
					self.y = self.groundY;
					self.renderFlags &= -513;
					self.currentAction.sequence = 20 + self.skillIndex * 2 + (self.facing & 1);
					self.attackState = 68;
					break;
				}
				break;

			case 68:
				actionRunner.runActions(self.currentAction, self);
				boundLeft = self.x + self.attackLeft;
				boundRight = self.x + self.attackRight;
				boundTop = self.y + self.attackTop;
				boundBottom = self.y + self.attackBottom;
				hitActorsInBox(self, boundLeft, boundTop, boundRight, boundBottom, false, true);
				if ((self.currentAction.animFlags & 1) != 0) {
					self.attackState = 100;
					break;
				}
				break;

			case 80:
				self.currentAction.sequence = 28 + (self.facing & 1);
				self.currentAction.animFlags &= LzRecordStore.invert(33);
				// Bit 0x40000000 makes state 42 ignore this actor as a target. State 100 uses it
				// to award the bonus and then clears it.
				self.renderFlags |= 1073741824;
				self.statusFlags &= LzRecordStore.invert(32);
				flashTimer = 99;
				self.attackState = 81;
				scrollOffset = -80;
				waitTimer = 2;
				actionRunner.runActions(self.currentAction, self);
				break;

			case 81:
				actionRunner.runActions(self.currentAction, self);
				// The state stays here for as long as tickWait returns true.
				if (tickWait()) {
					break;
				}
				flashTimer = 99;
				bannerTimer = 1;
				scrollOffset = -20;
				self.attackState = 82;
				break;

			case 82:
				actionRunner.runActions(self.currentAction, self);
				cursorX += 8;
				scrollOffset += 2;
				// scrollOffset climbs from -20 by 2 per tick, so this takes 21 ticks, and cursorX
				// advances 168 over that span.
				if (scrollOffset > 20) {
					flashTimer = 0;
					bannerTimer = 0;
					self.attackState = 85;
					resetFlash();
				}
				break;

			case 85:
				self.currentAction.sequence = 32 + (self.facing & 1);
				self.currentAction.animFlags &= LzRecordStore.invert(33);
				self.hitsRemaining = self.specialHits;
				self.skillIndex = 0;
				// Example: attackStat 50 gives 30 (60 percent). The byte cast wraps results above
				// 127.
				self.skillPower[0] = (byte) ((self.attackStat * 60) / 100);
				self.skillPower[1] = 0;
				// When specialHits is 0 or 1, hitsRemaining is already at or below 0, so state 86 ends
				// without counting any wins.
				self.hitsRemaining--;
				self.attackState = 86;
				self.speedX = 0;
				break;

			case 86:
				actionRunner.runActions(self.currentAction, self);
				boundLeft = self.x + self.attackLeft;
				boundRight = self.x + self.attackRight;
				boundTop = self.y + self.attackTop;
				boundBottom = self.y + self.attackBottom;
				hitActorsInBox(self, boundLeft, boundTop, boundRight, boundBottom, false, false);
				if (self.hitsRemaining <= 0) {
					if ((self.currentAction.animFlags & 1) != 0) {
						self.currentAction.animFlags &= LzRecordStore.invert(33);
						self.currentAction.sequence = 30 + (self.facing & 1);
						if ((self.statusFlags & 16) != 0) {
							self.attackState = 88;
						} else {
							self.attackState = 87;
						}
					}
					break;
				}
				if ((self.currentAction.animFlags & 1) != 0) {
					self.currentAction.animFlags &= LzRecordStore.invert(33);
					self.currentAction.link = -1;
					// Alternates between frames 32 and 34 by hit parity. Each hit raises
					// skillPower[0] by 10 percent of attackStat. Example: specialHits 3 and attackStat
					// 50 give 35, then 40.
					self.currentAction.sequence = 32 + ((self.hitsRemaining & 1) * 2) + (self.facing & 1);
					self.hitsRemaining--;
					self.skillPower[0] = (byte) ((self.attackStat
							* ((self.specialHits - self.hitsRemaining) * 10 + 50)) / 100);
					boundLeft = self.x + self.attackLeft;
					boundRight = self.x + self.attackRight;
					boundTop = self.y + self.attackTop;
					boundBottom = self.y + self.attackBottom;
					hitActorsInBox(self, boundLeft, boundTop, boundRight, boundBottom, false, false);
					gameState.wins++;
					if (gameState.bestWins < gameState.wins) {
						gameState.bestWins = gameState.wins;
					}
					gameState.delay = 75;
				}
				break;

			case 87:
				actionRunner.runActions(self.currentAction, self);
				boundLeft = self.x + self.attackLeft;
				boundRight = self.x + self.attackRight;
				boundTop = self.y + self.attackTop;
				boundBottom = self.y + self.attackBottom;
				hitActorsInBox(self, boundLeft, boundTop, boundRight, boundBottom, false, false);
				if ((self.currentAction.animFlags & 1) != 0) {
					self.attackState = 88;
					break;
				}
				break;

			case 88:
				actionRunner.runActions(self.currentAction, self);
				boundLeft = self.x + self.attackLeft;
				boundRight = self.x + self.attackRight;
				boundTop = self.y + self.attackTop;
				boundBottom = self.y + self.attackBottom;
				hitActorsInBox(self, boundLeft, boundTop, boundRight, boundBottom, false, false);
				if ((self.currentAction.animFlags & 1) != 0) {
					if ((self.statusFlags & 16) != 0) {
						if ((self.renderFlags & 1) != 0) {
							for (int i = 0; i < pendingCount; i++) {
								Actor target;
								if ((target = actors[pendingIds[i]]) != null) {
									target.facing = (byte) (self.facing & 1);
									if ((target.renderFlags & 256) == 0) {
										target.knockdownTimer = 22;
									}
									hitActor(self, target, 0, true);
								}
							}
						}
						pendingCount = 0;
						self.comboStep = 0;
						self.comboTimer = 0;
						self.ticksLeft = 0;
						self.speedX = 0;
						self.speedY = 0;
					}
					// Example: specialHits 3 and attackStat 50 give skillPower[1] = 50 * 80 / 100 =
					// 40.
					self.skillIndex = 2;
					self.skillPower[0] = 0;
					self.skillPower[1] = (byte) ((self.attackStat
							* ((self.specialHits * 10) + 50)) / 100);
					self.currentAction.animFlags &= LzRecordStore.invert(33);
					self.step = 0;
					self.attackState = 90;
					break;
				}
				break;

			case 90:
				actionRunner.runActions(self.currentAction, self);
				if ((self.currentAction.animFlags & 1) != 0) {
					self.attackState = 100;
					break;
				}
				break;

			case 100:
				// The bonus is counted once per attack, because the mask below clears bit
				// 0x40000000.
				if ((self.renderFlags & 1073741824) != 0) {
					gameState.bonusScore += 5;
					self.statusFlags |= 4;
				}
				if ((self.statusFlags & 1024) != 0) {
					self.statusFlags &= LzRecordStore.invert(4);
				}
				// A comboStep value of 5 or more is reset here, not left for the comboTimer countdown.
				if (self.comboStep >= 5) {
					self.comboTimer = 0;
					self.comboStep = 0;
				}
				self.attackState = 0;
				self.hitIndex = -1;
				// 1073872896 is 0x40020000. Clearing it removes the attack gate 0x20000 together
				// with 0x40000000.
				self.renderFlags &= LzRecordStore.invert(1073872896);
				// 97 is 0x61: status bits 0x1, 0x20 and 0x40 are cleared so the next attack does
				// not see stale triggers.
				self.currentAction.animFlags &= LzRecordStore.invert(97);
				self.currentAction.sequence = 0 + (self.facing & 1);
				actionRunner.runActions(self.currentAction, self);
				break;

			// Any other state, including 0, changes nothing here but still returns true.
			default:
				break;
		}
		return true;
	}

	private void reloadAiData() {
		GameCanvas.loadAiData();
	}

	/** Runs the actor's hiding and respawn countdown. */
	private static boolean updateHideRespawn(Actor actor) {
		// Returns true when hiding or respawning uses up the actor's frame. Actors with respawnDelay 0,
		// or without any bit of renderFlags 0xe, never take part.
		if (actor.respawnDelay == 0) {
			return false;
		}
		if ((actor.renderFlags & 0xe) == 0) {
			return false;
		}
		// This is the respawn step: position, timers and health are restored from the saved
		// fields. 2129920 is 0x200000|0x8000. It returns true even when respawnDelay is negative and
		// nothing is restored.
		if ((actor.renderFlags & 0x200000) != 0) {
			if (actor.respawnDelay > 0) {
				actor.respawnTimer = actor.respawnDelay;
				actor.lifeLeft = actor.lifeSpan;
				actor.statusFlags &= LzRecordStore.invert(1);
				actor.renderFlags &= LzRecordStore.invert(2129920);
				actor.facing = actor.startFacing;
				actor.x = actor.spawnX;
				actor.y = actor.spawnY;
				actor.aiScriptPos = 0;
				if ((actor.renderFlags & 8) == 0) {
					actor.health = actor.maxHealth;
				}
				// The mask -65536 covers the upper 16 flag bits, so only the low 16 bits survive
				// respawn.
				actor.renderFlags = actor.renderFlags & LzRecordStore.invert(-65536);
				actor.currentAction.animFlags &= LzRecordStore.invert(1);
				actor.currentAction.sequence = 0 + (actor.facing & 1);
				actionRunner.runActions(actor.currentAction, actor);
			}
			return true;
		}
		// When the hidden countdown reaches 0, only 0x200000 is set, so the respawn runs on the
		// next frame.
		if ((actor.statusFlags & 1) != 0) {
			actor.respawnTimer--;
			if (actor.respawnTimer <= 0) {
				actor.statusFlags &= LzRecordStore.invert(1);
				actor.renderFlags |= 0x200000;
				return true;
			}
		}
		return false;
	}

	private boolean updateHurtState(Actor actor) {
		boolean wasKnockedBack = false;
		// Runs only while 0x10000 or 0x800000 is set, and a bit of renderFlags 7 or mutateFlags 4
		// is present. Returns true when it handled the actor.
		if ((actor.renderFlags & 0x810000) == 0) {
			return false;
		} else if ((actor.renderFlags & 7) == 0 && (actor.mutateFlags & 4) == 0) {
			return false;
		} else {
			if ((actor.renderFlags & 2) != 0 || (actor.mutateFlags & 4) != 0) {
				heldActor = actor;
			}
			if ((actor.mutateFlags & 4) != 0) {
				actor.knockdownTimer = 0;
			}
			actor.renderFlags = actor.renderFlags & LzRecordStore.invert(131072);
			actor.attackState = 0;
			actor.renderFlags |= 0x8000000;
			actor.mutateFlags = actor.mutateFlags & LzRecordStore.invert(268435456);
			actor.moveCounter = 0;
			actor.comboTimer = 0;
			// A knockdownTimer of 22 or above without 0x10000 is clamped to 21 with hurtTimer 21, so the
			// push below runs for knockdownTimer 21 down to 18.
			if (actor.knockdownTimer >= 22 && (actor.renderFlags & 0x10000) == 0) {
				actor.hurtTimer = 21;
				actor.knockdownTimer = 21;
				actor.renderFlags |= 0x810000;
				if ((actor.renderFlags & 3) != 0) {
					actor.currentAction.sequence = 6 + (actor.facing & 1);
				}
			}
			if ((actor.renderFlags & 0x10000) != 0) {
				actor.renderFlags |= 0x800000;
				wasKnockedBack = true;
				if ((actor.statusFlags & 0x10) != 0 && (actor.renderFlags & 1) != 0) {
					// durability is lowered before the drop, so the dropped item carries one less.
					actor.durability -- ;
					handleGrab(actor, 0);
				}
				if (actor.knockdownTimer >= 18 && actor.knockdownTimer <= 22) {
					// This reads as (knockdownTimer + 2) & 3, because + binds tighter than &. 20 gives
					// index 2, 19 gives 1, 21 gives 3, and 18 and 22 both give 0.
					int pushStep = actor.knockdownTimer + 2 & 3;
					byte pushDy = wobbleDy[pushStep];
					int pushDx = wobbleDx[pushStep];
					if ((actor.facing & 1) != 0) {
						nudgeActor(actor, pushDx, pushDy);
					} else {
						nudgeActor(actor, -pushDx, pushDy);
					}
				} else if (actor.health <= 0) {
					actor.knockdownTimer = 0;
				}
				// Once knockdownTimer drops below 0, the 0x10000 phase ends and knockdownTimer stays at -1 until hurtTimer runs
				// out.
				actor.knockdownTimer -- ;
				if (actor.knockdownTimer < 0) {
					actor.renderFlags = actor.renderFlags & LzRecordStore.invert(65536);
					actor.knockdownTimer = -1;
					wasKnockedBack = true;
				}
			} else if (actor.health <= 0) {
				onActorDefeated(actor);
				return true;
			}
			actor.hurtTimer -- ;
			// hurtTimer reaching 0 ends the state and releases heldActor. 8388608 is 0x800000.
			if (actor.hurtTimer <= 0) {
				if ((actor.renderFlags & 2) != 0 || (actor.mutateFlags & 4) != 0) {
					heldActor = null;
				}
				if (actor.knockdownTimer < 0) {
					if ((actor.renderFlags & 1) != 0) {
						gameState.invincibleTimer = 15;
						actor.statusFlags |= 4;
					}
					actor.knockdownTimer = 0;
				}
				actor.hurtTimer = 0;
				actor.renderFlags = actor.renderFlags & LzRecordStore.invert(8388608);
				if ((actor.renderFlags & 2) != 0 && !wasKnockedBack && (gameState.player.renderFlags & 0x40000000) == 0) {
					int reachX = actor.recoverHalfW;
					int reachY = actor.recoverHalfH;
					// recoverChance is compared with randomBelow(100) as a percentage. The box spans recoverHalfW
					// by recoverHalfH around (x, y).
					if (overlapsRect(actor.x - reachX, actor.y - reachY, actor.x + reachX, actor.y + reachY, gameState.player) && randomBelow(100) < actor.recoverChance) {
						actor.idleRuns = 0;
						actor.skillIndex = actor.recoverSkill;
						startAttack(actor, 0);
						actor.statusFlags |= 0x404;
					}
				}
				if ((actor.statusFlags & 0x400) == 0) {
					actor.currentAction.sequence = 0 + (actor.facing & 1);
					// 8519680 is 0x800000|0x20000.
					actor.renderFlags = actor.renderFlags & LzRecordStore.invert(8519680);
				}
			}
			if ((actor.mutateFlags & 4) == 0) {
				actionRunner.runActions(actor.currentAction, actor);
			}
			return true;
		}
	}

	private boolean updateActorPhase(Actor actor) {
		if ((actor.renderFlags & 0x200000) != 0) {
			return false;
		}
		// For bit 8, 0x2000 is set every fourth tick from 40 frames left and every second tick
		// from 20. The unit is removed at 0.
		if ((actor.renderFlags & 8) != 0 && actor.respawnTimer > 0) {
			actor.respawnTimer--;
			if (actor.respawnTimer <= 0x28) {
				actor.renderFlags = actor.renderFlags & ~0x2000;
				if (actor.respawnTimer <= 0x14) {
					if ((frameTick & 1) == 0) {
						actor.renderFlags |= 0x2000;
					}
				} else if ((frameTick & 3) == 0) {
					actor.renderFlags |= 0x2000;
				}
			}
			if (actor.respawnTimer <= 0) {
				removeActor(actor);
				return true;
			}
			return false;
		} else if ((actor.renderFlags & 0x2000000) != 0 && (actor.renderFlags & 0x1000000) == 0) {
			actionRunner.runActions(actor.currentAction, actor);
			if ((actor.currentAction.animFlags & 1) != 0) {
				if ((actor.renderFlags & 2) != 0) {
					addScore(actor.scoreReward);
					gameState.exp += actor.expReward;
					if (actor.scoreReward > 0 || actor.expReward > 0) {
						gameState.stageKills++;
						gameState.killCount++;
						gameState.totalKills++;
						gameState.combo++;
						// maxCombo keeps the highest value combo has reached.
						if (gameState.maxCombo < gameState.combo) {
							gameState.maxCombo = gameState.combo;
						}
						gameState.comboTimer = 75;
					}
				}
				if ((actor.renderFlags & 0x800) != 0 && (actor.renderFlags & 0x10000000) == 0) {
					actor.renderFlags = actor.renderFlags & LzRecordStore.invert(33554432);
					registerTalkActor(actor, actor.talkId);
				}
				if (gameState.killTalkCount > 0 && gameState.stageKills >= gameState.killTalkCount) {
					registerTalkActor(actor, gameState.killTalkId);
				}
				// With respawnDelay > 0 and neither 0x10 nor 0x40, the actor enters the hidden
				// countdown run by updateHideRespawn instead of being removed.
				if (actor.respawnDelay > 0 && (actor.renderFlags & 0x50) == 0) {
					actor.lifeLeft = actor.lifeSpan;
					actor.renderFlags = actor.renderFlags & LzRecordStore.invert(33554432);
					actor.renderFlags |= 0x8000;
					actor.statusFlags |= 1;
					actor.knockdownTimer = 0;
					actor.currentAction.sequence = 0 + (actor.facing & 1);
					actionRunner.runActions(actor.currentAction, actor);
				} else {
					actor.renderFlags |= 0x1000000;
				}
			}
			return true;
		} else if ((actor.renderFlags & 0x1000000) != 0) {
			removeActor(actor);
			return true;
		} else if (actor.lifeSpan == 0) {
			return false;
		} else {
			actor.lifeLeft--;
			if (actor.lifeLeft <= 0) {
				actor.renderFlags |= 0x2000000;
				if ((actor.renderFlags & 0xc) != 0) {
					actor.currentAction.sequence = 1;
				} else {
					actor.currentAction.sequence = 8 + (actor.facing & 1);
				}
				actionRunner.runActions(actor.currentAction, actor);
				return true;
			}
			return false;
		}
	}

	/** Moves the actor by (dx, dy).
	 * @return whether the move was made
	 */
	private int nudgeActor(Actor a, int dx, int dy) {
		Actor blocker;
		// Returns 1 when (dx, dy) was applied and 0 otherwise.
		int onGround = 1;
		int newY;
		// With mutateFlags 0x10000000, the target y is pinned to groundY for every check, only x
		// is tested against tiles, and dy is still added.
		if ((a.mutateFlags & 0x10000000) != 0) {
			onGround = 0;
			newY = a.groundY;
		} else {
			newY = a.y + dy;
		}
		int newX = a.x + dx;

		// Status bit 0x200 applies the move with no region, bound, actor or tile check.
		if ((a.statusFlags & 0x200) != 0) {
			a.x += dx;
			a.y += dy;
			return 1;
		}

		// An actor already inside a region cannot move out of it.
		if (platformCount > 0) {
			for (int i = 0; i < platformCount; i++) {
				int regionLeft = platformLeft[i], regionTop = platformTop[i],
						regionRight = platformRight[i], regionBottom = platformBottom[i];
				if (a.x > regionLeft && a.y > regionTop && a.x < regionRight && a.y < regionBottom) {
					if (newX <= regionLeft || newX >= regionRight || newY <= regionTop || newY >= regionBottom) {
						return 0;
					}
				}
			}
		}

		// Bounds and actor collision apply only if renderFlags has a bit of 0x100003. Other actors
		// block only if they have 0x100 and lack 0x8000.
		if ((a.renderFlags & 0x100003) != 0) {
			// Reached the bound.
			if (newX < camera.boundLeft || newX > camera.boundRight || newY < camera.boundTop || newY > camera.boundBottom) {
				return 0;
			}
			for (int i = actorCount - 1; i >= 0; i--) {
				blocker = actors[i];
				if ((blocker.renderFlags & 0x100) != 0 && (blocker.renderFlags & 0x8000) == 0) {
					if (onGround == 0) {
						int airTop = newY - a.currentAction.anchorOffset;
						if (overlapsRect(newX + a.boxLeft, airTop, newX + a.boxRight, newY, blocker)) {
							return 0;
						}
					} else {
						int yBoundTop = newY + a.depthTop;
						int yBoundBottom = newY + a.depthBottom;
						if (overlapsVertically(yBoundTop, yBoundBottom, blocker)) {
							int boxLeft = newX + a.boxLeft;
							int boxTop = newY + a.boxTop;
							int boxRight = newX + a.boxRight;
							int boxBottom = newY + a.boxBottom;
							if (overlapsRect(boxLeft, boxTop, boxRight, boxBottom, blocker)) {
								return 0;
							}
						}
					}
				}
			}
		}

		// Only the tile probe is capped at 16 from the current x; the full dx is still applied.
		// With dx = 40, the tile at x+16 is tested and the actor moves 40.
		if (onGround == 0) {
			if (dx >= 0x10) {
				newX = a.x + 0x10;
			} else if (dx <= -0x10) {
				newX = a.x - 0x10;
			}
			if (tileAt(newX, newY) == 0) {
				a.x += dx;
			}
			a.y += dy;
			return 1;
		}
		// Both probe offsets are capped at 16, but the full dx and dy are added on success.
		if (dx >= 16) {
			newX = a.x + 16;
		} else if (dx <= -16) {
			newX = a.x - 16;
		}
		if (dy >= 16) {
			newY = a.y + 16;
		} else if (dy <= -16) {
			newY = a.y - 16;
		}

		// Both newY and newY + depthTop must be on tiles of 0 or below.
		if (tileAt(newX, newY) <= 0 && tileAt(newX, newY + a.depthTop) <= 0) {
			a.x += dx;
			a.y += dy;
			return 1;
		}

		// The sidestep is tried only for pure horizontal moves. It may shift y by 8 and
		// still returns 0, so callers see a blocked move.
		if (dy != 0) {
			return 0;
		}
		// When blocked sideways, try shifting 8 up or down to get round the obstacle.
		int curX = a.x;
		int curY = a.y;

		if (dx < 0) {
			int probeAboveY = curY - 16 + a.depthTop;
			int tileAbove = tileAt(curX, probeAboveY);
			if (tileAbove > 0) {
				if (tileAt(curX, curY + 0x10) == 0) {
					a.y += 8;
				}
			} else if (tileAt(curX, curY - 8 + a.depthTop) == 0) {
				a.y -= 8;
			}
		} else {
			if (dx > 0) {
				int probeBelowY = curY + 0x10;
				int tileBelow = tileAt(curX, probeBelowY);
				if (tileBelow > 0) {
					if (tileAt(curX, curY - 0x10) == 0) {
						a.y -= 8;
					}
				} else if (tileAt(curX, curY + 8) == 0) {
					a.y += 8;
				}
			}
		}

		return 0;
	}

	private void clearActors() {
		// Expects actors to have at least 256 slots.
		for (int i = 255; i >= 0; i--) {
			clearActorFrames(actors[i]);
		}
		actorCount = 0;
	}

	/** Puts down the carried object, or picks up an object found.
	 * @param a
	 * @param flag
	 */
	private void handleGrab(Actor a, int flag) {
		// flag 0 with a held item drops it. Any other call tries a pickup.
		if ((a.statusFlags & 0x10) != 0 && flag == 0) {
			a.statusFlags = a.statusFlags & LzRecordStore.invert(16);
			// Drops happen only for animId above 40, the ids 43 to 45 set on pickup. The walkSpeed
			// changes undo the pickup ones, so a pickup followed by a drop leaves walkSpeed
			// unchanged.
			if (a.currentAction.animId > 40) {
				int carriedId = a.heldItemId;
				if (carriedId == 20 || carriedId == 22) {
					a.walkSpeed -= 2;
				} else {
					a.walkSpeed += 2;
				}
				a.currentAction.animId = 3;
				actionRunner.runActions(a.currentAction, a);
				a.shadowSize = 1;
				spawnLiftable(a, a.x, a.y, a.facing, a.durability, carriedId);
			}
		} else {
			int i = findLiftableIndex(a);
			if (i >= 0 && actors[i].durability > 0) {
				a.heldItemId = actors[i].currentAction.animId;
				a.statusFlags |= 0x10;
				if (actors[i].currentAction.animId == 20) {
					a.currentAction.animId = 43;
					a.shadowSize = 2;
					a.walkSpeed += 2;
				} else if (actors[i].currentAction.animId == 21) {
					a.currentAction.animId = 44;
					a.shadowSize = 3;
					a.walkSpeed -= 2;
				} else if (actors[i].currentAction.animId == 22) {
					a.currentAction.animId = 45;
					a.shadowSize = 2;
					a.walkSpeed += 2;
				}
				actionRunner.runActions(a.currentAction, a);
				// actors[i] is read before removeActorAt(i).
				a.durability = actors[i].durability;
				removeActorAt(i);
			}
		}
	}

	/** The actor falls: drops the carried object, plays the fall animation, and handles the
	 * player's lives or the loot drop.
	 * @param a
	 */
	private void onActorDefeated(Actor a) {
		// A carried item is dropped with durability - 1, matching the decrement in updateHurtState.
		if ((a.statusFlags & 0x10) != 0) {
			a.statusFlags = a.statusFlags & LzRecordStore.invert(16);
			int carriedId = a.heldItemId;
			if ((a.renderFlags & 0x80) != 0) {
				spawnLiftable(a, a.x, a.y, a.facing, a.durability - 1, carriedId);
			} else if ((a.mutateFlags & 8) != 0) {
				spawnLiftable(a, a.x, a.y, a.facing, a.durability - 1, carriedId);
			} else {
				spawnLiftable(a, a.x, a.y, a.facing, a.durability - 1, carriedId);
			}
		}
		if ((a.renderFlags & 2) != 0 || (a.mutateFlags & 4) != 0) {
			heldActor = null;
		}
		// 10682368 is 0xA30000. Setting 0x2000000 hands the actor to the dying phase in
		// updateActorPhase.
		a.renderFlags = a.renderFlags & LzRecordStore.invert(10682368);
		a.renderFlags |= 0x2000000;
		if ((a.renderFlags & 4) != 0) {
			a.currentAction.sequence = 2;
		} else {
			a.currentAction.sequence = 8 + (a.facing & 1);
		}
		actionRunner.runActions(a.currentAction, a);
		if ((a.renderFlags & 1) != 0) {
			gameState.deathCount++;
			gameState.lives--;
			// When lives goes below 0 it is clamped to 0, startGameOver runs, and the delay is 1000
			// instead of 70.
			if (gameState.lives < 0) {
				gameState.lives = 0;
				startGameOver();
				mainState = 1000;
			} else {
				mainState = 70;
			}
		} else if (randomBelow(100) < a.dropInfo[0]) {
			spawnItemDrop(a, a.dropInfo[1], a.x, a.y);
		}
	}

	/**
	 * Updates the scene's actors.
	 */
	private void updateActors() {
		Actor playerActor = gameState.player;

		if ((playerActor.renderFlags & 0x4000) != 0) {
			return;
		}

		// While timerTalkId > 0, talkTimer counts down. At 0 the talk fires and no actor updates this
		// frame.
		if (gameState.timerTalkId > 0) {
			gameState.talkTimer--;
			if (gameState.talkTimer <= 0) {
				gameState.talkTimer = 0;
				registerTalkActor(gameState.player, gameState.timerTalkId);
				return;
			}
		}

		// A nonzero watchActorId is treated as an actor id. The talk fires on the first frame no such
		// actor exists.
		if (gameState.watchActorId > 0) {
			if (findActorById(gameState.watchActorId) == null) {
				gameState.watchActorId = 0;
				registerTalkActor(gameState.player, gameState.watchTalkId);
				return;
			}
		}

		cooldown--;
		if (cooldown <= 0) {
			cooldown = 0;
		}

		for (int i = actorCount - 1; i >= 0; i--) {
			Actor actor = actors[i];
			if (actor.kindId <= 0) {
				continue;
			}

			if (updateHideRespawn(actor)) {
				continue;
			}

			if (updateActorPhase(actor)) {
				continue;
			}

			// Hidden actors (0x8000) skip hits and updates once the phase checks are done.
			if ((actor.renderFlags & 0x8000) != 0) {
				continue;
			}

			// Hit handling
			int hitIndex = findHittingEffect(actor);
			boolean showHitEffect = true;
			if (hitIndex >= 0) {
				// If the effect's anim has 0x10000000, showHitEffect is passed as false. A null source
				// passes the hit actor as both arguments.
				if ((effects[hitIndex].anim.animFlags & 0x10000000) != 0) {
					showHitEffect = false;
				}
				if (effects[hitIndex].source == null) {
					hitActor(actor, actor, effects[hitIndex].kind, showHitEffect);
				} else {
					hitActor(effects[hitIndex].source, actor, effects[hitIndex].kind, showHitEffect);
				}
				// Effects with 0x40 hit once: bit 2 is cleared, x is set to -1, and with 0x8000
				// next is dropped.
				if ((effects[hitIndex].effectFlags & 0x40) != 0) {
					if ((effects[hitIndex].effectFlags & 0x8000) != 0) {
						effects[hitIndex].next = null;
					}
					effects[hitIndex].effectFlags &= LzRecordStore.invert(2);
					effects[hitIndex].posX = -1;
				}
			}

			if (actor.aiScriptId != 0) {
				runAiScript(actor);
			}

			updateAttackState(actor);

			updateHurtState(actor);

			if ((actor.renderFlags & 0xc) != 0 || (actor.mutateFlags & 4) != 0) {
				actionRunner.runActions(actor.currentAction, actor);
			}

			if ((actor.renderFlags & 0x1000) != 0 && (actor.renderFlags & 0x10000000) == 0) {
				if (actorsOverlap(playerActor, actor)) {
					registerTalkActor(actor, actor.talkId);
				}
			}

			// Flags 0x200, 0x80 and 0x10 are cleared when handled. 0x1800 is not, so addAttachment
			// repeats every frame while it is set.
			if ((actor.currentAction.animFlags & 0x200) != 0) {
				flashTimer = actor.currentAction.eventArg;
				actor.currentAction.animFlags &= ~0x200;
			}

			if ((actor.currentAction.animFlags & 0x1800) != 0) {
				addAttachment(actor.currentAction, actor.x, actor.y);
			}

			if ((actor.currentAction.animFlags & 0x80) != 0) {
				actor.currentAction.animFlags &= LzRecordStore.invert(128);
				nudgeActor(actor, actor.currentAction.anchorX, actor.currentAction.anchorY);
			}

			if ((actor.currentAction.animFlags & 0x10) != 0) {
				actor.currentAction.animFlags &= LzRecordStore.invert(16);
				addHitEffect(actor);
			}
		}
	}

	/**
	 * Layout from dataOffset: the count byte is at +2, then from +3 come records of a 2-byte type
	 * plus 6 bytes. Reading stops at the first type other than 5 or when regions is full. A record
	 * is kept only when its first byte equals levelId. With both tile sizes 16, bytes 2, 3, 4, 5 become
	 * {32, 48, 64, 80}, and the sixth byte is stored as is. Bytes are signed, so values above 127
	 * read as negative.
	 */
	private void buildRegionList(int levelId) {
		int recordOffset = 0;
		int recordCount = LzRecordStore.toUnsignedByte(GameData.miscData[GameData.regionRecordBase + recordOffset + 2]);
		recordOffset += 3;
		regionCount = 0;
		for (int l = 0; l < recordCount; l++) {
			int recordType = LzRecordStore.readShort(GameData.miscData, GameData.regionRecordBase + recordOffset);
			recordOffset += 2;
			if (recordType != 5 || regionCount >= regions.length) {
				break;
			}
			if (GameData.miscData[GameData.regionRecordBase + recordOffset + 0] == levelId) {
				regions[regionCount][0] = GameData.miscData[GameData.regionRecordBase + recordOffset + 1] * halfTileWidth;
				regions[regionCount][1] = GameData.miscData[GameData.regionRecordBase + recordOffset + 2] * halfTileHeight;
				regions[regionCount][2] = GameData.miscData[GameData.regionRecordBase + recordOffset + 3] * halfTileWidth;
				regions[regionCount][3] = GameData.miscData[GameData.regionRecordBase + recordOffset + 4] * halfTileHeight;
				regions[regionCount][4] = GameData.miscData[GameData.regionRecordBase + recordOffset + 5];
				regionCount++;
			}
			recordOffset += 6;
		}
	}

	public final void run() {
		while (destroyed == false) {
			long frameStart = System.currentTimeMillis();
			FramePacer.poll();
			if (!ScreenHelper.isPainting()) {
				recordStore.updateKeys(FramePacer.pollTime());
				handleInput();
				runStateMachine();
				advanceTick();
				recordStore.clearReleasedKeys();
			}
			long elapsed = System.currentTimeMillis() - frameStart;
			// Each frame takes at least about 66 ms.
			if (elapsed < 66L) {
				try {
					Thread.sleep(66L - elapsed);
				} catch (Exception _ex) {
				}
			}
		}
	}

	// Runs the actor's event script from its current position until a command yields.
	// Returns true when the script has ended or there is nothing to run.
	private boolean runEventScript(Actor actor) {
		// If done is false after a command, the next command runs in this same call; if it is
		// true, that command is the last one this call. A jump loop made only of non-yielding
		// commands never returns. Commands that continue without touching done, such as 58 and 120
		// to 132, also run on, since done is always false inside the loop.
		boolean done = false;
		if (actor == null) {
			return true;
		} else if (script == null) {
			return true;
		} else {
			// Every step moves pos and actor.scriptPos by the same amount, so a yielding command
			// leaves scriptPos where the next call resumes.
			int pos = actor.scriptStart + actor.scriptPos;

			while (!done) {
				short opcode;
				// Opcodes raised by 8000 mark a command that has started and waits to finish
				switch (opcode = nokia20.LzRecordStore.readShort(script, pos)) {
					case 1: {
						pos = jumpScript(actor, nokia20.LzRecordStore.readInt(script, pos + 2));
						done = false;
						continue;
					}
					case 2: {
						// Flag jumps are 7 bytes: opcode, flag index and 4-byte target. Opcode 2
						// jumps when the flag is set, and opcode 3 jumps when it is clear.
						if (isFlagSet(nokia20.LzRecordStore.toUnsignedByte(script[pos + 2]))) {
							pos = jumpScript(actor, nokia20.LzRecordStore.readInt(script, pos + 3));
						} else {
							pos += 7;
							actor.scriptPos += 7;
						}
						done = false;
						continue;
					}
					case 3: {
						if (!isFlagSet(nokia20.LzRecordStore.toUnsignedByte(script[pos + 2]))) {
							pos = jumpScript(actor, nokia20.LzRecordStore.readInt(script, pos + 3));
						} else {
							pos += 7;
							actor.scriptPos += 7;
						}
						done = false;
						continue;
					}
					case 4: {
						setFlag(nokia20.LzRecordStore.toUnsignedByte(script[pos + 2]));
						pos += 3;
						actor.scriptPos += 3;
						done = false;
						continue;
					}
					case 5: {
						clearFlag(nokia20.LzRecordStore.toUnsignedByte(script[pos + 2]));
						pos += 3;
						actor.scriptPos += 3;
						done = false;
						continue;
					}
					case 10: {
						int boxLayout = 0;
						int boxFlags = 0;
						if (script[pos + 2] == 1) {
							boxFlags = 512;
						}
						// Byte 4 picks the camera mode. A value of 1 gives mode 3; 2 and 3 give
						// modes 0 and 1 with extra flags. Any other value gives mode 0 with only
						// the 512 from byte 2.
						if (script[pos + 4] <= 0 || script[pos + 4] >= 2) {
							if (script[pos + 4] == 2) {
								boxLayout = 0;
								boxFlags |= 151552;
							} else if (script[pos + 4] == 3) {
								boxLayout = 1;
								boxFlags |= 131072;
							}
						} else {
							boxLayout = 3;
							boxFlags |= 32;
						}
						startMessage(boxLayout, nokia20.LzRecordStore.toUnsignedByte(script[pos + 3]), boxFlags);
						mainState = 60;
						pos += 5;
						actor.scriptPos += 5;
						done = true;
						continue;
					}
					case 11: {
						if (messageBox.isDone()) {
							pos += 2;
							actor.scriptPos += 2;
						}
						done = true;
						continue;
					}
					case 12:
					case 8012: {
						if (opcode < 8000) {
							// The rewrite is made in the script bytes themselves, so the opcode
							// must be set back to 12 before moving on. Otherwise a later pass
							// through this position, such as after a jump back, would skip the
							// start and only wait.
							nokia20.FramePacer.startDelay(nokia20.LzRecordStore.readShort(script, pos + 2));
							nokia20.LzRecordStore.writeShort((short) 8012, script, pos);
						} else if (!nokia20.FramePacer.isDelayRunning()) {
							nokia20.LzRecordStore.writeShort((short) 12, script, pos);
							pos += 4;
							actor.scriptPos += 4;
						}
						done = true;
						continue;
					}
					case 23: {
						stageFlags = script[pos + 2];
						// Bit 8 picks one of three random rows and builds twelve bounds. Entry k
						// gets the table value minus 16, and entry k + 6 gets the value plus 64
						// for x or plus 104 for y, so an x of 40 gives 24 and 104. hitMinX and
						// hitMinY need at least twelve entries, and each table needs at least
						// three rows of six.
						if ((stageFlags & 8) != 0) {
							int row = randomBelow(3);
							for (int k = 0; k < 6; ++k) {
								hitMinX[k] = randomLayoutX[row][k] - 16;
								hitMinY[k] = randomLayoutY[row][k] - 16;
								hitMinX[k + 6] = randomLayoutX[row][k] + 64;
								hitMinY[k + 6] = randomLayoutY[row][k] + 104;
							}
						}
						pos += 3;
						actor.scriptPos += 3;
						done = true;
						continue;
					}
					case 24: {
						attackActive = false;
						if (script[pos + 2] == 1) {
							attackActive = true;
						}
						pos += 3;
						actor.scriptPos += 3;
						done = true;
						continue;
					}
					case 25: {
						Actor target = findActorById((short) nokia20.LzRecordStore.toUnsignedByte(script[pos + 2]));
						if (script[pos + 3] == 1) {
							startCameraFollow(target, 1);
						} else {
							startCameraFollow(target, 0);
						}
						pos += 4;
						actor.scriptPos += 4;
						done = true;
						continue;
					}
					case 26: {
						startCameraMove(script[pos + 2] * halfTileWidth, script[pos + 3] * halfTileHeight, halfTileHeight, 0);
						pos += 4;
						actor.scriptPos += 4;
						done = true;
						continue;
					}
					case 27:
					case 8027: {
						if (opcode < 8000) {
							startCameraPan(script[pos + 2], script[pos + 3], script[pos + 4]);
							nokia20.LzRecordStore.writeShort((short) 8027, script, pos);
						} else if (!isCameraMoving()) {
							nokia20.LzRecordStore.writeShort((short) 27, script, pos);
							pos += 5;
							actor.scriptPos += 5;
						}
						done = true;
						continue;
					}
					case 28: {
						startCameraMove(script[pos + 2] * halfTileWidth, script[pos + 3] * halfTileHeight, script[pos + 4], 1);
						pos += 5;
						actor.scriptPos += 5;
						done = true;
						continue;
					}
					case 29: {
						if (!isCameraMoving()) {
							pos += 2;
							actor.scriptPos += 2;
						}
						done = true;
						continue;
					}
					case 30: {
						soundPlayer.play(script[pos + 2], script[pos + 3]);
						pos += 4;
						actor.scriptPos += 4;
						done = true;
						continue;
					}
					case 31: {
						currentLevel = script[pos + 2];
						if (script[pos + 3] == 1) {
							startStageResult();
							mainState = 200;
						} else if (GameData.stageTable[currentLevel][10] > 0) {
							openSlotScreen(1, true, -1);
							mainState = 300;
						} else {
							screenTransition.setMode(13);
							mainState = 30;
						}
						pos += 4;
						actor.scriptPos += 4;
						done = true;
						continue;
					}
					case 32: {
						openSlotScreen(1, true, -1);
						mainState = 300;
						break;
					}
					case 39: {
						initCaption();
						mainState = 9999;
						break;
					}
					case 51: {
						Actor target;
						if ((target = findActorById((short) nokia20.LzRecordStore.toUnsignedByte(script[pos + 2]))) == null) {
							pos += 4;
							actor.scriptPos += 4;
							done = true;
							continue;
						}
						if (target.currentAction != null) {
							target.currentAction.sequence = nokia20.LzRecordStore.toUnsignedByte(script[pos + 3]);
							actionRunner.runActionsSimple(target.currentAction);
						}
						pos += 4;
						actor.scriptPos += 4;
						done = true;
						continue;
					}
					case 52: {
						Actor target;
						if ((target = findActorById((short) nokia20.LzRecordStore.toUnsignedByte(script[pos + 2]))) == null) {
							pos += 4;
							actor.scriptPos += 4;
							done = true;
							continue;
						}
						if (target.currentAction != null) {
							target.currentAction.delay = -1;
							target.currentAction.animId = nokia20.LzRecordStore.toUnsignedByte(script[pos + 3]);
						}
						pos += 4;
						actor.scriptPos += 4;
						done = true;
						continue;
					}
					case 55:
					case 8055: {
						Actor target;
						if ((target = findActorById((short) nokia20.LzRecordStore.toUnsignedByte(script[pos + 2]))) == null) {
							pos += 3;
							actor.scriptPos += 3;
							done = true;
							continue;
						}
						if (target.currentAction == null) {
							pos += 3;
							actor.scriptPos += 3;
							done = true;
							continue;
						}
						// The first call only marks the command as started. Later calls update the
						// action every frame and finish once bit 1 of its flags is set, clearing
						// that bit so the next wait starts fresh. A missing target or action skips
						// the command at once.
						if (opcode < 8000) {
							nokia20.LzRecordStore.writeShort((short) 8055, script, pos);
						} else {
							actionRunner.runActionsSimple(target.currentAction);
							if ((target.currentAction.animFlags & 1) != 0) {
								target.currentAction.animFlags &= nokia20.LzRecordStore.invert(1);
								nokia20.LzRecordStore.writeShort((short) 55, script, pos);
								pos += 3;
								actor.scriptPos += 3;
							}
						}
						done = true;
						continue;
					}
					case 56: {
						SavedState effect;
						effect = new SavedState();
						effect.anim = new Item();
						effect.anim.animId = nokia20.LzRecordStore.toUnsignedByte(script[pos + 2]);
						effect.anim.sequence = nokia20.LzRecordStore.toUnsignedByte(script[pos + 3]);
						effect.posX = nokia20.LzRecordStore.readShort(script, pos + 4);
						effect.posY = nokia20.LzRecordStore.readShort(script, pos + 6);
						// The width and height bytes count 8-pixel units, so 5 gives 40. The
						// command length of 13 includes byte 12, which is not read.
						effect.width = (short) (script[pos + 8] << 3);
						effect.height = (short) (script[pos + 9] << 3);
						effect.duration = nokia20.LzRecordStore.readShort(script, pos + 10);
						effect.state = 0;
						addEffect(effect);
						pos += 13;
						actor.scriptPos += 13;
						done = true;
						continue;
					}
					case 57:
					case 8057: {
						if (opcode < 8000) {
							nokia20.LzRecordStore.writeShort((short) 8057, script, pos);
						} else if (isEffectDone(nokia20.LzRecordStore.toUnsignedByte(script[pos + 2]), nokia20.LzRecordStore.toUnsignedByte(script[pos + 3]))) {
							nokia20.LzRecordStore.writeShort((short) 57, script, pos);
							pos += 4;
							actor.scriptPos += 4;
						}
						done = true;
						continue;
					}
					case 58: {
						short x = nokia20.LzRecordStore.readShort(script, pos + 2);
						short y = nokia20.LzRecordStore.readShort(script, pos + 4);
						byte count = script[pos + 6];
						// This stores the spawn point in slot 0 of effectXs and effectYs and
						// resets the phase that opcode 59 relies on. Because done is not set, the
						// next command runs in the same call. A negative count byte spawns no
						// extra effects.
						gameState.effectXs[0] = x;
						gameState.effectYs[0] = y;
						gameState.spawnPhase = 0;
						spawnEffect(gameState.player, 181, 7, 10, x, y);
						for (int i = 0; i < count; ++i) {
							spawnEffect(gameState.player, 181, 8, 1, x, y);
						}
						pos += 7;
						actor.scriptPos += 7;
						continue;
					}
					case 59:
					case 8059: {
						if (opcode < 8000) {
							nokia20.LzRecordStore.writeShort((short) 8059, script, pos);
						} else if (gameState.spawnPhase == 0) {
							if (isEffectDone(181, 8)) {
								resetEffectsByKind(181, 7);
								spawnEffect(gameState.player, 181, 9, 2, gameState.effectXs[0], gameState.effectYs[0]);
								gameState.spawnPhase = 10;
							}
						} else if (gameState.spawnPhase == 10 && isEffectDone(181, 9)) {
							nokia20.LzRecordStore.writeShort((short) 59, script, pos);
							pos += 2;
							actor.scriptPos += 2;
						}
						done = true;
						continue;
					}
					case 60: {
						Actor target;
						if ((target = findActorById((short) nokia20.LzRecordStore.toUnsignedByte(script[pos + 2]))) != null) {
							// Targets are tile centres: column 3 with 16-pixel tiles gives 3 × 16
							// + 8 = 56.
							target.destX = script[pos + 3] * halfTileWidth + halfTileWidth / 2;
							target.destY = script[pos + 4] * halfTileHeight + halfTileHeight / 2;
						}
						pos += 5;
						actor.scriptPos += 5;
						done = false;
						continue;
					}
					case 61: {
						Actor target;
						if ((target = findActorById((short) nokia20.LzRecordStore.toUnsignedByte(script[pos + 2]))) != null) {
							// destX and destY of -1 stop opcode 65 from recomputing speedX and speedY
							// from a target.
							target.destX = -1;
							target.destY = -1;
							target.speedX = script[pos + 3];
							target.speedY = script[pos + 4];
							target.ticksLeft = script[pos + 5];
							target.renderFlags |= 524288;
						}
						pos += 6;
						actor.scriptPos += 6;
						done = false;
						continue;
					}
					case 62: {
						Actor target;
						if ((target = findActorById((short) nokia20.LzRecordStore.toUnsignedByte(script[pos + 2]))) != null) {
							byte speed = script[pos + 5];
							int targetX = target.destX = script[pos + 3] * halfTileWidth + halfTileWidth / 2;
							int targetY = target.destY = script[pos + 4] * halfTileHeight + halfTileHeight / 2;
							// Frames are the larger of |dx / speed| and |dy / speed|, plus one.
							// For example, dx 36 and dy 10 at speed 4 give 9 and 2, so ticksLeft is
							// 10. A speed byte of 0 throws ArithmeticException. speedX and speedY start
							// at 0 because opcode 65 recomputes them every frame.
							int stepsX = Math.abs((targetX - target.x) / speed);
							int stepsY = Math.abs((targetY - target.y) / speed);
							target.ticksLeft = stepsX;
							if (stepsY > stepsX) {
								target.ticksLeft = stepsY;
							}
							++target.ticksLeft;
							target.speedX = 0;
							target.speedY = 0;
							target.renderFlags |= Integer.MIN_VALUE;
						}
						pos += 6;
						actor.scriptPos += 6;
						done = false;
						continue;
					}
					case 63: {
						Actor target;
						if ((target = findActorById((short) nokia20.LzRecordStore.toUnsignedByte(script[pos + 2]))) != null) {
							target.renderFlags |= 16384;
						}
						initScroll(8);
						pos += 3;
						actor.scriptPos += 3;
						done = false;
						continue;
					}
					case 64: {
						Actor target;
						if ((target = findActorById((short) nokia20.LzRecordStore.toUnsignedByte(script[pos + 2]))) != null) {
							target.renderFlags &= nokia20.LzRecordStore.invert(16384);
						}
						pos += 3;
						actor.scriptPos += 3;
						done = false;
						continue;
					}
					case 65:
					case 8065: {
						if (opcode < 8000) {
							nokia20.LzRecordStore.writeShort((short) 8065, script, pos);
						} else {
							Actor moving;
							for (int k = actorCount - 1; k >= 0; --k) {
								moving = actors[k];
								// This serves movers started by opcode 62 (sign bit of
								// renderFlags) and by opcode 69 (bit 268435456 of mutateFlags).
								// ticksLeft counts each mover's remaining frames.
								if ((moving.renderFlags & Integer.MIN_VALUE) != 0 || (moving.mutateFlags & 268435456) != 0) {
									--moving.ticksLeft;
									// On the last frame x and y snap to the stored target centre, so rounding in the
									// per-frame steps cannot leave the mover off target. The first
									// mover reaching zero restores the opcode and advances the
									// script by 2; others ending in the same frame do not again.
									if (moving.ticksLeft <= 0) {
										moving.x = moving.destX;
										moving.y = moving.destY;
										moving.renderFlags &= nokia20.LzRecordStore.invert(Integer.MIN_VALUE);
										moving.mutateFlags &= nokia20.LzRecordStore.invert(268435456);
										if (nokia20.LzRecordStore.readShort(script, pos) == 8065) {
											nokia20.LzRecordStore.writeShort((short) 65, script, pos);
											pos += 2;
											actor.scriptPos += 2;
										}
									} else {
										// This is the arc step. Velocities are in eighths of a
										// pixel, so a speedX of 24 moves 3 pixels a frame. speedY
										// grows by accelY every frame, which bends the vertical
										// path.
										if ((moving.mutateFlags & 268435456) != 0) {
											moving.speedX += moving.accelX;
											moving.speedY = (byte) (moving.speedY + moving.accelY);
											moving.x += moving.speedX >> 3;
											moving.y += moving.speedY >> 3;
										} else {
											// A negative destX or destY, as opcode 61 sets,
											// keeps the stored speedX and speedY instead of recomputing
											// them from a target.
											if (moving.destX >= 0 && moving.destY >= 0) {
												// The linear step is recomputed each frame from the
												// remaining distance over the remaining frames, so
												// errors do not build up: 36 pixels over 10 frames
												// gives 3. Multiplying and then dividing by 1000
												// yields the same truncated quotient as a plain
												// division. The cast to byte wraps any step outside
												// -128..127.
												moving.speedX = (byte) ((moving.destX - moving.x) * 1000 / moving.ticksLeft / 1000);
												moving.speedY = (byte) ((moving.destY - moving.y) * 1000 / moving.ticksLeft / 1000);
											}
											// Facing follows the x step. A leftward step gives
											// facing 0 and direction 2; any other step gives 1
											// and direction 3.
											if (moving.speedX < 0) {
												moving.facing = 0;
											} else {
												moving.facing = 1;
											}
											nudgeActor(moving, moving.speedX, moving.speedY);
											moving.renderFlags |= Integer.MIN_VALUE;
											moving.currentAction.sequence = 2 + (moving.facing & 1);
										}
										actionRunner.runActionsSimple(moving.currentAction);
									}
								}
							}
						}
						done = true;
						continue;
					}
					case 66: {
						Actor target;
						if ((target = findActorById((short) nokia20.LzRecordStore.toUnsignedByte(script[pos + 2]))) != null) {
							// This clears bit 32768, which opcode 95 checks before carrying an
							// actor.
							target.renderFlags &= nokia20.LzRecordStore.invert(32768);
						}
						pos += 3;
						actor.scriptPos += 3;
						done = false;
						continue;
					}
					case 67: {
						Actor target;
						if ((target = findActorById((short) nokia20.LzRecordStore.toUnsignedByte(script[pos + 2]))) != null) {
							target.renderFlags |= 32768;
						}
						pos += 3;
						actor.scriptPos += 3;
						done = false;
						continue;
					}
					case 68: {
						Actor target;
						if ((target = findActorById((short) nokia20.LzRecordStore.toUnsignedByte(script[pos + 2]))) != null && target.currentAction != null) {
							// This keeps the direction pair and takes the side from facing:
							// direction 5 with facing 0 becomes 4.
							target.currentAction.sequence = target.currentAction.sequence / 2 * 2 + (target.facing & 1);
							actionRunner.runActionsSimple(target.currentAction);
						}
						pos += 4;
						actor.scriptPos += 4;
						done = false;
						continue;
					}
					case 69: {
						Actor target;
						if ((target = findActorById((short) nokia20.LzRecordStore.toUnsignedByte(script[pos + 2]))) != null) {
							byte speed = script[pos + 5];
							int targetX = target.destX = script[pos + 3] * halfTileWidth + halfTileWidth / 2;
							int targetY = target.destY = script[pos + 4] * halfTileHeight + halfTileHeight / 2;
							target.groundY = target.y;
							// Frames are |dx / speed| + 1, and the x step is dx / frames in
							// eighths of a pixel. A speed byte of 0 throws ArithmeticException. So
							// does |dx| below speed, because frames is then 1 and frames / 2 is 0.
							int stepsX = Math.abs((targetX - target.x) / speed);
							int stepY = (targetY - target.y) / speed;
							target.ticksLeft = stepsX;
							++target.ticksLeft;
							target.speedX = (byte) ((targetX - target.x) / target.ticksLeft << 3);
							// speedY starts at -120, and on level ground accelY cancels it
							// halfway. For example, dx 40 at speed 4 gives 11 frames, an x step of
							// 24 (3 pixels), and accelY 120 / 5 = 24, so the upward speed is
							// gone after 5 frames. A higher target (negative stepY) adds stepY × 8
							// to the starting speed. speedY is a byte, so the sum must stay at or
							// above -128.
							target.speedY = -120;
							if (stepY < 0) {
								target.speedY = (byte) (target.speedY + (stepY << 3));
							}
							// accelX is the per-frame change of the x step; 0 keeps the horizontal
							// speed constant.
							target.accelX = 0;
							target.accelY = (short) (120 / (target.ticksLeft / 2) + ((stepY / (target.ticksLeft / 2)) << 3));
							target.mutateFlags |= 268435456;
						}
						pos += 6;
						actor.scriptPos += 6;
						done = false;
						continue;
					}
					case 70: {
						Actor target;
						if ((target = findActorById((short) nokia20.LzRecordStore.toUnsignedByte(script[pos + 2]))) != null) {
							if (script[pos + 3] == 0) {
								// Bits 16 to 19 of statusFlags hold a 4-bit field. A byte of 3
								// stores 0x30000, 0 clears the field, and higher bits of the byte
								// are dropped.
								target.statusFlags &= nokia20.LzRecordStore.invert(983040);
							} else {
								target.statusFlags &= nokia20.LzRecordStore.invert(983040);
								target.statusFlags |= script[pos + 3] << 16 & 983040;
							}
						}
						pos += 4;
						actor.scriptPos += 4;
						done = false;
						continue;
					}
					case 71: {
						updateCameraScroll(script[pos + 2], script[pos + 3]);
						pos += 4;
						actor.scriptPos += 4;
						done = false;
						continue;
					}
					case 72: {
						spawnSparks(null, script[pos + 2], script[pos + 3]);
						pos += 4;
						actor.scriptPos += 4;
						done = false;
						continue;
					}
					case 75: {
						setScrollBounds(nokia20.LzRecordStore.toUnsignedByte(script[pos + 2]) * camera.tileWidth, camera.boundMinY, nokia20.LzRecordStore.toUnsignedByte(script[pos + 3]) * camera.tileWidth, camera.mapHeightPx);
						pos += 4;
						actor.scriptPos += 4;
						done = false;
						continue;
					}
					case 81: {
						gameState.killTalkCount = nokia20.LzRecordStore.toUnsignedByte(script[pos + 2]);
						gameState.killTalkId = nokia20.LzRecordStore.toUnsignedByte(script[pos + 3]);
						pos += 4;
						actor.scriptPos += 4;
						done = false;
						continue;
					}
					case 82: {
						cooldown = nokia20.LzRecordStore.readShort(script, pos + 2);
						pos += 4;
						actor.scriptPos += 4;
						done = false;
						continue;
					}
					case 83: {
						gameState.talkTimer = nokia20.LzRecordStore.readShort(script, pos + 2);
						gameState.timerTalkId = nokia20.LzRecordStore.toUnsignedByte(script[pos + 4]);
						pos += 5;
						actor.scriptPos += 5;
						done = false;
						continue;
					}
					case 84: {
						gameState.watchActorId = nokia20.LzRecordStore.toUnsignedByte(script[pos + 2]);
						gameState.watchTalkId = nokia20.LzRecordStore.toUnsignedByte(script[pos + 3]);
						pos += 4;
						actor.scriptPos += 4;
						done = false;
						continue;
					}
					case 91: {
						int column = nokia20.LzRecordStore.toUnsignedByte(script[pos + 2]);
						int row = nokia20.LzRecordStore.toUnsignedByte(script[pos + 3]);
						int length = nokia20.LzRecordStore.toUnsignedByte(script[pos + 4]);
						for (int k = column; k < column + length; ++k) {
							firstMap.setAttribute(k, row, script[pos + 5]);
						}
						pos += 6;
						actor.scriptPos += 6;
						done = false;
						continue;
					}
					case 92: {
						int column = nokia20.LzRecordStore.toUnsignedByte(script[pos + 2]);
						int row = nokia20.LzRecordStore.toUnsignedByte(script[pos + 3]);
						int length = nokia20.LzRecordStore.toUnsignedByte(script[pos + 4]);
						for (int k = row; k < row + length; ++k) {
							firstMap.setAttribute(column, k, script[pos + 5]);
						}
						pos += 6;
						actor.scriptPos += 6;
						done = false;
						continue;
					}
					case 95:
					case 8095: {
						// A first pass stores the box and the motion in gameState and rewrites the
						// opcode to 8095. Because done stays false, the loop rereads this same
						// position at once, so the first frame of movement happens in the same
						// call. Each later call spends one of the boxFrames frames. When the count
						// drops below zero the opcode is restored and the whole 9-byte command is
						// skipped.
						if (opcode > 8000) {
							--gameState.boxFrames;
							if (gameState.boxFrames < 0) {
								gameState.boxFrames = 0;
								nokia20.LzRecordStore.writeShort((short) 95, script, pos);
								pos += 9;
								actor.scriptPos += 9;
								done = true;
								continue;
							}

							// The box is inclusive on all four sides and given in pixels. Bytes 2
							// to 5 are tile units: with 16-pixel tiles, bytes 3, 2, 4 and 2 give
							// left 48, top 32, right 112 and bottom 64.
							int left = gameState.boxLeft;
							int top = gameState.boxTop;
							int right = gameState.boxLeft + gameState.boxWidth;
							int bottom = gameState.boxTop + gameState.boxHeight;
							// actor is reused as the loop variable, so after this loop it no
							// longer names the script's actor. This branch therefore ends without
							// touching actor.scriptPos.
							for (int remaining = actorCount; remaining > 0; --remaining) {
								actor = actors[actorCount - remaining];
								// Actors with bit 32768 (the bit opcodes 66 and 67 toggle) or bit
								// 8192 are left in place, and so are actors with none of the bits
								// in 95.
								if ((actor.renderFlags & 40960) == 0 && (actor.renderFlags & 95) != 0
										&& actor.x >= left && actor.y >= top
										&& actor.x <= right && actor.y <= bottom) {
									actor.x += gameState.boxStepX;
									actor.y += gameState.boxStepY;
								}
							}

							// The box moves by the same per-frame step as the actors it carries.
							// An actor moved once therefore stays inside the box and is moved
							// again next frame.
							gameState.boxLeft += gameState.boxStepX;
							gameState.boxTop += gameState.boxStepY;
							done = true;
							continue;
						}

						gameState.boxLeft = nokia20.LzRecordStore.toUnsignedByte(script[pos + 2]) * halfTileWidth;
						gameState.boxTop = nokia20.LzRecordStore.toUnsignedByte(script[pos + 3]) * halfTileHeight;
						gameState.boxWidth = nokia20.LzRecordStore.toUnsignedByte(script[pos + 4]) * halfTileWidth;
						gameState.boxHeight = nokia20.LzRecordStore.toUnsignedByte(script[pos + 5]) * halfTileHeight;
						gameState.boxStepX = script[pos + 6];
						gameState.boxStepY = script[pos + 7];
						gameState.boxFrames = script[pos + 8];
						nokia20.LzRecordStore.writeShort((short) 8095, script, pos);
						done = false;
						continue;
					}
					case 111: {
						int index = spawnItemDrop(actor, nokia20.LzRecordStore.toUnsignedByte(script[pos + 2]), actor.x, actor.y);
						Actor spark;
						spark = actors[index];
						// Each random step is made nonzero, doubled and clamped, so speedX ends
						// within -8..8 and speedY within -6..6, never zero. The lifetime is
						// randomBelow(5) plus 5 frames, and the sign bit hands the spark to opcode
						// 112.
						if ((spark.speedX = randomModulo(5)) == 0) {
							++spark.speedX;
						}
						spark.speedX <<= 1;
						if (spark.speedX < 0) {
							if (spark.speedX < -8) {
								spark.speedX = -8;
							}
						} else if (spark.speedX > 8) {
							spark.speedX = 8;
						}
						spark.speedY = randomModulo(5);
						if (spark.speedY == 0) {
							++spark.speedY;
						}
						spark.speedY <<= 1;
						if (spark.speedY < 0) {
							if (spark.speedY < -6) {
								spark.speedY = -6;
							}
						} else if (spark.speedY > 6) {
							spark.speedY = 6;
						}
						spark.ticksLeft = randomBelow(5) + 5;
						spark.renderFlags |= Integer.MIN_VALUE;
						pos += 3;
						actor.scriptPos += 3;
						done = false;
						continue;
					}
					case 112: {
						int active = 0;
						// This steps every actor holding the sign bit, not only sparks, and clears
						// the bit when its frames run out. The script waits until no such actor
						// remains.
						for (int k = actorCount - 1; k >= 0; --k) {
							Actor moving;
							if (((moving = actors[k]).renderFlags & Integer.MIN_VALUE) != 0) {
								--moving.ticksLeft;
								if (moving.ticksLeft > 0) {
									++active;
									nudgeActor(moving, moving.speedX, moving.speedY);
								} else {
									moving.renderFlags &= nokia20.LzRecordStore.invert(Integer.MIN_VALUE);
								}
							}
						}
						if (active == 0) {
							pos += 2;
							actor.scriptPos += 2;
						}
						done = true;
						continue;
					}
					case 120: {
						Actor target;
						if ((target = findActorById((short) nokia20.LzRecordStore.toUnsignedByte(script[pos + 2]))) != null) {
							if (script[pos + 3] == 0) {
								// -513 is the complement of 512, so only that bit is cleared.
								target.statusFlags &= -513;
							} else {
								target.statusFlags |= 512;
							}
						}
						pos += 4;
						actor.scriptPos += 4;
						continue;
					}
					case 121: {
						Actor target;
						if ((target = findActorById((short) nokia20.LzRecordStore.toUnsignedByte(script[pos + 2]))) != null) {
							if (script[pos + 3] == 0) {
								// -2 is the complement of 1.
								target.mutateFlags &= -2;
							} else {
								target.mutateFlags |= 1;
							}
						}
						pos += 4;
						actor.scriptPos += 4;
						continue;
					}
					case 130: {
						if (script[pos + 2] == 0) {
							initScroll(8);
						} else {
							initScroll(1);
						}
						pos += 3;
						actor.scriptPos += 3;
						continue;
					}
					case 131: {
						gameState.boss = null;
						// A zero byte leaves boss null and menuColumn unchanged. Otherwise
						// boss is the first actor with mutateFlags bit 2, or null if there
						// is none.
						if (script[pos + 2] != 0) {
							for (int k = 0; k < actorCount; ++k) {
								if ((actors[k].mutateFlags & 2) != 0) {
									gameState.boss = actors[k];
									break;
								}
							}
							gameState.menuColumn = script[pos + 2];
						}
						pos += 3;
						actor.scriptPos += 3;
						continue;
					}
					case 132: {
						if (script[pos + 2] == 0) {
							// -33 is the complement of 32.
							gameState.player.mutateFlags &= -33;
						} else {
							gameState.player.mutateFlags |= 32;
						}
						pos += 3;
						actor.scriptPos += 3;
						continue;
					}
					// End of script
					case 32767: {
						// Resetting scriptPos to 0 makes the next run start over from scriptStart.
						actor.scriptPos = 0;
						actor.renderFlags &= nokia20.LzRecordStore.invert(268435456);
						gameState.player.renderFlags &= nokia20.LzRecordStore.invert(268435456);
						startCameraFollow(gameState.player, 1);
						initScroll(1);
						if (gameState.scrollLevel == 0) {
							firstMap.restoreBounds();
						}
						releaseTalkActor(actor.talkId);
						return true;
					}
					default:
						break;
				}
				// Only break reaches here: opcodes 32 and 39 and any unknown opcode are taken as
				// 2-byte commands that advance and yield.
				pos += 2;
				actor.scriptPos += 2;
				done = true;
			}
			return false;
		}
	}

	private void saveBestRecords() {
		byte[] data = new byte[2048];
		recordStore.openStoreWithData(chartName, data, data.length);
		int offset = 0;
		for (int n = 0; n < bestRecord.length; n++) {
			LzRecordStore.writeInt(bestRecord[n], data, offset);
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
			recordStore.openStoreWithData("end_61", data, data.length);
			int offset = 0;
			for (int n = 0; n < endingFlags.length; n++) {
				data[offset] = endingFlags[n];
				offset++;
			}
			boolean allSeen = true;
			// Only endings 1 to 5 count toward flag 206; entry 0 is ignored. The flag is set
			// before the record is written, so it is set even if the write is skipped.
			for (int n = 1; n < 6; n++) {
				if (endingFlags[n] <= 0) {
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
	 * Writes the hero and currentLevel (the scene) to store "save_66_" + slot. Any exception is discarded, and
	 * the caller gets no sign of failure.
	 */
	private void saveSlot(int slot) {
		if (slot >= saveSlots.length) {
			return;
		}
		// The records store is written first, and only when updateRecords() is non-negative. A
		// slot index at or past saveSlots.length writes nothing at all.
		if (updateRecords() >= 0) {
			saveBestRecords();
		}
		try {
			byte[] data = new byte[4096];
			recordStore.openStoreWithData("save_66_" + slot, data, data.length);
			int offset = 0;
			// Header fields go to fixed positions while offset counts along beside them, reaching
			// 64 after unit.state where the inventory starts. A change to any header field must
			// keep the two in step.
			LzRecordStore.writeInt(0, data, 0);
			offset += 4;
			LzRecordStore.writeInt(currentLevel, data, 4);
			offset += 4;
			data[8] = (byte) gameState.faceId;
			offset++;
			data[9] = gameState.level;
			offset++;
			data[10] = gameState.rank;
			offset++;
			data[11] = gameState.troopType;
			offset++;
			data[12] = gameState.formation;
			offset++;
			data[13] = gameState.title;
			offset++;
			LzRecordStore.writeInt(gameState.exp, data, 14);
			offset += 4;
			LzRecordStore.writeInt(gameState.soldiers, data, 18);
			offset += 4;
			LzRecordStore.writeInt(gameState.savedPower, data, 22);
			offset += 4;
			// pendingScore is banked into the saved money.
			gameState.coins += gameState.pendingScore;
			// This changes the live hero before anything is written, and the change stays even if
			// the record ends up too long to store.
			gameState.pendingScore = 0;
			LzRecordStore.writeInt(gameState.coins, data, 26);
			offset += 4;
			LzRecordStore.writeShort(gameState.weapon, data, 30);
			offset += 2;
			data[32] = gameState.weaponLevel;
			offset++;
			LzRecordStore.writeShort((short) gameState.boxHeight, data, 33);
			offset += 2;
			data[35] = gameState.armorLevel;
			offset++;
			LzRecordStore.writeShort(gameState.horse, data, 36);
			offset += 2;
			data[38] = gameState.horseLevel;
			offset++;
			LzRecordStore.writeShort(gameState.accessory, data, 39);
			offset += 2;
			LzRecordStore.writeShort(gameState.player.health, data, 41);
			offset += 2;
			LzRecordStore.writeShort(gameState.player.maxHealth, data, 43);
			offset += 2;
			LzRecordStore.writeShort(gameState.player.attackStat, data, 45);
			offset += 2;
			LzRecordStore.writeShort(gameState.player.defenseStat, data, 47);
			offset += 2;
			data[49] = gameState.player.walkSpeed;
			offset++;
			LzRecordStore.writeInt(gameState.player.statusFlags, data, 50);
			offset += 4;
			LzRecordStore.writeShort(gameState.player.charge, data, 54);
			offset += 2;
			LzRecordStore.writeShort(gameState.player.maxCharge, data, 56);
			offset += 2;
			data[58] = gameState.player.skill;
			offset++;
			data[59] = gameState.player.luck;
			offset++;
			LzRecordStore.writeInt(gameState.player.weaponId, data, 60);
			offset += 4;
			// The inventory is 99 rows of 4 ints, always 1,584 bytes, filling bytes 64 to 1647.
			for (int row = 0; row < 99; row++) {
				for (int col = 0; col < 4; col++) {
					LzRecordStore.writeInt(gameState.inventory[row][col], data, offset);
					offset += 4;
				}
			}
			data[offset] = gameState.inventoryCount;
			offset++;
			LzRecordStore.writeInt(gameState.mainEquipRow, data, offset);
			offset += 4;
			LzRecordStore.writeInt(gameState.mainEquipId, data, offset);
			offset += 4;
			for (int n = 0; n < 5; n++) {
				LzRecordStore.writeInt(gameState.sideEquipRows[n], data, offset);
				offset += 4;
				LzRecordStore.writeInt(gameState.sideEquipIds[n], data, offset);
				offset += 4;
			}
			for (int n = 0; n < 4; n++) {
				LzRecordStore.writeInt(gameState.partyRows[n], data, offset);
				offset += 4;
				LzRecordStore.writeInt(gameState.partyIds[n], data, offset);
				offset += 4;
			}
			for (int n = 0; n < gameState.storyFlags.length; n++) {
				data[offset] = gameState.storyFlags[n];
				offset++;
			}
			for (int n = 0; n < gameState.lootIds.length; n++) {
				LzRecordStore.writeInt(gameState.lootIds[n], data, offset);
				offset += 4;
			}
			data[offset] = gameState.lootCount;
			offset++;
			LzRecordStore.writeInt(gameState.casing, data, offset);
			offset += 4;
			LzRecordStore.writeInt(gameState.maxCombo, data, offset);
			offset += 4;
			for (int n = 0; n < flagBits.length; n++) {
				data[offset] = flagBits[n];
				offset++;
			}
			LzRecordStore.writeInt(gameState.battleCount, data, offset);
			offset += 4;
			data[offset] = gameState.difficulty;
			offset++;
			data[offset] = gameState.mode;
			offset++;
			LzRecordStore.writeInt(gameState.score, data, offset);
			offset += 4;
			LzRecordStore.writeInt(gameState.totalKills, data, offset);
			offset += 4;
			LzRecordStore.writeInt(gameState.questIndex, data, offset);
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
		recordStore.openStoreWithData("nick", data, data.length);
		LzRecordStore.writeRecordString(nickname);
		LzRecordStore.closeStore();
	}

	/**
	 * Runs one step of the save/load slot screen. It returns true only on the update that leaves
	 * it, after gameState has been changed, and returns false without doing anything when gameState is
	 * null.
	 */
	private boolean updateSlotScreen() {
		if (gameState == null) {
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
				slotOffsetX[0] = -ScreenHelper.screenWidth;
				slotOffsetX[1] = -ScreenHelper.screenWidth - 64;
				slotOffsetX[2] = -ScreenHelper.screenWidth - 96;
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
				if (recordStore.isAutoRepeat(61, 1) || recordStore.isAutoRepeat(116, 1) || recordStore.isJustPressed(113)) {
					confirmChoice = 0;
				}
				if (recordStore.isAutoRepeat(60, 1) || recordStore.isAutoRepeat(118, 1)) {
					confirmChoice = 1;
				}
				// Codes 57 and 115 are checked before the confirm codes. They win when both are
				// down and always leave with cancelled set.
				if (!recordStore.isJustPressed(57) && !recordStore.isJustPressed(115)) {
					if (!recordStore.isJustPressed(58) && !recordStore.isJustPressed(59) && !recordStore.isJustPressed(113) && !recordStore.isJustPressed(117)) {
						break;
					}
					if (confirmChoice == 0) {
						slotOffsetX[0] = -ScreenHelper.screenWidth;
						slotOffsetX[1] = -ScreenHelper.screenWidth - 64;
						slotOffsetX[2] = -ScreenHelper.screenWidth - 96;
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
					if (recordStore.isAutoRepeat(63, 2) || recordStore.isAutoRepeat(114, 2)) {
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
					if (recordStore.isAutoRepeat(62, 2) || recordStore.isAutoRepeat(120, 2)) {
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
					if (!recordStore.isJustPressed(57) && !recordStore.isJustPressed(115)) {
						if (!recordStore.isJustPressed(58) && !recordStore.isJustPressed(59) && !recordStore.isJustPressed(113) && !recordStore.isJustPressed(117)) {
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
					FramePacer.startDelay(1500);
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
				if (!FramePacer.isDelayRunning()) {
					slotState = 80;
				}
				break;
			case 80:
				slotState = 100;
				break;
			case 100:
				if (saveMode) {
					screenTransition.setMode(13);
					mainState = 30;
				} else if (confirmChoice == 0 && slotStatus[slotCursor] != 0) {
					General slot = saveSlots[slotCursor];
					// The loaded slot carries no unit. With gameState.player null, setScrollBounds skips its
					// clamping.
					gameState.player = null;
					gameState.sceneId = slot.sceneId;
					gameState.faceId = slot.faceId;
					gameState.level = slot.level;
					gameState.rank = slot.rank;
					gameState.troopType = slot.troopType;
					gameState.title = slot.title;
					gameState.savedHp = slot.savedHp;
					gameState.savedMaxHp = slot.savedMaxHp;
					gameState.savedDefense = slot.savedDefense;
					gameState.savedStatusFlags = slot.savedStatusFlags;
					gameState.savedSpeed = slot.savedSpeed;
					gameState.savedAttack = slot.savedAttack;
					gameState.savedSkill = slot.savedSkill;
					gameState.savedLuck = slot.savedLuck;
					gameState.savedMaxPower = slot.savedMaxPower;
					gameState.savedWeaponId = slot.savedWeaponId;
					gameState.savedPower = slot.savedPower;
					gameState.questIndex = slot.questIndex;
					gameState.battleCount = slot.battleCount;
					gameState.exp = slot.exp;
					gameState.soldiers = slot.soldiers;
					gameState.coins = slot.money;
					gameState.salary = slot.salary;
					gameState.weapon = slot.weapon;
					gameState.weaponLevel = slot.weaponLevel;
					gameState.boxHeight = slot.boxHeight;
					gameState.armorLevel = slot.armorLevel;
					gameState.horse = slot.horse;
					gameState.horseLevel = slot.horseLevel;
					gameState.accessory = slot.accessory;
					for (int row = 0; row < 99; row++) {
						for (int col = 0; col < 4; col++) {
							gameState.inventory[row][col] = slot.inventory[row][col];
						}
					}
					gameState.inventoryCount = slot.inventoryCount;
					gameState.mainEquipRow = slot.mainEquipRow;
					gameState.mainEquipId = slot.mainEquipId;
					for (int n = 0; n < 5; n++) {
						gameState.sideEquipRows[n] = slot.sideEquipRows[n];
						gameState.sideEquipIds[n] = slot.sideEquipIds[n];
					}
					for (int n = 0; n < 4; n++) {
						gameState.partyRows[n] = slot.partyRows[n];
						gameState.partyIds[n] = slot.partyIds[n];
					}
					gameState.difficulty = slot.difficulty;
					gameState.mode = slot.mode;
					gameState.score = slot.score;
					gameState.totalKills = slot.totalKills;
					// The bound is the hero's array length, so slot.storyFlags must be at least as
					// long.
					for (int n = 0; n < gameState.storyFlags.length; n++) {
						gameState.storyFlags[n] = slot.storyFlags[n];
					}
					screenTransition.setMode(13);
					mainState = 30;
					// currentLevel is taken from the slot, not kept from the running game.
					currentLevel = slot.sceneId;
				} else if (returnState == 10) {
					clearAllEffects();
					clearAttachments();
					soundPlayer.play(0, 0);
					openMenu(1, true);
					mainState = returnState;
				} else {
					soundPlayer.play(11, 0);
					mainState = returnState;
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
			graphics.drawImage(image, (ScreenHelper.screenWidth - image.getWidth()) / 2, 5);
			int boxX = (ScreenHelper.screenWidth - 96) / 2;
			int boxY = (ScreenHelper.screenHeight - 72) / 2;
			MessageBox.drawFrame(boxX, boxY, 8, 6, 0, 16);
			Image prompt = sprites.getImage(153);
			graphics.drawImage(prompt, boxX + 14, boxY + 7);
			if (confirmChoice == 0) {
				sprites.drawFrame(2, 23, boxX + 18, boxY + 43, 0);
			} else {
				SpriteCache.setColorAdjust(50, 50, 50);
				sprites.drawFrame(2, 23, boxX + 18, boxY + 43, 0, 4, 0);
			}
			if (confirmChoice == 1) {
				sprites.drawFrame(2, 24, boxX + 64, boxY + 43, 0);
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
		graphics.drawImage(image, (ScreenHelper.screenWidth - image.getWidth()) / 2, 5);
		if (slotState >= 30 && slotState < 80) {
			for (int slot = slotScroll; slot < slotScroll + 3; slot++) {
				General entry = saveSlots[slot];
				// The shift binds after the subtraction, so this is (width - 168) / 2. On a
				// 176x208 screen the rows land at x = 4 and y = 41, 93 and 145 before slide
				// offsets.
				int x = slotOffsetX[slot - slotScroll] + (ScreenHelper.screenWidth - 168 >> 1);
				int y = slotOffsetY[slot - slotScroll] + (ScreenHelper.screenHeight - 186 >> 1) + (slot - slotScroll) * 52 + 30;
				if (slotCursor == slot) {
					x -= 2;
				}
				MessageBox.drawFrame(x, y, 14, 4, 2);
				drawNumberAt(x, y, slot + 1, 6);
				if (slotCursor == slot) {
					drawTimerIcon(x - 2, y - 3);
				}
				if (slotStatus[slot] == 0) {
					sprites.drawFrame(2, 28, x + 54, y + 16, 0);
				} else {
					Image face = sprites.getImage(5);
					graphics.drawImage(face, x + 22, y + 16);
					sprites.drawFrame(2, 6, x + 49, y + 8, 0);
					sprites.drawFrame(2, 12, x + 72, y + 26, 0);
					drawNumberRaw(x + 68, y + 27, entry.level, 0, 2);
					sprites.drawFrame(5, 10, x + 100, y + 26, 0);
					sprites.drawFrame(5, 11, x + 140, y + 26, 0);
					drawNumberRaw(x + 139, y + 26, entry.sceneId, 0, 2);
				}
			}
			if (slotScroll > 0) {
				// Up and down arrows appear only when more slots lie above or below the three
				// shown.
				drawScrollArrow(ScreenHelper.screenWidth - 21 >> 1, 36, 0);
			}
			if (slotScroll < 3) {
				drawScrollArrow(ScreenHelper.screenWidth - 21 >> 1, ScreenHelper.screenHeight - 16, 1);
			}
		}
		if (slotState == 40) {
			int boxX = (ScreenHelper.screenWidth - 96) / 2;
			int boxY = (ScreenHelper.screenHeight - 72) / 2;
			MessageBox.drawFrame(boxX, boxY, 8, 6, 0, 16);
			Image prompt = sprites.getImage(153);
			graphics.drawImage(prompt, boxX + 14, boxY + 7);
			if (confirmChoice == 0) {
				sprites.drawFrame(2, 23, boxX + 18, boxY + 43, 0);
			} else {
				SpriteCache.setColorAdjust(50, 50, 50);
				sprites.drawFrame(2, 23, boxX + 18, boxY + 43, 0, 4, 0);
			}
			if (confirmChoice == 1) {
				sprites.drawFrame(2, 24, boxX + 64, boxY + 43, 0);
			} else {
				SpriteCache.setColorAdjust(50, 50, 50);
				sprites.drawFrame(2, 24, boxX + 64, boxY + 43, 0, 4, 0);
			}
		}
		if (slotState >= 50 && slotState < 60) {
			int boxX = ScreenHelper.screenWidth - 144 >> 1;
			int boxY = ScreenHelper.screenHeight - 36 >> 1;
			MessageBox.drawFrame(boxX, boxY, 12, 3, 0);
			graphics.drawOutlinedString("\u8cc7\u6599\u5132\u5b58\u4e2d...", ScreenHelper.screenWidth - graphics.stringWidth("\u8cc7\u6599\u5132\u5b58\u4e2d...") >> 1,
					boxY + (36 - graphics.fontHeight >> 1), ScreenHelper.rgb(255, 0, 0), 0);
		}
		// Outside save mode, states below 20 show the second message box while slots are read.
		if (slotState < 20 && !saveMode) {
			int boxX = ScreenHelper.screenWidth - 144 >> 1;
			int boxY = ScreenHelper.screenHeight - 36 >> 1;
			MessageBox.drawFrame(boxX, boxY, 12, 3, 0);
			graphics.drawOutlinedString("\u8cc7\u6599\u8b80\u53d6\u4e2d...", ScreenHelper.screenWidth - graphics.stringWidth("\u8cc7\u6599\u8b80\u53d6\u4e2d...") >> 1,
					boxY + (36 - graphics.fontHeight >> 1), ScreenHelper.rgb(255, 0, 0), 0);
		}
	}

	/**
	 * Mode 1 sets up a scroll from the current camera. Any other mode moves the camera to the
	 * target at once.
	 */
	private void startCameraMove(int targetX, int targetY, int speed, int mode) {
		followTarget = null;
		cameraMoveMode = mode;
		followSpeed = speed;
		cameraSteps = -1;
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
			cameraStepX = speed;
		} else {
			cameraStepX = -speed;
		}
		if (cameraStartY < cameraTargetY) {
			cameraStepY = speed;
			return;
		}
		cameraStepY = -speed;
	}

	private void startCameraFollow(Actor target, int mode) {
		followTarget = target;
		cameraMoveMode = mode;
		followSpeed = target.walkSpeed;
		cameraSteps = -1;
		cameraStartX = cameraX;
		cameraStartY = cameraY;
		if (mode == 1) {
			cameraTargetX = target.x;
			cameraTargetY = target.y - 27;
		} else {
			cameraX = cameraTargetX = target.x;
			cameraY = cameraTargetY = target.y - 27;
		}
		if (cameraStartX - cameraTargetX <= 0) {
			// Per-axis speed is a quarter tile, for example 6 px for a 24 px tile.
			cameraStepX = halfTileWidth >> 2;
		} else {
			cameraStepX = -(halfTileWidth >> 2);
		}
		if (cameraStartY < cameraTargetY) {
			cameraStepY = halfTileHeight >> 2;
			return;
		}
		cameraStepY = -(halfTileHeight >> 2);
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

	private static void setScrollBounds(int x, int y, int width, int height) {
		firstMap.setBounds(x, y, width, height);
		camera.setBounds(x, y, width, height);
		Actor unit;
		if ((unit = gameState.player) == null) {
			return;
		}
		// Keep the hero's unit inside the visible area.
		if (unit.x < camera.boundLeft) {
			unit.x = camera.boundLeft;
		}
		// Maximum bounds are inclusive, so the hero's unit ends up in [minX, maxX] and [minY,
		// maxY].
		if (unit.x >= camera.boundRight) {
			unit.x = camera.boundRight;
		}
		if (unit.y < camera.boundTop) {
			unit.y = camera.boundTop;
		}
		if (unit.y >= camera.boundBottom) {
			unit.y = camera.boundBottom;
		}
	}

	private void clearAttachments() {
		// attachments must hold at least 128 entries.
		for (int n = 127; n >= 0; n--) {
			attachments[n] = null;
		}
	}

	private void updateAttachments() {
		for (int n = 127; n >= 0; n--) {
			Route route;
			if ((route = attachments[n]) != null && route.timer > 0) {
				route.timer--;
			}
		}
		// Decrement comes first, so a route with timer 1 is dropped on this same call, and one
		// added with timer 0 is dropped on its first update.
		for (int n = 0; n < 128; n++) {
			if (attachments[n] != null && attachments[n].timer <= 0) {
				attachments[n].snapshot = null;
				attachments[n] = null;
			}
		}
	}

	public final void showNotify() {
		paused = false;
		recordStore.clear();
		// Music resumes only for state 10 (track 0) or states 20 and up (track 11), matching the
		// tracks state 100 picks when leaving the slot screen.
		if (mainState == 10) {
			soundPlayer.play(0, 0);
			return;
		}
		if (mainState >= 20) {
			soundPlayer.play(11, 0);
		}
	}

	/**
	 * Ids in [TileMap.tileOffset, 1000) are pak images drawn whole, ids above 1000 are frames of
	 * sheet id - 1000, and the rest are plain images.
	 */
	private void drawSprite(Item item, int spriteX, int spriteY, int tintFlags, int tintId) {
		if (item == null) { return; }
		if (item.imageId >= TileMap.tileOffset && item.imageId < 1000) {
			Image loadPakImage = TileMap.loadPakImage(1, item.imageId);
			if (loadPakImage != null) {
				graphics.drawRegion(loadPakImage, 0, 0, loadPakImage.getWidth(), loadPakImage.getHeight(), item.offsetX + spriteX, item.offsetY + spriteY, item.drawTransform);
			}
			return;
		}
		drawAttachments(item, 0, 0);
		// The chained item is drawn first, behind this one, offset by its own attachX and
		// attachY.
		if (item.next != null) { drawSprite(item.next, spriteX + item.next.attachX, spriteY + item.next.attachY, tintFlags, tintId); }
		int adjustR = 0;
		int adjustG = 0;
		int adjustB = 0;
		// Flag bits 1 and 4 take an RGB adjust from tintTable row tintId - 1. A zero tintId clears all
		// flags instead.
		if ((tintFlags & 5) != 0) {
			if (tintId == 0) {
				tintFlags = 0;
			} else {
				adjustR = tintTable[tintId - 1][0];
				adjustG = tintTable[tintId - 1][1];
				adjustB = tintTable[tintId - 1][2];
			}
		}
		// Called even when no adjust is wanted, so zeros reset any adjust left by an earlier
		// sprite.
		SpriteCache.setColorAdjust(adjustR, adjustG, adjustB);
		// Bits 2 and 8 use GameData.colorTable[tintId] as the colour map.
		if ((tintFlags & 10) != 0) {
			if (tintId == 0) {
				tintFlags = 0;
			} else {
				SpriteCache.setColorMap(GameData.colorTable[tintId]);
			}
		}
		// An id of exactly 1000 falls through to the plain image path.
		if (item.imageId > 1000) {
			sprites.drawFrame(item.imageId - 1000, item.cell, spriteX + item.offsetX, spriteY + item.offsetY, item.drawTransform, tintFlags, tintId);
			return;
		}
		sprites.drawImage(item.imageId, item.cell, item.cellWidth, item.cellHeight, spriteX + item.offsetX, spriteY + item.offsetY, item.drawTransform, tintFlags);
	}

	private void drawSpriteAt(Item item, int spriteX, int spriteY) {
		drawSprite(item, spriteX, spriteY, 0, 0);
	}

	private void drawPowerBar(int gaugeValue, int gaugeMax, int baseWidth, int widthCap, int barLeft, int barTop) {
		// The bar widens 2 px per full 100 of the maximum: base 36 and maximum 550 give 36 + 10 =
		// 46.
		int barWidth = baseWidth + ((gaugeMax / 100) << 1);
		// Unlike the other gauges, an overlong bar falls back to the base width baseWidth instead of
		// being capped at widthCap.
		if (barWidth >= widthCap) { barWidth = baseWidth; }
		Image startCap = sprites.getImage(120);
		graphics.drawImage(startCap, barLeft, barTop);
		Image middleTile = sprites.getImage(121);
		// One 9-px tile is taken by the start cap, so only barWidth/9 - 1 middle tiles are drawn. The
		// remainder barWidth % 9 becomes a partial tile before the end cap.
		int middleTileCount = (barWidth / 9) - 1;
		int tile;
		for (tile = 0; tile < middleTileCount; tile++) {
			graphics.drawImage(middleTile, (tile + 1) * 9 + barLeft, barTop);
		}
		int partialWidth = barWidth % 9;
		if (partialWidth > 0) {
			graphics.drawRegion(middleTile, 0, 0, partialWidth, 9, ((tile + 1) * 9) + barLeft, barTop);
		}
		Image endCap = sprites.getImage(122);
		graphics.drawRegion(endCap, 2, 0, 9, 9, ((tile + 1) * 9) + barLeft + partialWidth, barTop);
		int endCapX = ((tile + 1) * 9) + barLeft + partialWidth;
		// Both sides get +1 so a zero maximum still divides safely. With current 49, maximum 99
		// and width 46, the fill is 50*46/100 = 23 px.
		int fillWidth = ((gaugeValue + 1) * barWidth) / (gaugeMax + 1);
		int topRowWidth;
		// The top two rows stop 2 and 1 px short so the fill follows the rounded end of the frame.
		if (fillWidth < barWidth - 2) {
			topRowWidth = fillWidth;
		} else {
			topRowWidth = barWidth - 2;
		}
		graphics.fillRect(barLeft + 3, barTop + 3, topRowWidth, 1, ScreenHelper.rgb(1, 188, 1));
		int secondRowWidth;
		if (fillWidth < barWidth - 1) {
			secondRowWidth = fillWidth;
		} else {
			secondRowWidth = barWidth - 1;
		}
		graphics.fillRect(barLeft + 3, barTop + 4, secondRowWidth, 1, ScreenHelper.rgb(148, 219, 64));
		graphics.fillRect(barLeft + 3, barTop + 5, fillWidth, 1, ScreenHelper.rgb(1, 188, 1));
		if (gaugeValue >= gaugeMax) {
			hudSprites[0].animId = 181;
			hudSprites[0].sequence = 0;
			actionRunner.runActionsSimple(hudSprites[0]);
			drawSpriteAt(hudSprites[0], endCapX + 2, barTop - 17);
		}
	}

	/**
	 * Effects are walked from last to first, so earlier entries end up on top.
	 */
	private void drawEffects(int shakeDx, int shakeDy) {
		int spriteX;
		int spriteY;
		// The shake offset minus the camera position turns world coordinates into screen ones.
		int camOffsetX = shakeDx - camera.cameraX;
		int camOffsetY = shakeDy - camera.cameraY;
		for (int i = effectCount - 1; i >= 0; i--) {
			SavedState effect = effects[i];
			if (effect != null) {
				// effectFlags bit 1 makes the effect follow its source, re-reading the source position
				// plus the stored offset every frame.
				if ((effect.effectFlags & 1) != 0 && effect.source != null) {
					effect.posX = effect.source.x + effect.velX;
					effect.posY = effect.source.y + effect.velY;
				}
				// effectFlags bit 4096 means the position is already in screen space, so neither camera
				// nor shake applies.
				if ((effect.effectFlags & 4096) != 0) {
					spriteX = effect.posX;
					spriteY = effect.posY;
				} else {
					spriteX = effect.posX + camOffsetX;
					spriteY = effect.posY + camOffsetY;
				}
				actionRunner.runEffectActions(effect.anim, effect);
				if ((effect.anim.animFlags & 6144) != 0) {
					addAttachment(effect.anim, effect.posX, effect.posY);
				}
				// animFlags bit 16 is one-shot. It is cleared before the hit effect is spawned, so the
				// next frame does not spawn another.
				if ((effect.anim.animFlags & 16) != 0) {
					effect.anim.animFlags &= LzRecordStore.invert(16);
					addHitEffectAt(0, effect.posX, effect.posY);
				}
				if ((effect.effectFlags & 16384) != 0) {
					if ((effect.anim.animFlags & 1) != 0) {
						effect.life = -1;
					}
					drawSpriteAt(effect.anim, spriteX, spriteY);
				} else if ((effect.effectFlags & 8) != 0) {
					// Bit 8 draws the repeated body with sequence (sequence & 1) + 2, then restores
					// sequence and draws the end piece once after the run.
					int savedSequence = effect.anim.sequence;
					effect.anim.sequence = (savedSequence & 1) + 2;
					actionRunner.runActionsSimple(effect.anim);
					// The run has linger - life + 1 copies, each advanced by velX / 8 px, so linger equal to life
					// still draws one.
					for (int copy = 0; copy <= effect.linger - effect.life; copy++) {
						drawSpriteAt(effect.anim, spriteX, spriteY);
						spriteX += effect.velX >> 3;
					}
					effect.anim.sequence = savedSequence;
					actionRunner.runActionsSimple(effect.anim);
					drawSpriteAt(effect.anim, spriteX, spriteY);
				} else if ((effect.effectFlags & 8192) != 0) {
					actionRunner.runActionsSimple(effect.anim);
					for (int copy = 0; copy <= effect.linger - effect.life; copy++) {
						drawSpriteAt(effect.anim, spriteX, spriteY);
						spriteX += effect.velX >> 3;
					}
				} else {
					if ((effect.effectFlags & 512) != 0) {
						Image image = sprites.getImage(100);
						// Shadow image 100 is centred on accelX, with its bottom edge on baseY.
						graphics.drawImage(image, (camOffsetX + effect.accelX) - (image.getWidth() >> 1), (camOffsetY + effect.baseY) - image.getHeight());
					}
					// Bit 256 spawns a copy whose life is taken from linger and whose bit 256 is cleared,
					// so the copy never spawns again. The original is not drawn in that pass.
					if ((effect.effectFlags & 256) != 0) {
						SavedState effectCopy = new SavedState();
						effectCopy.source = effect.source;
						effectCopy.anim = new Item();
						effectCopy.anim.animId = effect.anim.animId;
						effectCopy.anim.sequence = effect.anim.sequence;
						effectCopy.posX = effect.posX;
						effectCopy.posY = effect.posY;
						effectCopy.kind = effect.kind;
						effectCopy.life = effect.linger;
						effectCopy.effectFlags = effect.effectFlags;
						effectCopy.effectFlags &= LzRecordStore.invert(256);
						addEffect(effectCopy);
					} else {
						drawSpriteAt(effect.anim, spriteX, spriteY);
					}
					// Bit 4 shows linger / 6 + 1 in font 3 once life is zero or below, raised by the
					// anim's cellHeight.
					if ((effect.effectFlags & 4) != 0 && effect.life <= 0) {
						drawNumberAt(spriteX, spriteY - effect.anim.cellHeight, (effect.linger / 6) + 1, 3);
					}
				}
			}
		}
	}

	private static void drawTimerIcon(int iconX, int iconY) {
		Image image = sprites.getImage(135);
		// The frame changes every second tick, cycling through three 22 x 22 frames.
		graphics.drawFrame(image, (frameTick >> 1) % 3, 22, 22, iconX, iconY);
	}

	private static void drawBossBar(int gaugeValue, int gaugeMax, int baseWidth, int widthCap, int barLeft, int barTop) {
		int barWidth = baseWidth + ((gaugeMax / 100) << 1);
		if (barWidth >= widthCap) { barWidth = widthCap; }
		Image startCap = sprites.getImage(119);
		graphics.drawImage(startCap, barLeft, barTop);
		Image middleTile = sprites.getImage(121);
		// The middle tile count comes from widthCap, not from the capped width barWidth.
		int middleTileCount = (widthCap / 9) - 1;
		int tile;
		for (tile = 0; tile < middleTileCount; tile++) {
			graphics.drawImage(middleTile, (tile + 1) * 9 + barLeft, barTop);
		}
		int partialWidth = barWidth % 9;
		if (partialWidth > 0) {
			graphics.drawRegion(middleTile, 0, 0, partialWidth, 9, ((tile + 1) * 9) + barLeft, barTop);
		}
		Image endCap = sprites.getImage(123);
		graphics.drawRegion(endCap, 2, 0, 9, 9, ((tile + 1) * 9) + barLeft + partialWidth, barTop);
		// gaugeMax must not be zero. The fill drains from the left because it starts after the empty
		// part emptyWidth = barWidth - fillWidth.
		int fillWidth = (gaugeValue * barWidth) / gaugeMax;
		int emptyWidth = barWidth - fillWidth;
		int rowInset = 0;
		// When the empty part is under 2 px, the top rows are inset 2 and then 1 px so the fill
		// matches the rounded left end.
		if (emptyWidth < 2) { rowInset = 2; }
		graphics.fillRect(barLeft + 4 + emptyWidth + rowInset, barTop + 3, fillWidth - rowInset, 1, ScreenHelper.rgb(167, 36, 223));
		if (emptyWidth < 1) { rowInset = 1; }
		graphics.fillRect(barLeft + 4 + emptyWidth + rowInset, barTop + 4, fillWidth - rowInset, 1, ScreenHelper.rgb(223, 95, 233));
		graphics.fillRect(barLeft + 4 + emptyWidth, barTop + 5, fillWidth, 1, ScreenHelper.rgb(167, 36, 223));
		Image image3 = sprites.getImage(118);
		graphics.drawImage(image3, barLeft + 125, barTop - 14);
		sprites.drawFrame(2, gameState.counterRange, barLeft + 125 + 11, (barTop - 14) + 7, 0);
	}

	// Bobbing direction arrow: 0 and 1 move vertically, 2 and 3 horizontally.
	private static void drawScrollArrow(int arrowX, int arrowY, int arrowDir) {
		// arrowDir must be 0 to 3, or no image is chosen.
		Image image = null;
		if (arrowDir == 0) {
			image = sprites.getImage(8);
		} else if (arrowDir == 1) {
			image = sprites.getImage(6);
		} else if (arrowDir == 2) {
			image = sprites.getImage(10);
		} else if (arrowDir == 3) {
			image = sprites.getImage(9);
		}
		// (frameCount & 7) >> 2 is 0 for four frames, then 1 for four, giving a 1-px bob.
		int bobPhase = FramePacer.frameCount & 7;
		if (arrowDir == 3) {
			graphics.drawImage(image, arrowX + (bobPhase >> 2), arrowY);
		} else if (arrowDir == 2) {
			graphics.drawImage(image, arrowX - (bobPhase >> 2), arrowY);
		} else if (arrowDir == 1) {
			graphics.drawImage(image, arrowX, arrowY + (bobPhase >> 2));
		} else {
			graphics.drawImage(image, arrowX, arrowY - (bobPhase >> 2));
		}
	}

	private static void drawMiniHpBar(int barLeft, int barTop, int gaugeValue, int gaugeMax) {
		// Width grows 2 px per full 100 of the maximum. Maximum 300 gives a 42-px frame and a
		// 40-px inside, and current 149 fills 150*40/301 = 19 px.
		int barWidth = 36 + ((gaugeMax / 100) << 1);
		graphics.fillRoundRect(barLeft, barTop - 10, barWidth, 6, 1, 1, 16777215);
		barWidth -= 2;
		graphics.fillRoundRect(barLeft + 1, (barTop + 1) - 10, barWidth, 4, 1, 1, 0);
		graphics.fillRoundRect(barLeft + 1, (barTop + 1) - 10, ((gaugeValue + 1) * barWidth) / (gaugeMax + 1), 4, 1, 1, 16711680);
	}

	// Scrolling parallax background of the current level.
	private void drawParallaxBackground(int shakeDx, int shakeDy) {
		Image image;
		// Column 4 of the level row picks the background. A negative id draws nothing, not even
		// the fill colour.
		byte mapId = GameData.stageTable[levelIndex][4];
		if (mapId < 0) {
			return;
		}
		int scrollDivisorX = GameData.parallaxDivisors[mapId][0];
		int scrollDivisorY = GameData.parallaxDivisors[mapId][1];
		graphics.fillRect(0, 0, ScreenHelper.screenWidth, ScreenHelper.screenHeight, GameData.backdropColors[mapId]);
		// A divisor of zero or less pins the background horizontally. Otherwise it scrolls at 1/scrollDivisorX
		// of camera speed, shifted by the shake offset. cameraY holds this horizontal scroll.
		if (scrollDivisorX <= 0) {
			cameraY = 0;
		} else {
			cameraY = shakeDx + (camera.cameraX / scrollDivisorX);
		}
		int imageCount = 0;
		// Image ids end at the first zero or after ten. At least one must be non-zero, since the
		// count is a modulus below.
		for (int i = 0; i < 10 && GameData.backdropImages[mapId][i] != 0; i++) {
			imageCount++;
		}
		int imageWidth = 0;
		int imageHeight = 0;
		// Every image is taken to have the first one's size. Its width must be non-zero because it
		// divides the scroll.
		if ((image = sprites.getImage(GameData.backdropImages[mapId][0])) != null) {
			imageWidth = image.getWidth();
			imageHeight = image.getHeight();
		}
		int rawOffsetY;
		// Keeps the image bottom level with the map bottom. The camera's distance from the map
		// bottom, divided by scrollDivisorY when positive, is subtracted from the image's extra height, and
		// the result is clamped at zero.
		if (scrollDivisorY <= 0) {
			rawOffsetY = (imageHeight - ScreenHelper.screenHeight) - ((camera.mapHeightPx - ScreenHelper.screenHeight) - camera.cameraY);
		} else {
			rawOffsetY = (imageHeight - ScreenHelper.screenHeight) - (((camera.mapHeightPx - ScreenHelper.screenHeight) - camera.cameraY) / scrollDivisorY);
		}
		if (rawOffsetY <= 0) {
			scrollOffsetY = 0;
		} else {
			scrollOffsetY = rawOffsetY;
		}
		int firstColumn = cameraY / imageWidth;
		int columnOffset = cameraY % imageWidth;
		int columnX = 0;
		// screenWidth / imageWidth + 2 columns cover the screen even when shifted left by up to one
		// width. With 176 and 64, 4 columns span 256 px. Images repeat cyclically by column.
		for (int column = 0; column < (ScreenHelper.screenWidth / imageWidth) + 2; column++) {
			graphics.drawRegion(sprites.getImage(GameData.backdropImages[mapId][(column + firstColumn) % imageCount]), 0, scrollOffsetY, imageWidth, ScreenHelper.screenHeight, columnX - columnOffset, -8);
			columnX += imageWidth;
		}
	}

	/**
	 * All three fill rows use colour gaugeColor. Width is capped at widthCap, and gaugeMax must be non-zero.
	 */
	private static void drawGauge(int gaugeValue, int gaugeMax, int baseWidth, int widthCap, int barLeft, int barTop, int gaugeColor) {
		int barWidth = baseWidth + ((gaugeMax / 100) << 1);
		if (barWidth >= widthCap) { barWidth = widthCap; }
		Image startCap = sprites.getImage(120);
		graphics.drawImage(startCap, barLeft, barTop);
		Image middleTile = sprites.getImage(121);
		int middleTileCount = (barWidth / 9) - 1;
		int tile;
		for (tile = 0; tile < middleTileCount; tile++) {
			graphics.drawImage(middleTile, (tile + 1) * 9 + barLeft, barTop);
		}
		int partialWidth = barWidth % 9;
		if (partialWidth > 0) {
			graphics.drawRegion(middleTile, 0, 0, partialWidth, 9, ((tile + 1) * 9) + barLeft, barTop);
		}
		Image endCap = sprites.getImage(122);
		graphics.drawRegion(endCap, 2, 0, 9, 9, ((tile + 1) * 9) + barLeft + partialWidth, barTop);
		int fillWidth = (gaugeValue * barWidth) / gaugeMax;
		int topRowWidth;
		if (fillWidth < barWidth - 2) {
			topRowWidth = fillWidth;
		} else {
			topRowWidth = barWidth - 2;
		}
		graphics.fillRect(barLeft + 3, barTop + 3, topRowWidth, 1, gaugeColor);
		int secondRowWidth;
		if (fillWidth < barWidth - 1) {
			secondRowWidth = fillWidth;
		} else {
			secondRowWidth = barWidth - 1;
		}
		graphics.fillRect(barLeft + 3, barTop + 4, secondRowWidth, 1, gaugeColor);
		graphics.fillRect(barLeft + 3, barTop + 5, fillWidth, 1, gaugeColor);
	}

	private static void drawYellowGauge(int gaugeValue, int gaugeMax, int baseWidth, int widthCap, int barLeft, int barTop) {
		int barWidth = baseWidth + ((gaugeMax / 100) << 1);
		if (barWidth >= widthCap) { barWidth = widthCap; }
		Image startCap = sprites.getImage(120);
		graphics.drawImage(startCap, barLeft, barTop);
		Image middleTile = sprites.getImage(121);
		int middleTileCount = (barWidth / 9) - 1;
		int tile;
		for (tile = 0; tile < middleTileCount; tile++) {
			graphics.drawImage(middleTile, (tile + 1) * 9 + barLeft, barTop);
		}
		int partialWidth = barWidth % 9;
		if (partialWidth > 0) {
			graphics.drawRegion(middleTile, 0, 0, partialWidth, 9, ((tile + 1) * 9) + barLeft, barTop);
		}
		Image endCap = sprites.getImage(122);
		graphics.drawRegion(endCap, 2, 0, 9, 9, ((tile + 1) * 9) + barLeft + partialWidth, barTop);
		int fillWidth = (gaugeValue * barWidth) / gaugeMax;
		int topRowWidth;
		if (fillWidth < barWidth - 2) {
			topRowWidth = fillWidth;
		} else {
			topRowWidth = barWidth - 2;
		}
		graphics.fillRect(barLeft + 3, barTop + 3, topRowWidth, 1, ScreenHelper.rgb(253, 186, 0));
		int secondRowWidth;
		if (fillWidth < barWidth - 1) {
			secondRowWidth = fillWidth;
		} else {
			secondRowWidth = barWidth - 1;
		}
		graphics.fillRect(barLeft + 3, barTop + 4, secondRowWidth, 1, ScreenHelper.rgb(255, 228, 0));
		graphics.fillRect(barLeft + 3, barTop + 5, fillWidth, 1, ScreenHelper.rgb(253, 186, 0));
	}

	/**
	 * g is not used; drawing goes through the shared graphics helper.
	 */
	private void paintIntro(Graphics g) {
		updateIntro();
	}

	private void drawScene() {
		int shakeDx = 0;
		int shakeDy = 0;
		// Screen modes 0 and 30 only clear to black.
		if (screenMode != 0 && screenMode != 30) {
			// Phase 30 resets the command index and draws nothing. Phases below 18 draw nothing
			// either.
			if (gamePhase == 30) {
				gameState.commandIndex = 0;
				return;
			}
			if (gamePhase >= 18) {
				// Screen shake offsets
				if (shakeScreen) {
					shakeDx = randomModulo(5);
					shakeDy = randomModulo(5);
				}
				// While the banner timer runs, the screen is black and terrain and map layers are
				// skipped. The timer drops by one per drawn frame.
				if (bannerTimer > 0) {
					bannerTimer--;
					graphics.fillRect(0, 0, ScreenHelper.screenWidth, ScreenHelper.screenHeight, ScreenHelper.rgb(0, 0, 0));
					if (bannerActive > 0) {
						Image image = sprites.getImage(297);
						graphics.drawImage(image, (ScreenHelper.screenWidth - image.getWidth()) / 2, (ScreenHelper.screenHeight - image.getHeight()) / 2);
					}
					drawActors(shakeDx, shakeDy);
					drawEffects(shakeDx, shakeDy);
					if (bannerActive > 0) {
						// Counts the 91-px tiles needed to cover the screen plus 910 px, rounded
						// up. For width 176, 1086 / 91 rounds up to 12.
						int coveredWidth = ScreenHelper.screenWidth + 910;
						int bandTiles = coveredWidth / 91;
						if (coveredWidth % 91 > 0) {
							bandTiles++;
						}
						Image image = sprites.getImage(298);
						// The band is four 11-px rows plus a 2-px strip, 46 px high. Edge lines go
						// at its top and 46 px below.
						int bandTop = (ScreenHelper.screenHeight - 12) / 2 - 20;
						for (int tile = 0; tile < bandTiles; tile++) {
							// Starting one tile left of bannerScroll % 91 keeps the strip seamless
							// as the scroll wraps.
							graphics.drawImage(image, tile * 91 + bannerScroll % 91 - 91, bandTop);
							graphics.drawImage(image, tile * 91 + bannerScroll % 91 - 91, bandTop + 11);
							graphics.drawImage(image, tile * 91 + bannerScroll % 91 - 91, bandTop + 22);
							graphics.drawImage(image, tile * 91 + bannerScroll % 91 - 91, bandTop + 33);
							graphics.drawRegion(image, 0, 0, 91, 2, tile * 91 + bannerScroll % 91 - 91, bandTop + 44);
						}
						graphics.drawImage(sprites.getImage(299), bannerX, bandTop);
						graphics.fillRoundRect(0, bandTop, ScreenHelper.screenWidth, 3, 1, 1, ScreenHelper.rgb(87, 8, 1));
						graphics.fillRoundRect(0, bandTop + 1, ScreenHelper.screenWidth, 1, 1, 1, ScreenHelper.rgb(248, 248, 168));
						bandTop += 46;
						graphics.fillRoundRect(0, bandTop, ScreenHelper.screenWidth, 3, 1, 1, ScreenHelper.rgb(87, 8, 1));
						graphics.fillRoundRect(0, bandTop + 1, ScreenHelper.screenWidth, 1, 1, 1, ScreenHelper.rgb(248, 184, 72));
					}
					drawOverlay();
					return;
				}
				drawParallaxBackground(shakeDx, shakeDy);
				if (mapVisible > 0) {
					if ((mapFlags & 0x10) != 0) {
						camera.draw(graphics.gfx, shakeDx, shakeDy, true);
					} else {
						camera.draw(graphics.gfx, shakeDx, shakeDy, false);
					}
				}
				if (foregroundVisible > 0) {
					firstMap.draw(graphics.gfx, shakeDx, shakeDy, false);
				}
				drawActors(shakeDx, shakeDy);
				drawEffects(shakeDx, shakeDy);
				drawOverlay();
			}
			return;
		}
		graphics.fillRect(0, 0, ScreenHelper.screenWidth, ScreenHelper.screenHeight, ScreenHelper.rgb(0, 0, 0));
	}

	private static void drawBackground() {
		graphics.fillRect(0, 0, ScreenHelper.screenWidth, ScreenHelper.screenHeight, ScreenHelper.rgb(223, 216, 188));
		Image tileImage = sprites.getImage(133);
		int width = tileImage.getWidth();
		// The tile count is rounded up so a partial tile covers the right edge.
		int tileCount = ScreenHelper.screenWidth / width;
		if (ScreenHelper.screenWidth % width > 0) {
			tileCount++;
		}
		for (int tile = 0; tile < tileCount; tile++) {
			graphics.drawImage(tileImage, tile * width, 0);
		}
	}

	/**
	 * Font fontId (0 to 6) picks image 138 + fontId and the cell size below. Mode 4 draws numberValue as one frame.
	 * Otherwise bit 1 adds a plus sign for non-negative values, bit 2 right-aligns ending at x,
	 * and bit 4 shifts digit frames by 10. Negative values always get frame 11.
	 */
	private static void drawNumber(int numberX, int numberY, int numberValue, int fontId, int numberFlags) {
		int isNegative;
		int[] digits = new int[10];
		int[] cellWidths = {10, 10, 6, 8, 10, 10, 16};
		int[] cellHeights = {12, 12, 7, 9, 12, 12, 18};
		Image image = sprites.getImage(138 + fontId);
		int cellWidth = cellWidths[fontId];
		int cellHeight = cellHeights[fontId];
		if (numberFlags == 4) {
			graphics.drawFrame(image, numberValue, cellWidth, cellHeight, numberX, numberY);
			return;
		}
		int digitCount = 0;
		if (numberValue < 0) {
			numberValue = -numberValue;
			isNegative = -1;
		} else {
			isNegative = 0;
		}
		int passCount = 0;
		// Digits are collected least significant first. Ten slots cover any int magnitude, and
		// zero still yields one digit.
		while (true) {
			if (passCount >= 10) {
				break;
			}
			digits[digitCount] = numberValue % 10;
			if ((numberFlags & 4) != 0) {
				digits[digitCount] = digits[digitCount] + 10;
			}
			numberValue /= 10;
			digitCount++;
			if (numberValue == 0) {
				break;
			}
			passCount++;
		}
		int penX = numberX;
		if ((numberFlags & 2) != 0) {
			// Right-aligned output goes right to left from x minus one cell. -42 in font 0 at x
			// 100 puts 2 at 90, 4 at 80 and the minus at 70.
			int cellX = penX - cellWidth;
			for (int digitIndex = 0; digitIndex < digitCount; digitIndex++) {
				graphics.drawFrame(image, digits[digitIndex], cellWidth, cellHeight, cellX, numberY);
				cellX -= cellWidth;
			}
			if (isNegative < 0) {
				graphics.drawFrame(image, 11, cellWidth, cellHeight, cellX, numberY);
				return;
			} else if ((numberFlags & 1) != 0) {
				graphics.drawFrame(image, 10, cellWidth, cellHeight, cellX, numberY);
				return;
			} else {
				return;
			}
		} else {
			if (isNegative < 0) {
				graphics.drawFrame(image, 11, cellWidth, cellHeight, penX, numberY);
				penX += cellWidth;
			} else if ((numberFlags & 1) != 0) {
				graphics.drawFrame(image, 10, cellWidth, cellHeight, penX, numberY);
				penX += cellWidth;
			}
			for (int digitIndex = digitCount - 1; digitIndex >= 0; digitIndex--) {
				graphics.drawFrame(image, digits[digitIndex], cellWidth, cellHeight, penX, numberY);
				penX += cellWidth;
			}
		}
	}

	/**
	 * Flags 0: left-aligned, with no plus sign.
	 */
	private void drawNumberAt(int numberX, int numberY, int numberValue, int fontId) {
		drawNumber(numberX, numberY, numberValue, fontId, 0);
	}

	/**
	 * Produces the same output as drawNumber.
	 */
	private static void drawNumberRaw(int numberX, int numberY, int numberValue, int fontId, int numberFlags) {
		int isNegative;
		int digitCount = 0;
		int[] digits = new int[10];
		int[] cellWidths = {10, 10, 6, 8, 10, 10, 16};
		int[] cellHeights = {12, 12, 7, 9, 12, 12, 18};
		Image image = sprites.getImage(138 + fontId);
		int cellWidth = cellWidths[fontId];
		int cellHeight = cellHeights[fontId];
		if (numberFlags == 4) {
			graphics.drawFrame(image, numberValue, cellWidth, cellHeight, numberX, numberY);
			return;
		}
		if (numberValue < 0) {
			isNegative = -1;
			numberValue = -numberValue;
		} else {
			isNegative = 0;
		}
		for (int i = 0; i < 10; i++) {
			digits[digitCount] = numberValue % 10;
			if ((numberFlags & 4) != 0) {
				digits[digitCount] = digits[digitCount] + 10;
			}
			numberValue /= 10;
			digitCount++;
			if (numberValue == 0) {
				break;
			}
		}
		int penX = numberX;
		if ((numberFlags & 2) != 0) {
			int cellX = penX - cellWidth;
			for (int digitIndex = 0; digitIndex < digitCount; digitIndex++) {
				graphics.drawFrame(image, digits[digitIndex], cellWidth, cellHeight, cellX, numberY);
				cellX -= cellWidth;
			}
			if (isNegative < 0) {
				graphics.drawFrame(image, 11, cellWidth, cellHeight, cellX, numberY);
				return;
			} else if ((numberFlags & 1) != 0) {
				graphics.drawFrame(image, 10, cellWidth, cellHeight, cellX, numberY);
				return;
			} else {
				return;
			}
		} else {
			if (isNegative < 0) {
				graphics.drawFrame(image, 11, cellWidth, cellHeight, penX, numberY);
				penX += cellWidth;
			} else if ((numberFlags & 1) != 0) {
				graphics.drawFrame(image, 10, cellWidth, cellHeight, penX, numberY);
				penX += cellWidth;
			}
			for (int digitIndex = digitCount - 1; digitIndex >= 0; digitIndex--) {
				graphics.drawFrame(image, digits[digitIndex], cellWidth, cellHeight, penX, numberY);
				penX += cellWidth;
			}
		}
	}

	/**
	 * Drawing here also advances state: each call moves phases, counters and spawned effects on by
	 * one step, so it must run exactly once per frame or every timed effect speeds up or stalls.
	 */
	private void drawOverlay() {
		if (gameState.isAlive) {
			// stageModes needs an entry for every mapX value. 0, or any mode above 9, draws no
			// stage effect.
			int vfxType = stageModes[gameState.mapX];
			if (vfxType == 1) {
				// One tile more than fits is counted and the loop includes 0. A 176-pixel width
				// gives cols 6 and seven 32-pixel columns covering x 0 to 223, so a partial tile
				// never leaves a gap at the edge.
				int cols = ScreenHelper.screenWidth / 32 + 1;
				int rows = ScreenHelper.screenHeight / 32 + 1;
				Image effectImg = sprites.getImage(266);
				gameState.animCounter++;
				// Keeps animCounter at 0 or 1, the two frames of the 32x32 strip.
				gameState.animCounter &= 1;
				for (int col = cols; col >= 0; col--) {
					for (int row = rows; row >= 0; row--) {
						graphics.drawFrame(effectImg, gameState.animCounter, 32, 32, col << 5, row << 5);
					}
				}
			} else if (vfxType == 2) {
				gameState.phaseTimer++;
				// phaseTimer saturates at 15 instead of growing.
				if (gameState.phaseTimer >= 15) {
					gameState.phaseTimer = 15;
				}
				gameState.animCounter++;
				gameState.animCounter &= 1;
				switch (gameState.phase) {
					case 0:
						for (int i = 0; i < 10; i++) {
							// Streaks start off screen to the left, at least 230 pixels before x
							// 0, one per 32-pixel row. Phase 0 only sets up, so drawing begins on
							// the next frame.
							gameState.effectXs[i] = -randomBelow(ScreenHelper.screenWidth / 2) + -230;
							gameState.effectYs[i] = i * 32;
						}
						menuTimers[0] = 16;
						gameState.phase = 10;
						gameState.countdown = 20;
						break;
					case 10: {
						// Alternates images 306 and 307 on even and odd frameTick.
						Image effectImg = sprites.getImage(306 + (frameTick & 1));
						for (int i = 0; i < 10; i++) {
							// menuTimers[0] is the horizontal step per frame. It starts at 16 and
							// grows by 2, so the streaks accelerate: the sixth frame moves them 26
							// pixels.
							gameState.effectXs[i] += menuTimers[0];
							int x = gameState.effectXs[i];
							int y = gameState.effectYs[i];
							graphics.drawImage(effectImg, x, y);
						}
						menuTimers[0] += 2;
						break;
					}
				}
			} else if (vfxType == 3) {
				int cols = ScreenHelper.screenWidth / 32 + 1;
				int rows = ScreenHelper.screenHeight / 32 + 1;
				Image effectImg = sprites.getImage(267);
				// Not masked here; % 3 picks one of three frames.
				gameState.animCounter++;
				for (int col = cols; col >= 0; col--) {
					for (int row = rows; row >= 0; row--) {
						graphics.drawFrame(effectImg, gameState.animCounter % 3, 32, 32, col << 5, row << 5);
					}
				}
			} else if (vfxType == 4) {
				switch (gameState.phase) {
					case 0:
						resetEffectsOfOwner(gameState.player, 51);
						for (int i = 0; i < 6; i++) {
							SavedState smoke = new SavedState();
							smoke.source = gameState.player;
							smoke.anim = new Item();
							smoke.anim.animId = 20;
							smoke.anim.speed = 9;
							// Two rows of six effects: this row starts half a screen left of 0 and
							// the next a full screen left, each shifted right by randomBelow(6)
							// tiles of 32 pixels. The vertical spread widens with i, from
							// randomBelow(1) for the first effect to randomBelow(6) for the sixth,
							// all above a base of 164.
							smoke.posX = -ScreenHelper.screenWidth / 2 + randomBelow(6) * 32;
							smoke.posY = 64 + randomBelow((i + 1)) * 32 + 100;
							smoke.scale = 128;
							smoke.rotation = 0;
							smoke.alpha = 4096;
							smoke.life = 40;
							addEffect(smoke);
						}
						for (int i = 0; i < 6; i++) {
							SavedState smoke = new SavedState();
							smoke.source = gameState.player;
							smoke.anim = new Item();
							smoke.anim.animId = 20;
							smoke.anim.speed = 9;
							smoke.posX = -ScreenHelper.screenWidth + randomBelow(6) * 32;
							smoke.posY = 64 + randomBelow((i + 1)) * 32 + 100;
							smoke.scale = 128;
							smoke.rotation = 0;
							smoke.alpha = 4096;
							smoke.life = 40;
							addEffect(smoke);
						}
						// The attack lasts the 40 frames animCounter takes to reach 0, and then
						// the countdown is forced to 0 too. Phase stays 10, so each later frame
						// drops animCounter to -1 and resets it to 0, keeping attackActive off.
						gameState.countdown = 65;
						gameState.animCounter = 40;
						attackActive = true;
						gameState.phase = 10;
						break;
					case 10:
						gameState.animCounter--;
						if (gameState.animCounter <= 0) {
							attackActive = false;
							gameState.countdown = 0;
							gameState.animCounter = 0;
						}
						break;
					default:
						break;
				}
			} else if (vfxType == 5) {
				// Stage mode 5 runs phase 0 for one frame to set up, then phases 10 and 15 for one
				// frame each, phase 20 for eight frames and phase 30 for two. It then rests in
				// phase 40 with attackActive off.
				switch (gameState.phase) {
					case 0: {
						// Sixteen pairs are filled, so gameState.effectXs and effectYs must hold at
						// least 16 entries. Both are grid cells that x << 5 and y << 5 turn into
						// pixels, so column 3 is drawn at 96 - 5 = 91.
						for (int i = 15; i >= 0; i--) {
							gameState.effectXs[i] = i % 5 + randomBelow((i % 6) + 1);
							gameState.effectYs[i] = 1 + randomBelow(7) + 3;
						}
						// The count 16 matches the entries filled above.
						sortPairsDescending(gameState.effectXs, gameState.effectYs, 16);
						attackActive = true;
						gameState.animCounter = 0;
						gameState.phase = 10;
						gameState.countdown = 15;
						break;
					}
					case 10: {
						for (int i = 15; i >= 0; i--) {
							int x = (gameState.effectXs[i] << 5) - 5;
							int y = gameState.effectYs[i];
							Image effectImg = sprites.getImage(284);
							graphics.drawImage(effectImg, x, (y << 5) - 3);
							Image effectImg2 = sprites.getImage(278);
							graphics.drawImage(effectImg2, x + 9, (y << 5) - 27);
						}
						gameState.animCounter++;
						if (gameState.animCounter >= 1) {
							gameState.animCounter = 1;
							gameState.phase = 15;
						}
						break;
					}
					case 15: {
						for (int i = 15; i >= 0; i--) {
							int x = (gameState.effectXs[i] << 5) - 5;
							int y = gameState.effectYs[i];
							Image effectImg = sprites.getImage(284);
							graphics.drawImage(effectImg, x, (y << 5) - 3);
							Image effectImg2 = sprites.getImage(279);
							graphics.drawImage(effectImg2, x + 4, (y << 5) - 41);
						}
						gameState.animCounter++;
						if (gameState.animCounter >= 1) {
							gameState.animCounter = 1;
							gameState.phase = 20;
							gameState.phaseTimer = 0;
						}
						break;
					}
					case 20: {
						for (int i = 15; i >= 0; i--) {
							int x = (gameState.effectXs[i] << 5) - 5;
							int y = gameState.effectYs[i];
							Image effectImg = sprites.getImage(284);
							graphics.drawImage(effectImg, x, (y << 5) - 3);
							Image effectImg2 = sprites.getImage(280);
							graphics.drawImage(effectImg2, x - 5, (y << 5) - 31);
							Image effectImg3 = sprites.getImage(281);
							int p = y - 1;
							for (int j = 0; j < gameState.phaseTimer; j++) {
								graphics.drawImage(effectImg3, x + 5, (p << 5) - 31);
								p--;
							}
							Image effectImg4 = sprites.getImage(282);
							graphics.drawImage(effectImg4, x + 5, (p << 5) - 31);
						}
						// The column grows two segments per frame up to six (0, 2, 4, 6, 6, ...),
						// each 32 pixels higher, and image 282 caps the top.
						gameState.phaseTimer += 2;
						if (gameState.phaseTimer > 6) {
							gameState.phaseTimer = 6;
						}
						// animCounter enters this phase at 1, so the phase lasts eight frames
						// before it reaches 9.
						gameState.animCounter++;
						if (gameState.animCounter >= 9) {
							gameState.animCounter = 0;
							gameState.phase = 30;
						}
						break;
					}
					case 30: {
						for (int i = 15; i >= 0; i--) {
							int x = (gameState.effectXs[i] << 5) - 5;
							int y = gameState.effectYs[i];
							Image effectImg = sprites.getImage(284);
							graphics.drawImage(effectImg, x, (y << 5) - 3);
							Image effectImg2 = sprites.getImage(283);
							for (int p = y - 1; p >= 0; p--) {
								graphics.drawImage(effectImg2, x + 15, p << 5);
							}
						}
						gameState.animCounter++;
						if (gameState.animCounter >= 2) {
							attackActive = false;
							gameState.animCounter = 0;
							gameState.phase = 40;
						}
						break;
					}
					default:
						break;
				}
			} else if (vfxType == 6) {
				gameState.phaseTimer++;
				if (gameState.phaseTimer >= 15) {
					gameState.phaseTimer = 15;
				}
				gameState.animCounter++;
				gameState.animCounter &= 1;
				switch (gameState.phase) {
					case 0:
						for (int i = 0; i < 10; i++) {
							gameState.effectXs[i] = -randomBelow(ScreenHelper.screenWidth / 2) + -672;
							gameState.effectYs[i] = i * 40;
						}
						menuTimers[0] = 16;
						gameState.phase = 10;
						gameState.countdown = 68;
						break;
					case 10: {
						// (frameTick & 4) >> 2 switches between images 310 and 311 every four
						// ticks.
						Image effectImg = sprites.getImage(310 + ((frameTick & 4) >> 2));
						for (int i = 0; i < 10; i++) {
							// Unlike mode 2, the step is never increased here, so these streaks
							// move a steady 16 pixels a frame, starting at least 672 pixels left
							// of 0 on 40-pixel rows.
							gameState.effectXs[i] += menuTimers[0];
							int x = gameState.effectXs[i];
							int y = gameState.effectYs[i];
							graphics.drawImage(effectImg, x, y);
						}
						break;
					}
				}
				Image effectImg2 = sprites.getImage(257);
				int cols = (ScreenHelper.screenWidth >> 5) + 1;
				int rows = (ScreenHelper.screenHeight >> 5) + 1;
				for (int col2 = rows; col2 >= 0; col2--) {
					for (int row2 = cols; row2 >= 0; row2--) {
						graphics.drawFrame(effectImg2, FramePacer.frameCount % 3, 32, 32, col2 << 5, row2 << 5);
					}
				}
			} else if (vfxType == 7) {
				switch (gameState.phase) {
					case 0:
						// StageTable.params holds three values per stage and this reads the third,
						// so mapX 4 reads index 14.
						spawnSparks(gameState.player, 5 + randomBelow(3), GameData.recordShorts[gameState.mapX * 3 + 2]);
						gameState.phase = 10;
						break;
					case 10:
						attackActive = false;
						// The attack window is countdown 2 to 9 inclusive; outside it attackActive
						// is cleared every frame.
						if (gameState.countdown < 10 && gameState.countdown >= 2) {
							attackActive = true;
						}
						break;
					default:
						break;
				}
			} else if (vfxType == 8) {
				// Stage mode 8 spends 3 frames in phase 10, then 10 frames with attackActive on in
				// phase 20, then 3 frames in phase 30 before attackActive drops and phase 40
				// idles.
				switch (gameState.phase) {
					case 0:
						// Entries 0 to 10 are filled and drawn, so both position arrays need at
						// least 11 slots.
						for (int i = 10; i >= 0; i--) {
							gameState.effectXs[i] = i % 5 + randomBelow((i % 6) + 1);
							gameState.effectYs[i] = 2 + randomBelow(3) + 3;
						}
						sortPairsDescending(gameState.effectXs, gameState.effectYs, 11);
						gameState.animCounter = 0;
						gameState.phase = 10;
						gameState.countdown = 17;
						break;
					case 10:
						for (int i = 10; i >= 0; i--) {
							int x = gameState.effectXs[i];
							int y = gameState.effectYs[i];
							Image effectImg = sprites.getImage(285);
							graphics.drawImage(effectImg, x << 5, (y << 5) - 3);
							Image effectImg2 = sprites.getImage(286);
							for (int p = y - 1; p >= 0; p--) {
								graphics.drawImage(effectImg2, (x << 5) + 12, p << 5);
							}
						}
						gameState.animCounter++;
						if (gameState.animCounter >= 3) {
							attackActive = true;
							gameState.animCounter = 0;
							gameState.phase = 20;
							break;
						}
						break;
					case 20: {
						for (int i = 10; i >= 0; i--) {
							int x = (gameState.effectXs[i] << 5) - 5;
							int y = gameState.effectYs[i];
							Image effectImg = sprites.getImage(284);
							graphics.drawImage(effectImg, x, (y << 5) - 3);
							for (int p = y - 1; p >= 0; p--) {
								int frame = 0;
								// Segments alternate between frames 31 and 32 by row parity and
								// swap every frame, giving image 287 or 288. Frame 31 is drawn 8
								// pixels further right.
								if ((gameState.animCounter & 1) == 0) {
									frame = 31 + (p & 1);
								} else {
									frame = 32 - (p & 1);
								}
								Image effectImg2 = sprites.getImage(256 + frame);
								if (frame == 31) {
									graphics.drawImage(effectImg2, x + 8, p << 5);
								} else {
									graphics.drawImage(effectImg2, x, p << 5);
								}
							}
							// Images 290 and 291 alternate each frame, and the even frame is drawn
							// 6 pixels further left (x - 9 against x - 3).
							Image effectImg3 = sprites.getImage(290 + (gameState.animCounter & 1));
							if ((gameState.animCounter & 1) == 0) {
								graphics.drawImage(effectImg3, x - 5 - 4, (y << 5) - 16);
							} else {
								graphics.drawImage(effectImg3, x - 3, (y << 5) - 16);
							}
						}
						gameState.animCounter++;
						if (gameState.animCounter >= 10) {
							gameState.animCounter = 0;
							gameState.phase = 30;
						}
						break;
					}
					case 30:
						for (int i = 10; i >= 0; i--) {
							int x = gameState.effectXs[i];
							int y = gameState.effectYs[i];
							Image effectImg = sprites.getImage(285);
							graphics.drawImage(effectImg, x << 5, (y << 5) - 3);
							Image effectImg2 = sprites.getImage(289);
							for (int p = y - 1; p >= 0; p--) {
								graphics.drawImage(effectImg2, (x << 5) + 5, p << 5);
							}
						}
						gameState.animCounter++;
						if (gameState.animCounter >= 3) {
							attackActive = false;
							gameState.phase = 40;
							break;
						}
						break;
					default:
						break;
				}
			} else if (vfxType == 9) {
				switch (gameState.phase) {
					case 0:
						resetEffectsOfOwner(gameState.player, 51);
						for (int i = 0; i < 6; i++) {
							SavedState smoke = new SavedState();
							smoke.source = gameState.player;
							smoke.anim = new Item();
							smoke.anim.animId = 21 + randomBelow(2);
							smoke.anim.speed = 9;
							smoke.posX = -ScreenHelper.screenWidth / 2 + randomBelow(6) * 32;
							smoke.posY = 64 + randomBelow((i + 1)) * 32 + 100;
							// Effects using animation 21 are scaled to 112 instead of 128.
							if (smoke.anim.animId == 21) {
								smoke.scale = 112;
							} else {
								smoke.scale = 128;
							}
							smoke.rotation = 0;
							smoke.alpha = 4096;
							smoke.life = 40;
							addEffect(smoke);
						}
						for (int i = 0; i < 6; i++) {
							SavedState smoke = new SavedState();
							smoke.source = gameState.player;
							smoke.anim = new Item();
							smoke.anim.animId = 21 + randomBelow(2);
							smoke.anim.speed = 9;
							smoke.posX = -ScreenHelper.screenWidth + randomBelow(6) * 32;
							smoke.posY = 64 + randomBelow((i + 1)) * 32 + 100;
							if (smoke.anim.animId == 21) {
								smoke.scale = 112;
							} else {
								smoke.scale = 128;
							}
							smoke.rotation = 0;
							smoke.alpha = 4096;
							smoke.life = 40;
							addEffect(smoke);
						}
						gameState.countdown = 45;
						gameState.animCounter = 40;
						attackActive = true;
						gameState.phase = 10;
						break;
					case 10:
						gameState.animCounter--;
						if (gameState.animCounter <= 0) {
							attackActive = false;
							gameState.countdown = 0;
							gameState.animCounter = 0;
						}
						break;
					default:
						break;
				}
			}
		}
		// A full-screen overlay for each overlayFlags bit
		if (helpTopLine <= 0) {
			if ((overlayFlags & 1) != 0) {
				Image overlayImg = sprites.getImage(257);
				int cols = (ScreenHelper.screenWidth >> 5) + 1;
				int rows = (ScreenHelper.screenHeight >> 5) + 1;
				for (int col = rows; col >= 0; col--) {
					for (int row = cols; row >= 0; row--) {
						graphics.drawFrame(overlayImg, FramePacer.frameCount % 3, 32, 32, col << 5, row << 5);
					}
				}
			} else if ((overlayFlags & 2) != 0) {
				Image overlayImg = sprites.getImage(257);
				int cols = (ScreenHelper.screenWidth >> 5) + 1;
				int rows = (ScreenHelper.screenHeight >> 5) + 1;
				for (int col = rows; col >= 0; col--) {
					for (int row = cols; row >= 0; row--) {
						graphics.drawFrame(overlayImg, FramePacer.frameCount & 1, 32, 32, col << 5, row << 5);
					}
				}
			} else if ((overlayFlags & 8) != 0) {
				Image overlayImg = sprites.getImage(270);
				// particleX and particleY must hold at least 12 entries.
				for (int i = 11; i >= 0; i--) {
					graphics.drawImage(overlayImg, particleX[i], particleY[i]);
				}
			} else if ((overlayFlags & 4) != 0) {
				Image overlayImg = sprites.getImage(267);
				int cols = (ScreenHelper.screenWidth >> 5) + 1;
				int rows = (ScreenHelper.screenHeight >> 5) + 1;
				for (int col = rows; col >= 0; col--) {
					for (int row = cols; row >= 0; row--) {
						graphics.drawFrame(overlayImg, FramePacer.frameCount & 1, 32, 32, col << 5, row << 5);
					}
				}
			}
		}
		drawInfoPanel();
		drawUnitSelect();
		// hintSide -1 disables the hint; otherwise hintTimer counts down once per call until it
		// reaches 0.
		if (gameState.hintTimer > 0 && gameState.hintSide != -1) {
			gameState.hintTimer--;
			int imageId = 29;
			int x = ScreenHelper.screenWidth - 56;
			// Shift binds looser than minus, so this is ((height - 25) >> 1) - 8; a height of 208
			// gives 83.
			int y = (ScreenHelper.screenHeight - 25 >> 1) - 8;
			if (gameState.hintSide == 1) {
				imageId = 27;
				x = ScreenHelper.screenWidth - 34;
			} else {
				// Both branches end at width - 34, because width - 56 + 22 equals it; only the
				// image differs.
				x += 22;
			}
			Image hintImg = sprites.getImage(imageId);
			// (frameTick & 2) >> 1 switches frames every two ticks.
			graphics.drawFrame(hintImg, (frameTick & 2) >> 1, 34, 15, x, y + 14 - 8);
			Image iconImg = sprites.getImage(32);
			graphics.drawFrame(iconImg, (frameTick & 2) >> 1, 18, 22, ScreenHelper.screenWidth - 22, y - 8 - 8);
		}
	}

	/**
	 * Slides the panel using panelOffset. State 0 moves it down 10 pixels a frame until it reaches
	 * 0, then settles at 20. States 80 and 100 move it up to -40, then hide it and leave the state
	 * at 100.
	 */
	private void drawInfoPanel() {
		if (!panelVisible) {
			return;
		}
		switch (panelState) {
			case 0:
				panelOffset += 10;
				if (panelOffset >= 0) {
					panelOffset = 0;
					panelState = 20;
					break;
				}
				break;
			case 80:
			case 100:
				panelOffset -= 10;
				if (panelOffset <= -40) {
					panelOffset = -40;
					panelVisible = false;
					panelState = 100;
					break;
				}
				break;
		}
		// The frame that reaches state 100 is not drawn, and later calls return early because
		// panelVisible is false.
		if (panelState < 100) {
			Actor player = gameState.player;
			int offset = panelOffset;
			// A null player skips drawing, but the slide above has already advanced.
			if (player == null) {
				return;
			}
			Image panelFrame = sprites.getImage(4);
			graphics.drawImage(panelFrame, 8, offset);
			Image bannerFrame = sprites.getImage(5);
			graphics.drawImage(bannerFrame, 13, offset + 3);
			if (gameState.lives > 0) {
				drawNumber(16, offset + 26, 12, 2, 4);
				drawNumberAt(23, offset + 25, gameState.lives, 2);
			}
			drawNumberRaw(92, offset + 5, gameState.score, 2, 0);
			sprites.drawFrame(2, 12, 57, offset + 2, 0);
			drawNumberRaw(54, offset + 2, gameState.level, 0, 2);
			// Statusflag bits 2, 256 and 8 each show their own blinking icon, 15 pixels apart.
			if ((player.statusFlags & 2) != 0) {
				sprites.drawFrame(2, 0 + ((frameTick & 2) >> 1), 32, offset + 34, 0);
			}
			if ((player.statusFlags & 256) != 0) {
				sprites.drawFrame(2, 2 + ((frameTick & 2) >> 1), 47, offset + 34, 0);
			}
			if ((player.statusFlags & 8) != 0) {
				sprites.drawFrame(2, 4 + ((frameTick & 2) >> 1), 62, offset + 34, 0);
			}
			drawHealthBars(player, 32, offset + 16);
			if (gameState.boss != null) {
				drawBossBar(gameState.boss.health, gameState.boss.maxHealth, 129, 129, 45, 276);
			}
			Image stanceFrame = sprites.getImage(28);
			graphics.drawImage(stanceFrame, 176, 1);
			drawNumber(194, offset + 10, 12, 3, 4);
			drawNumberAt(202, offset + 10, gameState.pickupCount, 3);
			if (gameState.combo >= 2) {
				// Image 157 shows only on the frame in which combo changes; later frames draw 156
				// until it changes again.
				if (lastCombo != gameState.combo) {
					lastCombo = gameState.combo;
					Image rankFrame = sprites.getImage(157);
					graphics.drawImage(rankFrame, ScreenHelper.screenWidth - 27, offset + 37);
				} else {
					Image rankFrame = sprites.getImage(156);
					graphics.drawImage(rankFrame, ScreenHelper.screenWidth - 26, offset + 39);
				}
				drawNumberRaw(ScreenHelper.screenWidth - 30, offset + 40, gameState.combo, 6, 2);
			}
			if (gameState.timerTalkId > 0 && gameState.talkTimer >= 0) {
				// Integer division: a talkTimer of 47 shows 3.
				drawNumberAt(ScreenHelper.screenWidth - 32, 26, gameState.talkTimer / 15, 1);
			}
			return;
		}
		return;
	}

	private void drawActors(int shakeDx, int shakeDy)
	{
		// Per-shadowSize x offsets for the overhead icon, paired with iconOffsetY for y. shadowSize
		// indexes both arrays, so it must stay within 0..3.
		int iconOffsetX[] = {
			0, -14, -20, -33
		};
		int iconOffsetY[] = {
			0, -5, -7, -13
		};
		// Converts world coordinates to screen coordinates by subtracting the camera position.
		int worldOffX = shakeDx - camera.cameraX;
		int worldOffY = shakeDy - camera.cameraY;
		drawQueueCount = 0;
		if(firstMapId > 0)
		{
			// Map objects are queued only while flashTimer is not positive, so a flash shows
			// actors alone.
			for(int i = 0; i < firstMap.visibleObjectCount && flashTimer <= 0; i++)
			{
				drawQueue[drawQueueCount] = firstMap.visibleObjects[i];
				drawQueueCount++;
			}

		}
		if(secondMapId > 0)
		{
			for(int i = 0; i < camera.visibleObjectCount && flashTimer <= 0; i++)
			{
				drawQueue[drawQueueCount] = camera.visibleObjects[i];
				drawQueueCount++;
			}

		}
		for(int i = 0; i < actorCount;)
		{
			Actor actor = actors[i];
			// Actors with render bits 0x2000 or 0x8000 are dropped, as are those whose screen x
			// falls outside visibleMinX..visibleMaxX.
			if((actor.renderFlags & 0xa000) != 0 || worldOffX + actor.x < visibleMinX || worldOffX + actor.x > visibleMaxX)
			{
				i++;
				continue;
			}
			if((actor.renderFlags & 0x43) != 0 && actor.shadowSize > 0)
			{
				Image icon = sprites.getImage(0x16 + actor.shadowSize);
				int offX = iconOffsetX[actor.shadowSize];
				int offY = iconOffsetY[actor.shadowSize];
				if((actor.mutateFlags & 0x10000000) != 0)
					graphics.drawImage(icon, worldOffX + actor.x + offX, worldOffY + actor.groundY + offY);
				else
					graphics.drawImage(icon, worldOffX + actor.x + offX, worldOffY + actor.y + offY);
			}
			if((actor.statusFlags & 4) != 0 && (actor.renderFlags & 0x10000000) == 0 && actor.currentAction.sequence < 16 && (gameState.invincibleTimer & 1) == 1 || (actor.renderFlags & 0x2000000) != 0 && (actor.mutateFlags & 4) == 0 && (actor.currentAction.waitLeft & 1) == 1 || flashTimer > 0 && ((actor.renderFlags & 3) == 0 || (actor.mutateFlags & 4) != 0))
			{
				i++;
				continue;
			}
			// The queue holds the actor's own currentAction Item, not a copy. The assignments
			// below overwrite that Item's fields with position and flags for this frame.
			drawQueue[drawQueueCount] = actor.currentAction;
			drawQueue[drawQueueCount].worldX = actor.x;
			drawQueue[drawQueueCount].worldY = actor.y;
			drawQueue[drawQueueCount].groundY = actor.groundY;
			drawQueue[drawQueueCount].facing = actor.facing;
			drawQueue[drawQueueCount].statusFlags = actor.statusFlags;
			drawQueue[drawQueueCount].renderFlags = actor.renderFlags;
			drawQueue[drawQueueCount].mutateFlags = actor.mutateFlags;
			drawQueue[drawQueueCount].health = actor.health;
			drawQueue[drawQueueCount].maxHealth = actor.maxHealth;
			// Clearing bit 0 of mutateFlags suppresses both marker passes, since they require mutateFlags & 1.
			if((actor.mutateFlags & 0x10000000) != 0 || flashTimer > 0)
				drawQueue[drawQueueCount].mutateFlags &= 0xfffffffe;
			if((actor.renderFlags & 0x10000) != 0 && actor.knockdownTimer > 17)
				drawQueue[drawQueueCount].mutateFlags &= 0xfffffffe;
			if((actor.mutateFlags & 0x20) != 0)
			{
				// The real y is parked in realY, and worldY is set to twice the screen height
				// while sorting. The draw loop restores it when mutateFlags bit 0x20 is set.
				drawQueue[drawQueueCount].realY = actor.y;
				drawQueue[drawQueueCount].worldY = nokia20.ScreenHelper.screenHeight * 2;
			}
			drawQueueCount++;
			i++;
		}

		sortSpritesByDepth(drawQueue, drawQueueCount);
		int remaining;
		// remaining counts down, so the index drawQueueCount - remaining walks the sorted queue from
		// 0 upward.
		for(remaining = drawQueueCount; remaining > 0;)
		{
			Item spr = drawQueue[drawQueueCount - remaining];
			if((spr.mutateFlags & 0x20) != 0)
				spr.worldY = spr.realY;
			int leadX = spr.worldX + worldOffX;
			int leadY = spr.worldY + worldOffY;
			if((spr.statusFlags & 0x20) != 0)
				if((spr.mutateFlags & 0x10000000) != 0)
					drawNameTag(leadX + spr.offsetX, worldOffY + spr.groundY - 6 + spr.offsetY);
				else
				if((spr.renderFlags & 0x10000) == 0)
					drawNameTag(leadX + spr.offsetX, leadY + spr.offsetY);
			// This is the back half of the marker, drawn before the sprite. The pass after the
			// sprite draws the frame one lower (5/4, 9/8, 0xd/0xc) on top. frameTick & 2 gives 0
			// or 2, alternating the pair every two ticks.
			if((spr.renderFlags & 0xc3) != 0 && (spr.mutateFlags & 1) != 0)
				if((spr.renderFlags & 0xc0) == 0 && (spr.mutateFlags & 8) == 0 && (spr.statusFlags & 0x10) == 0)
				{
					if((spr.renderFlags & 0x2010000) != 0)
						sprites.drawFrame(0x36, 9 + (frameTick & 2), leadX + 0, leadY - 8, 0);
					else
						sprites.drawFrame(0x36, 5 + (frameTick & 2), leadX + 0, leadY - 8, 0);
				} else
				if(spr.animId == 21 || (spr.mutateFlags & 8) != 0)
					sprites.drawFrame(0x36, 0xd + (frameTick & 2), leadX + 0, leadY - 8, 0);
				else
					sprites.drawFrame(0x36, 9 + (frameTick & 2), leadX + 0, leadY - 8, 0);
			if((spr.mutateFlags & 0x40) != 0)
				drawSprite(spr, leadX, leadY, 8, 1);
			else
				drawSpriteAt(spr, leadX, leadY);
			if((spr.renderFlags & 0x800000) != 0 && (spr.mutateFlags & 6) == 0 && (spr.renderFlags & 0xd) == 0)
				drawMiniHpBar(leadX - 16, leadY - 40, spr.health, spr.maxHealth);
			if((spr.renderFlags & 0xc3) != 0)
			{
				if((spr.mutateFlags & 1) != 0)
					if((spr.renderFlags & 0xc0) == 0 && (spr.mutateFlags & 8) == 0 && (spr.statusFlags & 0x10) == 0)
					{
						if((spr.mutateFlags & 8) != 0)
							sprites.drawFrame(0x36, 0xc + (frameTick & 2), leadX + 0, leadY - 8, 0);
						else
						if((spr.renderFlags & 0x2010000) != 0)
							sprites.drawFrame(0x36, 8 + (frameTick & 2), leadX + 0, leadY - 8, 0);
						else
							sprites.drawFrame(0x36, 4 + (frameTick & 2), leadX + 0, leadY - 8, 0);
					} else
					if(spr.animId == 21 || (spr.mutateFlags & 8) != 0)
						sprites.drawFrame(0x36, 0xc + (frameTick & 2), leadX + 0, leadY - 8, 0);
					else
						sprites.drawFrame(0x36, 8 + (frameTick & 2), leadX + 0, leadY - 8, 0);
				// Bit 0 of facing picks the side: clear draws the indicator 32 px left, set draws
				// it 32 px right.
				if((spr.renderFlags & 0x40) != 0 && (spr.renderFlags & 0x400000) == 0)
					if(((spr.facing) & 1) == 0)
						sprites.drawFrame(7, 2 + ((frameTick & 2) >> 1), leadX - 32, leadY, 0);
					else
						sprites.drawFrame(7, 2 + ((frameTick & 2) >> 1), leadX + 32, leadY, 0);
				if((spr.mutateFlags & 0x10) != 0)
				{
					drawNumberRaw(leadX + 10, (leadY + gameState.effectYs[0]) - 8, gameState.coinPopupAmount, 2, 2);
					sprites.drawFrame(2, 11, leadX + 10, (leadY + gameState.effectYs[0]) - 8, 0);
				}
			}
			if((spr.statusFlags & 0xf0000) != 0)
			{
				int posX = leadX - 22;
				int posY = (leadY + spr.offsetY) - spr.cellHeight - 15;
				// Bits 16..19 of statusFlags select the status icon type 1..5. Type 2 is never
				// mirrored; the others flip to the right side with dir 2 when facing bit 0 is set.
				int type = (spr.statusFlags & 0xf0000) >> 16;
				int dir = 0;
				if(type != 2 && ((spr.facing) & 1) == 1)
				{
					posX = leadX + 22;
					dir = 2;
				}
				if(type == 1)
					sprites.drawFrame(6, 6 + ((frameTick & 2) >> 1), posX, posY, dir);
				else
				if(type == 2)
					sprites.drawFrame(6, 4 + ((frameTick & 2) >> 1), posX, posY, 0);
				else
				if(type == 3)
					sprites.drawFrame(6, (frameTick >> 1) % 3, posX, posY, dir);
				else
				if(type == 4)
					sprites.drawFrame(6, 8 + ((frameTick & 2) >> 1), posX, posY, dir);
				else
				if(type == 5)
					sprites.drawFrame(6, 10 + ((frameTick & 2) >> 1), posX, posY, dir);
			}
			// The slot is cleared after drawing so the queue keeps no reference to the Item.
			drawQueue[drawQueueCount - remaining] = null;
			remaining--;
		}
	}

	private void drawNameTag(int tagX, int tagY)
	{
		byte frame = 0;
		// With no player the tag uses frame offset 0. The shared hudSprites[1] is
		// reconfigured on every call.
		if(gameState.player != null)
			frame = gameState.player.facing;
		hudSprites[1].animId = 181;
		hudSprites[1].sequence = 2 + frame;
		actionRunner.runActionsSimple(hudSprites[1]);
		drawSpriteAt(hudSprites[1], tagX, tagY - 23);
	}

	private void drawHealthBars(Actor actor, int x, int y)
	{
		if(actor == null)
			return;
		if((actor.renderFlags & 2) != 0)
		{
			// Width grows by 2 px per 100 maxHealth. For example, maxHealth 250 gives 40 px outside
			// and 38 inside.
			int barWidth = 36 + ((actor.maxHealth / 100) << 1);
			graphics.fillRoundRect(x, y - 10, barWidth, 6, 1, 1, 0xffffff);
			barWidth -= 2;
			graphics.fillRoundRect(x + 1, (y + 1) - 10, barWidth, 4, 1, 1, 0);
			// The +1 terms keep the divisor non-zero when maxHealth is 0. For example, health
			// 124 and maxHealth 249 give 125 * 38 / 250 = 19 px, half of 38.
			graphics.fillRoundRect(x + 1, (y + 1) - 10, ((actor.health + 1) * barWidth) / (actor.maxHealth + 1), 4, 1, 1, 0xff0000);
			return;
		} else
		{
			drawYellowGauge(actor.health, actor.maxHealth, 60, 100, x, y);
			// With cheatMode set, charge is overwritten with maxCharge, so the bar always shows
			// full.
			if(cheatMode)
				actor.charge = actor.maxCharge;
			drawPowerBar(actor.charge, actor.maxCharge, 60, 88, x, y + 9);
			return;
		}
	}

	private void drawStatusPanel(int posX, int posY)
	{
		MessageBox.drawFrame(posX, posY, 14, 9, 0, 15);
		sprites.drawFrame(0x3d, 0, posX + 9 + 24, posY + 50, 0);
		sprites.drawFrame(2, 6, posX + 15, posY + 50, 0);
		sprites.drawFrame(2, 12, posX + 40, posY + 66, 0);
		drawNumberRaw(posX + 36, posY + 67, gameState.level, 0, 2);
		drawNumber(posX + 25, posY + 86, 0, 0, 4);
		drawNumber(posX + 94, posY + 86, 0, 0, 4);
		sprites.drawFrame(2, 13, posX + 21, posY + 84, 0);
		drawNumber(posX + 52, posY + 86, 12, 0, 4);
		drawNumberAt(posX + 66, posY + 86, gameState.sideEquipSlots, 0);
		sprites.drawFrame(2, 14, posX + 90, posY + 84, 0);
		drawNumber(posX + 122, posY + 86, 12, 0, 4);
		drawNumberAt(posX + 136, posY + 86, gameState.partySlots, 0);
		for(int i = 0; i < 4; i++)
			sprites.drawFrame(2, 7 + i, posX + 58, (posY + 4 + i * 14), 0);

		// Gauges scale against fixed maxima: 500 for the first two, 200 for the last two.
		// player must be non-null here.
		drawGauge(gameState.player.maxHealth, 500, 50, 50, posX + 73, posY + 8, nokia20.ScreenHelper.rgb(255, 204, 0));
		drawGauge(gameState.player.maxCharge, 500, 50, 50, posX + 73, posY + 8 + 14, nokia20.ScreenHelper.rgb(0, 199, 47));
		drawGauge(gameState.player.attackStat, 200, 50, 50, posX + 73, posY + 8 + 28, nokia20.ScreenHelper.rgb(239, 0, 0));
		drawGauge(gameState.player.defenseStat, 200, 50, 50, posX + 73, posY + 8 + 42, nokia20.ScreenHelper.rgb(7, 76, 202));

		drawNumberRaw(posX + 156, posY + 8, gameState.player.maxHealth, 3, 2);
		drawNumberRaw(posX + 156, (posY + 8 + 14), gameState.player.maxCharge, 3, 2);
		drawNumberRaw(posX + 156, (posY + 8 + 14 + 14), gameState.player.attackStat, 3, 2);
		drawNumberRaw(posX + 156, (posY + 8 + 14 + 14 + 14), gameState.player.defenseStat, 3, 2);
		Image img = sprites.getImage(0x75);
		// (frameTick & 6) >> 1 steps through 0..3, advancing every two ticks.
		graphics.drawFrame(img, (frameTick & 6) >> 1, 13, 14, posX + 90, posY + 68);
		sprites.drawFrame(2, 11, posX + 149, posY + 71, 0);
		drawNumberRaw(posX + 145, posY + 71, gameState.coins, 2, 2);
	}

	private static void drawCursor(int x, int y, int spacing)
	{
		Image img = sprites.getImage(9);
		int tick;
		// This writes the masked value back, so FramePacer.frameCount is left in 0..7 for every other
		// user too.
		nokia20.FramePacer.frameCount = tick = nokia20.FramePacer.frameCount & 7;
		graphics.drawImage(img, (x - 10) + (tick >> 2), y);
		img = sprites.getImage(10);
		// For tick 0..3, tick >> 2 is 0 and ~tick >> 2 is -1. For tick 4..7 they are 1 and -2, so
		// the two icons shift one pixel in opposite directions.
		graphics.drawImage(img, (x - 10) + (~tick >> 2) + spacing, y);
	}

	private void drawAttachments(Item host, int worldX, int worldY)
	{
		worldX -= camera.cameraX;
		worldY -= camera.cameraY;
		// Scans all 128 attachment slots, last to first, so attachments must hold at least 128
		// entries.
		for(int i = 127; i >= 0; i--)
		{
			Route effect;
			if((effect = attachments[i]) == null || effect.source != host)
				continue;
			int offX = effect.offsetX + worldX;
			int offY = effect.offsetY + worldY;
			// animFlags is reset before every draw of an attachment.
			effect.snapshot.animFlags = 0;
			if((effect.drawFlags & 1) != 0)
				drawSprite(effect.snapshot, offX, offY, 1, 4);
			else
				drawSpriteAt(effect.snapshot, offX, offY);
		}

	}

	private void handleUnitSelectInput()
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
		if(recordStore.isJustPressed(0x71) || recordStore.isJustPressed(0x75) || recordStore.isJustPressed(0x3a) || recordStore.isJustPressed(0x3b))
		{
			// A unit with flag bit 0 set cannot be confirmed. The method returns anyway, so cancel
			// is not checked in the same frame.
			if((unitLocked[gameState.mapX] & 1) == 0)
			{
				helperMenuStep = 25;
				mainState = 51;
			}
			return;
		}
		if(recordStore.isJustPressed(0x73) || recordStore.isJustPressed(0x63) || recordStore.isJustPressed(0x39))
		{
			buildUnitList(8, 0);
			mainState = 20;
		}
	}

	private boolean updateUnitSelect()
	{
		// This state machine only advances while isLeader is set. Steps 20 and 25 are left here
		// and are moved on by input.
		if(!gameState.isLeader)
			return false;
		switch(helperMenuStep) {
			case 0: 
				gameState.spawnPhase = 0;
				helperMenuStep = 10;
				break;
	
			case 10: 
				// Units slide in until their offset reaches 0: unit 0 upward, units 1 and 2 by
				// increasing offsets, unit 3 by 4 px per step.
				unitSlideY[0] -= 8;
				if(unitSlideY[0] <= 0)
					unitSlideY[0] = 0;
				unitSlideX[1] += 8;
				if(unitSlideX[1] >= 0)
					unitSlideX[1] = 0;
				unitSlideY[2] += 8;
				if(unitSlideY[2] >= 0)
				{
					// Unit 3 snaps to 0 once unit 2 has arrived, even if its own slide is
					// unfinished.
					unitSlideY[2] = 0;
					unitSlideX[3] = 0;
				}
				unitSlideX[3] -= 4;
				if(unitSlideX[3] <= 0)
					unitSlideX[3] = 0;
				if(unitSlideY[0] == 0 && unitSlideX[1] == 0 && unitSlideY[2] == 0 && unitSlideX[3] == 0)
					helperMenuStep = 20;
				break;
	
			case 30: 
				helperMenuStep = 31;
				break;
	
			case 31: 
				waitTimer = 12;
				helperMenuStep = 32;
				break;
	
			case 32: 
				if(tickWait())
					break;
				helperMenuStep = 33;
				break;
	
			case 33: 
				// Returns true once on leaving the result display.
				flashTimer = 0;
				helperMenuStep = 80;
				return true;
	
			case 80: 
				// Reaches the cap of 30 after two steps of 15.
				fadeAlpha += 15;
				if(fadeAlpha >= 30)
				{
					fadeAlpha = 30;
					helperMenuStep = 100;
				}
				break;
	
			case 100: 
				// Clears isLeader, so later calls return false until it is set again.
				gameState.isLeader = false;
				helperMenuStep = 0;
				mainState = 20;
				return true;
		default:
			break;
		}
		return false;
	}

	private void drawUnitSelect()
	{
		if(helperMenuStep <= 0)
			return;
		// Steps 30..49 show only the result banner, and 31 and 33 always show frame 13. Steps
		// 21..29 draw nothing.
		if(helperMenuStep >= 30 && helperMenuStep < 50)
		{
			int x = (nokia20.ScreenHelper.screenWidth - 104) / 2;
			int y = (nokia20.ScreenHelper.screenHeight - 41) / 2;
			if(helperMenuStep == 31 || helperMenuStep == 33)
			{
				sprites.drawFrame(0x33, 13, x, y, 0);
				return;
			}
			if(helperMenuStep == 32)
			{
				sprites.drawFrame(0x33, 13 + stageModes[gameState.mapX], x, y, 0);
			}
			return;
		}
		if(helperMenuStep > 20)
		{
			return;
		} else
		{
			// Units are placed relative to player's position on screen, 9 px to its left.
			int offX = gameState.player.x - camera.cameraX - 9;
			int offY = gameState.player.y - camera.cameraY;
			int selectedUnit = gameState.mapX;
			for(int i = 0; i < partySize; i++)
			{
				int x = (formationX[i] + offX) + unitSlideX[i];
				int y = (formationY[i] + offY) + unitSlideY[i];
				// Column 7 of itemTable times 3 indexes the record table, whose frame value is
				// 1-based.
				int idx = GameData.itemTable[gameState.equipIds[i]][7] * 3;
				int frame = GameData.recordShorts[idx] - 1;
				if(selectedUnit == i)
				{
					sprites.drawFrame(4, frame, x, y, 0);
					hudSprites[2].animId = 181;
					hudSprites[2].sequence = 6;
					actionRunner.runActionsSimple(hudSprites[2]);
					drawSpriteAt(hudSprites[2], x - 6, y - 6);
				} else
				{
					// Unselected units are drawn through the colour-adjusted path set just before
					// drawFrame.
					SpriteCache.setColorAdjust(50, 50, 50);
					sprites.drawFrame(4, frame, x, y, 0, 4, 0);
				}
				drawNumberRaw(x + 20, y + 10, unitLevels[i], 3, 2);
				// This is the same flag bit that makes handleUnitSelectInput refuse the unit.
				if((unitLocked[i] & 1) != 0)
				{
					graphics.drawImage(sprites.getImage(22), x, y);
				}
			}

			return;
		}
	}

	private void sortRingIcons()
	{ // shell sort (gaps 3 and 1) of the first 7 entries by ringItemY, moving ringIcons and ringItemX along
		// Sorts ascending by key. Shell sort is not stable, so equal keys may come out in any
		// order. All three arrays need at least 7 entries.
		int gap, j, k;
		int tmp;
		for (gap = 3; gap > 0; gap >>= 1) {
			for (j = 0; j < gap; j++) {
				for (k = j + gap; k < 7; k += gap) {
					int m = k - gap;
					while (m >= j && ringItemY[m] > ringItemY[m + gap]) {
						tmp = ringIcons[m]; ringIcons[m] = ringIcons[m + gap]; ringIcons[m + gap] = tmp;
						tmp = ringItemX[m]; ringItemX[m] = ringItemX[m + gap]; ringItemX[m + gap] = tmp;
						tmp = ringItemY[m]; ringItemY[m] = ringItemY[m + gap]; ringItemY[m + gap] = tmp;
						m -= gap;
					}
				}
			}
		}
	}

	private boolean updateStageIntro()
	{
		switch(stageIntroState) {
			case 0: 
				if(checkCampStage())
				{
					soundPlayer.play(2, 0);
					stageIntroState = 30;
				} else
				{
					// Without a pending exit, only the transition runs before the quest check.
					screenTransition.setMode(14);
					stageIntroState = 15;
				}
				break;
	
			case 15: 
				if(screenTransition.update())
				{
					// Column 1 is a 1-based quest text index, and 0 means no banner.
					// drawStageIntro relies on this to subtract 1 safely.
					if(GameData.stageTable[currentLevel][1] > 0)
					{
						gameState.questIndex = GameData.stageTable[currentLevel][1];
						nokia20.FramePacer.startDelay(1500);
						stageIntroState = 20;
					} else
					{
						stageIntroState = 100;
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
					stageIntroState = 21;
					nokia20.FramePacer.startDelay(1500);
				}
				break;
	
			case 21: 
				if(!nokia20.FramePacer.isDelayRunning())
					stageIntroState = 22;
				break;
	
			case 22: 
				menuTimers[0] -= menuTimers[1];
				menuTimers[1]++;
				if(menuTimers[0] <= -nokia20.ScreenHelper.screenWidth)
				{
					menuTimers[0] = -nokia20.ScreenHelper.screenWidth;
					stageIntroState = 25;
				}
				break;
	
			case 25: 
				stageIntroState = 100;
				break;
	
			case 30: 
				// Called once before the transition starts.
				updateEquipMenu();
				screenTransition.setMode(14);
				stageIntroState = 31;
				break;
	
			case 31: 
				// Short-circuit: menu input is processed only after the transition has finished.
				if(screenTransition.update() && updateEquipMenu())
				{
					screenTransition.setMode(15);
					stageIntroState = 32;
				}
				break;
	
			case 32: 
				if(screenTransition.update())
				{
					screenTransition.setMode(14);
					stageIntroState = 15;
				}
				break;
	
			// Returns true exactly once, and optionally registers a talk actor from column 9.
			case 100: 
				stageIntroState = 110;
				soundPlayer.play(11, 0);
				if(GameData.stageTable[currentLevel][9] > 0)
					registerTalkActor(gameState.player, GameData.stageTable[currentLevel][9]);
				return true;
		default:
			break;
		}
		return false;
	}

	private void drawStageIntro()
	{
		// This range is checked first, so states 30..39 show panels rather than the banner.
		if(stageIntroState >= 30 && stageIntroState < 40)
		{
			drawEquipMenu();
			return;
		}
		if(stageIntroState >= 20 && stageIntroState < 80)
		{
			int idx = GameData.stageTable[currentLevel][1] - 1;
			int w = graphics.stringWidth(GameData.questTexts[idx]);
			int x = ((nokia20.ScreenHelper.screenWidth - w) / 2 - 8);
			int y = (nokia20.ScreenHelper.screenHeight - 36) / 2;
			y -= 8;
			// menuTimers[0] shifts the frame and text together, so the banner slides as one piece.
			MessageBox.drawFrame(x + menuTimers[0], y, (w / 12 + 2), 3, 0, 15);
			graphics.drawOutlinedString(GameData.questTexts[idx], x + menuTimers[0] + 10, y + 6, nokia20.ScreenHelper.rgb(253, 250, 5), nokia20.ScreenHelper.rgb(0, 0, 0));
		}
	}

	private synchronized void startThread()
	{
		// Every call starts another thread running this canvas.
		new Thread(this).start();
	}

	/**
	 * Advances this sequence one step per call: animation, two waits, bonus tally, the line-by-line
	 * panel, then the loot list while lootCount > 0. Returns true only once it has finished and reset.
	 */
	private boolean updateStageResult() {
		int index;
		switch(this.stageResultStep) {
		case 0:
			// Animation 36 or 37, chosen by the low bit of facing.
			gameState.player.currentAction.sequence = 36 + (gameState.player.facing & 1);
			actionRunner.runActionsSimple(gameState.player.currentAction);
			this.stageResultStep = 5;
			break;
		case 5:
			actionRunner.runActionsSimple(gameState.player.currentAction);
			// The sequence stays in state 5 until bit 1 of its animFlags is set.
			if ((gameState.player.currentAction.animFlags & 1) == 0) {
				return false;
			} else {
				this.waitTimer = 2;
				this.stageResultStep = 10;
			}
			break;
		case 10:
			if (!this.tickWait()) {
				this.waitTimer = 30;
				this.stageResultStep = 20;
			}
			break;
		case 20:
			if (!this.tickWait()) {
				this.stageResultStep = 30;
				menuTimers[0] = 0;
				menuTimers[1] = 0;
				menuTimers[2] = 0;
				// Indices 5 to 8 hold the bonuses shown line by line in drawStageResult. They must be
				// zero before the += steps below.
				menuTimers[6] = menuTimers[8] = 0;
				menuTimers[5] = menuTimers[7] = 0;
				// killCount tiers: under 50 adds only killCount * 2 to [8]. For example, killCount 120 adds 2000 to [7]
				// and 1200 to [8]. The >= 150 test must come before >= 100.
				if (gameState.killCount < 50) {
					menuTimers[7] += 0;
					menuTimers[8] += gameState.killCount << 1;
				} else if (gameState.killCount >= 150) {
					menuTimers[7] += 3000;
					menuTimers[8] += gameState.killCount * 20;
				} else if (gameState.killCount >= 100) {
					menuTimers[7] += 2000;
					menuTimers[8] += gameState.killCount * 10;
				} else if (gameState.killCount >= 50) {
					menuTimers[7] += 1000;
					menuTimers[8] += gameState.killCount * 5;
				}

				// maxCombo tiers are tested from the highest down, so only one applies. For example, maxCombo
				// 25 adds 2000 and 500.
				if (gameState.maxCombo >= 40) {
					menuTimers[7] += 5000;
					menuTimers[8] += 2000;
				} else if (gameState.maxCombo >= 30) {
					menuTimers[7] += 3000;
					menuTimers[8] += 1000;
				} else if (gameState.maxCombo >= 20) {
					menuTimers[7] += 2000;
					menuTimers[8] += 500;
				} else if (gameState.maxCombo >= 10) {
					menuTimers[7] += 1000;
					menuTimers[8] += 100;
				}

				if (gameState.continueCount == 0) {
					// Route bonus, for example questIndex 3 and deathCount 5: [5] = 3000 - 1000 = 2000
					// and [6] = 3000. [5] can go negative and then lowers menuTimers[7].
					menuTimers[5] = 1000 * gameState.questIndex;
					menuTimers[6] += 1000 * gameState.questIndex;
					menuTimers[5] -= 200 * gameState.deathCount;
					menuTimers[7] += menuTimers[5];
					menuTimers[8] += menuTimers[6];
				}

				// Only coins is clamped to 999999; score is added without a cap.
				gameState.score += menuTimers[7];
				gameState.coins += menuTimers[8];
				if (gameState.coins > 999999) {
					gameState.coins = 999999;
				}

				// Rank: 3 when all three goals are met, 2 for any two, 1 for any one
				menuTimers[2] = 0;
				// Rank 3 uses the top thresholds (killCount 150, maxCombo 40), while ranks 2 and 1 use lower
				// ones. So a "goal" means something different at each level.
				if (gameState.killCount >= 150 && gameState.maxCombo >= 40 && gameState.continueCount == 0) {
					menuTimers[2] = 3;
				} else {
					// Rank 2 needs at least two of: killCount >= 100, maxCombo >= 30, continueCount 0. Rank 0
					// happens only when killCount < 50, maxCombo < 20 and continueCount is not 0, since continueCount 0
					// alone already gives rank 1.
					if ((gameState.killCount >= 100 || gameState.maxCombo >= 30 || gameState.continueCount == 0) && (gameState.killCount >= 100 ? 1 : 0) + (gameState.maxCombo >= 30 ? 1 : 0) + (gameState.continueCount == 0 ? 1 : 0) >= 2) {
						menuTimers[2] = 2;
					} else {
						if (gameState.killCount >= 50 || gameState.maxCombo >= 20 || gameState.continueCount == 0) {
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
				this.waitTimer = 30;
				this.stageResultStep = 31;
			}
			break;
		case 31:
			if (!this.tickWait()) {
				if (gameState.lootCount > 0) {
					this.stageResultStep = 40;
				} else {
					this.stageResultStep = 80;
				}
			}
			break;
		case 40:
			if (gameState.lootCount > 0) {
				this.stageResultStep = 41;
				menuTimers[0] = 0;
				this.listSizes[1] = this.listLootItems();
				this.rowHeight = 20;
				this.cursorRow[1] = this.rowScroll[1] = 0;
				// At most 6 rows are visible; with fewer items, the window shrinks to the item count.
				this.visibleRows = this.listSizes[1] < 6 ? this.listSizes[1] : 6;
				this.hintScroll = 0;
				// This reads itemIdList[0], so the list filled above must hold at least one entry.
				// itemTable stores name numbers from 1, hence the - 1. itemCategory 3 marks the
				// unfiltered list and sends Select to state 42.
				this.hintText = GameData.nameList[GameData.itemTable[this.itemIdList[0]][1] - 1];
				this.itemCategory = 3;
			} else {
				this.stageResultStep = 80;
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
				if (this.cursorRow[1] == this.visibleRows - 1 && this.rowScroll[1] < this.listSizes[1] - this.visibleRows) {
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
				this.hintText = GameData.nameList[GameData.itemTable[this.itemIdList[index]][1] - 1];
			}

			if (isSelectPressed()) {
				if (this.itemCategory == 3) {
					this.stageResultStep = 42;
					this.choiceIndex = 0;
				} else {
					this.stageResultStep = 43;
					this.choiceIndex = 0;
				}
			}

			// Scroll the hint text across the screen
			if (this.hintText != null) {
				this.hintWidth = graphics.stringWidth(this.hintText);
				this.hintScroll += 3;
				// Text is drawn at width - hintScroll and restarts once fully past the left edge. For
				// example, 60-pixel text on a 176-pixel screen wraps after 79 frames.
				if (this.hintScroll >= this.hintWidth + ScreenHelper.screenWidth) {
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
					if (hasTenOfKind(GameData.itemTable[this.itemIdList[index]][0])) {
						this.stageResultStep = 45;
						this.waitTimer = 15;
						// menuTimers[1] is reused here to hold the chosen list index, after serving as a
						// frame counter in state 30. State 43 later removes lootIds[menuTimers[1]], so
						// nothing may overwrite it on the way through states 45 and 41.
						menuTimers[1] = index;
						break;
					}

					addInventoryItem(this.itemIdList[index], 1);
				}

				// The list position is used directly as the lootIds index. Later entries shift down one
				// and lootCount drops by one. Choice 1 reaches here without adding a record.
				for(int j = index; j < gameState.lootCount - 1; ++j) {
					gameState.lootIds[j] = gameState.lootIds[j + 1];
				}

				--gameState.lootCount;
				this.stageResultStep = 40;
			}
			break;
		case 43:
			if (isLeftPressed() || isRightPressed()) {
				++this.choiceIndex;
				this.choiceIndex &= 1;
			}

			if (isSelectPressed()) {
				this.stageResultStep = 40;
				// Choice 1 returns to the list with nothing changed.
				if (this.choiceIndex == 1) {
					break;
				}

				index = this.cursorRow[1] + this.rowScroll[1];
				int slot = this.inventoryRows[index];
				// The target slot comes from inventoryRows at the filtered-list position, while the
				// loot id comes from the index saved in menuTimers[1].
				gameState.inventory[slot][0] = gameState.lootIds[menuTimers[1]];
				gameState.inventory[slot][1] = GameData.itemTable[gameState.lootIds[menuTimers[1]]][0];

				for(int j = menuTimers[1]; j < gameState.lootCount - 1; ++j) {
					gameState.lootIds[j] = gameState.lootIds[j + 1];
				}

				--gameState.lootCount;
			}
			break;
		case 45:
			if (this.tickWait()) {
				return false;
			}

			this.stageResultStep = 41;
			index = this.cursorRow[1] + this.rowScroll[1];
			// Only the low 8 bits of the flag word filter the list. itemCategory takes the first of
			// bits 1, 8, 2 that is set; if none is set, it keeps 3, and Select opens state 42 again.
			int flags = GameData.itemTable[this.itemIdList[index]][0] & 255;
			this.listSizes[1] = this.listOwnedItems(flags);
			this.cursorRow[1] = this.rowScroll[1] = 0;
			// This reads itemIdList[0] after filtering, so the filter must return at least one item.
			this.hintText = GameData.nameList[GameData.itemTable[this.itemIdList[0]][1] - 1];
			this.rowHeight = 20;
			this.visibleRows = this.listSizes[1] < 6 ? this.listSizes[1] : 6;
			if ((flags & 1) != 0) {
				this.itemCategory = 0;
			} else if ((flags & 8) != 0) {
				this.itemCategory = 1;
			} else if ((flags & 2) != 0) {
				this.itemCategory = 2;
			}
			break;
		case 80:
			this.stageResultStep = 100;
			break;
		case 100:
			// Only this state returns true. It resets lootCount, maxCombo and killCount, and sets stageResultStep back
			// to 0 for the next run.
			SpriteCache.clearImage(7);
			this.stageResultStep = 0;
			gameState.lootCount = 0;
			gameState.maxCombo = 0;
			gameState.killCount = 0;
			return true;
		}

		return false;
	}

	private void drawStageResult() {
		Image image;
		if (this.stageResultStep >= 10 && this.stageResultStep <= 20) {
			if (this.stageResultStep == 10) {
				image = sprites.getImage(194);
				graphics.drawImage(image, ((ScreenHelper.screenWidth - image.getWidth()) >> 1) + 10, ((ScreenHelper.screenHeight - image.getHeight()) >> 1) + 2);
			} else {
				image = sprites.getImage(195);
				graphics.drawImage(image, ((ScreenHelper.screenWidth - image.getWidth()) >> 1) + 10, (ScreenHelper.screenHeight - image.getHeight()) >> 1);
			}
		}

		if (this.stageResultStep >= 30 && this.stageResultStep < 40) {
			int left = (ScreenHelper.screenWidth - 156) / 2;
			int top = (ScreenHelper.screenHeight - 168) / 2;
			MessageBox.drawFrame(left, top, 13, 14, 0, 16);

			for(int i = 0; i < 4; ++i) {
				drawGaugeBar(left + 6, top + 24 + 19 * i, 10);
			}

			// After shifting the origin 4 left and 8 up, rows sit 19 pixels apart. Each row appears
			// once menuTimers[0] reaches its number.
			left -= 4;
			top -= 8;
			if (menuTimers[0] >= 1) {
				sprites.drawFrame(2, 30, left + 18, top + 19, 0);
				drawNumberRaw(left + 150, top + 2 + 19, gameState.killCount, 1, 2);
			}

			if (menuTimers[0] >= 2) {
				sprites.drawFrame(2, 31, left + 18, top + 38, 0);
				drawNumberRaw(left + 150, top + 2 + 38, gameState.maxCombo, 1, 2);
			}

			if (menuTimers[0] >= 3) {
				sprites.drawFrame(2, 32, left + 18, top + 57, 0);
				drawNumberRaw(left + 150, top + 2 + 57, menuTimers[5], 1, 2);
			}

			if (menuTimers[0] >= 4) {
				sprites.drawFrame(2, 33, left + 18, top + 76, 0);
				drawNumberRaw(left + 150, top + 2 + 76, menuTimers[6], 1, 2);
			}

			if (menuTimers[0] >= 5) {
				sprites.drawFrame(2, 34, left + 18, top + 95, 0);
				drawNumberRaw(left + 150, top + 2 + 95, menuTimers[7], 1, 2);
			}

			if (menuTimers[0] >= 6) {
				sprites.drawFrame(2, 35, left + 18, top + 114, 0);
				drawNumberRaw(left + 150, top + 2 + 114, menuTimers[8], 1, 2);
			}

			if (menuTimers[0] >= 7) {
				sprites.drawFrame(2, 36, left + 18, top + 7 + 133, 0);
				// Rank 0 to 3 selects image 178 to 181.
				image = sprites.getImage(178 + menuTimers[2]);
				graphics.drawImage(image, left + 57, top + 126 + 7);
			}
		}

		if (this.stageResultStep >= 40 && this.stageResultStep < 50) {
			int left = (ScreenHelper.screenWidth - 176) / 2;
			int top = (ScreenHelper.screenHeight - 200) / 2;
			MessageBox.drawFrame(left, top, 14, 14, 0, 15);
			int listX = left + 18;
			drawGaugeBar(left + 33, top + 18, 9);
			int listY = top + 28;
			int row = this.cursorRow[1];
			int rows = this.listSizes[1];
			if (rows > this.visibleRows) {
				rows = this.visibleRows;
			}

			int barX = listX - 12;
			int barY = row * this.rowHeight + listY - 2;
			graphics.fillRect(barX, barY, barX + 156, barY + 18, ScreenHelper.rgb(232, 107, 207));

			for(int i = 0; i < rows; ++i) {
				int itemId = this.itemIdList[i + this.rowScroll[1]];
				sprites.drawFrame(GameData.itemTable[itemId][3], GameData.itemTable[itemId][4], listX, listY + i * this.rowHeight, 0);
			}

			// Scroll arrows bob by one pixel
			int bob = (frameTick & 2) >> 1;
			image = sprites.getImage(6);
			// The down arrow appears only when more rows lie below the window.
			if (this.listSizes[1] >= 6 && this.rowScroll[1] < this.listSizes[1] - this.visibleRows) {
				graphics.drawImage(image, listX + 140, listY + 102 + bob);
			}

			Image upArrow = sprites.getImage(8);
			if (this.rowScroll[1] > 0 && this.rowScroll[1] <= this.listSizes[1] - this.visibleRows) {
				// (bob + 1 & 1) parses as (bob + 1) & 1, which is 1 - bob, so the up arrow bobs
				// opposite to the down arrow.
				graphics.drawImage(upArrow, listX + 140, listY + (bob + 1 & 1));
			}

			if (this.itemCategory == 0) {
				sprites.drawFrame(2, 25, left + 10, top - 2, 0);
			} else if (this.itemCategory == 1) {
				sprites.drawFrame(2, 26, left + 10, top - 2, 0);
			} else if (this.itemCategory == 2) {
				sprites.drawFrame(2, 27, left + 10, top - 2, 0);
			} else if (this.itemCategory == 3) {
				image = sprites.getImage(168);
				graphics.drawImage(image, left + 10, top - 2);
			}

			MessageBox.drawFrame(-16, top + 149, 24, 6, 0, 16);
			// With no hint text, the dialog boxes for states 42, 43 and 45 are not drawn either.
			if (this.hintText == null) {
				return;
			}

			graphics.drawOutlinedString(this.hintText, ScreenHelper.screenWidth - this.hintScroll, top + 164, ScreenHelper.rgb(250, 250, 250), 0);
			if (this.stageResultStep == 42) {
				int boxX = (ScreenHelper.screenWidth - 96) / 2;
				int boxY = (ScreenHelper.screenHeight - 72) / 2;
				MessageBox.drawFrame(boxX, boxY, 8, 6, 0, 16);
				if (this.choiceIndex == 0) {
					sprites.drawFrame(2, 21, boxX + 35, boxY + 12, 0);
				} else {
					// The unchosen option is drawn through the 50,50,50 colour adjust, set just before
					// each such draw.
					SpriteCache.setColorAdjust(50, 50, 50);
					sprites.drawFrame(2, 21, boxX + 35, boxY + 12, 0, 4, 0);
				}

				if (this.choiceIndex == 1) {
					sprites.drawFrame(2, 22, boxX + 35, boxY + 40, 0);
				} else {
					SpriteCache.setColorAdjust(50, 50, 50);
					sprites.drawFrame(2, 22, boxX + 35, boxY + 40, 0, 4, 0);
				}
			} else if (this.stageResultStep == 43) {
				int boxX = (ScreenHelper.screenWidth - 96) / 2;
				int boxY = (ScreenHelper.screenHeight - 72) / 2;
				MessageBox.drawFrame(boxX, boxY, 8, 6, 0, 16);
				Image prompt = sprites.getImage(153);
				graphics.drawImage(prompt, boxX + 14, boxY + 7);
				if (this.choiceIndex == 0) {
					sprites.drawFrame(2, 23, boxX + 18, boxY + 43, 0);
				} else {
					SpriteCache.setColorAdjust(50, 50, 50);
					sprites.drawFrame(2, 23, boxX + 18, boxY + 43, 0, 4, 0);
				}

				if (this.choiceIndex == 1) {
					sprites.drawFrame(2, 24, boxX + 64, boxY + 43, 0);
				} else {
					SpriteCache.setColorAdjust(50, 50, 50);
					sprites.drawFrame(2, 24, boxX + 64, boxY + 43, 0, 4, 0);
				}
			} else if (this.stageResultStep == 45) {
				MessageBox.drawFrame((ScreenHelper.screenWidth - 156) / 2, (ScreenHelper.screenHeight - 60) / 2, 13, 5, 0, 16);
				image = sprites.getImage(176);
				graphics.drawImage(image, (ScreenHelper.screenWidth - 133) / 2, (ScreenHelper.screenHeight - 14) / 2);
			}

		}
	}

	private boolean updateMessage() {
		int top = 0;
		switch(this.messageState) {
		case 0:
			this.messageState = 5;
			break;
		default:
			break;
		case 5:
			switch(this.messageLayout & 15) {
			case 0:
				// Top of a 72-pixel box per phase. For example, height 208 gives 136, 68, 120 and 0
				// for phases 0 to 3.
				top = ScreenHelper.screenHeight - 72;
				break;
			case 1:
				top = ScreenHelper.screenHeight - 72 >> 1;
				break;
			case 2:
				top = ((ScreenHelper.screenHeight >> 1) - 72 >> 1) + (ScreenHelper.screenHeight >> 1);
				break;
			case 3:
				top = 0;
			}

			// Width rounded up to whole 12-pixel blocks
			int blocks = this.messageBoxWidth / 12;
			if (this.messageBoxWidth % 12 > 0) {
				++blocks;
			}

			// For example, messageBoxWidth 30 gives 3 blocks, width 36, and left = -6 >> 1 = -3, centring
			// the wider box on the item width.
			int left = this.messageBoxWidth - blocks * 12 >> 1;
			// Phases 4 and up use textBuilder instead of messageBox.
			if ((this.messageLayout & 15) < 4) {
				messageBox.initMessage(this.messageId, left, top, left, top, 3, blocks * 12, 72, 0L, this.messageFlags);
				messageBox.setDelay(2);
			} else {
				textBuilder.init(this.messageId, 6, 7);
			}

			messageBox.fontStyle = 3;
			this.messageState = 10;
			break;
		case 10:
			// Only the low four bits of the phase pick the player here and in drawMessage.
			if ((this.messageLayout & 15) < 4) {
				messageBox.update();
				if (messageBox.isDone()) {
					this.messageState = 80;
				}
			} else {
				textBuilder.updateSlots();
				if (textBuilder.isComplete()) {
					this.messageState = 80;
				}
			}
			break;
		case 11:
			if ((this.messageLayout & 16) == 0) {
				this.messageState = 80;
			} else {
				++this.messageState;
				this.itemMenuState = 0;
			}
			break;
		case 80:
		case 100:
			// -1 means no transition is running; the caller sees true once.
			this.messageState = -1;
			this.itemMenuState = 0;
			this.itemCategory = 0;
			return true;
		}

		return false;
	}

	private void drawMessage() {
		this.drawScene();
		// The transition layer is drawn over the scene only in state 10.
		if (this.messageState == 10) {
			if ((this.messageLayout & 15) < 4) {
				messageBox.render();
			} else {
				textBuilder.step();
			}

		}
	}

	private void drawMainMenu() {
		Image image = sprites.getImage(130);
		graphics.drawImage(image, ScreenHelper.screenWidth - image.getWidth() >> 1, ScreenHelper.screenHeight - image.getHeight() >> 1);
		// Sub-states 2 and 3 draw image 130 and then the numbers. Sub-state 4 covers everything in white.
		// Sub-states 0 and 1 get image 130 only.
		if (this.menuScreenState != 2 && this.menuScreenState != 3) {
			if (this.menuScreenState == 4) {
				graphics.fillRect(0, 0, ScreenHelper.screenWidth, ScreenHelper.screenHeight, 16777215);
				return;
			}

			if (this.menuScreenState >= 5) {
				Image background = sprites.getImage(131);
				graphics.drawImage(background, ScreenHelper.screenWidth - background.getWidth() >> 1, ScreenHelper.screenHeight - background.getHeight() >> 1);
			}

			if (this.menuScreenState > 5) {
				for(int i = 0; i < 7; ++i) {
					int icon = this.ringIcons[i];
					// With music off, icon 76 is shown as 77.
					if ((icon == 76 || icon == 77) && !this.musicOn) {
						icon = 77;
					}

					Image slot;
					Image iconImage;
					// Entries with ringItemY below 93 are drawn dimmed.
					if (this.ringItemY[i] >= 93) {
						slot = sprites.getImage(339);
						iconImage = sprites.getImage(256 + icon);
					} else {
						SpriteCache.setColorAdjust(50, 50, 50);
						slot = sprites.getTintedImage(339, 4);
						iconImage = sprites.getTintedImage(256 + icon, 4);
					}

					int x = this.ringItemX[i] - 128;
					graphics.drawImage(slot, x, this.ringItemY[i] - 100 + layoutOffsets[1] + 4);
					graphics.drawImage(iconImage, (23 - iconImage.getWidth()) / 2 + x - 2, 1 + this.ringItemY[i] - 100 + 4 + layoutOffsets[1]);
				}
			}

			if (this.menuScreenState < 5) {
				return;
			}

			Image menu = sprites.getImage(132);
			SpriteCache.setColorAdjust(255, 255, 255);
			Image menuLit = sprites.getTintedImage(132, 1);
			int[] offsetX = new int[]{0, 84, 190};
			int[] offsetY = new int[]{14, 5, 39};
			// titleRevealStep 0 to 2 highlights one of three menu areas. Value 3 draws the lit menu for
			// a single frame and moves to 4, after which the plain menu shows with no highlight.
			if (this.titleRevealStep != 3) {
				int x = (ScreenHelper.screenWidth - menuLit.getWidth()) / 2;
				graphics.drawImage(menu, x, ScreenHelper.screenHeight - 106);
				if (this.titleRevealStep < 3) {
					Image highlight = sprites.getImage(340 + this.titleRevealStep);
					graphics.drawImage(highlight, x + offsetX[this.titleRevealStep], ScreenHelper.screenHeight - 106 + offsetY[this.titleRevealStep]);
				}
			} else if (this.titleRevealStep == 3) {
				graphics.drawImage(menuLit, (ScreenHelper.screenWidth - menuLit.getWidth()) / 2, ScreenHelper.screenHeight - 106);
				++this.titleRevealStep;
			}

			Image footer = sprites.getImage(129);
			graphics.drawImage(footer, (ScreenHelper.screenWidth - footer.getWidth()) / 2, ScreenHelper.screenHeight - 13);
			return;
		}

		drawTriangle(menuTimers[3], layoutOffsets[3], menuTimers[4], layoutOffsets[4], menuTimers[5], layoutOffsets[5], 16777215);
	}

	/**
	 * Lowers one stat of the player by the effect amount, so a negative amount raises it.
	 * Type 15 resets tier whatever the amount, and other types do nothing.
	 */
	private static void removeItemEffect(int itemId) {
		Actor actor;
		if ((actor = gameState.player) == null) {
			return;
		} else {
			short effectId = GameData.itemTable[itemId][7];
			short effectType = GameData.effectTable[effectId][0];
			short amount = GameData.effectTable[effectId][1];
			if (effectType == 7) {
				actor.attackStat -= amount;
			} else if (effectType == 8) {
				actor.defenseStat -= amount;
			} else if (effectType == 13) {
				actor.maxHealth -= amount;
			} else if (effectType == 14) {
				actor.maxCharge -= amount;
			} else if (effectType == 15) {
				gameState.tier = 0;
			} else if (effectType == 16) {
				gameState.player.walkSpeed -= amount;
			}

		}
	}

	// Loads the map and AI tables once the intro has ended.
	private void initResources() {
		loadMapData();
		reloadAiData();
	}

	// A value in -(range - 1)..range - 1; range must be positive.
	private static int randomSigned(int range) {
		return random.nextInt() % range;
	}

	// Adds to the actor's charge, capped at maxCharge.
	private static void gainPower(Actor actor, int amount) {
		actor.charge += amount;
		if (actor.charge > actor.maxCharge) {
			actor.charge = actor.maxCharge;
		}
	}

	private static void changeHp(Actor actor, int delta) {
		actor.health += delta;
		if (actor.health < 0) {
			actor.health = 0;
		}
	}

	// Hurt sound: silent placeholder.
	private void playHurt(Actor actor) {
	}

	// Moves the rectangle row that addPlatformRect registered for a moving platform.
	private static void movePlatformRect(int row, int left, int top, int right, int bottom) {
		platformLeft[row] = left;
		platformTop[row] = top;
		platformRight[row] = right;
		platformBottom[row] = bottom;
	}

	// Stops the per-tick step (speedX, speedY) that the script opcodes move an actor by.
	private static void stopActor(Actor actor) {
		actor.speedX = 0;
		actor.speedY = 0;
	}

	// A missing "end_61" record means no ending has been seen.
	private static void resetEndings() {
		for (int i = 0; i < endingFlags.length; i++) {
			endingFlags[i] = 0;
		}
	}

	/**
	 * Opens the equipment menu that updateEquipMenu runs in state 500 or in the camp. withUnits
	 * picks the label row of menuLabelFrames: row 0 with units, row 1 without.
	 */
	private void openEquipMenu(boolean withUnits) {
		hasUnits = withUnits;
		itemMenuState = 0;
		cursorRow[0] = 0;
		listSizes[0] = menuLabelFrames[withUnits ? 0 : 1].length;
	}

	// The same release of effects, actors and party slots as when a game ends.
	private void finishStageEvent() {
		clearAllEffects();
		clearActors();
		releaseAllTalkActors();
	}

	// Ends the flash mode that startAttack starts with action 80.
	private void resetFlash() {
		flashMode = 0;
	}

	// Counts the wait timer down; true while still waiting
	private boolean tickWait() {
		// A timer of 30 gives 30 true calls before the first false.
		if (this.waitTimer > 0) {
			--this.waitTimer;
			return true;
		} else {
			return false;
		}
	}
}
