package DalneRex;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import nokia20.FramePacer;
import nokia20.KeyState;
import nokia20.ScreenHelper;
import nokia20.SoundPlayer;

final public class GameCanvas extends FullCanvas implements Runnable, CommandListener {

	int boundLeft;
	int boundRight;
	int boundTop;
	int boundBottom;
	public static final int displayMode;
	int tickCount;
	int subState;
	static byte[] buffer;
	int timerDelay;
	static int menuIndex;
	String levelName;
	int scrollPos;
	int scrollMax;
	static int menuCursor;
	static int menuItemCount;
	static int panelHeight;
	static int panelWidth;
	int resultTick;
	int cameraSpeed;
	int flashTime;
	int flashOffset;
	// state of the online ranking screen
	int rankState;
	Command exitCommand;
	Command okCommand;
	Form form;
	int[] rankData;
	int rankMode;
	int rankSlot;
	int rankColumn;
	int rankRow;
	int errorCode;
	int fadeCounter;
	int[] shownRecord;
	TextField nameField;
	int cursorOffset;
	int cursorLimit;
	int cursorIndex;
	int captionTimer;
	int captionScroll;
	int captionWidth;
	int captionLines;
	int resultCounter;
	int resultScroll;
	boolean stageCleared;
	int stageBonus;
	int resultStep;
	int[] resultValues;
	int[] resultStates;
	int delayCounter;
	int mapLayerCount;
	static int[] bestRecord;
	static Renderer renderer;
	static LayerGrid mapLayer;
	static LayerGrid overlayLayer;
	static String nickname;
	static int bestLevel;
	private GameMidlet midlet;
	static ScreenHelper screen;
	static AuthClient authClient;
	static SoundPlayer soundPlayer;
	static KeyState keys = new KeyState();
	int cameraSteps;
	int cameraTargetX;
	int cameraTargetY;
	int cameraStepX;
	int cameraStepY;
	int followMode;
	int followSpeed;
	Actor followTarget;
	int cameraStartX;
	int cameraStartY;
	int cameraX;
	int cameraY;
	static MessageBox messageBox;
	static GameState gameState;
	int idleCounter;
	public boolean paused;
	boolean listMode;
	boolean screenDone;
	boolean scrollActive;
	public boolean unlockAll;
	boolean loaded;
	boolean mainMenuMode;
	int overlayLayerCount;
	int scrollState;
	int listState;
	int[] unitClass;
	int[] unitLevel;
	int unitCount;
	int[] offsetX;
	int[] offsetY;
	int[] unitLocked;
	int listPhase;
	int listParam;
	int introPhase;
	int creditsPhase;
	int flashMode;
	int transitionState;
	int transitionParam;
	int transitionImage;
	int transitionPhase;
	static int[] menuTimers;

	private void spawnEffect(Actor owner, int animId, int frame, int type, int x, int y) {
		Effect effect = new Effect();
		effect.anim = new Animator();
		effect.owner = owner;
		switch (type) {
		case 0:
			effect.anim.animId = animId;
			effect.anim.frame = frame;
			renderer.addAnimation(effect.anim);
			effect.x = x;
			effect.y = y;
			effect.vx = -14;
			effect.vy = -58;
			effect.life = 99;
			// 16385 is 16384 | 1. Types 10 and 11 use only 16384, and type 12 uses only 1.
			effect.flags = 16385;
			addEffect(effect);
			return;
		case 1: {
			effect.anim.animId = animId;
			effect.anim.frame = frame;
			renderer.addAnimation(effect.anim);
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
			effect.x = x + spreadX;
			effect.y = y + spreadY;
			effect.life = 3 + randomBelow(6);
			// Velocity points back at (x, y), so the effect closes in on the target. It grows with
			// the start offset and shrinks with life: an offset of 30 with life 5 gives 30 * 8 / 5
			// = 48. life is never zero while randomBelow(6) is non-negative.
			effect.vx = (x - effect.x) * 8 / effect.life;
			effect.vy = (y - effect.y) * 8 / effect.life;
			effect.flags = 0;
			addEffect(effect);
			return;
		}
		case 2:
			effect.anim.animId = animId;
			effect.anim.frame = frame;
			renderer.addAnimation(effect.anim);
			effect.x = x;
			effect.y = y;
			effect.life = 9;
			effect.vx = 0;
			effect.vy = -128;
			effect.accelY = -48;
			effect.flags = 0;
			addEffect(effect);
			return;
		case 10:
			effect.anim.animId = animId;
			effect.anim.frame = frame;
			renderer.addAnimation(effect.anim);
			effect.x = x;
			effect.y = y;
			effect.vx = 0;
			effect.vy = 0;
			effect.life = 99;
			effect.flags = 16384;
			addEffect(effect);
			return;
		case 11:
			effect.anim.animId = animId;
			// Frames come in pairs per facing, and facing bit 0 picks the second one.
			effect.anim.frame = frame + (owner.facing & 1);
			renderer.addAnimation(effect.anim);
			effect.x = x;
			effect.y = y;
			effect.vx = 0;
			effect.vy = 0;
			effect.life = 99;
			effect.flags = 16384;
			addEffect(effect);
			return;
		case 12:
			effect.anim.animId = animId;
			effect.anim.frame = frame;
			renderer.addAnimation(effect.anim);
			effect.x = x;
			effect.y = y;
			// Drifts 4 per tick in the direction the owner faces.
			if ((owner.facing & 1) == 0) {
				effect.vx = 4;
			} else {
				effect.vx = -4;
			}
			effect.vy = 0;
			effect.life = 15;
			effect.flags = 1;
			addEffect(effect);
			break;
		// Unknown types build an Effect but never register it.
		default:
			break;
		}
	}

	private void initRanking(int mode) {
		rankSlot = -1;
		rankRow = 0;
		rankColumn = 0;
		rankMode = mode;
		form = null;
		nameField = null;
		okCommand = null;
		exitCommand = null;
		for (int i = 0; i < rankData.length; i++)
			rankData[i] = 0;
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
				saveProgressTable();
			}
			if (rankMode == 2) {
				shownRecord[0] = bestLevel;
				// Worked value: clock[1] = 2 and clock[2] = 1 give 120 + 3600 = 3720. clock[0] is
				// not used.
				shownRecord[1] = gameState.clock[1] * 60
						+ gameState.clock[2] * 60 * 60;
				shownRecord[2] = gameState.defeatCount;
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
		fadeCounter = 12;
		rankState = 0;
	}

	private void resetCursor() {
		cursorIndex = 0;
		cursorLimit = 7;
		cursorOffset = 0;
	}

	private void initCaption() {
		captionTimer = 10;
		captionScroll = 0;
		menuTimers[0] = menuTimers[1] = 0;
		soundPlayer.play(6, 0);
		ScreenHelper.setDisplayMode(6, displayMode);
		captionWidth = ScreenHelper.screenWidth - 20;
		captionLines = screen.countLines(DataTables.caption, captionWidth);
	}

	private void initResult(boolean stageCleared) {
		resultTick = 0;
		resultStep = 0;
		this.stageCleared = stageCleared;
		resultCounter = 0;
		stageBonus = 0;
		menuCursor = 0;
		menuItemCount = 5;
		resultTick = 0;
		for (int i = 0; i < 4; i++) {
			resultValues[i] = 0;
			resultStates[i] = 0;
		}
		if (stageCleared) {
			resultStates[0] = 5;
			// bonus paired with the current stage
			for (int j = 0; j < DataTables.stageBonusTable.length; j++)
				if (DataTables.stageBonusTable[j][0] == bestLevel) {
					stageBonus = DataTables.stageBonusTable[j][1];
					return;
				}
			return;
		}
		resultStates[0] = 4;
	}

	private void resetIdle() {
		soundPlayer.play(4, 1);
		idleCounter = 0;
	}

	/**
	 * Three outcomes: mode 8 only waits, main-menu mode loads at once, otherwise the game loads
	 * paused with a 20 tick delay.
	 */
	private void startBattle(int mode, boolean mainMenuMode) {
		screenDone = true;
		this.mainMenuMode = mainMenuMode;
		levelName = null;
		menuCursor = 0;
		panelWidth = 10;
		panelHeight = 10;
		if (mode == 8) {
			timerDelay = 9999;
			return;
		}
		loaded = true;
		if (this.mainMenuMode) {
			timerDelay = 0;
			menuCursor = 0;
			menuItemCount = 7;
			menuIndex = 2;
			return;
		}
		paused = true;
		screenDone = false;
		timerDelay = 20;
		menuItemCount = 7;
		menuIndex = 2;
	}

	private void launchUrl(String url) {
		// A failed platform request is ignored and the game carries on.
		try {
			midlet.platformRequest(url);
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

	private void updateUnitAction(Actor actor, int action) {
		// Bit 0x20000 lets an action start only once. resolveAttack clears it when the actor is
		// hit.
		if ((actor.stateFlags & 0x20000) != 0)
			return;
		actor.stateFlags |= 0x20000;
		if ((actor.stateFlags & 1) != 0) {
			if (action == 12) {
				if (actor.comboStep >= 5)
					return;
				// Each combo step has a pair of frames from 16 on. Step 2 facing 1 gives 16 + 4 +
				// 1 = 21.
				actor.anim.frame = 16 + actor.comboStep * 2
						+ (actor.facing & 1);
				renderer.attachAnimation(actor.anim, actor);
			} else if (action == 30) {
				actor.anim.frame = 16 + (actor.facing & 1);
				renderer.attachAnimation(actor.anim, actor);
			} else if (action == 80) {
				actor.anim.frame = 28 + (actor.facing & 1);
				actor.anim.flags &= KeyState.invert(33);
				actor.stateFlags |= 0x40000000;
				actor.statusFlags &= KeyState.invert(32);
				flashTime = 99;
				actor.action = 81;
				flashOffset = -80;
				flashMode = 2;
				renderer.attachAnimation(actor.anim, actor);
			}
			actor.action = action;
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
			actor.action = 100;
			return;
		}
		actor.anim.frame = 16 + actor.skillIndex * 2 + (actor.facing & 1);
		byte skillType = actor.skills[actor.skillIndex][0];
		if (actor.skills[actor.skillIndex][0] == 3) {
			actor.action = 25;
		} else if (actor.skills[actor.skillIndex][0] == 4) {
			actor.action = 20;
		} else if (actor.skills[actor.skillIndex][0] == 5) {
			actor.action = 30;
		} else if (actor.skills[actor.skillIndex][0] == 6) {
			actor.action = 40;
		} else if (actor.skills[actor.skillIndex][0] == 7) {
			actor.action = 50;
		} else if (actor.skills[actor.skillIndex][0] == 8) {
			actor.action = 60;
		} else if (actor.skills[actor.skillIndex][0] == 9) {
			actor.action = 11;
		} else if (actor.skills[actor.skillIndex][0] == 10) {
			actor.action = 65;
		} else {
			if ((actor.stateFlags & 2) != 0) {
				Actor hero = gameState.hero;
				boundLeft = actor.x + actor.hitLeft;
				boundRight = actor.x + actor.hitRight;
				boundTop = actor.y + actor.hitTop;
				boundBottom = actor.y + actor.hitBottom;
				// hero out of reach: pick another skill
				if (!overlapsRect(boundLeft - 16, boundTop - 16, boundRight
						+ 16, boundBottom + 16, hero)) {
					if (actor.skillCount > 1) {
						actor.skillIndex = 1
								+ randomBelow(actor.skillCount - 1);
						if (actor.skills[actor.skillIndex][0] == 3) {
							actor.action = 25;
							return;
						}
						if (actor.skills[actor.skillIndex][0] == 4) {
							actor.action = 20;
							return;
						}
						if (actor.skills[actor.skillIndex][0] == 5) {
							actor.action = 30;
							return;
						}
						if (actor.skills[actor.skillIndex][0] == 6) {
							actor.action = 40;
							return;
						}
						if (actor.skills[actor.skillIndex][0] == 7) {
							actor.action = 50;
							return;
						}
						if (actor.skills[actor.skillIndex][0] == 8) {
							actor.action = 60;
							return;
						}
						if (actor.skills[actor.skillIndex][0] == 9) {
							actor.action = 11;
							return;
						}
						if (actor.skills[actor.skillIndex][0] == 10) {
							actor.action = 65;
							return;
						}
					}
					actor.action = 100;
				}
			}
			// The first skill byte also caps the combo length, so the combo restarts once
			// comboStep reaches it.
			if (actor.comboStep >= skillType)
				actor.comboStep = 0;
			actor.action = 10;
		}
	}

	private void resolveAttack(Actor attacker, Actor target, int damage, boolean showEffect) {
		if ((attacker == null) || (target == null))
			return;
		boolean effect = true;
		if (((attacker.anim.flags & 0x10000000) != 0) || (!showEffect))
			effect = false;
		// Actors with these status or state bits take no hit at all.
		if (((target.statusFlags & 5) != 0) || ((target.stateFlags & 0x818078) != 0)) {
			return;
		}
		// A target carrying 0x40000000 can only be hit by an attacker that also carries it.
		if (((attacker.stateFlags & 0x40000000) == 0)
				&& ((target.stateFlags & 0x40000000) != 0))
			return;
		// Bit 4 makes any hit fatal at once, skipping damage and effects.
		if ((target.stateFlags & 4) != 0) {
			target.stateFlags |= 0x800000;
			target.actionTimer = 0;
			target.hurtTimer = 0;
			target.hp = 0;
			return;
		}
		if (target.anim == null)
			return;
		// With 0x200 set the hit drains no hp. Power is still gained and a type 1 hit effect is
		// shown.
		if ((target.stateFlags & 0x200) != 0) {
			if (damage > 0) {
				damage -= target.defense;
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
			int hitY = attacker.y + attacker.skills[attacker.skillIndex][2]
					+ (attacker.skills[attacker.skillIndex][4] >> 1);
			// Keeps the randomSigned range positive for actors with no width.
			if (width <= 0)
				width = 1;
			spawnHitEffect(attacker, target.x + randomSigned(width), hitY, 1,
					effect);
			return;
		}
		// Knockback is 6 away from the attacker unless 0x400 is set. Bits 0x300 reset actionTimer
		// instead of pushing.
		if ((target.stateFlags & 0x400) == 0) {
			if ((target.stateFlags & 0x300) != 0) {
				target.actionTimer = 0;
			} else if (attacker.facing == 0) {
				pushActor(target, -6, 0);
			} else {
				pushActor(target, 6, 0);
			}
		}
		target.stateFlags |= 0x800000;
		target.hurtTimer = 6;
		target.stateFlags &= ~0x20000;
		// Clears bit 30 of effectFlags.
		target.effectFlags &= 0xbfffffff;
		if (target.anim != null) {
			if (((target.stateFlags & 3) != 0) || ((target.effectFlags & 4) != 0)) {
				target.anim.frame = 4 + (target.facing & 1);
				renderer.addAnimation(target.anim);
			}
		}
		if (damage > 0) {
			damage -= target.defense;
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
			int shiftX = 0;
			int shiftY = 0;
			byte width = target.width;
			int hitY = attacker.y + attacker.skills[attacker.skillIndex][2]
					+ (attacker.skills[attacker.skillIndex][4] >> 1);
			if (width <= 0)
				width = 1;
			spawnHitEffect(attacker, target.x + randomSigned(width), hitY, 0,
					effect);
		}
		// A killed target gets actionTimer 22.
		if (target.hp <= 0)
			target.actionTimer = 22;
	}

	private void openList(int mode, boolean listMode, int listParam) {
		this.listParam = listParam;
		if (mode == 8) {
			listPhase = 80;
			return;
		}
		this.listMode = listMode;
		listPhase = 0;
	}

	private void buildUnitList(int mode, int listState) {
		unitCount = gameState.slotCount;
		short[] stats = DataTables.unitStats;
		int count = 0;
		// Compacts the slots into unitIds, skipping negative entries. unitCount ends as the number
		// kept.
		for (int i = 0; i < unitCount; i++) {
			if (gameState.unitSlots[i] >= 0) {
				gameState.unitIds[count] = gameState.unitSlots[i];
				unitLocked[count] = 0;
				// Forcing level 99 unlocks every unit whose required level is 99 or less.
				if (unlockAll) {
					gameState.level = 99;
				}
				// unitStats holds three shorts per row, indexed by unitTable column 7. Row 5 uses
				// entries 15 (class) and 16 (level before levelBonus).
				unitClass[count] = stats[DataTables.unitTable[gameState.unitIds[count]][7]
						* 3 + 0];
				unitLevel[count] = stats[DataTables.unitTable[gameState.unitIds[count]][7]
						* 3 + 1] + gameState.levelBonus;
				if (gameState.level < unitLevel[count]) {
					unitLocked[count] = 1;
				}
				count++;
			}
		}
		unitCount = count;
		// Mode 8 jumps straight to the final state 80 and skips the layout, as in startBattle,
		// initScroll and openList.
		if (mode == 8) {
			this.listState = 80;
			return;
		}
		offsetX[0] = 0;
		offsetY[0] = 25;
		offsetX[1] = -24;
		offsetY[1] = 0;
		offsetX[2] = 0;
		offsetY[2] = -24;
		offsetX[3] = 17;
		offsetY[3] = 0;
		gameState.listOpen = true;
		this.listState = listState;
	}

	private void initRender() {
		// Layer 0 is kept; layers 1 to 9 are cleared.
		for (int i = 1; i < 10; i++)
			Graphics2.clearLayer(i);
		introPhase = 0;
		menuTimers[0] = ScreenHelper.screenWidth;
		menuTimers[1] = 16;
	}

	private void clearRender() {
		soundPlayer.play(3, 1);
		creditsPhase = 0;
		menuTimers[0] = 0;
	}

	private void startTransition(int transitionPhase, int transitionImage, int transitionParam) {
		this.transitionImage = transitionImage;
		transitionState = 0;
		this.transitionPhase = transitionPhase;
		this.transitionParam = transitionParam;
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
				trackActor(followTarget, followMode);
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
						&& ((followTarget.stateFlags & 0x10000) == 0)) {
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
		if (mapLayerCount > 0)
			mapLayer.centerCamera(cameraX, cameraY);
		if (overlayLayerCount > 0)
			overlayLayer.centerCamera(cameraX, cameraY);
	}

	private void updateRanking() {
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
				GameMidlet.display.setCurrent(form);
				fadeCounter = 0;
				rankState = 50;
			}
			break;
		case 20:
			// Column 0 shows the current run and column 1 the stored best, in mode 2 only.
			if (keys.isHeld(63, 3) || keys.isHeld(114, 3)) {
				rankColumn = 0;
				if (rankMode == 2) {
					shownRecord[0] = bestLevel;
					shownRecord[1] = gameState.clock[1] * 60
							+ gameState.clock[2] * 60 * 60;
					shownRecord[2] = gameState.hitCount;
					shownRecord[3] = gameState.score;
				}
			} else if (keys.isHeld(62, 3) || keys.isHeld(120, 3)) {
				rankColumn = 1;
				if (rankMode == 2) {
					shownRecord[0] = bestRecord[0];
					shownRecord[1] = bestRecord[1];
					shownRecord[2] = bestRecord[2];
					shownRecord[3] = bestRecord[3];
				}
			}
			if (keys.isHeld(61, 3) || keys.isHeld(116, 3)) {
				rankRow = 0;
			} else if (keys.isHeld(60, 3) || keys.isHeld(118, 3)) {
				rankRow = 1;
			}
			if ((keys.isPressed(117))
					|| (keys.isPressed(58))
					|| (keys.isPressed(59))) {
				// Row 0 uploads and row 1 leaves through state 80.
				if (rankRow == 0) {
					if (nickname == null)
						nickname = "";
					if (nickname.equals("")) {
						// Width is rounded down to a multiple of 12, so 176 becomes 168.
						messageBox.initText(DataTables.namePrompt, 0, 0, 0, 0,
								0, ScreenHelper.screenWidth / 12 * 12, 144,
								15000L, 70);
						rankState = 14;
						break;
					}
					if (countSavedSlots() <= 0) {
						String s = "%C2無資料可上傳";
						messageBox.initText(s, 0, 0, 0, 0, 0, screen
								.stringWidth(s) + 36, 48, 2500L, 70);
						rankState = 25;
						break;
					}
					// State 30 waits until this 2500 delay ends before connecting.
					FramePacer.delay(2500);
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
			if (keys.anyPressed(5))
				rankState = 20;
			break;
		case 70:
			// From 12, six frames pass before a key returns to state 20.
			fadeCounter -= 2;
			if (fadeCounter <= 0) {
				fadeCounter = 0;
				if (keys.anyPressed(5))
					rankState = 20;
			}
			break;
		default:
			break;
		}
	}

	private boolean stepMenuState() {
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
				messageBox.initText(DataTables.namePrompt, 0, 0, 0, 0, 0,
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
			if (!FramePacer.isPending()) {
				try {
					if (authClient.startAuth("" + DataTables.version,
							nickname) != 0) {
						// A failed start of authentication is reported as -12. Exceptions are
						// reported as -3.
						errorCode = -12;
						fadeCounter = 12;
						rankState = 70;
						break;
					}
					// The record goes out as its four values joined by "*", like "3*120*7*500".
					String record = "" + bestRecord[0] + "*" + bestRecord[1]
							+ "*" + bestRecord[2] + "*" + bestRecord[3];
					errorCode = authClient.exchangeData(record, rankData, 2);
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
					fadeCounter = 12;
					rankState = 70;
				} catch (Exception e) {
					System.out.println("error:" + e);
					errorCode = -3;
					fadeCounter = 12;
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
				saveProgressTable();
			if (mainMenuMode)
				soundPlayer.play(0, 0);
			// true tells the caller the ranking screen is finished.
			return true;
		default:
			break;
		}
		return false;
	}

}
