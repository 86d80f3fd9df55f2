/*
 * Starts the application and its launcher activity under Robolectric, checking its React Native
 * package, theme, back-button handling per Android version, and when soft assertions log or throw.
 */
package com.gardelix.app

import android.os.Build
import org.robolectric.RuntimeEnvironment
import app.featureflags.FeatureFlags
import app.softassertions.LogLevel
import app.softassertions.SoftAssertions
import bridge.VoiceBubblePackage
import com.facebook.react.bridge.AssertionException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {
  /**
   * The flags live on a shared object, so values set by one test would carry into the next without
   * this reset.
   */
  @After
  fun resetFlags() {
    FeatureFlags.isSoftAssertionsEnabled = false
    FeatureFlags.isNewArchitectureEnforced = false
  }

  private fun launchMainActivity(): MainActivity {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    // The manifest must give the package a launch intent; the !! fails the test otherwise.
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
  }

  @Test
  fun appStartsWithItsPackageAndMainActivity() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    assertTrue(app.reactHost.packages.any { it is VoiceBubblePackage })
    val activity = launchMainActivity()
    assertEquals(R.style.Theme_GardeLix_App, activity.themeResId)
    assertEquals("main", activity.reactActivityDelegate.mainComponentName)
  }

  @Test
  fun backPressMovesTaskBackOnAndroid11AndBelowOnly() {
    // SDK_INT 30 is Android 11: there back leaves the activity running, while at 35 it finishes.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    val older = launchMainActivity()
    older.onBackPressed()
    assertFalse(older.isFinishing)
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    val newer = launchMainActivity()
    newer.onBackPressed()
    assertTrue(newer.isFinishing)
  }

  @Test
  fun softAssertionsReportOnlyWhenEnabledAndEnforced() {
    // Nothing is reported with soft assertions off, nor when enabled but not enforced; with both
    // on, a report with no level only logs.
    SoftAssertions.report("off", LogLevel.ERROR)
    FeatureFlags.isSoftAssertionsEnabled = true
    SoftAssertions.report("not enforced", LogLevel.ERROR)
    FeatureFlags.isNewArchitectureEnforced = true
    SoftAssertions.report("warned")
    val logs = ShadowLog.getLogsForTag("SoftAssertions")
    // A single log entry proves the first two reports were dropped; the logged message carries
    // text after the reported words.
    assertEquals(1, logs.size)
    assertTrue(logs[0].throwable.message!!.startsWith("warned "))
    try {
      SoftAssertions.report("thrown", LogLevel.ERROR)
      fail("ERROR must throw")
    } catch (expected: AssertionException) {
      assertTrue(expected.message!!.startsWith("thrown "))
    }
  }
}
