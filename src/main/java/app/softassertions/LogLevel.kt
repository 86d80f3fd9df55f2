package app.softassertions

/** How SoftAssertions.report treats a report: WARNING logs it, ERROR throws. */
public enum class LogLevel {
  WARNING,
  ERROR,
}
