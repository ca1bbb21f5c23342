/*
 * Draws the session's users as a row of coloured initial circles, with separators between them and
 * a label counting the users not shown. update rebuilds every child from the UserManager and
 * passes the previous visible list back into the choice. Each circle paints its oval and initial,
 * outlines the lead in the new UI, and routes clicks to popup or follow helpers.
 */
package com.intellij.cwm.plugin.common.control.oldUi

import com.intellij.cwm.plugin.common.control.circleShowUserGroupPopup
import com.intellij.cwm.plugin.common.control.createMoreUsersIconText
import com.intellij.cwm.plugin.common.control.getBackgroundColor
import com.intellij.cwm.plugin.common.control.getCircleTooltipText
import com.intellij.cwm.plugin.common.control.getUserCountForUserPane
import com.intellij.cwm.plugin.common.control.getUsersForCirclePanel
import com.intellij.cwm.plugin.common.control.icons.newUi.FollowedIconNewUi
import com.intellij.cwm.plugin.common.control.showMakeEveryoneFollowYouPopup
import com.intellij.cwm.plugin.common.control.toggleCircleFollowState
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.isMe
import com.intellij.openapi.project.Project
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.ui.JBUI
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.ToolTipManager

/** The session's users as circles: a click follows a user, a right click opens the user's actions. */
class CWMCirclesPane(private val project: Project) : JPanel(FlowLayout(FlowLayout.LEFT, JBUI.scale(4), JBUI.scale(4))) {
  /**
   * Fed back into getUsersForCirclePanel on each update, and starts empty, so the first update has
   * no prior selection.
   */
  private var prevVisibleUsers: List<RdUserModel> = emptyList()

  fun update(userManager: UserManager, lifetime: Lifetime) {
    if (!lifetime.isAlive) return
    // Everything is removed and rebuilt, so a refresh never leaves stale circles or separators.
    removeAll()
    prevVisibleUsers = getUsersForCirclePanel(prevVisibleUsers, userManager)
    prevVisibleUsers.forEachIndexed { index, user ->
      if (index > 0) add(CWMCirclesPaneSeparator())
      add(UserCircle(user, userManager))
    }
    // For example, a count of 4 with three circles shown gives a label for 1; zero or less adds no
    // label.
    val moreUsers = getUserCountForUserPane(userManager) - prevVisibleUsers.size
    if (moreUsers > 0) add(JLabel(createMoreUsersIconText(moreUsers)))
    revalidate()
    repaint()
  }

  private inner class UserCircle(private val user: RdUserModel, private val userManager: UserManager) : JComponent() {
    private val diameter = JBUI.scale(CIRCLE_SIZE)
    private val padding = JBUI.scale(5)
    /**
     * Fixed when the circle is built, so a change of lead shows only after the next update.
     */
    private val outline = if (ExperimentalUI.isNewUI() && userManager.lead.value == user) FollowedIconNewUi(getBackgroundColor(user), CIRCLE_SIZE) else null

    init {
      name = user.name
      // With scale 1, 22 plus twice 5 gives a 32 by 32 cell.
      preferredSize = Dimension(diameter + 2 * padding, diameter + 2 * padding)
      ToolTipManager.sharedInstance().registerComponent(this)
      addMouseListener(object : MouseAdapter() {
        // A right click comes first; a left click on my own circle offers to make everyone follow
        // me, and on anyone else's it toggles following.
        override fun mouseClicked(e: MouseEvent) = when {
          SwingUtilities.isRightMouseButton(e) -> circleShowUserGroupPopup(project, user, RelativePoint(e))
          user.isMe() -> showMakeEveryoneFollowYouPopup(project, RelativePoint(e))
          else -> toggleCircleFollowState(project, user)
        }
      })
    }

    override fun getToolTipText(event: MouseEvent?): String = getCircleTooltipText(userManager.lead.value, user)

    override fun paintComponent(g: Graphics) {
      val g2 = g as Graphics2D
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
      g2.color = getBackgroundColor(user)
      g2.fillOval(padding, padding, diameter, diameter)
      g2.color = Color.WHITE
      val initial = user.name.take(1).uppercase()
      val metrics = g2.fontMetrics
      // Centres the initial: x is offset by half the spare width, and the baseline sits so that
      // ascent minus descent is centred in the diameter.
      g2.drawString(initial, padding + (diameter - metrics.stringWidth(initial)) / 2, padding + (diameter + metrics.ascent - metrics.descent) / 2)
      // Painted last so the outline sits over the filled circle.
      outline?.paintIcon(this, g2, padding, padding)
    }
  }

  private companion object {
    const val CIRCLE_SIZE = 22
  }
}
