/*
 * An icon whose paint colour can be read and replaced, or left null.
 */
package com.intellij.cwm.plugin.common.control.icons.newUi

import java.awt.Color
import javax.swing.Icon

interface ColoredIcon : Icon {
  var color: Color?
}
