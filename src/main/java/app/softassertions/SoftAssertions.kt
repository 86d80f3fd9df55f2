/*
 * Turns a named call into a warning or an error, but only when the soft-assertions feature flag is
 * on and the new architecture is enforced; otherwise report does nothing.
 */
package app.softassertions

import com.facebook.react.bridge.AssertionException
import com.facebook.react.bridge.ReactNoCrashSoftException
import com.facebook.react.bridge.ReactSoftExceptionLogger
import app.featureflags.FeatureFlags

/**
 * Warns the developer what they're doing something that could have unexpected consequences.
 */
public object SoftAssertions {
  @JvmStatic
  public fun report(name: String, logLevel: LogLevel = LogLevel.WARNING): Unit {
    if (FeatureFlags.isSoftAssertionsEnabled) {
      logOrThrow(name, logLevel)
    }
  }

  private fun logOrThrow(name: String, logLevel: LogLevel) {
    if (FeatureFlags.isNewArchitectureEnforced) {
      when (logLevel) {
        // ERROR stops the caller with an exception, while WARNING only logs a no-crash soft
        // exception and lets execution continue.
        LogLevel.ERROR -> throw AssertionException(
          "$name is being executed when app is fully running on the NEW Architecture.",
        )
        LogLevel.WARNING -> {
          ReactSoftExceptionLogger.logSoftException(
            "SoftAssertions",
            ReactNoCrashSoftException(
              "$name is being executed when app is fully running on the NEW Architecture.",
            ),
          )
        }
      }
    }
  }
}
