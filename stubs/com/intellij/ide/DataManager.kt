// Stand-in for the IDE platform's data manager (com.intellij.ide): the host puts its project on its frame's root
// pane as the client property Project::class.java.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import java.awt.Component
import javax.swing.JComponent

class DataManager {
  fun getDataContext(component: Component?): DataContext =
    DataContext(generateSequence(component) { it.parent }.firstNotNullOfOrNull { (it as? JComponent)?.getClientProperty(Project::class.java) as? Project })

  companion object {
    private val instance = DataManager()

    fun getInstance() = instance
  }
}
