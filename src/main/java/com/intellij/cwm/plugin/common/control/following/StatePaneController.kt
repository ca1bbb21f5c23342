/*
 * Overlays a status pane on the root layered pane of a given component, and while following or
 * full-syncing also draws a frame in the lead's color around it. The pane is picked from the
 * current state. start() watches the layered pane and, inside it, the state. Each pair adds the
 * chosen view, plus border lines for FOLLOWING and FULL_SYNC, for the life of that state, and
 * removes them when the state or layered pane changes. A component listener keeps frame and pane
 * aligned with the component as it moves or resizes. Pane contents refresh from the lead, the
 * followers or the resume user.
 */
package com.intellij.cwm.plugin.common.control.following

import com.intellij.cwm.plugin.common.control.getBackgroundColor
import com.intellij.cwm.plugin.common.toolbar.startFullSync
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.rd.fill2DRect
import com.intellij.ui.awt.RelativeRectangle
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property

import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.event.ComponentEvent
import java.awt.event.ComponentListener

import javax.swing.JComponent
import javax.swing.JLayeredPane

internal class StatePaneController(
  val userManager: UserManager,
  val state: IProperty<State>,
  val getTabThickness: () -> Int,
  private val userForResume: IProperty<RdUserModel?>,
) {

  /**
   * Holds the pane picked for the current state; written by the first state view in start.
   */
  private val statePane = Property<StatePane?>(null)
  private val layeredPane = Property<JLayeredPane?>(null)
  /**
   * The click action resumes following only if the user is still listed in userManager.users;
   * otherwise it does nothing.
   */
  private val followingStoppedPane = FollowingStoppedPane { user -> if (userManager.users.contains(user)) userManager.startFollowing(user) }
  private val fullSyncStoppedPane = FullSyncStoppedPane { user -> if (userManager.users.contains(user)) userManager.startFullSync(user) }
  private val followingPane = FollowingPane { userManager.stopFollowingOrSync() }
  private val top = createBorderLine()
  private val bottom = createBorderLine()
  private val left = createBorderLine()
  private val right = createBorderLine()
  private val fullSyncPane = FullSyncPane { userManager.stopFollowingOrSync() }
  private val followedByPane = FollowedByPane()

  fun start(component: JComponent, lifetime: Lifetime) {
    val oldLayeredPane = layeredPane.value
    // With no root pane yet, layeredPane becomes null and nothing is drawn until start runs with a
    // rooted component.
    val newLayeredPane = UIUtil.getRootPane(component)?.layeredPane
    if (oldLayeredPane != newLayeredPane) layeredPane.set(newLayeredPane)

    state.view(lifetime) { slt, st ->
      statePane.set(
        when (st) {
          State.FOLLOWING_STOPPED -> followingStoppedPane
          State.FULL_SYNC_STOPPED -> fullSyncStoppedPane
          State.FULL_SYNC -> fullSyncPane
          State.FOLLOWING -> followingPane
          State.FOLLOWED_BY -> followedByPane
          else -> null
        }
      )
    }

    // Views are nested, so a new layered pane ends every state subscription made under layLT, and
    // each state change ends stLT before the next pane is added.
    layeredPane.view(lifetime) { layLT, layer ->
      layer?.let { container ->
        state.view(layLT) { stLT, st ->
          val selected: StatePane? = when (st) {
            State.FOLLOWING_STOPPED -> followingStoppedPane
            State.FULL_SYNC_STOPPED -> fullSyncStoppedPane
            State.FULL_SYNC -> fullSyncPane
            State.FOLLOWING -> followingPane
            State.FOLLOWED_BY -> followedByPane
            else -> null
          }
          selected?.let { pane ->
            val view = pane.view

            // One listener moves both frame and pane; hidden events leave the overlay in place.
            val listener = object : ComponentListener {
              override fun componentResized(e: ComponentEvent?) { updateBorderBounds(component, layer); updatePaneBounds(component, layer, view) }
              override fun componentMoved(e: ComponentEvent?) { updateBorderBounds(component, layer); updatePaneBounds(component, layer, view) }
              override fun componentShown(e: ComponentEvent?) { updateBorderBounds(component, layer); updatePaneBounds(component, layer, view) }
              override fun componentHidden(e: ComponentEvent?) = Unit
            }

            // open runs now and terminationAction runs when stLT ends, so the listener and view
            // never outlive their state.
            stLT.bracket(
              open = {
                // layer index shared by the border lines and the pane view
                var nextLayer = 12

                if (st == State.FULL_SYNC || st == State.FOLLOWING) {
                  // A change of lead ends leadLT, which removes the lines before they are
                  // recolored and re-added for the new lead; a null lead draws no frame.
                  userManager.lead.view(stLT) { leadLT, user ->
                    user?.let {
                      top.background = getBackgroundColor(it)
                      bottom.background = getBackgroundColor(it)
                      left.background = getBackgroundColor(it)
                      right.background = getBackgroundColor(it)

                      // Post-increment trace from 12: top and bottom both go on layer 12, left on
                      // 13, right on 14, leaving nextLayer at 15 for the view; without a frame the
                      // view goes on 12.
                      container.add(top, Integer(nextLayer))
                      container.add(bottom, Integer(nextLayer++))
                      container.add(left, Integer(nextLayer++))
                      container.add(right, Integer(nextLayer++))

                      updateBorderBounds(component, container)

                      leadLT.onTermination {
                        container.remove(top)
                        container.remove(bottom)
                        container.remove(left)
                        container.remove(right)
                      }
                    }
                  }
                }

                container.add(view, Integer(nextLayer++))
                when (pane) {
                  is FollowingPane -> {
                    // Bounds are recomputed after each update because the view's preferred size
                    // follows its content.
                    userManager.lead.advise(stLT) {
                      pane.setUser(userManager.lead.value)
                      updatePaneBounds(component, layer, view)
                    }
                  }
                  is FollowedByPane -> {
                    userManager.followers.advise(stLT) {
                      pane.setFollowers(userManager.followers)
                      updatePaneBounds(component, layer, view)
                    }
                  }
                  is FollowingStoppedPane -> {
                    userForResume.advise(stLT) {
                      pane.setUser(it)
                      updatePaneBounds(component, layer, view)
                    }
                  }
                  is FullSyncStoppedPane -> userForResume.advise(stLT) {
                    pane.setUser(it)
                    updatePaneBounds(component, layer, view)
                  }
                }

                component.addComponentListener(listener)
              },
              terminationAction = {
                component.removeComponentListener(listener)

                container.remove(view)
                container.repaint()
              }
            )
          }
        }
      }
    }
  }

  /**
   * Line width scaled for the screen, 3 pixels at unit scale.
   */
  private val thickness = JBUI.scale(3)

  /**
   * Maps the component's bounds into layer coordinates and trims them by the line width, so lines
   * placed at x+width or y+height end on the component's edge. Example: component at (10,20) sized
   * 100x50 gives (10,20,97,47).
   */
  private fun getBounds(component: JComponent, layer: JLayeredPane): Rectangle {
    val rectangle = RelativeRectangle(component).getRectangleOn(layer)
    rectangle.width -= thickness
    rectangle.height -= thickness

    return rectangle
  }

  private fun updatePaneBounds(
    component: JComponent,
    layer: JLayeredPane,
    view: JComponent,
  ) {
    val bounds = getBounds(component, layer)
    val preferredSize = view.preferredSize

    // Anchors the view to the bottom-right corner: with bounds (10,20,97,47) and a preferred width
    // of 40, x = 107 - 40 + 3 = 70, ending at 110, the component's right edge.
    view.bounds = Rectangle(
      (bounds.maxX - preferredSize.width + thickness).toInt(),
      (bounds.maxY - preferredSize.height + thickness).toInt(),
      preferredSize.width,
      preferredSize.height,
    )
  }

  private fun updateBorderBounds(
    component: JComponent,
    layer: JLayeredPane,
  ) {
    val bounds = getBounds(component, layer)
    top.setBounds(bounds.x, bounds.y, bounds.width, thickness)
    // Bottom and right lines sit just past the trimmed area, completing a frame the size of the
    // component.
    bottom.setBounds(bounds.x, bounds.y + bounds.height, bounds.width, thickness)
    left.setBounds(bounds.x, bounds.y, thickness, bounds.height)
    right.setBounds(bounds.x + bounds.width, bounds.y, thickness, bounds.height)
  }

  private fun createBorderLine(): JComponent =
    object : JComponent() {
      // Fills the full line with its background, which is set to the lead's color before it is
      // added.
      override fun paint(g: Graphics) {
        super.paint(g)
        val g2d = g as Graphics2D
        g2d.fill2DRect(Rectangle(0, 0, width, height), background)
      }
    }
}
