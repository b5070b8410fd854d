/*
 * Starts the phone once for both tests. One test checks the state before the title screen: images
 * loaded by the splash, sound and vibration on and a score of 0. The other checks how
 * RecordStoreUtil reads and writes one number in a store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

  @BeforeClass
  public static void start() throws Exception {
    // Both tests run in this one emulator and share its in-memory record stores.
    Phone.start();
  }

  @Test
  public void emptyStoresMeanSoundAndVibrationOnAndTheImagesAreReadBeforeTheSplash()
      throws Exception {
    Phone.showing(SplashScreen.class);
    long shown = System.currentTimeMillis();
    // Every image slot from 15 to 60 is already filled while the splash is showing.
    for (int slot = 15; slot <= 60; slot++) {
      assertNotNull("slot " + slot, GameController.allImages[slot]);
    }
    assertTrue(Phone.midlet.isSoundEnabled());
    assertTrue(Phone.midlet.isVibrationEnabled());
    assertEquals(0, Phone.stored("com.orangegum.j2me.score"));
    Phone.showing(TitleScreen.class);
    // The splash stays up for more than two seconds before the title screen.
    assertTrue(System.currentTimeMillis() - shown > 2000);
  }

  @Test
  public void anEmptyStoreReadsZeroAndGetsItsRecordThenASavedValueReadsBack() throws Exception {
    RecordStore store = RecordStore.openRecordStore("empty", true);
    // Loading from an empty store gives 0 and adds its single record, so saveInt writes over that
    // record instead of adding a second one.
    assertEquals(0, RecordStoreUtil.loadInt(store));
    assertEquals(1, store.getNumRecords());
    RecordStoreUtil.saveInt(store, 47840);
    assertEquals(47840, RecordStoreUtil.loadInt(store));
    assertEquals(1, store.getNumRecords());
  }
}
