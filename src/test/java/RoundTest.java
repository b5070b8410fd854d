import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RoundTest {

  @Test
  public void roundsAreBestOfThreeAndStagesLeadToCongratulationsOrGameOver() throws Exception {
    Phone.start();

    // Two knock-outs on the last stage: "Congratulations!", the title screen and the final score
    // as the hi-score.
    GameCanvas game = Phone.newGame();
    assertEquals(1, Phone.endRound(game, "stage", 8, "opponentIndex", 7, "oppHealth", 0));
    assertEquals(1, Phone.endRound(game, "oppHealth", 0));
    Phone.awaitField(game, "gameMode", 3);
    Phone.showing(TitleScreen.class);
    assertEquals(Phone.get(game, "score"), Phone.stored("com.orangegum.j2me.score"));

    // Time running out with a tie is a player win, "You won" with the bonus: the time left
    // (none) and ten points a health point.
    game = Phone.newGame();
    assertEquals(1, Phone.endRound(game, "playerHealth", 50, "oppHealth", 50, "timer", 0));
    Phone.awaitField(game, "gameMode", 4);
    assertEquals(500, Phone.get(game, "score"));
    // Behind when time runs out: "You lose", no bonus.
    assertEquals(2, Phone.endRound(game, "playerHealth", 40, "oppHealth", 60, "timer", 0));
    Phone.awaitField(game, "gameMode", 4);
    assertEquals(500, Phone.get(game, "score"));
    assertEquals(3, Phone.get(game, "rounds"));
    // The third round decides: "Stage cleared!", then the next opponent's stage.
    assertEquals(1, Phone.endRound(game, "oppHealth", 0));
    Phone.awaitField(game, "gameMode", 5);
    Phone.awaitField(game, "gameMode", 4);
    assertEquals(2, Phone.get(game, "stage"));
    assertEquals(1, Phone.get(game, "rounds"));
    assertEquals(GameCanvas.CHARSET[1], Phone.get(game, "charSet"));

    // Two knock-downs: "GAME OVER" and the title screen.
    assertEquals(2, Phone.endRound(game, "playerHealth", 0));
    assertEquals(2, Phone.endRound(game, "playerHealth", 0));
    Phone.awaitField(game, "gameMode", 6);
    Phone.showing(TitleScreen.class);

    // A game told to exit ends, to the title screen, even when the phone hides it just after.
    game = Phone.newGame();
    Phone.awaitFight(game);
    game.requestExit();
    game.hideNotify();
    Phone.showing(TitleScreen.class);
  }
}
