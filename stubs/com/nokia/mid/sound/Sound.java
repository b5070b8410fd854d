/*
 * Stand-in for the phone's Nokia sound API, which no registry serves: it makes no sound, it prints
 * one line for each play with the length of the tone data.
 */
package com.nokia.mid.sound;

public class Sound {

  private byte[] data;

  public Sound(int frequency, long duration) {
  }

  public void init(byte[] data, int type) {
    this.data = data;
  }

  public void play(int loop) {
    System.out.println("sound " + (data == null ? 0 : data.length) + " bytes");
  }

  public void stop() {
  }

  public void setSoundListener(SoundListener listener) {
  }
}
