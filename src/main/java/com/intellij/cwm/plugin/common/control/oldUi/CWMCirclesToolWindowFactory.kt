package com.intellij.cwm.plugin.common.control.oldUi

import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.jetbrains.rd.platform.util.lifetime

/** The tool window that shows the circles pane, refreshed on each change of the users, me or the lead. */
class CWMCirclesToolWindowFactory : ToolWindowFactory {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    val userManager = UserManager.getInstance(project)
    val pane = CWMCirclesPane(project)
    toolWindow.component.add(pane)
    val lifetime = project.lifetime
    userManager.users.advise(lifetime) { pane.refreshWith(userManager, lifetime) }
    userManager.me.advise(lifetime) { pane.refreshWith(userManager, lifetime) }
    userManager.lead.advise(lifetime) { pane.refreshWith(userManager, lifetime) }
  }
}
