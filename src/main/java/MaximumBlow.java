/*
 * MIDlet that owns the game's screens, settings and shared images and carries out the controller
 * calls the screens make. Startup opens record stores for sound, vibration and hi-score, reads
 * every image from one packed resource into the shared arrays, and then runs the splash, which
 * leads on to the title screen, menu and game. The six blow images are dropped whenever the title
 * screen is shown and, when missing, are reread from a second resource before a game is shown or
 * started. The static closing flag and gameThread together decide whether a game's end returns to
 * the title screen.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MaximumBlow
    extends MIDlet
    implements GameController {

  private Display display;

  /**
   * Set while a game is being stopped on purpose, so onGameEnded ignores that game's end.
   */
  private static boolean closing = false;

  private MainMenu mainMenu;

  private GameCanvas gameScreen;

  private RecordStore soundStore;

  private RecordStore vibrationStore;

  private RecordStore scoreStore;

  private boolean soundEnabled;

  private boolean vibrationEnabled;

  /**
   * Set by pauseToMenu and cleared by onGameEnded; decides whether the menu shows Continue.
   */
  private boolean paused;

  private Thread gameThread;

  private static final String appName = "MaximumBlow";

  private SplashScreen splashScreen;

  private TitleScreen titleScreen;

  private int hiScore;

  /**
   * Byte lengths of the images packed back to back in /png.dat, in file order. Entry i goes to
   * allImages[15 + i], so the 46 entries fill indices 15 to 60, and entries 36 to 41 also give the
   * lengths of the images in /blow.dat.
   */
  static final short[] imageSizes = new short[] {
      416, 100, 100, 100, 129, 128, 141, 141, 139, 141, 137, 133, 132, 137, 117, 121, 125,
      123, 125, 124, 124, 122, 118, 123, 117, 121, 125, 123, 125, 124, 124, 122, 118, 123,
      100, 100, 463, 460
      , 388, 393, 509, 497, 278, 365, 552, 380
  };

  public MaximumBlow() {
    display = Display.getDisplay(this);
  }

  // ============ MIDlet Lifecycle. ===========================

  public final void startApp() {
    // Fetched again because pauseApp sets display to null, and the MIDlet lifecycle calls startApp
    // again on resume.
    display = Display.getDisplay(this);

    // Any exception stops loading at that point and is ignored, so startup still reaches the
    // splash screen with whatever was loaded.
    try {
      soundStore = RecordStore.openRecordStore("com.orangegum.j2me.sound", true);
      vibrationStore = RecordStore.openRecordStore("com.orangegum.j2me.vibration", true);
      scoreStore = RecordStore.openRecordStore("com.orangegum.j2me.score", true);

      // A stored 0 means enabled, so an empty store, which loadInt fills with a 0 record, starts
      // with sound and vibration on.
      soundEnabled = RecordStoreUtil.loadInt(soundStore) == 0;
      vibrationEnabled = RecordStoreUtil.loadInt(vibrationStore) == 0;
      hiScore = RecordStoreUtil.loadInt(scoreStore);

      DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream(
          "/png.dat"));
      // One 800-byte buffer is reused for every image; the largest size in imageSizes is 552, so
      // each image fits.
      byte buffer[] = new byte[800];
      Image img = null;
      int imageIndex = 0;
      for (int i = 0; i < imageSizes.length; i++) {
        // Example: i = 36 reads the 463-byte image into allImages[51], the slot that blowImages[1]
        // takes below.
        GameController.allImages[15 + imageIndex] = loadImage(buffer, img, is, imageSizes[i]);
        imageIndex++;

        System.gc();
      }
      is.close();
      is = null;

      System.gc();

      GameController.hudImages[0] = GameController.allImages[57];
      GameController.hudImages[1] = GameController.allImages[58];
      GameController.hudImages[3] = GameController.allImages[59];
      GameController.hudImages[4] = GameController.allImages[60];

      GameController.blowImages[0] = GameController.allImages[56];
      GameController.blowImages[1] = GameController.allImages[51];
      GameController.blowImages[2] = GameController.allImages[54];
      GameController.blowImages[3] = GameController.allImages[55];
      GameController.blowImages[4] = GameController.allImages[52];
      GameController.blowImages[5] = GameController.allImages[53];
    } catch (Exception ex) {
    }

    splashScreen = new SplashScreen(this);
    display.setCurrent(splashScreen);
    // Runs on this thread, so startApp returns only after the splash has finished and the title
    // screen has been set.
    splashScreen.runSplash();
  }

  public final void pauseApp() {
    display = null;
    try {
      soundStore.closeRecordStore();
      vibrationStore.closeRecordStore();
      scoreStore.closeRecordStore();
    } catch (Exception exception) {
    }
  }

  public final void destroyApp(final boolean unconditional) {
    mainMenu = null;
    display = null;
    gameScreen = null;
    gameThread = null;

    try {
      soundStore.closeRecordStore();
      vibrationStore.closeRecordStore();
      scoreStore.closeRecordStore();
    } catch (Exception exception) {
    }
  }

  // ============ GameController Implementation. ==============

  public final void quitGame() {
    // Set first so that, if the game thread ends now, onGameEnded does not show the title screen.
    closing = true;

    if (this.gameScreen != null) {
      gameScreen.requestExit();
      try {
        // A short pause that gives the game thread a chance to run before the MIDlet is torn down;
        // nothing waits for that thread to finish.
        Thread.sleep(5);
      } catch (Exception ex) {

      }
      gameScreen = null;
    }
    destroyApp(true);
    this.notifyDestroyed();
  }

  public final void pauseToMenu() {
    paused = true;
    this.showMainMenu();
  }

  public final void setSoundEnabled(boolean enabled) {
    soundEnabled = enabled;
    if (enabled) {
      RecordStoreUtil.saveInt(soundStore, 0);
    }
    else {
      RecordStoreUtil.saveInt(soundStore, 1);
    }
  }

  public final boolean isSoundEnabled() {
    return soundEnabled;
  }

  public final void setVibrationEnabled(boolean enabled) {
    vibrationEnabled = enabled;
    if (enabled) {
      RecordStoreUtil.saveInt(vibrationStore, 0);
    }
    else {
      RecordStoreUtil.saveInt(vibrationStore, 1);
    }
  }

  public final boolean isVibrationEnabled() {
    return vibrationEnabled;
  }

  // ============ Model, view & controller management. ========

  public final void showGame() {
    // blowImages[0] stands for all six blow images, which showTitleScreen clears together; when it
    // is null they are reread from /blow.dat.
    if (GameController.blowImages[0] == null) {
      try {

        DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream(
            "/blow.dat"));
        byte buffer[] = new byte[800];
        Image img = null;
        // Starts at 36 so the slots match startApp's: 15 + 36 is 51, and imageSizes[36] to [41]
        // give the lengths.
        int imageIndex = 36;
        for (int i = 36; i <= 41; i++) {
          GameController.allImages[15 + imageIndex] = loadImage(buffer, img, is, imageSizes[i]);
          imageIndex++;

          System.gc();
        }
        is.close();

        GameController.blowImages[0] = GameController.allImages[56];
        GameController.blowImages[1] = GameController.allImages[51];
        GameController.blowImages[2] = GameController.allImages[54];
        GameController.blowImages[3] = GameController.allImages[55];
        GameController.blowImages[4] = GameController.allImages[52];
        GameController.blowImages[5] = GameController.allImages[53];
      } catch (Exception ex) {

      }
    }

    // Needs gameScreen set by an earlier restartGame; the menu offers this path, Continue, only
    // after pauseToMenu has set paused.
    gameScreen.resumeGame();
    display.setCurrent(gameScreen);
    mainMenu = null;
  }

  public final void restartGame() {
    if (this.gameScreen != null) {
      // Marks the old game as stopped on purpose before asking it to exit, so its end is ignored.
      closing = true;
      gameScreen.requestExit();
      try {
        Thread.sleep(5);
      } catch (Exception ex) {

      }
    }

    if (GameController.blowImages[0] == null) {
      try {

        DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream(
            "/blow.dat"));
        byte buffer[] = new byte[800];
        Image img = null;
        int imageIndex = 36;
        for (int i = 36; i <= 41; i++) {
          GameController.allImages[15 + imageIndex] = loadImage(buffer, img, is, imageSizes[i]);
          imageIndex++;

          System.gc();
        }
        is.close();

        GameController.blowImages[0] = GameController.allImages[56];
        GameController.blowImages[1] = GameController.allImages[51];
        GameController.blowImages[2] = GameController.allImages[54];
        GameController.blowImages[3] = GameController.allImages[55];
        GameController.blowImages[4] = GameController.allImages[52];
        GameController.blowImages[5] = GameController.allImages[53];
      } catch (Exception ex) {

      }
    }

    // References are dropped, with the collector run before and after, to free memory before the
    // new canvas is built.
    System.gc();
    gameScreen = null;
    gameThread = null;
    mainMenu = null;
    splashScreen = null;
    titleScreen = null;
    System.gc();

    // Each game gets a new canvas and its own thread; gameThread is what onGameEnded compares
    // against.
    gameScreen = new GameCanvas(this);
    display.setCurrent(gameScreen);
    gameThread = new Thread(gameScreen);
    gameThread.start();
    // Cleared only after the new thread has started, so onGameEnded works normally again for this
    // game; the stopped game's thread may still end after this, and onGameEnded ignores it.
    closing = false;
  }

  public final void showSettings() {
    display.setCurrent(new Settings(this));
  }

  public final void showMainMenu() {
    mainMenu = new MainMenu(this, appName);

    if (!paused) {
      mainMenu.setMode(MainMenu.MODE_DEFAULT);
    }
    else {
      mainMenu.setMode(MainMenu.MODE_CONTINUE);
    }
    display.setCurrent(mainMenu);
  }

  public final void showInstructions() {
    display.setCurrent(new InstructionsScreen(this));
  }

  public final void showAbout() {
    display.setCurrent(new AboutScreen(this));
  }

  public final void backFromSettings() {
    this.showMainMenu();
  }

  public final void backFromInstructions() {
    this.showMainMenu();
  }

  public final void onGameEnded() {
    // Ignores the end of a game that was stopped on purpose by quit or restart. A game stopped by
    // restart may end after closing is cleared, so its thread, no longer the current one, is
    // ignored too.
    if (closing || Thread.currentThread() != gameThread) {
      return;
    }

    paused = false;
    this.showTitleScreen();
  }

  public final void onSplashFinished() {
    this.showTitleScreen();
  }

  public final void backFromAbout() {
    this.showMainMenu();
  }

  public final int getHiScore() {
    return hiScore;
  }

  public final void setHiScore(int hiScore) {
    this.hiScore = hiScore;

    // Saved to the store on every call; this method does not compare the score with the old value.
    RecordStoreUtil.saveInt(scoreStore, hiScore);
  }

  public final void showTitleScreen() {
    // Releases the six blow images held in both arrays so they can be collected while the title
    // screen is up; showGame and restartGame reload them.
    GameController.blowImages[0] = null;
    GameController.allImages[56] = null;
    GameController.blowImages[1] = null;
    GameController.allImages[51] = null;
    GameController.blowImages[2] = null;
    GameController.allImages[54] = null;
    GameController.blowImages[3] = null;
    GameController.allImages[55] = null;
    GameController.blowImages[4] = null;
    GameController.allImages[52] = null;
    GameController.blowImages[5] = null;
    GameController.allImages[53] = null;

    System.gc();
    splashScreen = null;
    titleScreen = null;
    System.gc();

    // A fresh title screen also picks up the current hi-score, which it reads only in its
    // constructor.
    titleScreen = new TitleScreen(this);
    display.setCurrent(titleScreen);

  }

  public final void openMenu() {
    if (titleScreen != null) {
      titleScreen.releaseResources();
    }

    titleScreen = null;
    System.gc();
    this.showMainMenu();
  }

  /**
   * Reads the next length bytes from the stream into buffer and decodes them. On failure it returns
   * the img argument unchanged, which callers pass as null.
   */
  public final Image loadImage(byte[] buffer, Image img, DataInputStream is, int length) {
    try {
      // The stream holds images back to back, so length must be this image's exact byte count, or
      // every later image is read from the wrong offset; it must also fit in buffer.
      is.readFully(buffer, 0, length);
      img = Image.createImage(buffer, 0, length);

      System.gc();

    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return img;
  }

}
