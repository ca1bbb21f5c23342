/*
 * Checks the user manager on a session of Ann as host, Bob as me and Cy as guest: registering
 * users, following, full sync, asking all others to follow, jumping and leaving. Each change runs
 * through onEdt, which also lets pending follow requests land before the assertions.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.cwm.plugin.common.TestSession
import com.intellij.cwm.plugin.common.onEdt
import com.intellij.cwm.plugin.common.toolbar.startFullSync
import com.jetbrains.codeWithMe.model.RdUserId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class UserManagerTest {
  private val s = TestSession("Ann", "Bob", "Cy")
  private val manager = s.userManager
  private val ann = s.user("Ann")
  private val bob = s.user("Bob")
  private val cy = s.user("Cy")

  @Test
  fun `registers the session's users`() {
    assertEquals(bob, manager.me.value)
    // me is kept out of users, which lists the others in session order.
    assertEquals(listOf(ann, cy), manager.users)
    assertEquals(listOf(ann, cy), manager.getConnectedUsers())
    assertTrue(manager.hasGuests.value)
    assertTrue(manager.sessionEnabled.value)
    assertEquals(cy, manager.getUserById(RdUserId("Cy")))
    assertEquals(bob, manager.getUserById(RdUserId("Bob")))
    // With only a host and me, there are no guests.
    assertFalse(TestSession("Ann", "Bob").userManager.hasGuests.value)
  }

  @Test
  fun `follows a user and stops`() {
    onEdt { manager.startFollowing(ann) }
    assertEquals(ann, manager.lead.value)
    assertEquals(ann.userId, bob.following.value)
    onEdt { manager.stopFollowingOrSync() }
    assertNull(manager.lead.value)
    assertNull(bob.following.value)
    // recentLead outlives the stop.
    assertEquals(ann, manager.recentLead.value)
    assertTrue(manager.hasRecentLead(manager.users))
  }

  @Test
  fun `full sync and its stop end both sides`() {
    onEdt { manager.startFullSync(cy) }
    assertTrue(manager.isFullSyncWith(cy))
    // The full sync's forced request made Cy follow me.
    assertEquals(listOf(cy), manager.followers)
    onEdt { manager.stopFollowingOrSync() }
    assertFalse(manager.isFullSyncWith(cy))
    assertNull(manager.lead.value)
    assertNull(cy.following.value)
    assertTrue(manager.followers.isEmpty())
  }

  @Test
  fun `asks all others to follow me`() {
    onEdt {
      manager.startFollowing(ann)
      manager.requestOtherToFollow()
    }
    // Asking the others to follow drops my own lead, and both of them become followers.
    assertNull(manager.lead.value)
    assertEquals(listOf(ann, cy), manager.followers)
  }

  @Test
  fun `jumps to the user's file`() {
    onEdt { manager.jumpTo(cy) }
    assertEquals(cy.activeFile.value, s.selectedFile)
  }

  @Test
  fun `a user who leaves drops out of users, followers and the lead`() {
    onEdt { manager.startFullSync(ann) }
    onEdt { s.session.users.remove(ann) }
    assertEquals(listOf(cy), manager.users)
    // Ann's removal clears her from the followers, and because she was the lead, it also stops
    // following.
    assertTrue(manager.followers.isEmpty())
    assertNull(manager.lead.value)
  }
}
