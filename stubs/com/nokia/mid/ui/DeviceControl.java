/*
 * Stand-in for the phone's Nokia UI API, which no registry serves: it does not vibrate, it prints
 * one line for each vibration.
 */
package com.nokia.mid.ui;

public class DeviceControl {

  public static void startVibra(int frequency, long duration) {
    System.out.println("vibra " + duration + " ms");
  }
}
