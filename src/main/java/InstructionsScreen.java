/*
 * Form showing the game rules and key layout as one block of text, with a Back command that
 * returns to the main menu through the controller.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class InstructionsScreen
    extends Form
    implements CommandListener {
  private final GameController controller;

  public InstructionsScreen(final GameController controller) {
    super("Instructions");
    this.controller = controller;
    // One appended string, so the form holds a single text item; the key list gets its line breaks
    // only from the embedded newlines.
    this.append(
                "This is a first-person-view boxing game where the objective is to inflict as much damage to your opponent in order to win a round. There are a total of 8 stages, with 3 rounds per stage. You are required to win 2 rounds to clear a stage."
                + "At the beginning of each round, both player's health points (HP) start at 100 and the time starts counting down from 99. Each player's HP decreases whenever they are hit. The player who\u2019s HP reaches zero first, loses the round. When the time runs out, the player with the higher HP level wins the round. You will restart from stage 1 if you fail to clear any of the stages.\n"
                + "Game keys:\n"
                + "[1] Punch left\n"
                + "[2] Maximum blow (Blue energy bar must be full)\n"
                + "[3] Punch right\n"
                + "[4] Block left\n"
                + "[5] Block centre\n"
                + "[6] Block right");
    this.addCommand(new Command("Back", Command.BACK, 1));
    this.setCommandListener(this);
  }

  public final void commandAction(final Command command, final Displayable displayable) {
    final String label = command.getLabel();
    // Compares labels, not command objects, so the Back command added in the constructor must keep
    // that exact label.
    if (label.equals("Back")) {
      controller.backFromInstructions();
    }
  }
}
