/*
 * Command listener that ignores every command; MainMenu installs it so a menu it has left stops
 * reacting.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

class NoOpCommandListener
    implements CommandListener {

  NoOpCommandListener(MainMenu menu) {
  }

  public final void commandAction(Command command, Displayable displayable) {
    // Do Nothing
  }
}
