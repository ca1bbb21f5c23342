// Stand-in for the IDE platform's tool window frame (com.intellij.toolWindow): it holds the tool window's component
// and is hidden until the tool window is shown.
package com.intellij.toolWindow

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

class InternalDecoratorImpl(content: JComponent) : JPanel(BorderLayout()) {
  init {
    add(content)
    isVisible = false
  }
}
