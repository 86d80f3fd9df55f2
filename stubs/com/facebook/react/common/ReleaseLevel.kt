// Stand-in for React Native's ReleaseLevel (see com.facebook.react.ReactActivity).
package com.facebook.react.common

enum class ReleaseLevel {
  STABLE,
}
