import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The MIDlet run by MicroEmulator in the test's own JVM, with record stores in memory, driven
 * with keys and soft keys as a user drives it. Each test class gets a JVM of its own.
 */
class Phone {

  static MaximumBlow midlet;

  static DisplayAccess display;

  /** Starts the emulator on the game's 128x128 device and waits for the MIDlet. */
  static void start() throws Exception {
    new Thread(new Runnable() {
      public void run() {
        Headless.main(new String[] {"--device", "phone128/device.xml", "--appclassloader",
            "system", "MaximumBlow"});
      }
    }).start();
    midlet = (MaximumBlow) await(new Callable<Object>() {
      public Object call() {
        return MIDletBridge.getCurrentMIDlet();
      }
    });
    display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
  }

  /** Polls for at most 20 seconds until the call gives a value that is neither null nor false. */
  static <T> T await(Callable<T> condition) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < end) {
      T value = condition.call();
      if (value != null && !Boolean.FALSE.equals(value)) {
        return value;
      }
      Thread.sleep(20);
    }
    throw new AssertionError("timed out");
  }

  /** Waits until the phone shows a screen of the given class. */
  static <T> T showing(final Class<T> screen) throws Exception {
    return screen.cast(await(new Callable<Object>() {
      public Object call() {
        Displayable current = display.getCurrent();
        return screen.isInstance(current) ? current : null;
      }
    }));
  }

  static void key(int keyCode) {
    display.keyPressed(keyCode);
    display.keyReleased(keyCode);
  }

  /** Presses the soft key that shows the given label, once the screens shown before are up. */
  static void softKey(final String label) {
    display.getDisplay().callSerially(new Runnable() {
      public void run() {
        Enumeration buttons = DeviceFactory.getDevice().getSoftButtons().elements();
        while (buttons.hasMoreElements()) {
          Command command = ((SoftButton) buttons.nextElement()).getCommand();
          if (command != null && command.getLabel().equals(label)) {
            display.commandAction(command, display.getCurrent());
          }
        }
      }
    });
  }

  /** Selects a row of an IMPLICIT list, as the select key does. */
  static void choose(final List list, final int row) {
    display.getDisplay().callSerially(new Runnable() {
      public void run() {
        list.setSelectedIndex(row, true);
        display.commandAction(List.SELECT_COMMAND, list);
      }
    });
  }

  /** The rows a list shows, in order. */
  static String[] rows(List list) {
    String[] rows = new String[list.size()];
    for (int row = 0; row < rows.length; row++) {
      rows[row] = list.getString(row);
    }
    return rows;
  }

  /** The phone pauses the MIDlet and starts it again, which shows the splash and the title. */
  static void restart() throws Exception {
    MIDletBridge.getMIDletAccess(midlet).pauseApp();
    MIDletBridge.getMIDletAccess(midlet).startApp();
  }

  /** From the title screen, opens the menu, chooses the row and waits for the screen it opens. */
  static <T> T openFromTitle(int row, Class<T> screen) throws Exception {
    showing(TitleScreen.class);
    key(-6);
    choose(showing(MainMenu.class), row);
    return showing(screen);
  }

  /** From the title screen, opens the menu and chooses "New game". */
  static GameCanvas newGame() throws Exception {
    return openFromTitle(0, GameCanvas.class);
  }

  /** Waits until a number field of the game has the value. */
  static void awaitField(final Object game, final String field, final int value) throws Exception {
    await(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return get(game, field) == value;
      }
    });
  }

  /** Presses a punch key until a punch lands on the opponent. */
  static void punch(final GameCanvas game, final int key) throws Exception {
    final int health = get(game, "oppHealth");
    await(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        key(key);
        Thread.sleep(60);
        return get(game, "oppHealth") < health;
      }
    });
  }

  /** Waits until a round's fight runs: after its intro, once the canvas has set the fighters up. */
  static void awaitFight(final GameCanvas game) throws Exception {
    await(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return get(game, "gameMode") == 1 && get(game, "playing") == 1;
      }
    });
  }

  /**
   * Sets the fight's values until the game thread has ended the round (mode 2), then returns its
   * result: 1 the player won, 2 the player lost. Values come in pairs, a field's name and a value.
   */
  static int endRound(final GameCanvas game, final Object... values) throws Exception {
    awaitFight(game);
    await(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        for (int i = 0; i < values.length; i += 2) {
          set(game, (String) values[i], (Integer) values[i + 1]);
        }
        return get(game, "gameMode") == 2;
      }
    });
    // The same update sets the result just after the mode.
    Thread.sleep(100);
    return get(game, "contResult");
  }

  /** Waits until the MIDlet has ended and the emulator's launcher has taken its place. */
  static void awaitEnd() throws Exception {
    await(new Callable<Boolean>() {
      public Boolean call() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
      }
    });
  }

  /**
   * Waits until the screen shows each colour at its pixel, as a frame may be drawn only in part
   * when it is read. Values come in threes: x, y and the colour.
   */
  static void awaitColours(final int... pixels) throws Exception {
    final int[] seen = pixels.clone();
    try {
      await(new Callable<Boolean>() {
        public Boolean call() {
          for (int i = 0; i < pixels.length; i += 3) {
            seen[i + 2] = pixel(pixels[i], pixels[i + 1]);
          }
          return Arrays.equals(seen, pixels);
        }
      });
    }
    catch (AssertionError timedOut) {
      assertArrayEquals(pixels, seen);
    }
  }

  /** The colour of a pixel of what the phone's screen last showed. */
  static int pixel(int x, int y) {
    J2SEMutableImage screen = (J2SEMutableImage) ((DeviceImpl) DeviceFactory.getDevice())
        .getEmulatorContext().getDisplayComponent().getDisplayImage();
    return ((java.awt.image.BufferedImage) screen.getImage()).getRGB(x, y) & 0xFFFFFF;
  }

  /** The number a record store of the game holds, read as the game reads it. */
  static int stored(String name) throws Exception {
    return RecordStoreUtil.loadInt(RecordStore.openRecordStore(name, false));
  }

  /** Starts collecting what the program prints, as well as printing it. */
  static ByteArrayOutputStream printed() {
    final ByteArrayOutputStream copy = new ByteArrayOutputStream();
    System.setOut(new PrintStream(new java.io.FilterOutputStream(System.out) {
      public void write(int b) throws java.io.IOException {
        copy.write(b);
        super.write(b);
      }
    }, true));
    return copy;
  }

  /** A number field of the game, read where a test has to look inside it. */
  static int get(Object game, String name) throws Exception {
    return ((Number) field(game, name).get(game)).intValue();
  }

  static void set(Object game, String name, int value) throws Exception {
    Field field = field(game, name);
    if (field.getType() == short.class) {
      field.setShort(game, (short) value);
    }
    else {
      field.setInt(game, value);
    }
  }

  private static Field field(Object game, String name) throws Exception {
    Field field = game.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }
}
