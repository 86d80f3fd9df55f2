// Stand-in for React Native's soft exception classes (see com.facebook.react.ReactActivity).
package com.facebook.react.bridge

import android.util.Log

class AssertionException(message: String) : RuntimeException(message)

class ReactNoCrashSoftException(message: String) : RuntimeException(message)

object ReactSoftExceptionLogger {
  @JvmStatic
  fun logSoftException(category: String, cause: Throwable) {
    Log.e(category, "Unhandled SoftException", cause)
  }
}
