package app.featureflags

/** Switches read by SoftAssertions; both are off unless the app turns them on. */
public object FeatureFlags {
  @JvmStatic public var isSoftAssertionsEnabled: Boolean = false

  @JvmStatic public var isNewArchitectureEnforced: Boolean = false
}
