// Stand-in for the remote-development framework's viewable lists (com.jetbrains.rd.util.reactive): a list that tells
// its handlers of every item added or removed; a new handler first gets the items present as adds.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

enum class AddRemove { Add, Remove }

class ListEvent<out T>(val addRemove: AddRemove, val index: Int, val value: T)

interface IViewableList<T> : List<T> {
  fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, Int, T) -> Unit)

  fun advise(lifetime: Lifetime, handler: (ListEvent<T>) -> Unit) =
    adviseAddRemove(lifetime) { addRemove, index, value -> handler(ListEvent(addRemove, index, value)) }
}

class ViewableList<T> : AbstractMutableList<T>(), IViewableList<T> {
  private val items = ArrayList<T>()
  private val handlers = Handlers<ListEvent<T>>()

  override val size get() = items.size

  override fun get(index: Int) = items[index]

  override fun add(index: Int, element: T) {
    items.add(index, element)
    handlers.fire(ListEvent(AddRemove.Add, index, element))
  }

  override fun removeAt(index: Int): T = items.removeAt(index).also {
    handlers.fire(ListEvent(AddRemove.Remove, index, it))
  }

  override fun set(index: Int, element: T): T = removeAt(index).also { add(index, element) }

  override fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, Int, T) -> Unit) {
    if (!handlers.add(lifetime) { handler(it.addRemove, it.index, it.value) }) return
    items.toList().forEachIndexed { index, item -> if (lifetime.isAlive) handler(AddRemove.Add, index, item) }
  }
}

/** Calls [handler] with the first event only. */
fun <T> IViewableList<T>.adviseOnce(lifetime: Lifetime, handler: (ListEvent<T>) -> Unit) {
  val once = lifetime.createNested()
  advise(once) {
    once.terminate()
    handler(it)
  }
}

/** Keeps [target] a copy of this list, each item mapped by [map]. */
fun <T, R> IViewableList<T>.flowInto(lifetime: Lifetime, target: MutableList<R>, map: (T) -> R) =
  adviseAddRemove(lifetime) { addRemove, index, value ->
    if (addRemove == AddRemove.Add) target.add(index, map(value)) else target.removeAt(index)
  }
