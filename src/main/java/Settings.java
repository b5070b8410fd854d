/*
 * List with one row each for sound and vibration, labelled from the controller's current values.
 * Change, or selecting a row, flips that setting through the controller and relabels the row; Back
 * returns through the controller.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class Settings
    extends List
    implements CommandListener {

  static final Command backCommand = new Command("Back", Command.BACK, 2);

  static final Command changeCommand = new Command("Change", Command.OK, 1);

  private GameController controller;

  public Settings(final GameController controller) {
    super("Settings", Choice.IMPLICIT);

    // Reads the parameter, because the controller field is assigned only at the end of the
    // constructor.
    this.append(controller.isSoundEnabled() ? "Sound on" : "Sound off", null);
    this.append(controller.isVibrationEnabled() ? "Vibration on" : "Vibration off", null);

    this.addCommand(changeCommand);
    this.addCommand(backCommand);
    this.setCommandListener(this);
    this.controller = controller;
  }

  public final void commandAction(Command command, Displayable displayable) {
    final String label = command.getLabel();
    if (label.equals("Back")) {
      controller.backFromSettings();
    }
    else {
      // Every command not labelled Back lands here, including Change and the list's own select
      // command; rows other than 0 and 1 do nothing.
      final int selectedIndex = this.getSelectedIndex();

      switch (selectedIndex) {
        case 0: {
          controller.setSoundEnabled(!controller.isSoundEnabled());
          this.set(0, controller.isSoundEnabled() ? "Sound on" : "Sound off", null);
        }
        break;
        case 1: {
          controller.setVibrationEnabled(!controller.isVibrationEnabled());
          this.set(1, controller.isVibrationEnabled() ? "Vibration on" : "Vibration off", null);
        }
        break;
      }
    }
  }
}
