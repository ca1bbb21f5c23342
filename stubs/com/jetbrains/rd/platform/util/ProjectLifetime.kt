// Stand-in for the remote-development framework's project lifetime (com.jetbrains.rd.platform.util).
package com.jetbrains.rd.platform.util

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime

val Project.lifetime: Lifetime get() = lifetimeDefinition
