// Stand-in for the IDE platform's application (com.intellij.openapi.application).
package com.intellij.openapi.application

import java.awt.GraphicsEnvironment

class Application {
  val isHeadlessEnvironment: Boolean get() = GraphicsEnvironment.isHeadless()
}

object ApplicationManager {
  private val application = Application()

  fun getApplication() = application
}
