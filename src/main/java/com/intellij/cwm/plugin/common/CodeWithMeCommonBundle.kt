/*
 * Loads the CodeWithMeCommonBundle message bundle once and fills each message's placeholders with
 * MessageFormat.
 */
package com.intellij.cwm.plugin.common

import java.text.MessageFormat
import java.util.ResourceBundle

object CodeWithMeCommonBundle {
  private val bundle = ResourceBundle.getBundle("messages.CodeWithMeCommonBundle")

  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
