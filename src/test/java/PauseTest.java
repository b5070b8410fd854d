/*
 * Checks the menu that a fight opens. Key -6 or another screen pauses the fight, and the menu then
 * starts with "Continue". Continue brings back the same canvas with the score kept, while "New
 * game" brings a fresh canvas at stage 1. Settings, Instructions and About lead back to this menu,
 * and Exit ends the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {

  @Test
  public void thePauseMenuContinuesTheFightOrStartsANewOneOrExits() throws Exception {
    Phone.start();
    final GameCanvas game = Phone.newGame();
    Phone.awaitFight(game);
    Phone.punch(game, Canvas.KEY_NUM1);
    // The score after the landed punch, which continuing has to keep.
    int score = Phone.get(game, "score");

    Phone.key(-6);
    MainMenu menu = Phone.showing(MainMenu.class);
    assertArrayEquals(
        new String[] {"Continue", "New game", "Settings", "Instructions", "About", "Exit"},
        Phone.rows(menu));
    // Row 0 is Continue here, so every title-menu row moves down by one.
    Phone.choose(menu, 0);
    assertSame(game, Phone.showing(GameCanvas.class));
    Phone.awaitFight(game);
    assertEquals(score, Phone.get(game, "score"));

    // Another screen hides the fight, which pauses it too.
    Phone.display.getDisplay().setCurrent(new Form("Call"));
    // Rows as shifted by Continue: 2 is Settings, 3 Instructions, 4 About.
    Phone.choose(Phone.showing(MainMenu.class), 2);
    Phone.showing(Settings.class);
    Phone.softKey("Back");
    Phone.choose(Phone.showing(MainMenu.class), 3);
    Phone.showing(InstructionsScreen.class);
    Phone.softKey("Back");
    Phone.choose(Phone.showing(MainMenu.class), 4);
    Phone.showing(AboutScreen.class);
    Phone.softKey("Back");
    menu = Phone.showing(MainMenu.class);
    assertEquals("Continue", menu.getString(0));

    Phone.choose(menu, 1);
    // Waits for a canvas other than the paused one, so the check cannot pass on the old game.
    Phone.await(new Callable<Boolean>() {
      public Boolean call() {
        return Phone.display.getCurrent() instanceof GameCanvas
            && Phone.display.getCurrent() != game;
      }
    });
    GameCanvas newGame = (GameCanvas) Phone.display.getCurrent();
    Phone.awaitFight(newGame);
    assertEquals(1, Phone.get(newGame, "stage"));
    assertEquals(0, Phone.get(newGame, "score"));
    // One second with no other screen taking over shows that the new game is not paused again.
    Thread.sleep(1000);
    assertSame(newGame, Phone.display.getCurrent());

    // Key -7 during the fight also opens the menu, where row 5 is Exit.
    Phone.key(-7);
    Phone.choose(Phone.showing(MainMenu.class), 5);
    Phone.awaitEnd();
  }
}
