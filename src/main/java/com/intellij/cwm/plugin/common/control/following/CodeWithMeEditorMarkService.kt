/*
 * A project service that picks a Swing component to mark while Code With Me users follow one
 * another, and starts a StatePaneController on it. Once any user exists, changes to the followers
 * and the lead recompute a State in checkState, and that state sets the active flag. While active,
 * a 200 ms Swing timer picks the component again each time it fires: a tool window decorator is
 * preferred, otherwise the editor tabs container. When a lead is dropped, a stopped state with a
 * resume user is kept for at most five seconds.
 */
package com.intellij.cwm.plugin.common.control.following

import com.intellij.cwm.plugin.common.users.CWMUserFocusHost
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.ComponentUtil
import com.intellij.ui.tabs.impl.JBEditorTabs
import com.intellij.ui.tabs.impl.JBTabsImpl
import com.intellij.util.ui.JBUI
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.focus.UserFocusManager
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseWithPrev

import javax.swing.JComponent
import javax.swing.Timer
import javax.swing.event.AncestorEvent
import javax.swing.event.AncestorListener

@Service(Service.Level.PROJECT)
class CodeWithMeEditorMarkService(project: Project) {
  companion object {
    fun getInstance(project: Project): CodeWithMeEditorMarkService = project.service()
  }

  private val userFocusManager: UserFocusManager = UserFocusManager.getInstance(project)
  private val toolWindowManager: ToolWindowManager = ToolWindowManager.getInstance(project)
  private val userManager: UserManager = UserManager.getInstance(project)
  private val cwmUserFocusHost: CWMUserFocusHost = CWMUserFocusHost.getInstance(project)
  /**
   * The cast throws ClassCastException if the project's manager is another implementation;
   * splitters is read from it.
   */
  private val fileEditorManager: FileEditorManagerImpl = FileEditorManager.getInstance(project) as FileEditorManagerImpl

  private val state = Property(State.NONE)
  /**
   * Only checkState writes this, setting it to true whenever the state is anything other than
   * NONE.
   */
  private val active = Property(false)

  private var activeComponentUpdater: Timer? = null

  private val markedComponent = Property<JComponent?>(null)
  private val statePaneController: StatePaneController

  init {
    val projectLifetime = project.lifetime
    // Everything set up in the view below lives only while at least one user exists and is torn
    // down when the last user leaves.
    val start = Property(false)
    userManager.users.advise(projectLifetime) {
      start.set(userManager.users.isNotEmpty())
    }

    // the user whose following was interrupted and may be resumed
    val userForResume = Property<RdUserModel?>(null)
    // The lambda gives the border thickness of the current window's tabs, or one scaled pixel if
    // those tabs are not JBTabsImpl.
    statePaneController = StatePaneController(userManager, state, {
      when (val tabs = fileEditorManager.splitters.currentWindow?.tabbedPane?.tabs) {
        is JBTabsImpl -> tabs.borderThickness
        else -> JBUI.scale(1)
      }
    }, userForResume)

    start.view(projectLifetime) { lifetime, started ->
      if (!started) return@view

      userManager.followers.advise(lifetime) {
        checkState()
      }

      // Each lead change calls next(), which ends the previous definition and with it any stopped
      // state still running.
      val leadSLT = SequentialLifetimes(lifetime)
      userManager.lead.adviseWithPrev(lifetime) { pr, curr ->
        val definition = leadSLT.next()
        val prev = pr.asNullable
        // Stopped mode starts only when the lead becomes null, the old lead is still connected and
        // a component is marked. If that user is also a follower, the result is FULL_SYNC_STOPPED.
        if (curr == null && prev != null) {
          val component = if (userManager.users.contains(prev)) markedComponent.value else null
          if (component != null) {
            if (userManager.followers.contains(prev)) state.set(State.FULL_SYNC_STOPPED)
            else state.set(State.FOLLOWING_STOPPED)
            userForResume.set(prev)

            // the stopped state is kept only for a while
            val timer = Timer(5000) { leadSLT.terminateCurrent() }
            val ancestorListener = object : AncestorListener {
              override fun ancestorAdded(event: AncestorEvent?) {}

              // If the marked component leaves the hierarchy, the stopped state ends early.
              override fun ancestorRemoved(event: AncestorEvent?) {
                leadSLT.terminateCurrent()
              }

              override fun ancestorMoved(event: AncestorEvent?) {}
            }
            component.addAncestorListener(ancestorListener)
            // Ending the definition removes the listener, stops the timer and calls
            // checkState(true) to leave the stopped state. It also clears the resume user.
            definition.onTermination {
              component.removeAncestorListener(ancestorListener)
              timer.stop()
              checkState(true)
              userForResume.set(null)
            }
            statePaneController.start(component, definition)
            timer.start()
            // The stopped state also ends if the old lead disconnects.
            userManager.users.adviseAddRemove(definition) { addRemove, _, user ->
              if (addRemove == AddRemove.Remove && user == prev) {
                leadSLT.terminateCurrent()
              }
            }
            // This return skips the checkState(true) below, which would otherwise overwrite the
            // stopped state at once.
            return@adviseWithPrev
          }
        }
        // The clear flag replaces any stopped state left over from an earlier lead.
        checkState(true)
      }

      active.view(lifetime) { activeLT, value ->
        if (value) {
          // periodically looks up the component to mark
          activeComponentUpdater = Timer(200) {
            checkMarkedComponent()
            activeComponentUpdater?.start()
          }
          activeComponentUpdater?.start()
          // Clearing the component ends the markedComponent view below, which also ends any pane
          // it started.
          activeLT.onTerminationIfAlive {
            activeComponentUpdater?.stop()
            activeComponentUpdater = null
            markedComponent.set(null)
          }
        }

        markedComponent.view(activeLT) { compLT, comp ->
          if (comp != null) {
            state.view(compLT) { slt, st ->
              when (st) {
                State.FULL_SYNC, State.FOLLOWING, State.FOLLOWED_BY -> statePaneController.start(comp, slt)
                else -> {}
              }
            }
          }
        }
      }
    }
  }

  private fun checkMarkedComponent() {
    val toolWindowComponent = getToolWindowComponent()
    // A tool window takes precedence over the editor.
    val result = toolWindowComponent ?: getEditorComponent()
    markedComponent.set(result)
  }

  private fun getEditorComponent(): JComponent? {
    val selectedEditor = fileEditorManager.selectedEditor as? TextEditor

    // When followed or stopped, the local selected editor is used. Otherwise the selected editor
    // is used if it is the lead's, else the first open text editor that is.
    val editor = when {
      isSelectedEditorActive() -> selectedEditor?.editor
      selectedEditor == null -> null
      cwmUserFocusHost.isLeadEditor(selectedEditor.editor) -> selectedEditor.editor
      else -> fileEditorManager.allEditors.filterIsInstance<TextEditor>().map { it.editor }
        .firstOrNull { cwmUserFocusHost.isLeadEditor(it) }
    } ?: return null

    // The marked component is the parent of the JBEditorTabs that wraps the editor's scroll pane.
    // An editor that is not an EditorEx gives null.
    return when (editor) {
      is EditorEx -> ComponentUtil.getParentOfType(JBEditorTabs::class.java, editor.scrollPane)?.parent as? JComponent
      else -> null
    }
  }

  private fun isSelectedEditorActive(): Boolean {
    return state.value.let { it == State.FOLLOWED_BY || it == State.FOLLOWING_STOPPED || it == State.FULL_SYNC_STOPPED }
  }

  private fun getToolWindowComponent(): JComponent? {
    // While following, the lead's active tool window is used; when followed or stopped, the local
    // one is used.
    val toolWindowId = when (state.value) {
      State.FOLLOWING, State.FULL_SYNC -> cwmUserFocusHost.getLeadActiveToolWindowId()
      State.FOLLOWED_BY, State.FOLLOWING_STOPPED, State.FULL_SYNC_STOPPED -> userFocusManager.getCurrentActiveToolWindowId()
      else -> null
    } ?: return null

    val toolWindow: ToolWindow = toolWindowManager.getToolWindow(toolWindowId) ?: return null
    if (!toolWindow.isVisible) {
      if (state.value == State.FOLLOWING) CodeWithMeToolWindowCookie.autoOpen { toolWindow.show() }
      if (state.value == State.FULL_SYNC) CodeWithMeToolWindowCookie.autoOpen { toolWindow.show() }
    }
    // The decorator is returned even if show() has not made the window visible yet.
    return toolWindow.component.parent as? InternalDecoratorImpl
  }

  private fun checkState(clear: Boolean = false) {
    // Stopped states persist through follower changes until checkState is called with clear set to
    // true.
    if (state.value == State.FOLLOWING_STOPPED || state.value == State.FULL_SYNC_STOPPED) {
      if (!clear) return
    }

    state.set(when {
      // For example, users present with no lead and one follower gives FOLLOWED_BY, and a lead in
      // full sync gives FULL_SYNC.
      userManager.users.size > 0 -> when (val lead = userManager.lead.value) {
        null -> if (userManager.followers.isNotEmpty()) State.FOLLOWED_BY else State.NONE
        else -> if (userManager.isFullSyncWith(lead)) State.FULL_SYNC else State.FOLLOWING
      }
      else -> State.NONE
    })

    active.set(state.value != State.NONE)
  }
}
