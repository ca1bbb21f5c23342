// Stand-in for the IDE platform's editor area (com.intellij.openapi.fileEditor.impl): the host shows [splitters],
// which holds the editor tabs; each open file is a text editor in a tab of its own.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.tabs.impl.JBEditorTabs
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea

class FileEditorManagerImpl : FileEditorManager() {
  private val tabs = JBEditorTabs()
  private val editors = ArrayList<TextEditor>()
  val splitters = EditorsSplitters(tabs)

  override val selectedEditor: FileEditor? get() = editors.getOrNull(tabs.selectedIndex)
  override val allEditors: Array<FileEditor> get() = editors.toTypedArray()

  override fun openFile(file: VirtualFile) {
    val open = editors.indexOfFirst { it.editor.virtualFile?.path == file.path }
    tabs.selectedIndex = if (open >= 0) open else {
      val editor = TextEditorImpl(file)
      editors.add(editor)
      tabs.addTab(file.name, editor.editor.scrollPane)
      editors.lastIndex
    }
  }
}

class EditorsSplitters(tabs: JComponent) : JPanel(BorderLayout()) {
  /**
   * One fixed window; the platform's splitters can hold several split windows.
   */
  val currentWindow: EditorWindow? = EditorWindow(EditorTabbedContainer(tabs))

  init {
    add(tabs)
  }
}

class EditorWindow(val tabbedPane: EditorTabbedContainer?)

class EditorTabbedContainer(val tabs: JComponent)

private class TextEditorImpl(file: VirtualFile) : TextEditor {
  override val editor = object : EditorEx {
    override val virtualFile = file
    // Reads the file once into a plain text area; no document follows later changes.
    override val scrollPane = JScrollPane(JTextArea(file.contentsToString()))
  }
}
