/*
 * Refreshes a CWMCirclesPane by handing the user manager and lifetime to its update.
 */
package com.intellij.cwm.plugin.common.control.oldUi

import com.intellij.cwm.plugin.common.users.UserManager
import com.jetbrains.rd.util.lifetime.Lifetime

internal fun CWMCirclesPane.refreshWith(userManager: UserManager, lifetime: Lifetime) {
  update(userManager, lifetime)
}
