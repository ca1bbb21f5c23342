// Stand-in for the IDE platform's file editors (com.intellij.openapi.fileEditor).
package com.intellij.openapi.fileEditor

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface FileEditor

interface TextEditor : FileEditor {
  val editor: Editor
}

abstract class FileEditorManager {
  abstract val selectedEditor: FileEditor?
  abstract val allEditors: Array<FileEditor>

  /** Opens [file] in a tab of its own, or selects the tab that shows it. */
  abstract fun openFile(file: VirtualFile)

  companion object {
    fun getInstance(project: Project): FileEditorManager = project.service<FileEditorManagerImpl>()
  }
}
