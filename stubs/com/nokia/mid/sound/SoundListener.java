/*
 * Stand-in for the phone's Nokia sound API, which no registry serves: only what the game calls.
 */
package com.nokia.mid.sound;

public interface SoundListener {

  void soundStateChanged(Sound sound, int event);
}
