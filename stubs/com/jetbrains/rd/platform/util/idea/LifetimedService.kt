// Stand-in for the remote-development framework's service base (com.jetbrains.rd.platform.util.idea).
package com.jetbrains.rd.platform.util.idea

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

abstract class LifetimedService {
  protected val serviceLifetime: Lifetime = LifetimeDefinition()
}
