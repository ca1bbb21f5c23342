/*
 * Builds the per-user menu actions, each bound to the UserManager of the project the event
 * carries, and does nothing when the event has no project. Also defines full sync, which pairs
 * following with a forced follow request.
 */
package com.intellij.cwm.plugin.common.toolbar

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.jetbrains.codeWithMe.model.RdUserModel

/** An action on the UserManager of the event's project. */
private fun createUserAction(textKey: String, perform: (UserManager) -> Unit): AnAction =
  object : AnAction(CodeWithMeCommonBundle.message(textKey)) {
    override fun actionPerformed(e: AnActionEvent) {
      e.project?.let { perform(UserManager.getInstance(it)) }
    }
  }

fun createJumpToAction(user: RdUserModel) = createUserAction("action.jump.to") { it.jumpTo(user) }

fun createFollowAction(user: RdUserModel) = createUserAction("action.follow") { it.startFollowing(user) }

fun createStopFollowingAction(user: RdUserModel) = createUserAction("action.stop.following") {
  // Stops only when this user is the current lead, so for anyone else the action has no effect.
  if (it.lead.value == user) it.stopFollowingOrSync()
}

fun createFullSyncAction(user: RdUserModel) = createUserAction("action.full.sync") { it.startFullSync(user) }

fun createActionGroup(userManager: UserManager, user: RdUserModel): ActionGroup =
  DefaultActionGroup(userManager.createUserActions(user))

/** Follows [user] and asks them to follow back. */
fun UserManager.startFullSync(user: RdUserModel) {
  // Following first sets the lead; the forced request then overrides whatever the user was already
  // following.
  startFollowing(user)
  requestFollowing(user, true)
}
