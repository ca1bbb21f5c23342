/*
 * Opens Cy's popup in a window, checks its title and its four items, then clicks each item in
 * turn. After each click it checks the effect on the selected file, the lead and full sync.
 */
package com.intellij.cwm.plugin.common.control

import com.intellij.cwm.plugin.common.TestSession
import com.intellij.cwm.plugin.common.onEdt
import com.intellij.ui.awt.RelativePoint
import java.awt.Point
import javax.swing.JLabel
import javax.swing.JLayeredPane
import javax.swing.JMenuItem
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class UserCircleActionsTest {
  private val s = TestSession("Ann", "Bob", "Cy")
  private val manager = s.userManager
  private val cy = s.user("Cy")

  @Test
  fun `the user's popup lists the user's actions, each doing its job`() {
    val root = s.window()
    fun choose(item: String) = onEdt {
      circleShowUserGroupPopup(s.project, cy, RelativePoint(root.contentPane, Point(10, 10)))
      // single fails unless exactly one popup is open, so each click must also close its popup.
      val popup = root.layeredPane.getComponentsInLayer(JLayeredPane.POPUP_LAYER).single() as java.awt.Container
      assertEquals("Cy", (popup.getComponent(0) as JLabel).text)
      val items = popup.components.filterIsInstance<JMenuItem>()
      assertEquals(listOf("Jump to", "Follow", "Stop following", "Full sync"), items.map { it.text })
      items.single { it.text == item }.doClick()
    }

    // Jump to makes Cy's file the selected editor's path.
    choose("Jump to")
    assertEquals(cy.activeFile.value, s.selectedFile)
    choose("Follow")
    assertEquals(cy, manager.lead.value)
    // Follow has just made Cy the lead, so Stop following has something to stop.
    choose("Stop following")
    assertNull(manager.lead.value)
    choose("Full sync")
    assertTrue(manager.isFullSyncWith(cy))
  }
}
