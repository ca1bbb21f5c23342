// Stand-in for the IDE platform's UI scale (com.intellij.ui.scale); the scale is 1.
package com.intellij.ui.scale

object JBUIScale {
  fun scale(size: Float) = size
}
