import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameTest {

  private GameCanvas game;

  @Test
  public void aNewGameIntroducesStageOneThenTheKeysPunchBlowAndBlock() throws Exception {
    Phone.start();
    game = Phone.newGame();
    // The title screen released the fists; starting the game read them again.
    for (int i = 0; i < 6; i++) {
      assertNotNull(GameController.blowImages[i]);
    }
    Phone.awaitField(game, "gameMode", 4);
    assertEquals(1, Phone.get(game, "stage"));
    assertEquals(1, Phone.get(game, "rounds"));
    assertNotNull(GameController.allImages[0]);
    Phone.awaitFight(game);
    // "Go!" counts down on the updates that redraw the fight, for about two seconds.
    long go = System.currentTimeMillis();
    Phone.awaitField(game, "countdown", 0);
    assertTrue(System.currentTimeMillis() - go > 1000);
    // The health bars, the score's last digit and the timer's digits are drawn.
    Phone.awaitColours(30, 15, 0xFFFF00, 100, 15, 0xFFFF00, 114, 5, 0xFFFF00,
        12, 5, 0xFFA000, 20, 5, 0xFFA000);

    int health = Phone.get(game, "oppHealth");
    Phone.punch(game, Canvas.KEY_NUM1);
    assertEquals(10, health - Phone.get(game, "oppHealth"));
    assertTrue(Phone.get(game, "score") >= 100);
    health = Phone.get(game, "oppHealth");
    Phone.punch(game, Canvas.KEY_NUM3);
    assertEquals(7, health - Phone.get(game, "oppHealth"));

    // Key 2 is the maximum blow only with a full gauge, which it empties.
    Phone.set(game, "playerGauge", 40);
    Phone.key(Canvas.KEY_NUM2);
    Thread.sleep(300);
    assertEquals(0, Phone.get(game, "isSuperMove"));
    Phone.set(game, "playerGauge", 50);
    pressUntil(Canvas.KEY_NUM2, "isSuperMove", 1);
    assertEquals(0, Phone.get(game, "playerGauge"));

    pressUntil(Canvas.KEY_NUM4, "blockSide", 1);
    pressUntil(Canvas.KEY_NUM6, "blockSide", 2);
    pressUntil(Canvas.KEY_NUM5, "guardType", 2);

    // The last stage's opponent, fresh, attacks often and blocks most punches. A block flashes
    // for one update and plays its sound once.
    ByteArrayOutputStream printed = Phone.printed();
    Phone.set(game, "stage", 8);
    Phone.set(game, "oppHealth", 100);
    Phone.set(game, "playerHealth", 100);
    Phone.awaitField(game, "oppPhase", 2);
    pressUntil(Canvas.KEY_NUM1, "oppBlockSide", 1);
    Phone.awaitField(game, "oppBlockTimer", 0);
    assertEquals(1, printed.toString().split("sound 17 bytes", -1).length - 1);
  }

  /** Presses the key until the field has the value. */
  private void pressUntil(final int key, final String field, final int value) throws Exception {
    Phone.await(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        Phone.key(key);
        Thread.sleep(60);
        return Phone.get(game, field) == value;
      }
    });
  }
}
