// Stand-in for React Native's ReactApplicationContext (see com.facebook.react.ReactActivity).
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

class ReactApplicationContext(base: Context) : ContextWrapper(base)
