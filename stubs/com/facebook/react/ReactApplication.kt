// Stand-in for React Native's ReactApplication interface (see ReactActivity).
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}
