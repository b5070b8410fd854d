/*
 * Full-screen splash that draws a centred logo on a filled background and, when runSplash is
 * called, repaints it over about three seconds before telling the controller it has finished.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen
    extends FullCanvas {
  private boolean running;
  private int tick;
  private static Image logo;
  /**
   * Static, so each new instance overwrites them.
   */
  private static int width;
  private static int height;
  private static GameController controller;

  SplashScreen(final GameController gamecontroller) {
    running = true;
    controller = gamecontroller;
    width = getWidth();
    height = getHeight();
    logo = loadImage("/capcom.png");
  }

  public final void paint(final Graphics g) {
    g.setColor(3355494);
    g.fillRect(0, 0, width, height);
    g.drawImage(logo, width / 2 - logo.getWidth() / 2, height / 2 - logo.getHeight() / 2,
        Graphics.TOP | Graphics.LEFT);
  }

  public final synchronized void runSplash() {
    while (this.running) {
      // Ticks 0, 1 and 2 each repaint and then sleep one second; at tick 3 the loop ends, so the
      // splash lasts about three seconds.
      if (tick <= 2) {
        repaint();
        tick++;
        try {
          Thread.sleep(1000L);
        } catch (Exception exception) {

        }
        continue;
      }
      running = false;
    }
    controller.onSplashFinished();
  }

  private Image loadImage(String s) {
    Image image = null;
    try {
      image = Image.createImage(s);
    } catch (IOException ex) {

    }
    return image;
  }
}
