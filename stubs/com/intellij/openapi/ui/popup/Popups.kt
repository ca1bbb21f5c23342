// Stand-in for the IDE platform's popups (com.intellij.openapi.ui.popup): a popup is a lightweight panel shown in
// the popup layer of the window it is invoked from; it hides on a click outside of it.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.ui.awt.RelativePoint
import java.awt.AWTEvent
import java.awt.Component
import java.awt.Toolkit
import java.awt.event.AWTEventListener
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JLayeredPane
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.UIManager

open class JBPopup(private val content: JComponent) {
  private var layer: JLayeredPane? = null
  private var hideOnClickOutside = true
  private val clickOutside = AWTEventListener { event ->
    if (event.id == MouseEvent.MOUSE_PRESSED && !SwingUtilities.isDescendingFrom(event.source as? Component, content)) hide()
  }

  fun show(point: RelativePoint) {
    val layeredPane = SwingUtilities.getRootPane(point.originalComponent)?.layeredPane ?: return
    content.border = BorderFactory.createLineBorder(UIManager.getColor("Separator.foreground"))
    content.size = content.preferredSize
    val location = SwingUtilities.convertPoint(point.originalComponent, point.point, layeredPane)
    content.setLocation(minOf(location.x, layeredPane.width - content.width).coerceAtLeast(0), location.y)
    layeredPane.add(content, JLayeredPane.POPUP_LAYER as Any)
    layeredPane.repaint()
    layer = layeredPane
    if (hideOnClickOutside) Toolkit.getDefaultToolkit().addAWTEventListener(clickOutside, AWTEvent.MOUSE_EVENT_MASK)
  }

  fun setHideOnClickOutside(hide: Boolean) {
    hideOnClickOutside = hide
  }

  fun hide() {
    Toolkit.getDefaultToolkit().removeAWTEventListener(clickOutside)
    layer?.let {
      it.remove(content)
      it.repaint()
    }
    layer = null
  }
}

class ListPopup(content: JComponent) : JBPopup(content)

class Balloon(content: JComponent) : JBPopup(content) {
  /**
   * Only below exists here, and show ignores it; the platform's Position also has above, atLeft
   * and atRight.
   */
  enum class Position { below }

  internal var hideOnLinkClick = false

  fun setShowCallout(show: Boolean) {
    // a stand-in balloon has no callout to show
  }

  fun setHideOnLinkClick(hide: Boolean) {
    hideOnLinkClick = hide
  }

  /** Shows the balloon below [point]. */
  fun show(point: RelativePoint, position: Position) = show(point)
}

class JBPopupFactory {
  /** A popup menu under [title] whose items run the actions of [actionGroup] in [dataContext]. */
  fun createActionGroupPopup(title: String?, actionGroup: ActionGroup, dataContext: DataContext,
                             selectionAid: Any?, showDisabledActions: Boolean): ListPopup {
    // selectionAid and showDisabledActions are ignored: each child action becomes an enabled item,
    // whereas the platform can hide or grey out disabled actions.
    val panel = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    val popup = ListPopup(panel)
    title?.let { panel.add(JLabel(it).apply { border = BorderFactory.createEmptyBorder(4, 8, 4, 8) }) }
    actionGroup.getChildren().forEach { action ->
      panel.add(JMenuItem(action.text).apply {
        addActionListener {
          popup.hide()
          action.actionPerformed(AnActionEvent(dataContext.project))
        }
      })
    }
    return popup
  }

  companion object {
    private val instance = JBPopupFactory()

    fun getInstance() = instance
  }
}
