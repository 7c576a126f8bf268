// Stand-in for the host IDE platform's logger, which no registry here serves: only the members this
// library calls, each message handed on to java.util.logging under a logger named for the calling file.
package com.intellij.openapi.diagnostic

class Logger(private val delegate: java.util.logging.Logger) {
  fun warn(message: String) = delegate.warning(message)
}

/**
 * A logger named for the file class (such as `LaTexToPdfKt`) whose initializer calls this.
 */
fun fileLogger(): Logger {
  val caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).callerClass
  return Logger(java.util.logging.Logger.getLogger(caller.name))
}
