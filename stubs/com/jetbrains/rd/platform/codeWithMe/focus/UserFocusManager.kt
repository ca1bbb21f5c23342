// Stand-in for the remote-development framework's focus tracking (com.jetbrains.rd.platform.codeWithMe.focus).
package com.jetbrains.rd.platform.codeWithMe.focus

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager

class UserFocusManager(private val project: Project) {
  /** This project's active tool window. */
  fun getCurrentActiveToolWindowId(): String? = ToolWindowManager.getInstance(project).activeToolWindowId

  companion object {
    fun getInstance(project: Project): UserFocusManager = project.service()
  }
}
