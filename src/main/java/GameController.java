import javax.microedition.lcdui.Image;

/**
 * A controller that contains the game's flow control and settings.
 */
public interface GameController {
  /**
   * Images shared by all screens. Slots 15 to 60 are filled by the loader; hudImages and
   * blowImages hold references to some of these slots, not copies.
   */
  public static final Image[] allImages = new Image[65];

  public static final Image[] hudImages = new Image[8];

  /**
   * Only slots 0 to 5 are used; slot 0 being null signals that the blow images must be reloaded.
   */
  public static final Image[] blowImages = new Image[8];

  /**
   * Quit the game.
   */
  public void quitGame();

  /**
   * Pause the game to the menu.
   */
  public void pauseToMenu();

  /**
   * Sets sound enabled state.
   */
  public void setSoundEnabled(boolean enabled);

  /**
   * Checks if sound is enabled.
   */
  public boolean isSoundEnabled();

  /**
   * Sets vibration enabled state.
   */
  public void setVibrationEnabled(boolean enabled);

  /**
   * Checks if vibration is enabled.
   */
  public boolean isVibrationEnabled();

  public void showGame();

  public void restartGame();

  public void showInstructions();

  public void showAbout();

  public void showSettings();

  public void showTitleScreen();

  public void onSplashFinished();

  public void backFromInstructions();

  public void onGameEnded();

  public void backFromAbout();

  public void backFromSettings();

  public void openMenu();

  public int getHiScore();

  public void setHiScore(int score);
}
