// Stand-in for the IDE platform's logger (com.intellij.openapi.diagnostic) over java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val logger: java.util.logging.Logger) {
  val isDebugEnabled: Boolean get() = logger.isLoggable(Level.FINE)

  fun debug(message: String) = logger.fine(message)

  fun info(message: String) = logger.info(message)

  companion object {
    // Category is the bare class name; the platform prefixes #.
    fun getInstance(category: Class<*>) = Logger(java.util.logging.Logger.getLogger(category.name))
  }
}

inline fun Logger.debug(message: () -> String) {
  if (isDebugEnabled) debug(message())
}
