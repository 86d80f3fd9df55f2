// Stand-in for React Native's Arguments (see com.facebook.react.ReactActivity): on a device the map
// lives in native memory; here it is a plain map that the caller can read back.
package com.facebook.react.bridge

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = JavaOnlyMap()

  private class JavaOnlyMap : WritableMap {
    private val values = HashMap<String, Any?>()

    override fun getString(name: String) = values[name] as String?

    override fun getBoolean(name: String) = values[name] as Boolean

    override fun getInt(name: String) = values[name] as Int

    override fun putString(key: String, value: String?) {
      values[key] = value
    }

    override fun putBoolean(key: String, value: Boolean) {
      values[key] = value
    }

    override fun putInt(key: String, value: Int) {
      values[key] = value
    }

    override fun toString() = values.toString()
  }
}
