// Stand-in for React Native's NativeModule (see com.facebook.react.ReactActivity).
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String
}
