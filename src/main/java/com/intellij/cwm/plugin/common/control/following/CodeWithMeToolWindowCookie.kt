package com.intellij.cwm.plugin.common.control.following

/** Opens a tool window on behalf of the lead. */
object CodeWithMeToolWindowCookie {
  fun autoOpen(open: () -> Unit) = open()
}
