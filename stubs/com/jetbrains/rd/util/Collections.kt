// Stand-in for the remote-development framework's collection helpers (com.jetbrains.rd.util).
package com.jetbrains.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime

/** Adds [value] and removes it when [lifetime] ends. */
fun <T> MutableCollection<T>.addUnique(lifetime: Lifetime, value: T) {
  add(value)
  lifetime.onTermination { remove(value) }
}
