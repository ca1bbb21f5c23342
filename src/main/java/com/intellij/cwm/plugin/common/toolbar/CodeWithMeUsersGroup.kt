/*
 * Formats a user's display name with extra info, either plain or as HTML with the name in bold.
 */
package com.intellij.cwm.plugin.common.toolbar

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.jetbrains.codeWithMe.model.RdUserModel

object CodeWithMeUsersGroup {
  fun getName(user: RdUserModel): String = user.name

  /** [text], after the user's role if the user is the host. */
  fun getAdditionText(user: RdUserModel, text: String): String =
    listOfNotNull(CodeWithMeCommonBundle.message("users.group.host").takeIf { user.isHost }, text).joinToString()

  /**
   * With Ann and "guest", the plain form gives Ann (guest).
   */
  fun getNameWithInfo(user: RdUserModel, additionText: String, html: Boolean): String =
    if (html) "<html><b>${getName(user)}</b> ($additionText)</html>" else "${getName(user)} ($additionText)"
}
