// Stand-in for the IDE platform's relative geometry (com.intellij.ui.awt): a point or a rectangle given in a
// component's coordinates.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.MouseEvent
import javax.swing.SwingUtilities

class RelativePoint(val originalComponent: Component, val point: Point) {
  constructor(event: MouseEvent) : this(event.component, event.point)
}

class RelativeRectangle(private val component: Component) {
  fun getRectangleOn(target: Component): Rectangle =
    SwingUtilities.convertRectangle(component, Rectangle(component.size), target)
}
