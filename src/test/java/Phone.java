import java.util.Enumeration;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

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

  /** Presses the soft key that shows the given label on the current screen. */
  static void softKey(String label) {
    for (Enumeration e = DeviceFactory.getDevice().getSoftButtons().elements(); e.hasMoreElements();) {
      Command command = ((SoftButton) e.nextElement()).getCommand();
      if (command != null && command.getLabel().equals(label)) {
        fire(command, display.getCurrent());
        return;
      }
    }
    throw new AssertionError("no soft key " + label);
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

  private static void fire(final Command command, final Displayable screen) {
    display.getDisplay().callSerially(new Runnable() {
      public void run() {
        display.commandAction(command, screen);
      }
    });
  }
}
