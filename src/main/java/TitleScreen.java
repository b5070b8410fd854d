/*
 * Title canvas that draws a background picture, a white bar labelled Options and Exit, and the
 * hi-score, and maps two key codes to opening the menu or quitting. The hi-score is read from the
 * controller once, at construction, so showing a changed score needs a new instance.
 * releaseResources drops the picture before the controller moves on to the menu.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TitleScreen
    extends FullCanvas {
  private static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
      Font.SIZE_SMALL);
  private static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
      Font.SIZE_MEDIUM);
  private final GameController controller;
  private Image background;
  private int width;
  private int height;
  private int hiScore;
  long freeMemoryAtStart;
  long totalMemoryAtStart;

  TitleScreen(GameController controller) {
    this.controller = controller;
    hiScore = controller.getHiScore();
    width = getWidth();
    height = getHeight();
    background = loadImage("/boxing.png");

    Runtime rt = Runtime.getRuntime();

    System.gc();
    freeMemoryAtStart = rt.freeMemory();
    System.gc();
    totalMemoryAtStart = rt.totalMemory();

  }

  public final void paint(Graphics g) {
    g.setColor(0xffcc00);
    g.fillRect(0, 0, width, height);
    g.drawImage(background, width / 2, 38, Graphics.HCENTER | Graphics.VCENTER);

    g.setColor(255, 255, 255);
    g.fillRect(0, 112, width, 16);
    g.setColor(0, 0, 0);

    g.drawString("Options ", 0, 112, Graphics.TOP | Graphics.LEFT);
    // Right-aligned by subtracting the label's width in mediumFont from the screen width.
    g.drawString("Exit", width - mediumFont.stringWidth("Exit"), 112, Graphics.TOP | Graphics.LEFT);

    g.setFont(smallFont);
    g.setColor(255, 255, 255);
    // Centred in the area below the bar: with a 128-pixel-high screen, y is 79 + (16 / 2 + 1) =
    // 88.
    g.drawString("Hi-score " + hiScore, width / 2, 79 + ((height - 112) / 2 + 1),
                 Graphics.TOP | Graphics.HCENTER);

  }

  private Image loadImage(String name) {
    Image image = null;
    try {
      image = Image.createImage(name);
    } catch (IOException ex) {

    }
    return image;
  }

  public final void keyPressed(int keyCode) {
    switch (keyCode) {
      // Any other key code is ignored.
      case -6:
        controller.openMenu();
        break;
      case -7:
        controller.quitGame();
        break;
    }
  }

  public final void releaseResources() {
    background = null;

    System.gc();
  }
}
