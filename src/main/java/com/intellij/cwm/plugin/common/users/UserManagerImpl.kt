/*
 * Keeps the UserManager's users, followers and lead in step with the session model. Users join
 * through a session listener registered on the next event turn. Each user gets a nested lifetime
 * that ends when they leave. Following writes lead, recentLead and my following field. Requests
 * write another user's field a turn later, and updateFollowers rebuilds the followers from those
 * fields.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.codeWithMe.model.RdSessionModel
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rd.util.reactive.Property
import javax.swing.SwingUtilities

/** The users of this project's session, as the session model holds them. */
class UserManagerImpl(project: Project) : UserManager(project) {

    /**
     * Also stored as the base class's recentLead; stopFollowing leaves it set, so the last lead
     * stays known.
     */
    private val recentLeadProperty = Property<RdUserModel?>(null).also { recentLead = it }
    /**
     * Each lifetime is ended on removal, which stops that user's following listener.
     */
    private val userLifetimes = HashMap<RdUserModel, LifetimeDefinition>()

    init {
        me.advise(serviceLifetime) {
            sessionEnabledProperty.set(it != null)
            updateFollowers()
        }
        // A leaving lead stops following before the followers are recomputed.
        users.adviseAddRemove(serviceLifetime) { addRemove, _, user ->
            if (addRemove == AddRemove.Remove && lead.value == user) stopFollowing()
            updateFollowers()
        }

        // the first user starts services that ask for this manager, so users join once it is built
        SwingUtilities.invokeLater {
            RdSessionModel.getInstance(project).users.adviseAddRemove(serviceLifetime) { addRemove, _, user ->
                if (addRemove == AddRemove.Add) {
                    val lifetime = serviceLifetime.createNested()
                    userLifetimes[user] = lifetime
                    registerUser(lifetime, user)
                    user.following.advise(lifetime) { updateFollowers() }
                } else {
                    userLifetimes.remove(user)?.terminate()
                }
            }
        }
    }

    private fun updateFollowers() {
        val myId = me.value?.userId
        // With no me, nobody counts as a follower, so the list empties.
        val following = users.filter { myId != null && it.following.value == myId }
        // Removes and then appends instead of replacing, so followers keep their order of arrival.
        followersList.removeAll { it !in following }
        following.filter { it !in followersList }.forEach { followersList.add(it) }
    }

    override fun jumpTo(user: RdUserModel) {
        // Does nothing if the user has no active file or the path is not found.
        val file = user.activeFile.value?.let { LocalFileSystem.getInstance().findFileByPath(it) } ?: return
        FileEditorManager.getInstance(project).openFile(file)
    }

    override fun startFollowing(user: RdUserModel) {
        leadProperty.set(user)
        recentLeadProperty.set(user)
        me.value?.following?.set(user.userId)
    }

    override fun stopFollowing() {
        leadProperty.set(null)
        me.value?.following?.set(null)
    }

    // A request reaches the user's own client, which answers on its next turn.
    override fun requestFollowing(user: RdUserModel, force: Boolean) {
        val myId = me.value?.userId ?: return
        SwingUtilities.invokeLater {
            // Written on a later event turn; without force, a user already following someone keeps
            // doing so.
            if (force || user.following.value == null) user.following.set(myId)
        }
    }

    override fun requestStopFollowing(user: RdUserModel) {
        val myId = me.value?.userId ?: return
        SwingUtilities.invokeLater {
            if (user.following.value == myId) user.following.set(null)
        }
    }

    /**
     * Searches the other users first, then me.
     */
    override fun getUserById(id: RdUserId): RdUserModel? = (users + listOfNotNull(me.value)).firstOrNull { it.userId == id }

    /**
     * Null for a user who is neither listed nor me.
     */
    override fun getUserProperties(user: RdUserModel): RdUserProperties? = user.properties.takeIf { user in users || user == me.value }
}
