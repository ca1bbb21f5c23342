// Stand-in for the IDE platform's tabs (com.intellij.ui.tabs.impl).
package com.intellij.ui.tabs.impl

import com.intellij.util.ui.JBUI
import javax.swing.JTabbedPane

open class JBTabsImpl : JTabbedPane() {
  val borderThickness = JBUI.scale(1)
}

/** The tabs that hold each open editor's scroll pane. */
class JBEditorTabs : JBTabsImpl()
