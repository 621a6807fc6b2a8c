/*
 * Callback that receives one int value.
 */
package com.google.android.exoplayer.lib;

public interface ValueListener {

  void onValue(int value);

}
