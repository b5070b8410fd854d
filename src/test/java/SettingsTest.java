/*
 * Toggles each settings row and checks that its label flips and its record store is written at
 * once. The rows are toggled both with the select action and with the "Change" soft key. After the
 * phone restarts, both rows still show "off".
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SettingsTest {

  private static final String SOUND = "com.orangegum.j2me.sound";

  private static final String VIBRATION = "com.orangegum.j2me.vibration";

  @Test
  public void eachToggleIsSavedAtOnceAndSurvivesARestart() throws Exception {
    Phone.start();
    Settings settings = Phone.openFromTitle(1, Settings.class);
    assertArrayEquals(new String[] {"Sound on", "Vibration on"}, Phone.rows(settings));

    Phone.choose(settings, 0);
    awaitRow(settings, 0, "Sound off");
    // The store holds 1 once the setting is off and 0 once it is on.
    assertEquals(1, Phone.stored(SOUND));
    Phone.choose(settings, 0);
    awaitRow(settings, 0, "Sound on");
    assertEquals(0, Phone.stored(SOUND));
    Phone.choose(settings, 0);
    awaitRow(settings, 0, "Sound off");

    // "Change" toggles the selected row as select does.
    settings.setSelectedIndex(1, true);
    // "Change" acts on row 1, the row selected just before it, and leaves row 0 as it was.
    Phone.softKey("Change");
    awaitRow(settings, 1, "Vibration off");
    assertEquals(1, Phone.stored(VIBRATION));
    assertEquals("Sound off", settings.getString(0));
    Phone.softKey("Back");
    Phone.showing(MainMenu.class);

    // After the restart, the settings screen built again shows both saved "off" values.
    Phone.restart();
    assertArrayEquals(new String[] {"Sound off", "Vibration off"},
        Phone.rows(Phone.openFromTitle(1, Settings.class)));

    Phone.softKey("Back");
    // Row 4 of the title screen's menu is Exit.
    Phone.choose(Phone.showing(MainMenu.class), 4);
    Phone.awaitEnd();
  }

  /**
   * Choosing runs later on the display's thread, so this polls until the row's label matches.
   */
  private static void awaitRow(final Settings settings, final int row, final String text)
      throws Exception {
    Phone.await(new java.util.concurrent.Callable<Boolean>() {
      public Boolean call() {
        return settings.getString(row).equals(text);
      }
    });
  }
}
