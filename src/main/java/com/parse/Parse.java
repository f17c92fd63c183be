/*
 * Forwards debug and error messages, each under its tag, to Android's Log.
 */
package com.parse;

import android.util.Log;

class Parse {
  static void logD(String tag, String message) {
    Log.d(tag, message);
  }

  static void logE(String tag, String message) {
    Log.e(tag, message);
  }
}
