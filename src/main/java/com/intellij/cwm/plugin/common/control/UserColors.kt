package com.intellij.cwm.plugin.common.control

import com.jetbrains.codeWithMe.model.RdUserModel
import java.awt.Color

/** The user's colour: a hue of its own for each client id. */
fun getBackgroundColor(user: RdUserModel): Color =
  Color.getHSBColor(Math.floorMod(user.userId.clientIdValue.hashCode(), 360) / 360f, 0.6f, 0.85f)
