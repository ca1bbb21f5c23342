// Stand-in for the IDE platform's virtual file system (com.intellij.openapi.vfs) over local files.
package com.intellij.openapi.vfs

import java.io.File

class VirtualFile(val path: String) {
  val name: String get() = File(path).name

  fun contentsToString() = File(path).readText()
}

class LocalFileSystem {
  fun findFileByPath(path: String): VirtualFile? = if (File(path).isFile) VirtualFile(path) else null

  companion object {
    private val instance = LocalFileSystem()

    fun getInstance() = instance
  }
}
