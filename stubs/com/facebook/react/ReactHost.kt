// Stand-in for React Native's ReactHost (see ReactActivity): it keeps the packages the app hands it,
// so the host's part (here a test or the start) can create their native modules.
package com.facebook.react

import android.content.Context

class ReactHost(val context: Context, val packages: List<ReactPackage>)
