/*
 * Gives React Native a new list on each call, holding one settings module bound to the given React
 * context.
 */
package bridge

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.gardelix.app.settings.GardeLixSettingsModule

/** Hands the "GardeLixSettings" native module to React Native. */
class VoiceBubblePackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(GardeLixSettingsModule(reactContext))
}
