/*
 * Builds the label-and-button panes shown for each follow state. All of them share one base that
 * formats a bundle message with the names it is given. The label starts filled with no name, and
 * setUser or setNames refills it later. Stop panes ignore the stored user. Resume panes pass it on
 * only when one has been set.
 */
package com.intellij.cwm.plugin.common.control.following

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.jetbrains.codeWithMe.model.RdUserModel
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * The small pane on a marked component: a label naming the user or the followers, and a button, if it has one,
 * that calls [onButton] with the user.
 */
abstract class StatePane(private val textKey: String, buttonKey: String? = null, onButton: (RdUserModel?) -> Unit = {}) {
  private val label = JLabel(CodeWithMeCommonBundle.message(textKey, ""))
  private var user: RdUserModel? = null

  val view: JComponent = JPanel().apply {
    add(label)
    // The listener reads user at click time, not at build time, so it gets whatever setUser stored
    // last.
    buttonKey?.let { add(JButton(CodeWithMeCommonBundle.message(it)).apply { addActionListener { onButton(user) } }) }
  }

  fun setUser(user: RdUserModel?) {
    this.user = user
    setNames(user?.name.orEmpty())
  }

  protected fun setNames(names: String) {
    label.text = CodeWithMeCommonBundle.message(textKey, names)
  }
}

class FollowingPane(onStop: () -> Unit) : StatePane("state.pane.following", "state.pane.stop", { onStop() })

class FullSyncPane(onStop: () -> Unit) : StatePane("state.pane.full.sync", "state.pane.stop", { onStop() })

class FollowedByPane : StatePane("state.pane.followed.by") {
  fun setFollowers(followers: List<RdUserModel>) = setNames(followers.joinToString { it.name })
}

/**
 * A click with no user set does nothing, because the null never reaches onResume.
 */
class FollowingStoppedPane(onResume: (RdUserModel) -> Unit) :
  StatePane("state.pane.following.stopped", "state.pane.resume", { it?.let(onResume) })

class FullSyncStoppedPane(onResume: (RdUserModel) -> Unit) :
  StatePane("state.pane.full.sync.stopped", "state.pane.resume", { it?.let(onResume) })
