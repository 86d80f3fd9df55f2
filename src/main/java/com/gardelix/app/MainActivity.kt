package com.gardelix.app

import android.os.Build
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate

import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {
  /**
   * On Android 11 and below, moves the root task to the background instead of finishing it.
   */
  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
      super.invokeDefaultOnBackPressed()
    } else {
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
    }
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate], which allows you to extend to customize the hosting process.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegateWrapper(
      this,
      true,
      object : DefaultReactActivityDelegate(
        this,
        mainComponentName,
        fabricEnabled,
      ) {},
    )

  override fun onCreate(savedInstanceState: Bundle?) {
    setTheme(R.style.Theme_GardeLix_App)
    super.onCreate(null)
  }
}
