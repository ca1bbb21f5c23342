// Stand-in for the IDE platform's actions (com.intellij.openapi.actionSystem): only the members this module calls.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

abstract class AnAction(val text: String) {
  abstract fun actionPerformed(e: AnActionEvent)
}

class AnActionEvent(val project: Project?)

abstract class ActionGroup {
  abstract fun getChildren(): List<AnAction>
}

class DefaultActionGroup(private val actions: List<AnAction>) : ActionGroup() {
  override fun getChildren() = actions
}

/** What an action runs on: the project of the component it was invoked from. */
class DataContext(val project: Project?)
