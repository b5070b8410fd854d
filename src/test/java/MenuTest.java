/*
 * Walks from the title screen into the main menu, opens each entry and comes back with "Back",
 * checking the rows and the screens they open. It ends by exiting the MIDlet from the title
 * screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class MenuTest {

  @Test
  public void theTitleAndTheMainMenuOpenWhatTheyShowAndExitEndsTheMidlet() throws Exception {
    Phone.start();
    Phone.showing(TitleScreen.class);
    // The title screen's background, below it "Hi-score 0".
    Phone.awaitColours(64, 30, 0xA0281E);
    assertEquals(0, Phone.get(Phone.display.getCurrent(), "hiScore"));

    // Key code -6 on the title screen opens the main menu; PauseTest uses the same key during a
    // fight.
    Phone.key(-6);
    MainMenu menu = Phone.showing(MainMenu.class);
    assertArrayEquals(new String[] {"New game", "Settings", "Instructions", "About", "Exit"},
        Phone.rows(menu));
    // Rows count from 0 and follow the array above: 1 is Settings, 2 Instructions, 3 About.
    Phone.choose(menu, 1);
    Phone.showing(Settings.class);
    Phone.softKey("Back");
    Phone.choose(Phone.showing(MainMenu.class), 2);
    assertTrue(text(Phone.showing(InstructionsScreen.class)).indexOf("[2] Maximum blow") > 0);
    Phone.softKey("Back");
    Phone.choose(Phone.showing(MainMenu.class), 3);
    assertTrue(text(Phone.showing(AboutScreen.class)).startsWith("MaximumBlow\nVersion 1.0.1"));
    Phone.softKey("Back");
    Phone.showing(MainMenu.class);
    Phone.softKey("Back");
    Phone.showing(TitleScreen.class);
    // Key -7 on the title screen ends the MIDlet, so awaitEnd sees the emulator's current MIDlet
    // change.
    Phone.key(-7);
    Phone.awaitEnd();
  }

  /**
   * Joins the text of every item, so each item of the form has to be a StringItem or the cast
   * fails.
   */
  private static String text(Form form) {
    String text = "";
    for (int i = 0; i < form.size(); i++) {
      text += ((StringItem) form.get(i)).getText();
    }
    return text;
  }
}
