// Stand-in for the IDE platform's localization annotations (com.intellij.openapi.util).
package com.intellij.openapi.util

class NlsActions {
  /** Marks a text shown on an action. */
  annotation class ActionText
}
