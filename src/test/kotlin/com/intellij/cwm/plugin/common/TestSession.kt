package com.intellij.cwm.plugin.common

import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdSessionModel
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import java.awt.Container
import java.nio.file.Files
import javax.swing.JRootPane
import javax.swing.SwingUtilities
import kotlin.test.fail

/** A project whose session holds [names], each with a file of its own: the first the host and owner, the second me. */
class TestSession(vararg names: String) {
  val project = Project()
  val session = RdSessionModel.getInstance(project)
  private val files = Files.createTempDirectory("session")
  val users = names.mapIndexed { index, name ->
    RdUserModel(RdUserId(name), name, isOwner = index == 0, isHost = index == 0, isMe = index == 1).apply {
      activeFile.set(Files.writeString(files.resolve("$name.txt"), name).toString())
    }
  }
  val userManager: UserManager

  init {
    session.users.addAll(users)
    userManager = onEdt { UserManager.getInstance(project) }
  }

  fun user(name: String) = users.first { it.name == name }

  val selectedFile get() = onEdt { (FileEditorManager.getInstance(project).selectedEditor as TextEditor?)?.editor?.virtualFile?.path }

  /** A window that shows the editor tabs, with the project set on it. */
  fun window(): JRootPane = onEdt {
    JRootPane().apply {
      putClientProperty(Project::class.java, project)
      contentPane.add((FileEditorManager.getInstance(project) as FileEditorManagerImpl).splitters)
      setSize(800, 600)
      layOut()
    }
  }
}

/** Lays out the whole tree, as a window on screen would. */
fun Container.layOut() {
  doLayout()
  components.filterIsInstance<Container>().forEach { it.layOut() }
}

/** Runs [block] on the event thread, then lets the clients answer the requests that it sent. */
fun <T> onEdt(block: () -> T): T {
  if (SwingUtilities.isEventDispatchThread()) return block()
  var result: Result<T>? = null
  SwingUtilities.invokeAndWait { result = runCatching(block) }
  SwingUtilities.invokeAndWait {}
  return result!!.getOrThrow()
}

fun waitUntil(condition: () -> Boolean) {
  val deadline = System.currentTimeMillis() + 8000
  while (!onEdt(condition)) {
    if (System.currentTimeMillis() > deadline) fail("timed out")
    Thread.sleep(50)
  }
}
