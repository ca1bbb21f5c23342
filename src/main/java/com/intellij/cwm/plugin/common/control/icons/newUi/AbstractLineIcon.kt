/*
 * Draws an antialiased circular outline around a square icon area, using a stroke each subclass
 * supplies. Both sides equal the scaled unscaledWidth, and the outline reaches past them by a
 * scaled padding.
 */
package com.intellij.cwm.plugin.common.control.icons.newUi

import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.JBUI
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D

abstract class AbstractLineIcon protected constructor(
  override var color: Color?, private val unscaledWidth: Int
) : ColoredIcon {

  private val padding = JBUIScale.scale(4f)

  override fun getIconWidth() = JBUI.scale(unscaledWidth)

  override fun getIconHeight() = JBUI.scale(unscaledWidth)

  override fun paintIcon(c: Component, g: Graphics, x: Int, y: Int) {
    // Painting on a copy keeps the stroke, color and hint changes off the caller's Graphics.
    val g2 = g.create() as Graphics2D

    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

    // The outline is drawn around the icon, extending past its bounds by the padding on every side.
    val xFloat = x - padding
    val yFloat = y - padding
    val widthFloat = iconWidth + 2 * padding
    val heightFloat = iconHeight + 2 * padding

    g2.stroke = getStroke()
    g2.color = color
    // Arcs equal to the sides make a circle; at scale 1 with unscaledWidth 16 it is 24 wide,
    // starting at x-4.
    g2.draw(RoundRectangle2D.Float(xFloat, yFloat, widthFloat, heightFloat, widthFloat, heightFloat))
    g2.dispose()
  }

  abstract fun getStroke(): BasicStroke
}
