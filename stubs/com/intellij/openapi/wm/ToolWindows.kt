// Stand-in for the IDE platform's tool windows (com.intellij.openapi.wm): the manager creates the tool windows that
// META-INF/plugin.xml declares, each through its factory; the host shows each one's decorator.
package com.intellij.openapi.wm

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.PluginDescriptor
import com.intellij.toolWindow.InternalDecoratorImpl
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

class ToolWindow(val id: String) {
  val component: JComponent = JPanel(BorderLayout())
  private val decorator = InternalDecoratorImpl(component)

  val isVisible: Boolean get() = decorator.isVisible

  fun show() {
    decorator.isVisible = true
  }
}

interface ToolWindowFactory {
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}

class ToolWindowManager(project: Project) {
  private val toolWindows = PluginDescriptor.elements("toolWindow").associate { declared ->
    val toolWindow = ToolWindow(declared.getAttribute("id"))
    val factory = Class.forName(declared.getAttribute("factoryClass")).getDeclaredConstructor().newInstance() as ToolWindowFactory
    factory.createToolWindowContent(project, toolWindow)
    toolWindow.id to toolWindow
  }

  val toolWindowIds: Set<String> get() = toolWindows.keys

  /** The tool window that holds the focus, if one does. */
  var activeToolWindowId: String? = null

  fun getToolWindow(id: String): ToolWindow? = toolWindows[id]

  companion object {
    fun getInstance(project: Project): ToolWindowManager = project.service()
  }
}
