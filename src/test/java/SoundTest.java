import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SoundTest {

  private GameCanvas game;

  private ByteArrayOutputStream printed;

  @Test
  public void effectsPlayOnlyWithSoundOnAndTheRoundEndVibratesOnlyWithVibrationOn()
      throws Exception {
    Phone.start();
    printed = Phone.printed();
    game = Phone.newGame();
    Phone.awaitFight(game);
    // The stand-ins print the tone data's length: start 17, hit 68, hurt 16, round end 18.
    awaitPrinted("sound 17 bytes");
    Phone.punch(game, Canvas.KEY_NUM1);
    awaitPrinted("sound 68 bytes");
    // Starts an opponent attack whenever none is under way, until the hurt sound has printed.
    Phone.await(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        if (Phone.get(game, "oppAttack") == 0) {
          Phone.set(game, "oppAttack", 1);
        }
        Thread.sleep(60);
        return printed.toString().contains("sound 16 bytes");
      }
    });
    Phone.endRound(game, "oppHealth", 0);
    awaitPrinted("sound 18 bytes");
    awaitPrinted("vibra 300 ms");

    // Sound off: the punch and the round end print no sound line, but the round end still
    // vibrates.
    Phone.midlet.setSoundEnabled(false);
    Phone.awaitFight(game);
    // Clears the first round's lines so that only this round's output is checked.
    printed.reset();
    Phone.punch(game, Canvas.KEY_NUM1);
    Phone.endRound(game, "oppHealth", 0);
    awaitPrinted("vibra 300 ms");
    assertTrue(printed.toString().indexOf("sound ") < 0);

    Phone.midlet.setSoundEnabled(true);
    Phone.midlet.setVibrationEnabled(false);
    Phone.awaitFight(game);
    printed.reset();
    Phone.endRound(game, "oppHealth", 0);
    awaitPrinted("sound 18 bytes");
    // Gives the game time to print a vibration line if one were due after the round-end sound.
    Thread.sleep(300);
    assertTrue(printed.toString().indexOf("vibra") < 0);
  }

  private void awaitPrinted(final String line) throws Exception {
    Phone.await(new Callable<Boolean>() {
      public Boolean call() {
        return printed.toString().contains(line);
      }
    });
  }
}
