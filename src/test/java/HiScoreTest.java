/*
 * Checks that a score above the saved best reaches the score record store and the title screen,
 * that a lower score leaves the store as it is, and that the best is shown again after the phone
 * pauses and restarts the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HiScoreTest {

  private static final String SCORE = "com.orangegum.j2me.score";

  @Test
  public void aScoreThatBeatsTheHiScoreIsSavedAndShownAlsoAfterARestart() throws Exception {
    Phone.start();
    GameCanvas game = Phone.newGame();
    Phone.endRound(game, "oppHealth", 0);
    // The next round's intro saves it.
    Phone.awaitFight(game);
    int score = Phone.get(game, "score");
    assertTrue(score > 0);
    assertEquals(score, Phone.stored(SCORE));
    // The two lost rounds after the won one end the game, which brings back the title screen.
    Phone.endRound(game, "playerHealth", 0);
    Phone.endRound(game, "playerHealth", 0);
    assertEquals(score, Phone.get(Phone.showing(TitleScreen.class), "hiScore"));

    // A lower score leaves it as it is.
    game = Phone.newGame();
    Phone.endRound(game, "playerHealth", 0);
    Phone.endRound(game, "playerHealth", 0);
    Phone.showing(TitleScreen.class);
    assertEquals(score, Phone.stored(SCORE));

    // Pausing and starting the MIDlet again shows the title screen once more, with the best score
    // still there.
    Phone.restart();
    assertEquals(score, Phone.get(Phone.showing(TitleScreen.class), "hiScore"));
  }
}
