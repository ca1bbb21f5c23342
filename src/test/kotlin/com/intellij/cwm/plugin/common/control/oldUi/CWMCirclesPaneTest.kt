/*
 * Checks the circles pane in both UIs, setting the UI through a system property before each
 * session is built and clearing it after each test. It reads the pane from the Session Users tool
 * window and describes its children as names, bars and counts. Then it checks which users are
 * shown, what a left click does and how the followed icon paints.
 */
package com.intellij.cwm.plugin.common.control.oldUi

import com.intellij.cwm.plugin.common.TestSession
import com.intellij.cwm.plugin.common.control.icons.newUi.FollowedIconNewUi
import com.intellij.cwm.plugin.common.onEdt
import com.intellij.openapi.wm.ToolWindowManager
import java.awt.Color
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import javax.swing.JLabel
import javax.swing.JPanel
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.math.roundToInt

class CWMCirclesPaneTest {
  private fun circles(newUi: Boolean, vararg names: String): Pair<TestSession, CWMCirclesPane> {
    // Set before the session and its pane are built.
    System.setProperty("ide.experimental.ui", newUi.toString())
    val s = TestSession(*names)
    val pane = onEdt { ToolWindowManager.getInstance(s.project).getToolWindow("Session Users")!!.component.getComponent(0) as CWMCirclesPane }
    return s to pane
  }

  /** The pane's children: a circle by its user's name, "|" for a separator, the "more users" label by its text. */
  private fun CWMCirclesPane.shown() = onEdt {
    components.map { if (it is CWMCirclesPaneSeparator) "|" else if (it is JLabel) "+${it.text}" else it.name }
  }

  @AfterTest
  fun oldUi() {
    System.clearProperty("ide.experimental.ui")
  }

  @Test
  fun `shows the host, the lead and the others, and a label for the rest`() {
    assertEquals(listOf("Ann"), circles(false, "Ann", "Bob").second.shown())
    // In the old UI with five users, me (Bob) is left out and Eve is folded into a count of 1.
    assertEquals(listOf("Ann", "|", "Cy", "|", "Dan", "+1"), circles(false, "Ann", "Bob", "Cy", "Dan", "Eve").second.shown())
    // In the new UI, my own circle, Bob, comes first.
    assertEquals(listOf("Bob", "|", "Ann"), circles(true, "Ann", "Bob").second.shown())
    val (s, pane) = circles(true, "Ann", "Bob", "Cy", "Dan", "Eve")
    onEdt { s.userManager.startFollowing(s.user("Eve")) }
    // Following Eve brings her into the row after Ann, leaving Cy and Dan as the count of 2.
    assertEquals(listOf("Bob", "|", "Ann", "|", "Eve", "+2"), pane.shown())
  }

  @Test
  fun `a click on another user's circle jumps to them and follows, a second one stops`() {
    val (s, pane) = circles(false, "Ann", "Bob", "Cy")
    val cy = s.user("Cy")
    fun clickCy() = onEdt {
      val circle = pane.components.single { it.name == "Cy" }
      // One left click at (5, 5), inside the circle.
      circle.dispatchEvent(MouseEvent(circle, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1))
    }
    clickCy()
    assertEquals(cy.activeFile.value, s.selectedFile)
    assertEquals(cy, s.userManager.lead.value)
    clickCy()
    assertNull(s.userManager.lead.value)
  }

  @Test
  fun `the followed icon paints a dashed outline in its colour`() {
    val image = BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB)
    FollowedIconNewUi(Color.RED, 20).paintIcon(JPanel(), image.createGraphics(), 10, 10)
    // the outline is the circle of radius 14 around the icon's centre
    val outline = (0 until 72).map { Math.toRadians(it * 5.0) }
      .map { Color(image.getRGB((20 + 14 * Math.cos(it)).roundToInt(), (20 + 14 * Math.sin(it)).roundToInt()), true) }
    // Some sample must be strongly red and opaque and some fully clear, which makes the outline
    // dashed.
    assertTrue(outline.any { it.red > 200 && it.green < 50 && it.alpha > 200 })
    assertTrue(outline.any { it.alpha == 0 })
  }
}
