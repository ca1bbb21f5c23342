// Stand-in for the remote-development framework's usage statistics (com.jetbrains.rd.platform.codeWithMe.statistics):
// it only logs the events.
package com.jetbrains.rd.platform.codeWithMe.statistics

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.codeWithMe.model.RdUserModel

object CodeWithMeLifecycleUsagesCollector {
  object CodeWithMeLifecycleLogger {
    private val logger = Logger.getInstance(CodeWithMeLifecycleUsagesCollector::class.java)

    fun onCircleLeftClickStart(user: RdUserModel) = logger.info("circle left click, start following ${user.userId.clientIdValue}")

    fun onCircleLeftClickStop(user: RdUserModel) = logger.info("circle left click, stop following ${user.userId.clientIdValue}")

    fun onCircleRightClick(user: RdUserModel) = logger.info("circle right click on ${user.userId.clientIdValue}")
  }
}
