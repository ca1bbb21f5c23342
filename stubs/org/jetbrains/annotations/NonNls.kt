// Stand-in for the IDE maker's annotation org.jetbrains.annotations.NonNls: marks a string that is not translated.
package org.jetbrains.annotations

annotation class NonNls
