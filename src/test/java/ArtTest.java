import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ArtTest {

  @Test
  public void eachFileHoldsTheImagesOfItsLengthTableBackToBack() throws Exception {
    Phone.start();
    readAll("/png.dat", MaximumBlow.imageSizes, 0, 46);
    readAll("/blow.dat", MaximumBlow.imageSizes, 36, 42);
    // The eight stages' opponents, as GameCanvas picks their files.
    for (int opponent = 0; opponent < 8; opponent++) {
      int n = GameCanvas.CHARSET[opponent];
      readAll("/pl" + n + ".dat", GameCanvas.IMAGE_SIZES[n], 0, 15);
    }
  }

  private void readAll(String file, short[] sizes, int from, int to) throws Exception {
    DataInputStream in = new DataInputStream(getClass().getResourceAsStream(file));
    for (int i = from; i < to; i++) {
      // In the opponents' files, as in GameCanvas mode 7, a length of 142 has no bytes.
      if (sizes[i] != 142) {
        byte[] image = new byte[sizes[i]];
        in.readFully(image);
        assertNotNull(file + " " + i, Image.createImage(image, 0, image.length));
      }
    }
    assertEquals(file, -1, in.read());
  }
}
