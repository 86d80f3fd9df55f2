// Stand-in for React Native's ReadableMap and WritableMap (see com.facebook.react.ReactActivity).
package com.facebook.react.bridge

interface ReadableMap {
  fun getString(name: String): String?

  fun getBoolean(name: String): Boolean

  fun getInt(name: String): Int
}

interface WritableMap : ReadableMap {
  fun putString(key: String, value: String?)

  fun putBoolean(key: String, value: Boolean)

  fun putInt(key: String, value: Int)
}
