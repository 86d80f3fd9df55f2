package com.gardelix.app

import java.io.File
import keystore.AndroidKeyStoreProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/**
 * The start (`mvn -q test -Dtest=AppStart`, left out of the test run): the server stand-in as its
 * own program on the manifest's address, then the app in its host, Robolectric, as a device brings
 * it up, and one dictation through it. Prints what came up and ends.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFocusSearch::class])
@ConscryptMode(ConscryptMode.Mode.OFF)
class AppStart {
  @Test
  fun start() {
    val java = File(System.getProperty("java.home"), "bin/java").path
    val server = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "server.TranscriptionServer", "${Host.PORT}")
      .redirectErrorStream(true).start()
    try {
      val output = server.inputStream.bufferedReader()
      do {
        val line = checkNotNull(output.readLine()) { "the server stand-in did not start" }
        println(line)
      } while (!line.startsWith("Pairing code"))
      AndroidKeyStoreProvider.install()
      val app = RuntimeEnvironment.getApplication() as MainApplication
      println("Application ${app.javaClass.name}, React Native packages ${app.reactHost.packages.map { it.javaClass.simpleName }}")
      val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
      val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
      println("Launcher ${activity.componentName.className}, component \"${activity.reactActivityDelegate.mainComponentName}\"")
      val service = Host.connectService()
      val field = Host.field("note")
      Host.focus(service, field, focused = field)
      println("${service.javaClass.simpleName} connected; bubble over a focused field: ${Host.bubble(service)?.text}")
      Host.grantMicrophone()
      Host.microphone(speechMs = 10_000)
      Host.dictate(service, speakMs = 1_500)
      println("Dictated into the field: \"${field.text}\" (bubble: ${Host.bubble(service)?.text})")
    } finally {
      server.destroy()
    }
  }
}
