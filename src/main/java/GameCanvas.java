/*
 * Runs a one-on-one fight between the player's two fists, drawn near the bottom of the screen, and
 * an opponent built from layered images. A thread in run calls updateGame, which at roughly 12
 * updates per second advances a gameMode state machine (new game setup, opponent image loading,
 * stage and round screens, the fight, the round result) and then repaints. paint switches on a
 * separate outer state. During the fight, paintHUD draws the opponent, bars, digits, effects and
 * arms straight to the screen; other screens are drawn by updateGame into an offscreen image that
 * drawFrame copies. keyPressed stores attack and guard keys, which updateGame reads once and
 * clears after its repaint.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Most fields are fight state that updateGame writes and paintHUD reads; paintHUD also counts a
 * few of them down, so both methods share these fields.
 */
public class GameCanvas extends FullCanvas implements Runnable {
  private GameController controller   = null;

  /**
   * STATE_NONE is what run leaves behind after handing a pause to the controller: paint draws
   * nothing for it, and the loop keeps repainting until resumeGame or requestExit changes the
   * state.
   */
  private static final int STATE_NONE      = -1;
  private static final int STATE_LOADING   = 0;
  private static final int STATE_PLAYING   = 1;
  private static final int STATE_READY     = 2;
  private static final int STATE_PAUSE     = 19;
  private static final int STATE_BLANK     = 20;
  private static final int STATE_EXIT      = 30;
  /**
   * Raw key codes compared in updateState; either soft key pauses play or leaves the blank state.
   */
  private static final int KEY_SOFT_LEFT   = -6;
  private static final int KEY_SOFT_RIGHT  = -7;

  // pose table entry that means "no image in this layer"
  private static final int NO_IMAGE        = 20;

  /**
   * Written by the run thread and by the key and visibility callbacks, so volatile makes each
   * write visible to the loop in run at once.
   */
  private volatile int     state     = STATE_LOADING;
  private GameEffects      effect;
  /**
   * Defaults only; the constructor replaces both with the real canvas size before any drawing.
   */
  private static int       screenWidth  = 128;
  private static int       screenHeight = 128;

  /**
   * Both hold a key only for the length of one keyPressed call, which clears them through
   * clearKeys before it returns.
   */
  private int              lastKey;
  private int              nextKey;
  private int              pKey = 0;
  private Image            offscreen;
  private Graphics         gc;
  private Font             loadingFont;
  private Font             font;
  private boolean          initialized       = true;
  private boolean          paused            = false;
  private int              loadCount         = 0;

  // keys 1..3 (attack) and 4..6 (guard) as pressed since the last update
  private int              attackKey;
  private int              guardKey;
  private int              newGameFlag;
  private int              imageSlot;
  private int              digitValue;
  private int              digitIndex;

  private short            setupDone;
  /**
   * Reset to 0 at the start of each update and set to 1 by anything that changes the picture;
   * drawFrame and paintHUD redraw when it is 1 even off the regular frame.
   */
  private short            needRedraw;
  /**
   * Cycles 0, 1, 2 during the fight, so a still scene is repainted only every third update.
   */
  private short            frameTick;
  private short            enableInput;
  /**
   * Menu option 2 flips this between 0 and 1: from 0 it drops to -1 and is reset to 1, from 1 it
   * drops to 0.
   */
  private short            optionCount = 0;
  private short            started;
  private short            opponentIndex;
  private short            gameMode;
  /**
   * Starts each round at 999 and loses 1 per fight update once the start countdown is over; the
   * HUD shows timer / 10, so 999 reads as 99.
   */
  private short            timer;
  /**
   * 1 when the player won the round, 2 when the opponent did; selects the result text and whether
   * a bonus is paid.
   */
  private short            contResult;
  private short            playerWins;
  private short            opponentWins;
  /**
   * Side codes used by both fighters: 0 none, 1 the player's left, 2 the player's right.
   */
  private short            blockSide;
  private short            attackSide;
  private short            oppAttack;
  private short            oppPhase;
  private short            isSuperMove;
  private short            oppSuper;
  /**
   * Makes the opponent's strike count once: oppStrikeSide is set only in the first update of phase
   * 2.
   */
  private short            oppStrikeDone;
  private short            moveEnded;
  private short            guardType;
  private short            superFxTimer;
  private short            oppBlockSide;
  private short            oppStrikeSide;
  private short            rounds;
  private short            stage;
  private short            menuSel;
  private short            menuOffset;
  private short            playing;

  private int              bgIndex;
  private int              spinLimit;
  /**
   * Horizontal shift for HUD drawing; paintHUD sets it to 4 only for the bars and back to 0 for
   * everything after.
   */
  private int              screenOffset;
  /**
   * Subtracted from the x of centred text; run sets it to 4.
   */
  private int              textOffset;
  private int              score;
  private int              highScore;
  /**
   * Meaning depends on gameMode: the "Go!" count at the start of a fight, otherwise the number of
   * updates left on a result or stage screen.
   */
  private int              countdown;
  /**
   * Update counts of a hit reaction; while nonzero that fighter cannot take another hit, and the
   * stunned player cannot punch or guard.
   */
  private int              playerStun;
  private int              oppStun;
  /**
   * Snapshot of the key fields taken at the start of each update, so one update sees one
   * consistent pair of inputs.
   */
  private int              attackInput;
  private int              guardInput;
  private int              spriteFrame;
  /**
   * Counts 6 down in paint after an opponent block; the values 5 and 4 select the two block effect
   * frames.
   */
  private int              guardFxTimer;
  /**
   * Screen point of the latest hit or block, where the hit, block and super effects are drawn.
   */
  private int              hitX;
  private int              hitY;
  /**
   * Selects one of the 10 poses in CHAR_SEQUENCE and CHAR_SEQUENCE_XY: 0 idle, 1 stunned,
   * 2..3 blocking, 4..7 normal attacks, 8..9 super.
   */
  private int              poseIndex;
  /**
   * 0..100 each; the bars draw health / 2 pixels, so full health fills the 50 pixel bar.
   */
  private int              playerHealth;
  private int              oppHealth;
  /**
   * 0..50, capped after each update; the player's super move needs a full 50, and the bar width
   * equals the value.
   */
  private int              playerGauge;
  private int              oppGauge;
  /**
   * Arm state codes stepped by updateGame: 0 rest, 1 punch rising, 2 returning, 3 knocked back
   * after a block, 4 and 5 holding a guard, 6 and 7 crossing over and back, 10 and 11 the
   * two-handed guard.
   */
  private int              leftArm;
  private int              rightArm;
  /**
   * Length of a guard hold in updates; counted down by the arm in state 5 or 11, and the crossing
   * arm returns when it reaches 0.
   */
  private int              guardTimer;
  private int              hitOriginX;
  private int              hitOriginY;
  /**
   * Set to 5 when a super move starts; while nonzero the fight freezes, each update only
   * decrements it, and paint draws the scanlines and flash lines.
   */
  private int              effectTimer;
  /**
   * Row of IMAGE_SIZES, CHAR_SEQUENCE and CHAR_SEQUENCE_XY for the current opponent, taken from
   * CHARSET by opponentIndex.
   */
  private int              charSet;
  /**
   * 30 when the other arm is punching (states 1..3), which draws this arm 30 pixels lower.
   */
  private int              armDrop;
  private int              roll;
  /**
   * Updates left before the opponent may choose a new attack.
   */
  private int              oppIdleTimer;
  /**
   * Set to 4 when the opponent blocks a punch; while it is above 0 the opponent's own attack is
   * held and the player's punches do not register.
   */
  private int              oppBlockTimer;
  /**
   * Updates the opponent holds its raised pose before striking, from WINDUP_TIMES by stage, or 2
   * for a counter attack.
   */
  private int              oppWindup;
  /**
   * Set to 5 when the player guards a strike; the opponent cannot block until it has counted back
   * to 0.
   */
  private int              parryTimer;
  /**
   * 1 while the opponent is raising and winding up; normal punches do not land then, only a super
   * does.
   */
  private int              oppCommitted;
  private int              oppX;
  private int              oppY;
  private int              oppBob;
  /**
   * Each bob value walks one step per update and turns around past the limit: -4..4 plus one for
   * the arms, -6..6 plus one for the opponent.
   */
  private int              oppBobDir;
  private int              flashTimer;
  private int              superFxX;
  private int              superFxY;
  private int              rightArmX;
  private int              rightArmY;
  private int              leftArmX;
  private int              leftArmY;
  private int              spriteX;
  private int              spriteY;
  private int              armBob;
  private int              armBobDir;
  /**
   * Scaling for drawImg: with these values scaled images shrink to 80 % and unscaled images keep
   * their size.
   */
  private int              screenW        = 80;
  private int              screenH        = 80;
  private int              screenScale    = 100;
  /**
   * Time of the last update that ran; updateGame skips the work until 83 ms have passed since it.
   */
  private long             lastFrameTime;

  private Random           rand           = new Random();

  private int              choice;
  private String           text;
  private Thread           t              = null;
  private RecordStore      db             = null;
  private RecordStore      tmpDb          = null;

  // byte sizes of the 15 images packed in each /plN.dat, 142 marks an absent image
  static final short[][] IMAGE_SIZES = {{872, 414, 375, 493, 421, 369, 443, 495, 1170, 435, 379, 473, 635, 100, 100},
	  {808, 429, 366, 361, 382, 371, 487, 353, 1181, 362, 360, 380, 482, 593, 284},
	  {851, 730, 602, 492, 609, 531, 614, 534, 1485, 545, 592, 648, 100, 100, 100},
	  {738, 430, 464, 402, 387, 461, 496, 465, 102, 423, 386, 442, 680, 940, 142},
	  {1162, 444, 569, 638, 437, 557, 550, 489, 1484, 510, 550, 508, 142, 142, 142},
	  {1007, 573, 457, 528, 685, 437, 466, 502, 1123, 456, 380, 504, 585, 311, 142}};
  /**
   * Indexed by stage * 4 + roll with roll 0..3, so the 40 entries cover stages 0..9.
   */
  static final short[] OPP_IDLE_TIMES = {12, 12, 12, 8, 12, 12, 12, 8, 8, 10, 8, 10, 4, 5, 5, 4, 5, 6, 6, 6, 5, 5, 4, 4, 5, 4, 4,
	  4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
  /**
   * Indexed by stage; a larger value makes the opponent block a punch less often.
   */
  static final short[] BLOCK_CHANCE = {16, 16, 8, 5, 8, 5, 4, 3, 2, 2};
  /**
   * Indexed by stage; the number of updates the opponent holds its raised pose before striking.
   */
  static final short[] WINDUP_TIMES = {6, 6, 5, 3, 4, 4, 5, 4, 3, 0, 0};
  static final short[] STAGE_TABLE = {16, 16, 8, 4, 6, 5, 5, 4, 2, 2, 2};
  /**
   * Maps opponentIndex to charSet; opponentIndex starts at 0 and steps up once per cleared stage.
   */
  static final short[] CHARSET = {0, 1, 3, 4, 1, 0, 4, 5, 5, 5, 5};
  /**
   * Each row holds 10 poses of 4 image slots, so pose p uses entries p * 4 .. p * 4 + 3; the value
   * NO_IMAGE skips a layer.
   */
  static final short[][] CHAR_SEQUENCE = {{0, 1, 2, 3, 0, 4, 2, 3, 8, 20, 5, 20, 0, 1, 2, 6, 0, 1, 10, 3, 8, 20, 11, 20, 0, 1, 2,
	  7, 0, 1, 2, 9, 0, 1, 10, 3, 8, 20, 12, 20},
	  {0, 1, 2, 3, 0, 4, 2, 3, 0, 1, 5, 3, 0, 1, 2, 6, 0, 1, 10, 3, 8, 20, 20, 20, 0, 1, 2, 7, 0, 1, 2, 9, 0, 1,
	  12, 20, 0, 1, 13, 14},
	  {0, 1, 2, 3, 0, 3, 2, 4, 0, 1, 5, 3, 8, 20, 20, 6, 0, 1, 10, 3, 0, 1, 11, 3, 0, 1, 2, 7, 8, 20, 20, 9, 0, 1,
	  12, 13, 0, 1, 12, 13},
	  {0, 1, 2, 3, 0, 4, 2, 3, 0, 1, 5, 3, 0, 1, 2, 6, 0, 1, 10, 3, 0, 1, 11, 3, 0, 1, 2, 7, 0, 1, 2, 9, 12, 1, 2,
	  3, 13, 1, 20, 20},
	  {0, 1, 2, 3, 0, 2, 4, 3, 0, 1, 5, 3, 0, 1, 2, 6, 0, 1, 10, 3, 8, 20, 20, 20, 0, 1, 2, 7, 0, 1, 2, 9, 0, 1,
	  10, 3, 8, 20, 11, 20},
	  {0, 1, 2, 3, 0, 4, 2, 3, 8, 20, 5, 20, 0, 1, 2, 6, 0, 1, 10, 3, 8, 20, 11, 20, 0, 1, 2, 7, 0, 1, 2, 9, 0, 1,
	  10, 3, 8, 20, 12, 20}};
  /**
   * Each row holds 10 poses of 4 layers with an x, y offset each, so pose p, layer l uses entries
   * p * 8 + l * 2 and the one after it.
   */
  static final int[][] CHAR_SEQUENCE_XY = {{2, 0, 12, -17, -5, 7, 16, 14, 2, 0, 12, -22, -5, 7, 16, 14, 2, -20, 100, 100, 4, -17,
	  100, 100, 2, 0, 12, -17, -5, 7, 33, -18, 2, 0, 12, -17, -11, 1, 16, 14, 2, -20, 100, 100, -6, 10, 100, 100,
	  2, 0, 12, -17, -5, 7, 29, 18, 2, 0, 12, -17, -5, 7, 37, 17, 2, 0, 12, -17, -5, 7, 16, 14, 2, -15, 100, 100,
	  2, -51, 100, 100},
	  {5, 7, 17, -16, -1, 3, 20, 17, 5, 7, 14, -16, -1, 3, 20, 17, 5, 7, 17, -16, 6, 3, 20, 17, 5, 7, 17, -16, -1,
	  3, 17, 1, 5, 7, 17, -16, -5, 5, 20, 17, 2, -9, 100, 100, 100, 100, 100, 100, 5, 7, 17, -16, -1, 3, 38, 15,
	  5, 7, 17, -16, -1, 3, 33, 16, 5, 7, 17, -16, -5, 8, 100, 100, 5, 7, 17, -16, 11, 7, 10, 18},
	  {-10, 13, -20, -17, -18, 37, 45, 18, -10, 13, 45, 18, -18, 37, -9, -14, -10, 13, -20, -17, -27, 3, 45, 18,
	  -9, -22, 0, 14, 0, 14, 18, 14, -10, 13, -20, -17, -13, -15, 45, 18, -10, 13, -20, -17, -17, 28, 45, 18, -10,
	  13, -20, -17, -18, 37, 43, 17, -9, -22, 0, 14, 0, 14, 44, 20, -10, 13, -20, -17, -40, 13, 11, -13, -10, 13,
	  -20, -17, -40, 13, 11, -13},
	  {12, 16, 11, -11, -6, 22, 32, 15, 12, 16, 15, -9, -6, 22, 32, 15, 12, 16, 11, -11, 5, -2, 32, 15, 12, 16, 4,
	  -4, -6, 22, 13, 6, 12, 16, 11, -11, -2, 20, 32, 15, 12, 16, 11, -11, 0, 21, 32, 15, 12, 16, 11, -11, -6, 22,
	  39, 19, 12, 16, 11, -11, -6, 22, 36, 11, 12, 14, 10, -14, -6, 19, 32, 15, -11, 7, 11, -11, 100, 100, 100,
	  100},
	  {-22, 3, 13, -13, -19, 7, 25, 18, -22, 3, -19, 7, 11, -12, 25, 18, -22, 3, 13, -13, -9, 0, 25, 18, -22, 3,
	  13, -13, -19, 7, 23, 5, -22, 3, 13, -13, -13, 7, 25, 18, -15, -16, 100, 100, 100, 100, 100, 100, -22, 3, 13,
	  -13, -19, 7, 31, 18, -22, 3, 13, -13, -19, 7, 17, 16, -22, 3, 13, -13, -13, 7, 25, 18, -15, -16, 100, 100,
	  18, 11, 100, 100},
	  {2, 1, 12, -25, -5, 7, 16, 14, 2, 1, 12, -22, -5, 7, 16, 14, 2, -28, 100, 100, 4, -17, 100, 100, 2, 1, 12,
	  -25, -5, 7, 33, -18, 2, 1, 12, -25, -11, 4, 16, 14, 2, -28, 100, 100, -6, 9, 100, 100, 2, 1, 12, -25, -5, 7,
	  29, 19, 2, 1, 12, -25, -5, 7, 37, 11, 3, 1, 12, -25, -5, 10, 16, 14, 2, -23, 100, 100, 4, -49, 100, 100}};

  /**
   * The offscreen image and its Graphics are created at the full canvas size; updateGame draws its
   * non-fight screens through gc into that image.
   */
  public GameCanvas(GameController controller) {
	this.controller = controller;
	offscreen = Image.createImage(getWidth(), getHeight());
	gc = offscreen.getGraphics();
	effect = createEffects();
	screenWidth = getWidth();
	screenHeight = getHeight();
	loadingFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  }

  /**
   * Called from keyPressed with nextKey and lastKey set to the pressed key; a soft key in play
   * pauses and stops the sound, and in the blank state a soft key or a digit key 1..9 resumes
   * play.
   */
  private void updateState() {
	switch (state) {
	case STATE_PLAYING:
	  if (nextKey != KEY_SOFT_LEFT && nextKey != KEY_SOFT_RIGHT) {
		break;
	  }
	  state = STATE_PAUSE;
	  effect.stopSound();
	  break;
	case STATE_BLANK:
	  if (nextKey == KEY_SOFT_LEFT || nextKey == KEY_SOFT_RIGHT) {
		state = STATE_PLAYING;
		effect.release();
	  }
	  if (lastKey >= Canvas.KEY_NUM1 && lastKey <= Canvas.KEY_NUM9) {
		state = STATE_PLAYING;
		effect.release();
	  }
	  break;
	default:
	  break;
	}
  }

  /**
   * Thread body: it reads the high score, enters play, and then loops until requestExit or a
   * finished game sets STATE_EXIT, finally telling the controller the game has ended.
   */
  public final void run() {
	clearKeys();

	state = STATE_LOADING;
	started = 0;
	textOffset = 4;
	highScore = controller.getHiScore();
	started = 1;
	frameTick = 0;
	state = STATE_PLAYING;

	// The loop does not sleep here; in play the pacing comes from the 83 ms check in updateGame.
	while (state != STATE_EXIT) {
	  switch (state) {
	  case STATE_PLAYING:
	  case STATE_READY:
		updateGame(gc);
		break;
	  // Hands the pause to the controller once, then parks in STATE_NONE so pauseToMenu is not
	  // called again on the next pass.
	  case STATE_PAUSE:
		controller.pauseToMenu();
		state = STATE_NONE;
		break;
	  default:
		break;
	  }

	  // In play, updateGame repaints once after each update, so what paint counts down steps once
	  // per update.
	  if (state != STATE_PLAYING && state != STATE_READY) {
		repaint();
		serviceRepaints();
	  }
	}

	controller.onGameEnded();
  }

  /**
   * In play the picture depends on gameMode: mode 7 shows the loading text, everything else goes
   * through drawFrame.
   */
  public final void paint(Graphics g) {
	switch (state) {
	case STATE_LOADING:
	  drawLoading(g);
	  break;
	case STATE_PLAYING:
	case STATE_READY:
	  // Mode 7 is set at the end of an update and its repaint shows this text before the next
	  // update blocks while loading images.
	  if (gameMode == 7) {
		drawLoading(g);
		break;
	  }
	  drawFrame(g);
	  break;
	case STATE_BLANK:
	  drawBlank(g);
	  break;
	default:
	  break;
	}
  }

  /**
   * Modes 1 and 2 draw the fight straight onto g; the other modes show the offscreen image that
   * updateGame has drawn into.
   */
  private void drawFrame(Graphics g) {
	try {
	  System.gc();
	  if (gameMode == 1 || gameMode == 2) {
		if (playing != 0 || effectTimer != 0) {
		  // The background is cleared only on the regular frame or after a change, so paintHUD
		  // draws over the old picture on other frames.
		  if (frameTick == 0 || needRedraw == 1) {
			// red flash while the player's super move hits
			if (isSuperMove != 0 && oppStun != 0) {
			  g.setColor(0xFF0000);
			  g.fillRect(0, 0, getWidth(), getHeight());
			} else {
			  g.setColor(0);
			  g.fillRect(0, 0, getWidth(), getHeight());
			}
		  }
		  paintHUD(g);
		}
	  } else if (gameMode == 0 || gameMode == 10 || gameMode == 31) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		drawImg(false, g, offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
	  } else if (playing != 0 || needRedraw != 0) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		drawImg(false, g, offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
	  }
	} catch (Exception e) {
	}
  }

  private void drawBlank(Graphics gc) {
  }

  private void drawLoading(Graphics g) {
	g.clipRect(0, 0, screenWidth, screenHeight);
	g.setColor(0);
	g.fillRect(0, 0, screenWidth, screenHeight);
	g.setFont(loadingFont);
	g.setColor(255, 255, 255);
	g.drawString("Loading opponent...", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.BASELINE);
  }

  /**
   * Runs on the system's key event thread; it only records keys and flags, and updateGame acts on
   * them at its next update.
   */
  public final void keyPressed(int keyCode) {
	switch (state) {
	case STATE_PLAYING:
	case STATE_READY:
	  lastKey = keyCode;
	  nextKey = keyCode;

	  // Only modes 0, 1, 10 and 31 read keys here; other modes ignore them apart from the soft
	  // keys.
	  switch (gameMode) {
	  case 0:
		// menuSel wraps within 0..2 in both directions.
		if (keyCode == 2) {
		  menuSel++;
		  if (menuSel > 2)
			menuSel = 0;
		} else if (keyCode == 5) {
		  menuSel--;
		  if (menuSel < 0)
			menuSel = 2;
		} else if (keyCode == 20 || keyCode == 8 || keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.KEY_NUM0) {
		  // Option 1 clears the setup flags and switches to mode 10; option 2 toggles optionCount;
		  // option 0 switches to mode 8.
		  if (menuSel == 1) {
			setupDone = 0;
			newGameFlag = 0;
			enableInput = 0;
			gameMode = 10;
		  } else if (menuSel == 2) {
			if (--optionCount < 0)
			  optionCount = 1;
		  } else {
			gameMode = 8;
		  }
		}
		break;
	  case 1:
		// Only the latest attack key and latest guard key are kept; a second press before the next
		// update replaces the first.
		if (keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM3)
		  attackKey = keyCode;

		if (keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.KEY_NUM6)
		  guardKey = keyCode;
		break;
	  case 10:
		if (keyCode == 20 || keyCode == 8 || keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.KEY_NUM0)
		  enableInput = 1;

		choice = keyCode;
		break;
	  case 31:
		if (keyCode == 20 || keyCode == 8 || keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.KEY_NUM0)
		  enableInput = 1;

		choice = keyCode;
		break;
	  default:
		break;
	  }

	  updateState();
	  break;

	case STATE_BLANK:
	  lastKey = keyCode;
	  nextKey = keyCode;

	  updateState();
	  break;

	default:
	  break;
	}

	// Clearing here keeps lastKey and nextKey from reaching the next keyPressed call.
	clearKeys();
  }

  private void clearKeys() {
	lastKey = 0;
	nextKey = 0;
  }

  /**
   * The loop in run ends on its next check of state, then calls onGameEnded.
   */
  public final void requestExit() {
	state = STATE_EXIT;
	effect.pauseSound();
  }

  /**
   * Sets the state that run's loop resumes from, leaving STATE_NONE after a pause.
   */
  public final void resumeGame() {
	effect.release();
	state = STATE_PLAYING;
  }

  private GameEffects createEffects() {
	GameEffects effects;
	try {
	  // only succeeds where the Nokia sound and device APIs are present
	  Class.forName("com.nokia.mid.sound.Sound");
	  Class.forName("com.nokia.mid.sound.SoundListener");
	  Class.forName("com.nokia.mid.ui.DeviceControl");

	  Class.forName("GameEffects").newInstance();
	  effects = GameEffects.getInstance(controller);
	} catch (Exception e) {
	  effects = GameEffects.getInstance(controller);
	}
	return effects;
  }

  protected final void showNotify() {
  }

  protected final void hideNotify() {
	// A canvas that is already paused is not paused a second time, and one told to exit still exits.
	if (state != STATE_NONE && state != STATE_EXIT) {
	  state = STATE_PAUSE;
	}
  }

  /**
   * Reads exactly frameSize bytes from the stream into byteBuff, so images must be read in their
   * packed order; on any failure it prints the exception and returns prevImage.
   */
  public final Image loadImage(byte[] byteBuff, Image prevImage, DataInputStream is, int frameSize) {
	Image image = prevImage;
	try {
	  is.readFully(byteBuff, 0, frameSize);
	  image = Image.createImage(byteBuff, 0, frameSize);
	  System.gc();
	} catch (Exception e) {
	  e.printStackTrace();
	}
	return image;
  }

  /**
   * Draws one fight frame in layers: opponent, scanlines, bars, round marks, digits, hit and block
   * effects, right arm, left arm, super glow, flash lines, the "Go!" count and the result screen.
   */
  public final void paintHUD(Graphics g) {
	if (playing == 0)
	  return;
	// Off the regular frame and with no change, nothing is drawn unless the opponent is blocking,
	// which keeps the block effect animating.
	if (frameTick != 0 && needRedraw != 1 && oppBlockTimer <= 0)
	  return;

	// opponent, drawn in four layers
	imageSlot = CHAR_SEQUENCE[charSet][poseIndex * 4 + 0];
	// Example: poseIndex 5, layer 2 reads CHAR_SEQUENCE entry 22 and CHAR_SEQUENCE_XY entries 44
	// and 45; the opponent layers see screenOffset 0, as paintHUD always resets it to 0 before
	// returning.
	if (imageSlot != NO_IMAGE) {
	  // Scaled drawing: with oppX 30, an x offset of 2 and no bob, x is 32 and drawImg places it
	  // at 32 * 80 / 100 + 14 = 39.
	  drawImg(true, g, GameController.allImages[imageSlot], screenOffset + oppX + CHAR_SEQUENCE_XY[charSet][poseIndex * 8 + 0 + 0],
		  oppY + oppBob / 2 + 16 + CHAR_SEQUENCE_XY[charSet][poseIndex * 8 + 0 + 1], Graphics.TOP | Graphics.LEFT);
	}

	imageSlot = CHAR_SEQUENCE[charSet][poseIndex * 4 + 1];
	if (imageSlot != NO_IMAGE) {
	  drawImg(true, g, GameController.allImages[imageSlot], screenOffset + oppX + CHAR_SEQUENCE_XY[charSet][poseIndex * 8 + 2 + 0],
		  oppY + oppBob / 2 + 16 + CHAR_SEQUENCE_XY[charSet][poseIndex * 8 + 2 + 1], Graphics.TOP | Graphics.LEFT);
	}

	imageSlot = CHAR_SEQUENCE[charSet][poseIndex * 4 + 2];
	if (imageSlot != NO_IMAGE) {
	  drawImg(true, g, GameController.allImages[imageSlot], screenOffset + oppX + CHAR_SEQUENCE_XY[charSet][poseIndex * 8 + 4 + 0],
		  oppY + oppBob / 2 + 16 + CHAR_SEQUENCE_XY[charSet][poseIndex * 8 + 4 + 1], Graphics.TOP | Graphics.LEFT);
	}

	imageSlot = CHAR_SEQUENCE[charSet][poseIndex * 4 + 3];
	if (imageSlot != NO_IMAGE) {
	  drawImg(true, g, GameController.allImages[imageSlot], screenOffset + oppX + CHAR_SEQUENCE_XY[charSet][poseIndex * 8 + 6 + 0],
		  oppY + oppBob / 2 + 16 + CHAR_SEQUENCE_XY[charSet][poseIndex * 8 + 6 + 1], Graphics.TOP | Graphics.LEFT);
	}

	// scanlines while the super move freezes the screen
	if (effectTimer != 0) {
	  g.setColor(0);
	  // imageSlot is used here only as a loop counter; every second line of the top 128 rows is
	  // darkened.
	  for (imageSlot = 0; imageSlot < 128; imageSlot += 2) {
		g.drawLine(screenOffset, imageSlot, screenOffset + 120, imageSlot);
	  }
	  needRedraw = 1;
	  playing = 1;
	}

	// health and power bars
	screenOffset = 4;
	// Lifts the whole bar block 4 pixels.
	int yA = -4;
	g.setColor(0x0000FF);
	g.fillRect(screenOffset + 4, 16 + yA, 52, 7);
	g.setColor(0);
	g.fillRect(screenOffset + 5, 17 + yA, 50, 5);
	g.setColor(0xFFFF00);
	// Example: playerHealth 60 fills 30 of the 50 inner pixels from the left.
	g.fillRect(screenOffset + 5, 17 + yA, playerHealth / 2, 5);

	g.setColor(0xFF0000);
	g.fillRect(screenOffset + 64, 16 + yA, 52, 7);
	g.setColor(0);
	g.fillRect(screenOffset + 65, 17 + yA, 50, 5);
	g.setColor(0xFFFF00);
	// The opponent's fill is right-aligned: with oppHealth 60 it is 30 pixels wide and starts 20
	// pixels into the bar.
	g.fillRect(screenOffset + 65 + (50 - oppHealth / 2), 17 + yA, oppHealth / 2, 5);

	g.setColor(0xFFFFFF);
	g.fillRect(screenOffset + 5, 24 + yA, 50, 1);
	g.setColor(0x00FFFF);
	// The gauge, 0..50, is drawn one pixel per point over a thin white line.
	g.fillRect(screenOffset + 5, 23 + yA, playerGauge, 3);

	g.setColor(0xFFFFFF);
	g.fillRect(screenOffset + 65, 24 + yA, 50, 1);
	g.setColor(0x00FFFF);
	g.fillRect(screenOffset + 65 + (50 - oppGauge), 23 + yA, oppGauge, 3);

	// rounds won
	if (playerWins == 1) {
	  text = "V";
	  g.setColor(0xFF0000);
	  g.drawString(text, screenOffset + 5, 40 + yA, Graphics.BOTTOM | Graphics.LEFT);
	  g.setColor(0xFFFFFF);
	  g.drawString(text, screenOffset + 4, 40 + yA, Graphics.BOTTOM | Graphics.LEFT);
	}

	if (opponentWins == 1) {
	  text = "V";
	  g.setColor(0xFF0000);
	  g.drawString(text, screenOffset + 120 - 11, 40 + yA, Graphics.BOTTOM | Graphics.LEFT);
	  g.setColor(0xFFFFFF);
	  g.drawString(text, screenOffset + 120 - 12, 40 + yA, Graphics.BOTTOM | Graphics.LEFT);
	}

	// score and timer digits
	screenOffset = 0;

	// Six digits are drawn at most, so the score is capped at 999999.
	if (score >= 999999) {
	  score = 999999;
	}

	// Digits are drawn right to left from allImages[29..38]; the loop stops once nothing is left,
	// so 1250 draws 0, 5, 2, 1 at x 109, 101, 93, 85, and 0 draws one 0.
	digitValue = score;
	for (digitIndex = 1; digitIndex <= 6; digitIndex++) {
	  drawImg(false, g, GameController.allImages[digitValue % 10 + 14 + 15], screenOffset + 117 - digitIndex * 8, 2, Graphics.TOP | Graphics.LEFT);
	  digitValue /= 10;
	  if (digitValue == 0)
		break;
	}

	// The timer is shown in tenths, as at most two digits from allImages[39..48]: 537 shows 53.
	digitValue = timer;
	digitValue /= 10;
	for (digitIndex = 1; digitIndex <= 2; digitIndex++) {
	  drawImg(false, g, GameController.allImages[digitValue % 10 + 24 + 15], screenOffset + 25 - digitIndex * 8, 2, Graphics.TOP | Graphics.LEFT);
	  digitValue /= 10;
	  if (digitValue == 0)
		break;
	}

	// hit effect on the opponent
	if (playing == 1 && (gameMode == 1 || gameMode == 2)) {
	  // oppStun counts 4, 3, 2, 1 after a hit: 4 draws hudImages[3] with a larger offset, 3 and 2
	  // draw hudImages[4], and 1 draws nothing.
	  spriteFrame = 0;

	  if (oppStun >= 2)
		spriteFrame = 5;

	  if (oppStun >= 4)
		spriteFrame = 4;

	  if (spriteFrame != 0 && oppStun != 0) {
		if (oppStun == 4) {
		  drawImg(false, g, GameController.hudImages[spriteFrame - 1], screenOffset + hitX - 10, hitY - 20, Graphics.TOP | Graphics.LEFT);
		  needRedraw = 1;
		} else {
		  drawImg(false, g, GameController.hudImages[spriteFrame - 1], screenOffset + hitX, hitY - 10, Graphics.TOP | Graphics.LEFT);
		  needRedraw = 1;
		}
	  }

	  // superFxTimer, guardFxTimer and the mode 1 countdown count down in paint, which runs once per
	  // update.
	  if (gameMode == 1 && isSuperMove == 1 && oppStun != 0 && superFxTimer > 0) {
		superFxTimer--;

		// As superFxTimer falls from 3 to 0 the loop draws 5 - superFxTimer pairs of particles, so
		// 3 draws two pairs and 0 draws five.
		if (superFxTimer <= 3) {
		  for (imageSlot = superFxTimer; imageSlot < 5; imageSlot++) {
			drawImg(false, g, GameController.hudImages[4], screenOffset + (superFxX - (5 - imageSlot * 3)) - 15 + 10,
				superFxY - 10 - (5 - imageSlot) * 10 + 45, Graphics.TOP | Graphics.LEFT);
			drawImg(false, g, GameController.hudImages[3], screenOffset + (superFxX - (6 - imageSlot * 3)) - 15 + 10,
				superFxY - 10 - (6 - imageSlot) * 10 + 45, Graphics.TOP | Graphics.LEFT);
		  }

		  needRedraw = 1;
		}
	  }
	}

	// block effect when the opponent parries
	if (playing == 1 && (gameMode == 1 || gameMode == 2)) {
	  spriteFrame = 0;

	  // Armed at 6 when a block starts; the next paints bring it to 5 (frame 1) and 4 (frame 2),
	  // then 3..0 draw nothing, and only at 0 can it be armed again.
	  if (guardFxTimer <= 0) {
		if (oppBlockTimer > 0 && oppStun == 0)
		  guardFxTimer = 6;
	  } else {
		guardFxTimer--;
		if (guardFxTimer >= 5) {
		  spriteFrame = 1;
		} else if (guardFxTimer > 3) {
		  spriteFrame = 2;
		}
	  }

	  // Drawn and sounded only in the fight, not on the result screen, and only in the first two
	  // updates of a block while oppBlockTimer is still 3 or more.
	  if (spriteFrame != 0 && gameMode != 2 && oppStun == 0 && oppBlockTimer >= 3) {
		drawImg(false, g, GameController.hudImages[spriteFrame - 1], screenOffset + hitX + 10, hitY + 10, Graphics.TOP | Graphics.LEFT);
		effect.playBlockSound();
		needRedraw = 1;
	  }
	}

	// armDrop for the right arm comes from the left arm's state, and below the left arm's from the
	// right arm's.
	if (leftArm != 0 && leftArm < 4)
	  armDrop = 30;
	else
	  armDrop = 0;

	// right arm
	if (playing == 1) {
	  // Right arm frames: blowImages[0] guard, [1] rest, [2] punch; during a super punch the extra
	  // image allImages[20] is drawn first.
	  if (playerStun == 0) {
		if (isSuperMove == 1) {
		  if (rightArm != 0 && rightArm < 4) {
			spriteFrame = 2;
			drawImg(false, g, GameController.allImages[20], screenOffset + rightArmX, rightArmY + armBob, Graphics.TOP | Graphics.LEFT);
			needRedraw = 1;
		  } else {
			spriteFrame = 1;
		  }
		} else if (rightArm != 0 && rightArm < 4) {
		  spriteFrame = 2;
		  needRedraw = 1;
		} else {
		  spriteFrame = 1;
		}

		// Guard type 0 (key 4) sends the right arm across, and type 2 (key 5) uses both arms, so
		// both show the guard frame.
		if (guardTimer != 0 && guardType == 0)
		  spriteFrame = 0;
		else if (guardType == 2)
		  spriteFrame = 0;

		spriteY = rightArmY + armBob + armDrop;
	  } else {
		spriteFrame = 1;
		spriteY = rightArmY + armBob + 30 + armDrop;
	  }

	  // The guard frame is drawn 14 pixels further left to cover the crossed arm.
	  if (spriteFrame == 0)
		spriteX = rightArmX - 14;
	  else
		spriteX = rightArmX;

	  drawImg(false, g, GameController.blowImages[spriteFrame], spriteX, spriteY, Graphics.TOP | Graphics.LEFT);
	}

	if (rightArm != 0 && rightArm < 4)
	  armDrop = 30;
	else
	  armDrop = 0;

	// left arm
	if (playing == 1) {
	  if (playerStun == 0) {
		if (isSuperMove == 1) {
		  if (leftArm != 0 && leftArm < 4) {
			spriteFrame = 2;
			needRedraw = 1;
		  } else {
			spriteFrame = 1;
		  }
		} else if (leftArm != 0 && leftArm < 4) {
		  spriteFrame = 2;
		  needRedraw = 1;
		} else {
		  spriteFrame = 1;
		}

		if (guardTimer != 0 && guardType == 1)
		  spriteFrame = 0;
		else if (guardType == 2)
		  spriteFrame = 0;

		spriteY = leftArmY - armBob + armDrop;
	  } else {
		spriteFrame = 1;
		spriteY = leftArmY - armBob + 30 + armDrop;
	  }

	  if (spriteFrame == 0)
		spriteX = leftArmX + 8;
	  else
		spriteX = leftArmX + 10 - 6;

	  // The left arm uses blowImages[3..5] in the same frame order as the right.
	  drawImg(false, g, GameController.blowImages[spriteFrame + 3], spriteX, spriteY, Graphics.TOP | Graphics.LEFT);
	}

	// super move glow on the right fist
	if (playing == 1 && isSuperMove == 1 && rightArmY < 70) {
	  // A stunned player sees the glow 30 pixels lower, together with the lowered arm.
	  if (playerStun == 0) {
		drawImg(false, g, GameController.allImages[15], screenOffset + rightArmX, rightArmY, Graphics.TOP | Graphics.LEFT);
	  } else {
		drawImg(false, g, GameController.allImages[15], screenOffset + rightArmX, rightArmY + 30, Graphics.TOP | Graphics.LEFT);
	  }
	}

	// effectTimer 1 draws a cyan cross at 90, 90; values 2 and 3 draw the larger blue star below.
	if (effectTimer == 1) {
	  needRedraw = 1;
	  g.setColor(0x00FFFF);
	  g.drawLine(screenOffset + 90, 90, screenOffset + 80, 80);
	  g.drawLine(screenOffset + 90, 90, screenOffset + 80, 100);
	  g.drawLine(screenOffset + 90, 90, screenOffset + 100, 80);
	  g.drawLine(screenOffset + 90, 90, screenOffset + 100, 100);
	}

	if (effectTimer == 3 || effectTimer == 2) {
	  needRedraw = 1;
	  g.setColor(0x0080FF);
	  g.drawLine(screenOffset + 70, 90, screenOffset + 80, 90);
	  g.drawLine(screenOffset + 110, 90, screenOffset + 100, 90);
	  g.drawLine(screenOffset + 90, 70, screenOffset + 90, 80);
	  g.drawLine(screenOffset + 90, 110, screenOffset + 90, 100);
	  g.drawLine(screenOffset + 70, 70, screenOffset + 80, 80);
	  g.drawLine(screenOffset + 70, 110, screenOffset + 80, 100);
	  g.drawLine(screenOffset + 110, 70, screenOffset + 100, 80);
	  g.drawLine(screenOffset + 110, 110, screenOffset + 100, 100);
	}

	// countdown starts at 8 for each round; attacks stay locked until this paint-side count
	// reaches 0.
	if (gameMode == 1 && countdown != 0) {
	  countdown--;

	  g.setColor(0xFFFF00);
	  text = "Go!";
	  int xA = 32;
	  g.drawString(text, (getWidth() - 84) / 2 + xA, 71, Graphics.BOTTOM | Graphics.LEFT);
	  g.drawString(text, (getWidth() - 84) / 2 + xA, 69, Graphics.BOTTOM | Graphics.LEFT);
	  g.drawString(text, (getWidth() - 84) / 2 + 1 + xA, 70, Graphics.BOTTOM | Graphics.LEFT);
	  g.drawString(text, (getWidth() - 84) / 2 - 1 + xA, 70, Graphics.BOTTOM | Graphics.LEFT);
	  g.setColor(0);
	  g.drawString(text, (getWidth() - 84) / 2 + xA, 70, Graphics.BOTTOM | Graphics.LEFT);

	  // The start sound plays on the last paint before the count reaches 0.
	  if (countdown == 1)
		effect.playStartSound();
	}

	// round result screen
	if (gameMode == 2) {
	  needRedraw = 1;
	  // Mode 2 starts its countdown at 10..30 and shows the result only once it has fallen below
	  // 10; updateGame decrements it once per update.
	  if (countdown < 10) {
		g.setColor(0);
		for (imageSlot = 0; imageSlot < 128; imageSlot += 2) {
		  g.drawLine(screenOffset, imageSlot, screenOffset + 120 + 8, imageSlot);
		}

		if (contResult == 1) {
		  g.setColor(0xFF0000);
		  int xA = 34;
		  text = "Bonus";
		  g.drawString(text, (getWidth() - 96) / 2 - textOffset + xA, 41 + xA - 4, Graphics.BOTTOM | Graphics.LEFT);
		  g.drawString(text, (getWidth() - 96) / 2 - textOffset + xA, 39 + xA - 4, Graphics.BOTTOM | Graphics.LEFT);
		  g.drawString(text, (getWidth() - 96) / 2 + 1 - textOffset + xA, 40 + xA - 4, Graphics.BOTTOM | Graphics.LEFT);
		  g.drawString(text, (getWidth() - 96) / 2 - 1 - textOffset + xA, 40 + xA - 4, Graphics.BOTTOM | Graphics.LEFT);
		  g.setColor(0xFFFFFF);
		  g.drawString(text, (getWidth() - 96) / 2 - textOffset + xA, 40 + xA - 4, Graphics.BOTTOM | Graphics.LEFT);

		  text = "You won";
		  int savedOffset = textOffset;
		  textOffset = 6;
		  g.setColor(0);
		  g.drawString(text, (getWidth() - 96) / 2 - textOffset + 30, 51, Graphics.BOTTOM | Graphics.LEFT);
		  g.drawString(text, (getWidth() - 96) / 2 - textOffset + 30, 49, Graphics.BOTTOM | Graphics.LEFT);
		  g.drawString(text, (getWidth() - 96) / 2 - 1 - textOffset + 30, 50, Graphics.BOTTOM | Graphics.LEFT);
		  g.drawString(text, (getWidth() - 96) / 2 + 1 - textOffset + 30, 50, Graphics.BOTTOM | Graphics.LEFT);
		  g.setColor(0xFFFF00);
		  g.drawString(text, (getWidth() - 96) / 2 - textOffset + 30, 50, Graphics.BOTTOM | Graphics.LEFT);
		  textOffset = savedOffset;
		} else {
		  text = "You lose";
		  int savedOffset = textOffset;
		  textOffset = 6;
		  g.setColor(0);
		  g.drawString(text, (getWidth() - 96) / 2 - textOffset + 30, 71, Graphics.BOTTOM | Graphics.LEFT);
		  g.drawString(text, (getWidth() - 96) / 2 - textOffset + 30, 69, Graphics.BOTTOM | Graphics.LEFT);
		  g.drawString(text, (getWidth() - 96) / 2 - 1 - textOffset + 30, 70, Graphics.BOTTOM | Graphics.LEFT);
		  g.drawString(text, (getWidth() - 96) / 2 + 1 - textOffset + 30, 70, Graphics.BOTTOM | Graphics.LEFT);
		  g.setColor(0xFFFF00);
		  g.drawString(text, (getWidth() - 96) / 2 - textOffset + 30, 70, Graphics.BOTTOM | Graphics.LEFT);
		  textOffset = savedOffset;
		}

		if (contResult == 1) {
		  text = "Vitality";
		  g.setColor(0xFF00FF);
		  g.drawString(text, 11, 91, Graphics.BOTTOM | Graphics.LEFT);
		  g.setColor(0xFFFFFF);
		  g.drawString(text, 10, 90, Graphics.BOTTOM | Graphics.LEFT);

		  // vitality bonus, full health pays 2000
		  digitValue = playerHealth * 10;
		  // Example: ending with 40 health shows 400, and full health shows 2000 instead of 1000,
		  // matching the score added in mode 2 of updateGame.
		  if (playerHealth == 100)
			digitValue = 2000;

		  for (digitIndex = 1; digitIndex <= 6; digitIndex++) {
			drawImg(false, g, GameController.allImages[digitValue % 10 + 4 + 15], screenOffset + 110 - digitIndex * 8 + 4 + 2, 89, Graphics.LEFT | Graphics.BOTTOM);
			digitValue /= 10;
			if (digitValue == 0)
			  break;
		  }

		  text = "Time";
		  g.setColor(0xFF00FF);
		  g.drawString(text, 11, 111, Graphics.BOTTOM | Graphics.LEFT);
		  g.setColor(0xFFFFFF);
		  g.drawString(text, 10, 110, Graphics.BOTTOM | Graphics.LEFT);

		  // Example: timer 537 shows 530, the same amount added to the score.
		  digitValue = timer / 10 * 10;
		  for (digitIndex = 1; digitIndex <= 6; digitIndex++) {
			drawImg(false, g, GameController.allImages[digitValue % 10 + 4 + 15], screenOffset + 110 - digitIndex * 8 + 4 + 2, 109, Graphics.LEFT | Graphics.BOTTOM);
			digitValue /= 10;
			// Returning here ends paintHUD, which is the last drawing step.
			if (digitValue == 0)
			  return;
		  }
		}
	  }
	}
  }

  public final void resetStage() {
  }

  public final void repaintNow() {
	repaint();
	serviceRepaints();
  }

  /**
   * Runs once per pass of the loop in run; it does nothing until 83 ms have passed, then advances
   * gameMode by one step and repaints.
   */
  public final void updateGame(Graphics g) {
	System.gc();
	// Cases leave through break update to skip the new game setup; modes 0 and 8 use a plain break
	// to reach it.
	update: {
	  try {
		try {
		  // The 1 ms sleep gives other threads a turn while this method is called repeatedly
		  // between updates.
		  Thread.sleep(1L);
		} catch (Exception e) {
		}

		// about 12 updates per second
		if (System.currentTimeMillis() - lastFrameTime < 83) {
		  // The return leaves the method, so no repaint happens and attackKey and guardKey stay
		  // set until an update actually runs.
		  return;
		}

		lastFrameTime = System.currentTimeMillis();
		attackInput = attackKey;
		guardInput = guardKey;
		needRedraw = 0;

		switch (gameMode) {
		// started is already 1 once run enters its loop, so this switches to mode 8 and falls into
		// the new game setup in the same update.
		case 0:
		  if (started != 0) {
			if (setupDone == 0) {
			  System.gc();
			  setupDone = 1;
			  resetStage();
			}
			gameMode = 8;
		  }
		  // leaves the switch into the new game setup below
		  break;

		case 1:
		  // While the super freeze runs, each update only counts it down and no arm or opponent
		  // logic runs.
		  if (effectTimer > 0) {
			effectTimer--;
			needRedraw = 1;
			break update;
		  }

		  // key 1 and 3 punch, key 2 starts the super move when the gauge is full
		  if (attackInput != 0 && countdown + leftArm + rightArm + playerStun == 0 && rightArmY >= 79 && leftArmY >= 79) {
			if (attackInput == Canvas.KEY_NUM1) {
			  leftArm = 1;
			}
			if (attackInput == Canvas.KEY_NUM3) {
			  rightArm = 1;
			}
			// Key 2 starts a super only with a full gauge: it empties the gauge, freezes the fight
			// for 5 updates and sends the right arm up.
			if (attackInput == Canvas.KEY_NUM2 && playerGauge >= 50) {
			  isSuperMove = 1;
			  needRedraw = 1;
			  effectTimer = 5;
			  playing = 1;
			  playerGauge = 0;
			  rightArm = 1;
			}
		  }

		  // key 4 and 6 guard one side, key 5 guards both
		  if (leftArm + rightArm + playerStun == 0) {
			// Key 4 holds the left arm (state 4) and sends the right arm across (state 6),
			// guarding side 1.
			if (guardInput == Canvas.KEY_NUM4 && leftArm == 0) {
			  guardType = 0;
			  guardTimer = 4;
			  leftArm = 4;
			  rightArm = 6;
			}
			// Key 6 mirrors key 4: the left arm crosses to the right and the right arm holds,
			// guarding side 2.
			if (guardInput == Canvas.KEY_NUM6 && rightArm == 0) {
			  guardType = 1;
			  guardTimer = 4;
			  leftArm = 6;
			  rightArm = 4;
			}
			// Key 5 moves both arms inward for a two-handed guard (guardType 2), the only guard
			// that stops the opponent's super.
			if (guardInput == Canvas.KEY_NUM5 && rightArm + leftArm == 0) {
			  guardType = 2;
			  guardTimer = 4;
			  leftArm = 10;
			  rightArm = 10;
			}
		  }

		  if (countdown == 2 && optionCount == 0) {
			imageSlot = 2;
			while (imageSlot < spinLimit) {
			  imageSlot++;
			}
			imageSlot = 2;
			while (imageSlot < spinLimit) {
			  try {
				System.gc();
				countdown = 1;
				break;
			  } catch (Exception e) {
				imageSlot++;
			  }
			}
		  }

		  if (countdown == 1) {
			flashTimer = 7;
		  }
		  if (flashTimer != 0) {
			flashTimer--;
			if (flashTimer == 1 && optionCount == 0) {
			}
		  }

		  // The fight logic runs only when no super freeze is in progress.
		  if (effectTimer == 0) {
			frameTick++;
			if (frameTick > 2)
			  frameTick = 0;

			// playing is 0 at the first fight update of each round, so this resets positions,
			// health, stun and timers before the round starts.
			if (playing == 0) {
			  playing = 1;
			  armBob = 0;
			  armBobDir = 1;
			  oppBob = 0;
			  oppBobDir = 1;
			  leftArmX = 10;
			  rightArmX = 80;
			  leftArmY = 80;
			  rightArmY = 80;
			  isSuperMove = 0;
			  oppSuper = 0;
			  oppAttack = 0;
			  playerHealth = 100;
			  oppHealth = 100;
			  rightArm = 0;
			  leftArm = 0;
			  blockSide = 0;
			  oppBlockSide = 0;
			  attackSide = 0;
			  oppStrikeSide = 0;
			  playerStun = 0;
			  oppStun = 0;
			  oppIdleTimer = 0;
			  parryTimer = 0;
			  oppCommitted = 0;
			  timer = 999;
			  superFxTimer = 0;
			  guardTimer = 0;
			  oppX = 30;
			  oppY = 40;
			}

			// left arm movement
			if (leftArm != 0) {
			  switch (leftArm) {
			  // Punch: X moves 10 per update toward 40 while Y rises 38, so Y goes 80, 42, then
			  // clamps at 35 and the arm starts returning.
			  case 1:
				if (leftArmX != 40) {
				  if (leftArmX > 40) {
					leftArmX -= 10;
					if (leftArmX <= 40)
					  leftArmX = 40;
				  } else {
					leftArmX += 10;
					if (leftArmX >= 40)
					  leftArmX = 40;
				  }
				}
				leftArmY -= 38;
				if (leftArmY <= 35) {
				  leftArmY = 35;
				  leftArm = 2;
				}
				needRedraw = 1;
				break;
			  // Return: Y falls 22 per update, 35, 57, 79, then clamps at 80 and the arm is at
			  // rest again.
			  case 2:
				if (leftArmX != 10) {
				  if (leftArmX > 10) {
					leftArmX -= 10;
					if (leftArmX <= 10)
					  leftArmX = 10;
				  } else {
					leftArmX += 10;
					if (leftArmX >= 10)
					  leftArmX = 10;
				  }
				}
				leftArmY += 22;
				if (leftArmY >= 80) {
				  leftArmY = 80;
				  leftArm = 0;
				  moveEnded = 0;
				}
				needRedraw = 1;
				break;
			  // After a block the arm drifts down 5 and left 2 per update; once X reaches 2 or
			  // less it is set to 5 and returns as in state 2.
			  case 3:
				leftArmY += 5;
				if (leftArmX != 5) {
				  leftArmX -= 2;
				  if (leftArmX <= 2) {
					leftArmX = 5;
					leftArm = 2;
				  }
				}
				needRedraw = 1;
				break;
			  // Holds the left arm until the right arm has crossed to X 25 or less, then starts
			  // the hold in state 5.
			  case 4:
				leftArmX = 10;
				if (rightArmX <= 25)
				  leftArm = 5;
				break;
			  case 5:
				// This count ends the whole guard; the crossing right arm in state 7 waits for it.
				guardTimer--;
				if (guardTimer <= 0)
				  leftArm = 0;
				break;
			  // Crosses 30 per update, 10, 40, 70, then waits in state 7.
			  case 6:
				leftArmX += 30;
				if (leftArmX >= 70) {
				  leftArmX = 70;
				  leftArm = 7;
				}
				needRedraw = 1;
				break;
			  // Returns 30 per update once the guard time is over, then rests at X 10.
			  case 7:
				if (guardTimer <= 0) {
				  leftArmX -= 30;
				  if (leftArmX <= 10) {
					leftArmX = 10;
					leftArm = 0;
				  }
				}
				needRedraw = 1;
				break;
			  // Two-handed guard: the left arm moves in to X 35 and then holds in state 11.
			  case 10:
				leftArmX += 30;
				if (leftArmX >= 35) {
				  leftArmX = 35;
				  leftArm = 11;
				}
				needRedraw = 1;
				break;
			  // When the hold ends, the left arm goes back through state 7 and guardType returns
			  // to 0, which ends the super-proof guard.
			  case 11:
				guardTimer--;
				if (guardTimer <= 0) {
				  leftArm = 7;
				  guardType = 0;
				}
				break;
			  default:
				break;
			  }
			}

			// right arm movement
			if (rightArm != 0) {
			  switch (rightArm) {
			  // Right punch: Y rises 42 per update, 80, 38, then clamps at 35; reaching the top
			  // also ends the super move.
			  case 1:
				if (rightArmX != 50) {
				  if (rightArmX > 50) {
					rightArmX -= 10;
					if (rightArmX <= 50)
					  rightArmX = 50;
				  } else {
					rightArmX += 10;
					if (rightArmX >= 50)
					  rightArmX = 50;
				  }
				}
				rightArmY -= 42;
				if (rightArmY <= 35) {
				  rightArmY = 35;
				  rightArm = 2;
				  isSuperMove = 0;
				}
				needRedraw = 1;
				break;
			  case 2:
				if (rightArmX != 80) {
				  if (rightArmX > 80) {
					rightArmX -= 10;
					if (rightArmX <= 80)
					  rightArmX = 80;
				  } else {
					rightArmX += 10;
					if (rightArmX >= 80)
					  rightArmX = 80;
				  }
				}
				// Return: Y falls 15 per update, 35, 50, 65, 80.
				rightArmY += 15;
				if (rightArmY >= 80) {
				  rightArmY = 80;
				  rightArm = 0;
				  moveEnded = 0;
				}
				needRedraw = 1;
				break;
			  // After a block the arm drifts down 5 and right 5 per update until X reaches 95,
			  // then returns.
			  case 3:
				rightArmY += 5;
				if (rightArmX != 95) {
				  rightArmX += 5;
				  if (rightArmX >= 95) {
					rightArmX = 95;
					rightArm = 2;
				  }
				}
				needRedraw = 1;
				break;
			  // X is set to 80 here, so the hold in state 5 starts at once.
			  case 4:
				rightArmX = 80;
				if (rightArmX >= 70)
				  rightArm = 5;
				break;
			  case 5:
				guardTimer--;
				if (guardTimer <= 0)
				  rightArm = 0;
				break;
			  case 6:
				rightArmX -= 30;
				if (rightArmX <= 20) {
				  rightArmX = 20;
				  rightArm = 7;
				}
				needRedraw = 1;
				break;
			  case 7:
				if (guardTimer <= 0) {
				  rightArmX += 30;
				  if (rightArmX >= 80) {
					rightArmX = 80;
					rightArm = 0;
				  }
				}
				needRedraw = 1;
				break;
			  // Moves in to X 55, then waits in state 11.
			  case 10:
				rightArmX -= 30;
				if (rightArmX <= 55) {
				  rightArmX = 55;
				  rightArm = 11;
				}
				needRedraw = 1;
				break;
			  // The right arm waits until the left arm has ended the two-handed hold and then
			  // returns with it.
			  case 11:
				if (leftArm == 7)
				  rightArm = 7;
				break;
			  default:
				break;
			  }
			}

			// idle bobbing
			if (leftArm + rightArm == 0) {
			  // The fists bob only while both arms are at rest; any move resets the bob to 0.
			  armBob += armBobDir;
			  if (armBob > 4)
				armBobDir = -1;
			  if (armBob < -4)
				armBobDir = 1;
			} else {
			  armBob = 0;
			}

			oppBob += oppBobDir;
			if (oppBob > 6)
			  oppBobDir = -1;
			if (oppBob < -6)
			  oppBobDir = 1;

			// A punch counts as landing while its fist is at Y 45 or higher on screen and the
			// opponent is not blocking; if both fists are high, the right one wins.
			attackSide = 0;
			if (leftArm + rightArm != 0 && oppBlockTimer == 0) {
			  if (leftArmY <= 45)
				attackSide = 1;
			  if (rightArmY <= 45)
				attackSide = 2;
			}

			// blockSide is nonzero only while guardTimer is running; the two-handed guard (type 2)
			// leaves it at 0.
			blockSide = 0;
			if (guardTimer > 0 && guardType == 0)
			  blockSide = 1;
			if (guardTimer > 0 && guardType == 1)
			  blockSide = 2;

			// opponent picks its next attack
			if (oppIdleTimer <= 0) {
			  // A new choice is made only when the opponent is idle, not blocking and the start
			  // count is over.
			  if (oppBlockTimer + oppAttack + countdown == 0) {
				oppCommitted = 0;
				// nextInt() % 4 lies in -3..3, so taking the absolute value gives 0..3; only 0
				// starts an attack, about one time in four.
				roll = rand.nextInt() % 4;
				if (roll < 0)
				  roll = -roll;
				if (roll == 0) {
				  oppSuper = 0;
				  // Opponent rows other than charSet 2 use a full gauge for a super, which always
				  // comes from attack side 2.
				  if (charSet != 2 && oppGauge >= 50) {
					oppGauge = 0;
					oppSuper = 1;
					oppAttack = 2;
				  } else {
					roll = rand.nextInt() % 2;
					if (roll == 0)
					  oppAttack = 1;
					else
					  oppAttack = 2;
				  }
				}
				roll = rand.nextInt() % 4;
				if (roll < 0)
				  roll = -roll;
				// The idle time is drawn whether or not an attack started: stage 1 with roll 2
				// reads entry 6, 12 updates.
				oppIdleTimer = OPP_IDLE_TIMES[stage * 4 + roll];
			  }
			} else {
			  oppIdleTimer--;
			}

			if (parryTimer > 0)
			  parryTimer--;

			// The block side is cleared only after oppBlockTimer has reached 0, so it lasts one
			// update past the count.
			if (oppBlockTimer <= 0)
			  oppBlockSide = 0;
			else
			  oppBlockTimer--;

			// opponent may block the player's punch
			if (oppStun + isSuperMove + oppBlockTimer + oppAttack + parryTimer == 0 && attackSide != 0) {
			  roll = rand.nextInt() % BLOCK_CHANCE[stage];
			  if (roll < 0)
				roll = -roll;
			  // Two chances of about 1 in BLOCK_CHANCE[stage]: at stage 1 with 16, about 1/16 +
			  // 15/256, roughly 12 %.
			  if (roll != 0 && rand.nextInt() % BLOCK_CHANCE[stage] == 0)
				roll = 0;
			  if (roll == 0) {
				oppBlockSide = attackSide;
				needRedraw = 1;
				if (attackSide == 1) {
				  // The blocked arm is knocked into state 3, and the hit point is moved onto that
				  // fist for the block effect.
				  leftArm = 3;
				  hitOriginX = leftArmX + 10;
				  hitOriginY = leftArmY;
				  hitX = leftArmX;
				  hitY = leftArmY;
				} else {
				  rightArm = 3;
				  hitOriginX = rightArmX - 10;
				  hitOriginY = rightArmY;
				  hitX = rightArmX - 10;
				  hitY = rightArmY;
				}
				superFxX = hitX;
				superFxY = hitY;
				attackSide = 0;
				// A blocked punch still adds 1 to the player's gauge.
				playerGauge++;
				oppBlockTimer = 4;
				if (roll != 0 && rand.nextInt() % BLOCK_CHANCE[stage] == 0)
				  roll = 0;
				// roll is 0 on this path, so each block is followed by a counter attack that skips
				// the raise and strikes after a 2 update wind up once the block ends.
				if (roll == 0) {
				  // counter attack after the block
				  roll = rand.nextInt() % 2;
				  oppSuper = 0;
				  oppPhase = 1;
				  oppWindup = 2;
				  if (roll == 0)
					oppAttack = 1;
				  else
					oppAttack = 2;
				}
				if (optionCount == 0) {
				  imageSlot = 2;
				  while (imageSlot < spinLimit) {
					imageSlot++;
				  }
				  imageSlot = 2;
				  while (imageSlot < spinLimit) {
					try {
					  System.gc();
					  break;
					} catch (Exception e) {
					  imageSlot++;
					}
				  }
				}
			  }
			}

			// opponent attack: raise, wind up, strike, return
			oppStrikeSide = 0;
			// Phases: 0 rises 10 per update and leans 7 to the attack side, 1 waits out the wind
			// up and then drops 16 per update to Y 60, 2 strikes once and returns.
			if (oppAttack != 0 && oppStun + oppBlockTimer == 0) {
			  switch (oppPhase) {
			  // From Y 40 one step reaches 30, so the rise takes a single update.
			  case 0:
				oppCommitted = 1;
				oppWindup = WINDUP_TIMES[stage];
				oppY -= 10;
				if (oppAttack == 1)
				  oppX += 7;
				else
				  oppX -= 7;
				if (oppY <= 30)
				  oppPhase = 1;
				break;
			  case 1:
				if (oppWindup > 0) {
				  oppWindup--;
				  // For charSet 0 a super ends its wind up back at Y 40 and stops being committed,
				  // so it can be hit earlier.
				  if (oppWindup == 0 && oppSuper != 0 && charSet == 0) {
					oppY = 40;
					oppCommitted = 0;
				  }
				  break;
				}
				oppCommitted = 0;
				oppY += 16;
				// 30, 46, 62 clamped to 60: the strike lands two updates after the wind up.
				if (oppY >= 60) {
				  oppY = 60;
				  oppStrikeDone = 0;
				  oppPhase = 2;
				}
				break;
			  case 2:
				if (oppStrikeDone == 0) {
				  oppStrikeDone = 1;
				  // Attack 1 strikes side 2 and attack 2 strikes side 1, so key 6 guards attack 1
				  // and key 4 guards attack 2.
				  if (oppAttack == 1)
					oppStrikeSide = 2;
				  else
					oppStrikeSide = 1;
				}
				// A super lifts 8 per update from 60 and resets at Y 20 or above, after 5 updates.
				if (oppSuper != 0) {
				  oppY -= 8;
				  if (oppY <= 20) {
					oppX = 30;
					oppY = 40;
					oppPhase = 0;
					oppAttack = 0;
				  }
				  break;
				}
				// A normal strike climbs back 3 per update, 60, 57, ..., 39, and resets after 7
				// updates.
				oppY -= 3;
				if (oppAttack == 1)
				  oppX -= 2;
				else
				  oppX += 2;
				if (oppY <= 40) {
				  oppX = 30;
				  oppPhase = 0;
				  oppAttack = 0;
				}
				break;
			  default:
				break;
			  }
			}

			// player's punch lands on the opponent
			if (oppStun <= 0) {
			  oppStun = 0;
			  if (attackSide != 0) {
				needRedraw = 1;
				// A super lands even while the opponent is committed to an attack; either way the
				// hit cancels that attack.
				if (oppCommitted == 0 || isSuperMove == 1) {
				  oppStun = 4;
				  oppAttack = 0;
				  // Damage and score apply when the punched side is not the blocked side; a normal
				  // hit is worth 100 and a super 500 in total.
				  if (attackSide != oppBlockSide) {
					score += 100;
					if (isSuperMove == 1) {
					  score += 400;
					  superFxTimer = 4;
					}
					playerGauge += 5;
					oppGauge += 2;
					if (attackSide == 1) {
					  // Left jab 10, right punch 7, right super 26; 100 health takes 10 left jabs
					  // or 4 supers.
					  oppHealth -= 10;
					  if (0 == 0) {
						effect.playHitSound();
					  }
					  hitX = leftArmX + 10;
					  hitY = leftArmY;
					} else {
					  if (isSuperMove != 0) {
						oppHealth -= 26;
						if (0 == 0) {
						  effect.playHitSound();
						}
					  } else {
						oppHealth = oppHealth - 10 + 3;
						if (0 == 0) {
						  effect.playHitSound();
						}
					  }
					  hitX = rightArmX - 10;
					  hitY = rightArmY;
					}
					superFxX = hitX;
					superFxY = hitY;
				  } else {
					playerGauge++;
					oppGauge++;
					hitX = leftArmX + 10;
					hitY = leftArmY;
				  }
				  System.out.println(" Action ... ");
				}
			  }
			} else {
			  // When the stun runs out the opponent is put back at its rest position with no
			  // attack.
			  oppStun--;
			  if (oppStun == 0) {
				oppX = 30;
				oppY = 40;
				oppPhase = 0;
				oppAttack = 0;
			  }
			}

			// opponent's strike lands on the player
			if (playerStun <= 0) {
			  playerStun = 0;
			  if (oppStrikeSide != 0) {
				needRedraw = 1;
				// A super is stopped only by the two-handed guard; otherwise it costs 30 health.
				if (oppSuper != 0) {
				  if (guardType != 2) {
					playerHealth -= 30;
					playerGauge += 5;
					oppGauge += 2;
					playerStun = 8;
					effect.playHurtSound();
				  } else {
					armBob = 0;
					parryTimer = 5;
					playerGauge++;
					oppGauge++;
					guardTimer = 1;
					effect.playBlockSound();
				  }
				} else if (oppStrikeSide != blockSide) {
				  playerHealth -= 15;
				  playerGauge += 2;
				  oppGauge += 5;
				  playerStun = 8;
				  effect.playHurtSound();
				} else {
				  armBob = 0;
				  parryTimer = 5;
				  playerGauge++;
				  oppGauge++;
				  guardTimer = 1;
				  effect.playBlockSound();
				}
			  }
			} else {
			  playerStun--;
			}

			if (playerGauge >= 50)
			  playerGauge = 50;
			if (oppGauge >= 50)
			  oppGauge = 50;

			if (playerHealth <= 0) {
			  playerHealth = 0;
			  gameMode = 2;
			  countdown = 10;
			  contResult = 2;
			  needRedraw = 1;
			  frameTick = 0;
			}
			// This test runs after the player's, so if both reach 0 in the same update the round
			// counts as a win.
			if (oppHealth <= 0) {
			  oppHealth = 0;
			  gameMode = 2;
			  countdown = 18;
			  contResult = 1;
			  needRedraw = 1;
			  frameTick = 0;
			}

			if (timer > 0) {
			  if (countdown == 0)
				timer--;
			} else {
			  // At time out equal health counts as a win for the player.
			  if (playerHealth >= oppHealth) {
				gameMode = 2;
				countdown = 30;
				contResult = 1;
			  } else {
				gameMode = 2;
				countdown = 25;
				contResult = 2;
			  }
			  needRedraw = 1;
			  frameTick = 0;
			}

			// opponent pose
			if (oppBlockTimer > 0 && oppStun == 0) {
			  if (oppBlockSide != 0) {
				if (oppBlockSide != 1)
				  poseIndex = 3;
				else
				  poseIndex = 2;
			  } else {
				poseIndex = 0;
			  }
			} else if (oppStun == 0) {
			  if (oppAttack != 0) {
				if (oppSuper == 0) {
				  if (oppAttack == 1) {
					if (oppPhase <= 1 && oppWindup != 0)
					  poseIndex = 6;
					else
					  poseIndex = 7;
				  } else if (oppPhase <= 1 && oppWindup != 0) {
					poseIndex = 4;
				  } else {
					poseIndex = 5;
				  }
				} else if (oppPhase <= 1 && oppWindup != 0) {
				  poseIndex = 8;
				} else {
				  poseIndex = 9;
				}
			  } else {
				poseIndex = 0;
			  }
			} else {
			  poseIndex = 1;
			}
		  }
		  break update;

		// Counts the result screen down once per update; the countdown value set at the end of the
		// fight decides how long it lasts.
		case 2:
		  countdown--;
		  if (countdown == 10)
			effect.playRoundEndSound();
		  if (countdown == 0) {
			rounds++;
			// A timer of 0 is raised to 1 before the bonus, which still adds 1 / 10 * 10 = 0.
			if (timer == 0)
			  timer = 1;
			if (contResult == 1) {
			  // Example: a win with timer 537 and 40 health adds 530 + 400 = 930.
			  score += timer / 10 * 10;
			  if (playerHealth == 100)
				score += 2000;
			  else
				score += playerHealth * 10;
			}
			playing = 0;
			// Two wins end the match: two losses go to game over, two wins go to stage clear, and
			// anything else starts the next round.
			if (contResult == 2) {
			  opponentWins++;
			  if (opponentWins >= 2) {
				gameMode = 6;
				countdown = 25;
				playing = 0;
			  } else {
				gameMode = 4;
				countdown = 15;
			  }
			} else {
			  playing = 0;
			  playerWins++;
			  if (playerWins >= 2) {
				gameMode = 5;
				countdown = 22;
				rounds = 1;
				playerWins = 0;
				opponentWins = 0;
				resetStage();
				// The stage is checked before mode 5 increases it, so winning stage 8 goes to the
				// congratulations screen.
				if (stage >= 8) {
				  gameMode = 3;
				  countdown = 25;
				}
			  } else {
				gameMode = 4;
				countdown = 15;
			  }
			}
		  }
		  break update;

		// Draws into the offscreen image for 25 updates, then stores a higher score and asks run
		// to exit.
		case 3: {
		  countdown--;
		  needRedraw = 1;
		  g.setColor(0);
		  g.fillRect(0, 0, 128, 128);
		  g.setColor(0xFFFF00);
		  text = "Congratulations!";
		  int xA = -5;
		  g.setColor(0xFF00FF);
		  g.drawString(text, (getWidth() - font.stringWidth(text)) / 2 - 1 - textOffset + xA + 1, 71, Graphics.BOTTOM | Graphics.LEFT);
		  g.setColor(0xFFFFFF);
		  g.drawString(text, (getWidth() - font.stringWidth(text)) / 2 - textOffset + xA + 1, 70, Graphics.BOTTOM | Graphics.LEFT);

		  if (countdown == 0) {
			if (highScore < score) {
			  highScore = score;
			  controller.setHiScore(highScore);
			}
			g.setColor(0);
			g.fillRect(0, 0, 128, 128);
			setupDone = 0;
			countdown = 10;
			state = STATE_EXIT;
		  }
		  break update;
		}

		// Draws the stage and round card; the countdown falls by 2 per update, so from 15 it goes
		// 13, 11, ..., 1, -1, and the -1 test ends it after 8 updates.
		case 4: {
		  needRedraw = 1;
		  countdown--;
		  countdown--;
		  g.setColor(0);
		  g.fillRect(-50, 0, 178, 128);
		  g.setColor(0xFFFFFF);
		  int xA = -5;
		  text = String.valueOf(new StringBuffer("Stage ").append(stage).append(" ").append("of 8"));
		  g.drawString(text, (getWidth() - font.stringWidth(text)) / 2 - textOffset + xA, 41, Graphics.BOTTOM | Graphics.LEFT);
		  g.drawString(text, (getWidth() - font.stringWidth(text)) / 2 - textOffset + xA, 39, Graphics.BOTTOM | Graphics.LEFT);
		  g.drawString(text, (getWidth() - font.stringWidth(text)) / 2 - 1 - textOffset + xA, 40, Graphics.BOTTOM | Graphics.LEFT);
		  g.drawString(text, (getWidth() - font.stringWidth(text)) / 2 + 1 - textOffset + xA, 40, Graphics.BOTTOM | Graphics.LEFT);
		  g.setColor(0xFF0000);
		  g.drawString(text, (getWidth() - font.stringWidth(text)) / 2 - textOffset + xA, 40, Graphics.BOTTOM | Graphics.LEFT);

		  g.setColor(0xFFFFFF);
		  int xB = -2;
		  text = String.valueOf(new StringBuffer("Round - ").append(rounds));
		  g.drawString(text, (getWidth() - font.stringWidth(text)) / 2 - textOffset + xB, 71, Graphics.BOTTOM | Graphics.LEFT);
		  g.drawString(text, (getWidth() - font.stringWidth(text)) / 2 - textOffset + xB, 69, Graphics.BOTTOM | Graphics.LEFT);
		  g.drawString(text, (getWidth() - font.stringWidth(text)) / 2 - 1 - textOffset + xB, 70, Graphics.BOTTOM | Graphics.LEFT);
		  g.drawString(text, (getWidth() - font.stringWidth(text)) / 2 + 1 - textOffset + xB, 70, Graphics.BOTTOM | Graphics.LEFT);
		  g.setColor(0x0000FF);
		  g.drawString(text, (getWidth() - font.stringWidth(text)) / 2 - textOffset + xB, 70, Graphics.BOTTOM | Graphics.LEFT);

		  if (countdown != 0 && countdown != -1) {
			break update;
		  }

		  if (highScore < score) {
			highScore = score;
			controller.setHiScore(highScore);
		  }

		  // Starts the next round: mode 1 with an 8 count, full health, and playing 0 so the first
		  // fight update resets the rest.
		  gameMode = 1;
		  playing = 0;
		  countdown = 8;
		  playerHealth = 100;
		  oppHealth = 100;
		  rightArm = 0;
		  leftArm = 0;
		  oppCommitted = 0;
		  timer = 999;
		  superFxTimer = 0;
		  poseIndex = 0;
		  // Gauges and the background are reset only for the first round of a stage.
		  if (rounds == 1) {
			playerGauge = 0;
			oppGauge = 0;
			bgIndex = 0;
			bgIndex = rand.nextInt() % 3;
			if (bgIndex < 0)
			  bgIndex = -bgIndex;
		  }
		  break update;
		}

		// Shows the stage clear text for 22 updates, then moves to the next opponent and loads its
		// images in mode 7.
		case 5: {
		  needRedraw = 1;
		  g.setColor(0);
		  g.fillRect(screenOffset + 0, 0, 128, 128);
		  int xA = -5;
		  text = "Stage cleared!";
		  g.setColor(0xFF00FF);
		  g.drawString(text, (getWidth() - font.stringWidth(text)) / 2 - 1 - textOffset + xA + 1, 71, Graphics.BOTTOM | Graphics.LEFT);
		  g.setColor(0xFFFFFF);
		  g.drawString(text, (getWidth() - font.stringWidth(text)) / 2 - textOffset + xA + 1, 70, Graphics.BOTTOM | Graphics.LEFT);

		  countdown--;
		  if (countdown == 0) {
			gameMode = 7;
			stage++;
			opponentIndex++;
			charSet = CHARSET[opponentIndex];
		  }
		  break update;
		}

		case 6:
		  g.setColor(0);
		  g.fillRect(0, 0, getWidth(), getHeight());
		  // The first game over update only sets playing, so the countdown starts on the next one.
		  if (playing == 0) {
			playing = 1;
			break update;
		  }

		  needRedraw = 1;
		  countdown--;
		  g.setColor(0x008080);
		  text = "GAME OVER";
		  g.drawString(text, (getWidth() - font.stringWidth(text)) / 2 - textOffset, 71, Graphics.BOTTOM | Graphics.LEFT);
		  g.setColor(0x00FFFF);
		  g.drawString(text, (getWidth() - font.stringWidth(text)) / 2 - textOffset, 70, Graphics.BOTTOM | Graphics.LEFT);

		  // After 25 counted updates the high score is stored and run is asked to exit.
		  if (countdown == 0) {
			if (highScore < score) {
			  highScore = score;
			  controller.setHiScore(highScore);
			}
			gameMode = 0;
			setupDone = 0;
			state = STATE_EXIT;
		  }
		  break update;

		case 7:
		  // load the next opponent's images
		  GameController.allImages[0] = null;
		  GameController.allImages[1] = null;
		  GameController.allImages[2] = null;
		  GameController.allImages[3] = null;
		  GameController.allImages[4] = null;
		  GameController.allImages[5] = null;
		  GameController.allImages[6] = null;
		  GameController.allImages[7] = null;
		  GameController.allImages[8] = null;
		  GameController.allImages[9] = null;
		  GameController.allImages[10] = null;
		  GameController.allImages[11] = null;
		  GameController.allImages[12] = null;
		  GameController.allImages[13] = null;
		  GameController.allImages[14] = null;
		  System.gc();

		  try {
			// The images of charSet are packed in one resource, /pl followed by the charSet number
			// and .dat, read in IMAGE_SIZES order.
			DataInputStream is = new DataInputStream(getClass().getResourceAsStream(String.valueOf(new StringBuffer("/pl").append(charSet).append(".dat"))));
			// Shared read buffer; each size in IMAGE_SIZES must fit its 1800 bytes, and the
			// largest, 1485, does.
			byte[] byteBuff = new byte[1800];
			Image image = null;
			for (int i = 0; i < 15; i++) {
			  // Entries of 142 are neither read nor loaded, so their slots stay null.
			  if (IMAGE_SIZES[charSet][i] != 142) {
				System.out.println(" player : image ".concat(String.valueOf(i)));
				GameController.allImages[i] = loadImage(byteBuff, image, is, IMAGE_SIZES[charSet][i]);
			  }
			}
			is.close();
			System.gc();
		  } catch (Exception e) {
			System.out.println(String.valueOf(new StringBuffer("Fail to load No. ").append(charSet).append("player image data")));
		  }

		  System.gc();
		  // Mode 9 turns into the stage card on the next update; the repaint after this update
		  // still runs in between.
		  gameMode = 9;
		  break update;

		case 8:
		  // leaves the switch into the new game setup below
		  break;

		case 9:
		  gameMode = 4;
		  countdown = 15;
		  break update;

		// Unknown modes skip the update and only repaint.
		default:
		  break update;
		}

		// new game setup
		gameMode = 7;
		score = 0;
		opponentIndex = 0;
		playing = 0;
		menuOffset = 0;
		menuSel = 0;
		stage = 1;
		rounds = 1;
		countdown = 2;
		playerWins = 0;
		opponentWins = 0;
		contResult = 0;
		charSet = CHARSET[opponentIndex];
		oppX = 30;
		oppY = 40;
		needRedraw = 1;
	  } catch (Exception e) {
	  }
	}

	// Runs after every update that passed the time check, also after one that threw, so each
	// update is shown once.
	repaintNow();
	// Keys are cleared only after a real update, so a press made between updates is kept for the
	// next one.
	attackKey = 0;
	guardKey = 0;
  }

  /**
   * Scaled drawing maps x to x * 80 / 100 + 14 and y to y * 80 / 100; unscaled drawing maps x to x
   * + 2 and keeps y.
   */
  public final void drawImg(boolean scale, Graphics g, Image img, int x, int y, int anchor) {
	if (scale)
	  g.drawImage(img, x * screenW / screenScale + 12 + 2, y * screenH / screenScale, anchor);
	else
	  g.drawImage(img, x * (screenW + 20) / screenScale + 2, y * (screenH + 20) / screenScale, anchor);
  }
}
