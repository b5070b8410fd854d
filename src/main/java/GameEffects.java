/*
 * Plays short sound effects and one vibration through a single Sound object that getInstance
 * creates on its first call. Each play method stops whatever is playing, loads its own byte array
 * into that Sound and plays it once, but only if the controller reports sound enabled. The setting
 * is read at play time, so a change made in Settings applies from the next effect.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;

public class GameEffects
    implements SoundListener {
  private Sound sound = null;

  private GameController controller;

  public static GameEffects instance = null;

  private byte[] selectSound = {
      2, 74, 58, 64, 4, 0, 17, 28, -53, 100, 104, 106, -121, 40, -94, 52, 0};
  private byte[] blowSound = {
      2, 74, 58, 64, 4, 0, 15, 28, -53, 106, 39, 66, 116, 39, 64, 0};
  private byte[] endSound = {
      2, 74, 58, 64, 4, 0, 19, 28, -53, 106, 39, 66, 84, 35, 68, -102, -96, 0};
  private byte[] sfxGuard = {
      2, 74, 58, 64, 4, 0, 17, 40, 98, 8, 49, 4, -104, -126, 12, 64, 0};
  private byte[] sfxHit = {
      2, 74, 58, 101, -47, -56, -64, -51, -115, -79, -107, -123, -56, 4, 0, 81, 30, -53, -59,
      32, 82, 22, 10, 66, -79, 72, 94, 45, 2, -48, -80, 90, 21, -117, 66, -15, 120, 23, -123,
      -126, -16, -84, 94, 23, -116, -64, -68, 12, -64, -40, 8, 66, -95, -72, -112, -123, 35,
      113, 33, 10, 38, -30, 66, 4, 46, 64, -128, 0};

  private GameEffects(final GameController controller) {
    sound = new Sound(0, 1L);
    sound.setSoundListener(this);
    this.controller = controller;
  }

  public static final GameEffects getInstance(final GameController gamecontroller) {
    // The controller passed on the first call is the one kept; arguments to later calls are
    // ignored.
    if (instance == null) {
      instance = new GameEffects(gamecontroller);
    }
    return instance;
  }

  /**
   * Required by SoundListener; state changes are ignored.
   */
  public final void soundStateChanged(final Sound sound, final int i) {
  }

  public final void stopSound() {
    sound.stop();
  }

  public final void release() {
  }

  private void vibrate() {
    try {
      // The setting is checked on each call, and any exception from the vibration call is
      // swallowed, so the round-end effect still returns normally.
      if (controller.isVibrationEnabled()) {
        DeviceControl.startVibra(99, 300L);
      }
    } catch (Exception e) {
    }
  }

  public final void playHitSound() {
    // Stopping first ends any effect still playing before the shared Sound is loaded with new
    // data.
    sound.stop();
    sound.init(sfxHit, 1);
    playIfEnabled(1);
  }

  private void playIfEnabled(int loop) {
    if (controller.isSoundEnabled()) {
      sound.play(loop);
    }
  }

  public final void playHurtSound() {
    sound.stop();
    sound.init(blowSound, 1);
    playIfEnabled(1);
  }

  public final void playBlockSound() {
    sound.stop();
    sound.init(sfxGuard, 1);
    playIfEnabled(1);
  }

  public final void reset() {
  }

  public final void playRoundEndSound() {
    sound.stop();
    sound.init(endSound, 1);

    playIfEnabled(1);
    // Vibrates after starting the sound; this is the only effect that vibrates.
    vibrate();
  }

  public final void playStartSound() {
    sound.stop();
    sound.init(selectSound, 1);
    playIfEnabled(1);
  }

  public final void pauseSound() {
    sound.stop();
  }
}
