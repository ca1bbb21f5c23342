/*
 * Thin separator panel, 1 by 10 scaled units at minimum and preferred size, whose background is
 * read from UIManager on every paint, so changes show on repaint.
 */
package com.intellij.cwm.plugin.common.control.oldUi

import com.intellij.util.ui.JBDimension
import org.jetbrains.annotations.NonNls
import java.awt.Graphics
import javax.swing.JPanel
import javax.swing.UIManager

@NonNls
private val backgroundKey = ""

class CWMCirclesPaneSeparator : JPanel() {
  init {
    preferredSize = JBDimension(1, 10)
    minimumSize = JBDimension(1, 10)
  }

  override fun paint(g: Graphics) {
    background = UIManager.getColor(backgroundKey)
    super.paint(g)
  }
}
