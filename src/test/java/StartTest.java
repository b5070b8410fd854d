import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

  @Test
  public void theSplashGivesWayToTheTitleScreen() throws Exception {
    Phone.start();
    Phone.showing(SplashScreen.class);
    long shown = System.currentTimeMillis();
    Phone.showing(TitleScreen.class);
    assertTrue(System.currentTimeMillis() - shown > 2000);
  }
}
