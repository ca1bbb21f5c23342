// Stand-in for the IDE platform's editor (com.intellij.openapi.editor).
package com.intellij.openapi.editor

import com.intellij.openapi.vfs.VirtualFile

interface Editor {
  val virtualFile: VirtualFile?
}
