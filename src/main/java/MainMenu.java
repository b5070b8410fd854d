/*
 * Implicit list showing either the default entries or, when a game is paused, the same entries
 * headed by Continue; the controller picks the set through setMode after construction. A selection
 * or Back is turned into a controller call by index, using the table for the current mode. Before
 * leaving for the title screen or a game, the menu swaps in a no-op listener so further commands
 * on it are ignored.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Implements the main game menu.
 */
public class MainMenu
    extends List
    implements CommandListener {

  private GameController controller;

  private static final String[] defaultItems = {
      "New game", "Settings", "Instructions", "About", "Exit"};

  /**
   * Same order as defaultItems with Continue in front, so each shared entry sits one index higher
   * here.
   */
  private static final String[] continueItems = {
      "Continue", "New game", "Settings", "Instructions", "About", "Exit"};

  private static final Command backCommand = new Command("Back", Command.BACK, 0);

  public static final int MODE_DEFAULT = 0;
  public static final int MODE_CONTINUE = 1;

  /**
   * Tells commandAction which index table applies; it must match the items setMode appended.
   */
  private int mode = MODE_DEFAULT;

  /**
   * Creates an empty menu; the items and commands are added by setMode().
   */
  public MainMenu(final GameController controller, String title) {
    super(title, Choice.IMPLICIT);
    this.controller = controller;
  }

  /**
   * Appends on every call, so calling it twice on one menu duplicates the entries; showMainMenu
   * builds a new menu each time and calls it once.
   */
  public final void setMode(int mode) {
    this.mode = mode;
    if (mode == MODE_CONTINUE) {
      for (int i = 0, continueItemsLen = continueItems.length; i < continueItemsLen; i++) {
        append(continueItems[i], null);
      }
    }
    else {
      for (int i = 0, defaultItemsLen = defaultItems.length; i < defaultItemsLen; i++) {
        append(defaultItems[i], null);
      }
    }

    addCommand(backCommand);
    setCommandListener(this);
  }

  public final void commandAction(Command command, Displayable displayable) {
    if (displayable == this) {
      if (command == backCommand) {
        setCommandListener(new NoOpCommandListener(this));
        controller.showTitleScreen();
      }
      else {
        // Selecting an item in an implicit list arrives as the list's select command, which is not
        // backCommand, so it lands here. Example: Settings is index 2 in continue mode and 1 in
        // default mode.
        final int selectedIndex = this.getSelectedIndex();
        if (mode == MODE_CONTINUE) {
          switch (selectedIndex) {
            case 0:
              setCommandListener(new NoOpCommandListener(this));
              controller.showGame();
              break;
            case 1:
              setCommandListener(new NoOpCommandListener(this));
              controller.restartGame();
              break;
            case 5:
              controller.quitGame();
              break;
            case 2:
              controller.showSettings();
              break;
            case 3:
              controller.showInstructions();
              break;
            case 4:
              controller.showAbout();
              break;
          }
        }
        else {
          switch (selectedIndex) {
            case 0:
              setCommandListener(new NoOpCommandListener(this));
              controller.restartGame();
              break;
            case 4:
              controller.quitGame();
              break;
            case 1:
              controller.showSettings();
              break;
            case 2:
              controller.showInstructions();
              break;
            case 3:
              controller.showAbout();
              break;
          }
        }
      }
    }
  }

}
