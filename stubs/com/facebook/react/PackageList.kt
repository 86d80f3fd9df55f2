// Stand-in for React Native's generated PackageList (see ReactActivity): no package is autolinked here.
package com.facebook.react

import android.app.Application

class PackageList(private val application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = ArrayList()
}
