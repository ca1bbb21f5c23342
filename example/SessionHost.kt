// The host's part only: plays the IDE that loads this plug-in. It opens a project in a window with the editor tabs and
// the tool windows that plugin.xml declares, then adds the participants named on the command line to the session
// (the first the host and owner, the second me, the rest guests), each with a small text file as the active file.
package example

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.codeWithMe.model.RdSessionModel
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import java.awt.BorderLayout
import java.nio.file.Files
import javax.swing.JFrame
import javax.swing.SwingUtilities

fun main(args: Array<String>) = SwingUtilities.invokeLater {
  val project = Project("example")
  val frame = JFrame("Shared session")
  frame.rootPane.putClientProperty(Project::class.java, project)
  frame.add((FileEditorManager.getInstance(project) as FileEditorManagerImpl).splitters)
  val toolWindowManager = ToolWindowManager.getInstance(project)
  toolWindowManager.toolWindowIds.forEach { id ->
    val toolWindow = toolWindowManager.getToolWindow(id)!!
    toolWindow.show()
    frame.add(toolWindow.component.parent, BorderLayout.EAST)
  }
  frame.defaultCloseOperation = JFrame.EXIT_ON_CLOSE
  frame.setSize(800, 500)
  frame.isVisible = true

  val files = Files.createTempDirectory("session")
  args.forEachIndexed { index, name ->
    val file = Files.writeString(files.resolve("$name.txt"), "$name's file\n")
    val user = RdUserModel(RdUserId("$index-$name"), name, isOwner = index == 0, isHost = index == 0, isMe = index == 1)
    user.activeFile.set(file.toString())
    RdSessionModel.getInstance(project).users.add(user)
  }
}
