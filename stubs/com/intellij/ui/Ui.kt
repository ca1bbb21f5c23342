// Stand-in for IDE platform UI helpers (com.intellij.ui).
package com.intellij.ui

import java.awt.Component

object ComponentUtil {
  fun <T> getParentOfType(parentClass: Class<out T>, component: Component?): T? =
    generateSequence(component) { it.parent }.firstOrNull { parentClass.isInstance(it) }?.let { parentClass.cast(it) }
}

/** The new UI is a setting: the system property ide.experimental.ui (false unless set). */
object ExperimentalUI {
  fun isNewUI() = System.getProperty("ide.experimental.ui").toBoolean()
}
