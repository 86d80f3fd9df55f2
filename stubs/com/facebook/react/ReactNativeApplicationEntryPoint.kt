// Stand-in for React Native's entry point (see ReactActivity): on a device it loads the native
// libraries; here there are none to load.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(context: Context) {}
}
