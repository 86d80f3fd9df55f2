// Stand-in for React Native's ReactContextBaseJavaModule (see com.facebook.react.ReactActivity).
package com.facebook.react.bridge

abstract class ReactContextBaseJavaModule(
  protected val reactApplicationContext: ReactApplicationContext,
) : NativeModule
