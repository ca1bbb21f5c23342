// Stand-in for the session protocol model (com.jetbrains.codeWithMe.model): the session's users, as each client sees
// them. The state a user's own client sets (whom the user follows, the active file and tool window) is a property.
package com.jetbrains.codeWithMe.model

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList

data class RdUserId(val clientIdValue: String)

class RdUserProperties

class RdUserModel(val userId: RdUserId, val name: String, val isOwner: Boolean, val isHost: Boolean, val isMe: Boolean) {
  val following = Property<RdUserId?>(null)
  val activeFile = Property<String?>(null)
  val activeToolWindow = Property<String?>(null)
  val properties = RdUserProperties()
}

/** The users of this project's session. */
class RdSessionModel {
  val users = ViewableList<RdUserModel>()

  companion object {
    fun getInstance(project: Project): RdSessionModel = project.service()
  }
}
