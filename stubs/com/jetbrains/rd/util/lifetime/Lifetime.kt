// Stand-in for the remote-development framework's lifetimes (com.jetbrains.rd.util.lifetime): only the members this
// module calls. A lifetime runs its termination actions, last registered first, when it ends.
package com.jetbrains.rd.util.lifetime

open class Lifetime {
  private val actions = ArrayList<() -> Unit>()

  var isAlive = true
    private set

  fun onTermination(action: () -> Unit) {
    if (!onTerminationIfAlive(action)) action()
  }

  fun onTerminationIfAlive(action: () -> Unit): Boolean {
    if (isAlive) actions.add(action)
    return isAlive
  }

  fun <T> bracket(open: () -> T, terminationAction: () -> Unit): T? {
    if (!isAlive) return null
    return open().also { onTermination(terminationAction) }
  }

  /** A lifetime that ends with this one, or earlier. */
  fun createNested(): LifetimeDefinition {
    val nested = LifetimeDefinition()
    val terminate: () -> Unit = nested::terminate
    onTermination(terminate)
    nested.onTermination { actions.remove(terminate) }
    return nested
  }

  protected fun terminateLifetime() {
    if (!isAlive) return
    isAlive = false
    while (actions.isNotEmpty()) actions.removeAt(actions.lastIndex)()
  }
}

class LifetimeDefinition : Lifetime() {
  fun terminate() = terminateLifetime()
}

/** Holds one nested lifetime of [parent] at a time: the next one ends the current one. */
class SequentialLifetimes(private val parent: Lifetime) {
  private var current: LifetimeDefinition? = null

  fun next(): LifetimeDefinition {
    terminateCurrent()
    return parent.createNested().also { current = it }
  }

  fun terminateCurrent() {
    current?.terminate()
  }
}
