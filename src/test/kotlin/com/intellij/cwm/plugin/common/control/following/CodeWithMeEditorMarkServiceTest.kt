/*
 * Checks the marks the editor mark service draws on a window's layered pane: four lines in Ann's
 * colour framing the lead's component, and a state pane with a label and an optional button. The
 * tests follow Ann or Cy, move the lead into a tool window, and click Stop and Resume. Marks
 * appear on later event turns, so the checks poll with waitUntil.
 */
package com.intellij.cwm.plugin.common.control.following

import com.intellij.cwm.plugin.common.TestSession
import com.intellij.cwm.plugin.common.control.getBackgroundColor
import com.intellij.cwm.plugin.common.layOut
import com.intellij.cwm.plugin.common.onEdt
import com.intellij.cwm.plugin.common.toolbar.startFullSync
import com.intellij.cwm.plugin.common.waitUntil
import com.intellij.openapi.wm.ToolWindowManager
import java.awt.BorderLayout
import java.awt.Rectangle
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JRootPane
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CodeWithMeEditorMarkServiceTest {
  private val s = TestSession("Ann", "Bob", "Cy")
  private val manager = s.userManager
  private val ann = s.user("Ann")
  private val cy = s.user("Cy")
  private val root = s.window()

  init {
    // Getting the service creates it, so it is listening before any test step runs.
    onEdt { CodeWithMeEditorMarkService.getInstance(s.project) }
  }

  /**
   * The state pane is told apart by its first child being a label.
   */
  private fun pane() = root.layeredPane.components.filterIsInstance<JPanel>().firstOrNull { it.getComponent(0) is JLabel }

  private fun paneText() = onEdt { (pane()?.getComponent(0) as JLabel?)?.text }

  private fun clickPaneButton() = onEdt { (pane()!!.getComponent(1) as JButton).doClick() }

  /** The outer bounds of the border lines in Ann's colour, if there are four. */
  private fun borderAround() = onEdt {
    val lines = root.layeredPane.components.filter { it.background == getBackgroundColor(ann) && it !is JPanel }
    // Null unless exactly four lines exist; their union is the border's outer rectangle.
    lines.takeIf { it.size == 4 }?.map { it.bounds }?.reduce(Rectangle::union)
  }

  private fun boundsInWindow(component: java.awt.Component) =
    onEdt { SwingUtilities.convertRectangle(component.parent, component.bounds, root.layeredPane) }

  @Test
  fun `following marks the lead's editor, then the lead's tool window, and Stop stops`() {
    onEdt {
      manager.jumpTo(ann)
      manager.startFollowing(ann)
    }
    waitUntil { pane() != null }
    assertEquals("Following Ann", paneText())
    // The border must frame the editor splitters, which are the content pane's first child.
    assertEquals(boundsInWindow(root.contentPane.getComponent(0)), borderAround())
    onEdt {
      root.setSize(700, 500)
      root.layOut()
    }
    // After a resize, the border is expected to follow the new layout.
    waitUntil { borderAround() == boundsInWindow(root.contentPane.getComponent(0)) }

    val toolWindow = onEdt { ToolWindowManager.getInstance(s.project).getToolWindow("Session Users")!! }
    onEdt {
      val decorator = toolWindow.component.parent
      root.contentPane.add(decorator, BorderLayout.EAST)
      // Made visible only long enough to be laid out, then hidden, so the later check sees the
      // tool window shown again.
      decorator.isVisible = true
      root.layOut()
      decorator.isVisible = false
      ann.activeToolWindow.set("Session Users")
    }
    waitUntil { toolWindow.isVisible && borderAround() == boundsInWindow(toolWindow.component.parent) }

    clickPaneButton()
    assertNull(manager.lead.value)
  }

  @Test
  fun `stopped following offers Resume, which follows again, until the user leaves`() {
    onEdt {
      manager.jumpTo(ann)
      manager.startFollowing(ann)
    }
    waitUntil { paneText() == "Following Ann" }
    // Stop turns the pane into a stopped pane whose button is Resume.
    clickPaneButton()
    assertEquals("Stopped following Ann", paneText())
    clickPaneButton()
    assertEquals(ann, manager.lead.value)
    waitUntil { paneText() == "Following Ann" }

    // Stopping from code gives the same stopped pane, and Ann's removal then removes it.
    onEdt { manager.stopFollowingOrSync() }
    assertEquals("Stopped following Ann", paneText())
    onEdt { s.session.users.remove(ann) }
    assertNull(paneText())
  }

  @Test
  fun `full sync stopped on both sides stays stopped, Resume syncs again, and the time runs out`() {
    onEdt {
      manager.jumpTo(cy)
      manager.startFullSync(cy)
    }
    waitUntil { paneText() == "Full sync" }
    // On a full sync, Stop clears both my lead and Cy's following, so the followers list empties
    // too.
    clickPaneButton()
    assertNull(cy.following.value)
    assertTrue(manager.followers.isEmpty())
    assertEquals("Stopped full sync with Cy", paneText())
    clickPaneButton()
    assertTrue(manager.isFullSyncWith(cy))
    waitUntil { paneText() == "Full sync" }
    clickPaneButton()
    // After the last Stop, the stopped pane is expected to disappear on its own within the wait's
    // eight seconds.
    waitUntil { pane() == null }
  }

  @Test
  fun `followers are named on my selected editor`() {
    onEdt {
      manager.jumpTo(ann)
      // Cy is asked first, so the label names Cy before Ann.
      manager.requestFollowing(cy, false)
      manager.requestFollowing(ann, false)
    }
    waitUntil { paneText() == "Followed by Cy, Ann" }
  }
}
