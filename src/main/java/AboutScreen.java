/*
 * Static About form listing the game's name, version and credit line; its Back command hands
 * control back to the controller, which shows the main menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class AboutScreen
    extends Form
    implements CommandListener {

  private final GameController controller;

  public AboutScreen(final GameController controller) {
    super("About");
    this.controller = controller;

    append("MaximumBlow\n");
    append("Version 1.0.1\n");
    append("\n");
    append("(C) CAPCOM");

    addCommand(new Command("Back", Command.BACK, 1));
    setCommandListener(this);
  }

  public final void commandAction(Command command, Displayable displayable) {
    final String label = command.getLabel();
    // Matches the command by its label text, so the command built in the constructor must keep the
    // label Back.
    if (label.equals("Back")) {
      controller.backFromAbout();
    }
  }

}
