// Stand-in for IDE platform UI helpers (com.intellij.util.ui); the UI scale is 1.
package com.intellij.util.ui

import java.awt.Component
import java.awt.Dimension
import javax.swing.JRootPane
import javax.swing.SwingUtilities

object JBUI {
  fun scale(size: Int) = size
}

object UIUtil {
  fun getRootPane(component: Component?): JRootPane? = SwingUtilities.getRootPane(component)
}

class JBDimension(width: Int, height: Int) : Dimension(JBUI.scale(width), JBUI.scale(height))
