/*
 * Pairs a user with a connected flag and adds small user helpers; host picks the first user marked
 * as host, or null.
 */
package com.intellij.cwm.plugin.common.users

import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.reactive.IPropertyView

class ConnectableUser(val user: RdUserModel, val connected: IPropertyView<Boolean>)

fun RdUserModel.isMe(): Boolean = isMe

/** The session's host among the other users. */
val UserManager.host: RdUserModel?
    get() = users.firstOrNull { it.isHost }
