// Stand-in for React Native's Promise (see com.facebook.react.ReactActivity): the answer handed
// back to JavaScript.
package com.facebook.react.bridge

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}
