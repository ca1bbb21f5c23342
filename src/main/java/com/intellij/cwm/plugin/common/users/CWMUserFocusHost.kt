/*
 * A project service that reports where the current lead is working, reading the lead afresh from
 * the UserManager on each call.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

/** Where the lead's focus is: the lead's active file and tool window. */
@Service(Service.Level.PROJECT)
class CWMUserFocusHost(private val project: Project) {
    companion object {
        fun getInstance(project: Project): CWMUserFocusHost = project.service()
    }

    private val lead get() = UserManager.getInstance(project).lead.value

    fun isLeadEditor(editor: Editor): Boolean {
        // Paths are compared as strings; with no lead, no active file, or an editor without a
        // file, the answer is false.
        val leadFile = lead?.activeFile?.value ?: return false
        return editor.virtualFile?.path == leadFile
    }

    fun getLeadActiveToolWindowId(): String? = lead?.activeToolWindow?.value
}
