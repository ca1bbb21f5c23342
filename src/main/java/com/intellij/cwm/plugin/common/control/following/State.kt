/*
 * Names the follow and full-sync states, with their stopped forms.
 */
package com.intellij.cwm.plugin.common.control.following

enum class State { NONE, FOLLOWING, FULL_SYNC, FOLLOWED_BY, FOLLOWING_STOPPED, FULL_SYNC_STOPPED }
