// Stand-in for the IDE platform's painting helpers (com.intellij.openapi.rd).
package com.intellij.openapi.rd

import java.awt.Color
import java.awt.Graphics2D
import java.awt.Rectangle

fun Graphics2D.fill2DRect(rectangle: Rectangle, color: Color?) {
  this.color = color
  fill(rectangle)
}
