// Stand-in for the remote-development framework's reactive properties (com.jetbrains.rd.util.reactive): only the
// members this module calls.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes

/** Handlers that stay subscribed while their lifetime lives; one removed while an event is fired is not called. */
internal class Handlers<T> {
  private val handlers = ArrayList<(T) -> Unit>()

  fun add(lifetime: Lifetime, handler: (T) -> Unit): Boolean {
    if (!lifetime.isAlive) return false
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
    return true
  }

  fun fire(value: T) {
    for (handler in handlers.toList()) {
      if (handlers.contains(handler)) handler(value)
    }
  }
}

interface IPropertyView<out T> {
  val value: T

  /** Calls [handler] with the current value at once, then with each new value. */
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)

  /** Like [advise], with a lifetime that ends at the next change or with [lifetime]. */
  fun view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
    val values = SequentialLifetimes(lifetime)
    advise(lifetime) { handler(values.next(), it) }
  }
}

interface IProperty<T> : IPropertyView<T> {
  override var value: T

  fun set(newValue: T) {
    value = newValue
  }
}

class Property<T>(initial: T) : IProperty<T> {
  private val handlers = Handlers<T>()

  override var value: T = initial
    set(newValue) {
      if (field == newValue) return
      field = newValue
      handlers.fire(newValue)
    }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (handlers.add(lifetime, handler)) handler(value)
  }
}

/** The previous value of a property: null before the first one. */
class Maybe<out T>(val asNullable: T?)

fun <T> IPropertyView<T>.adviseWithPrev(lifetime: Lifetime, handler: (prev: Maybe<T>, current: T) -> Unit) {
  var prev = Maybe<T>(null)
  advise(lifetime) {
    val last = prev
    prev = Maybe(it)
    handler(last, it)
  }
}

/** Sets [value] until [lifetime] ends, then null. */
fun <T> IProperty<T?>.setValue(lifetime: Lifetime, value: T) {
  set(value)
  lifetime.onTermination { set(null) }
}
