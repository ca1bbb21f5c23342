/*
 * Keeps a project's Code With Me users in reactive lists and properties and leaves the follow,
 * jump and sync operations to subclasses. Subclasses call registerUser with a lifetime, which puts
 * the local user into me and everyone else into users. Listeners set up at construction derive
 * hasGuests and a parallel list of connection wrappers from users. The follow helpers read lead
 * and followers to tell one-way following from mutual full sync. Fixed text such as log lines and
 * the action name is unpacked and decoded on demand by the companion's helpers, which cache each
 * result.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.cwm.plugin.common.control.following.CodeWithMeEditorMarkService
import com.intellij.cwm.plugin.common.toolbar.createFollowAction
import com.intellij.cwm.plugin.common.toolbar.createFullSyncAction
import com.intellij.cwm.plugin.common.toolbar.createJumpToAction
import com.intellij.cwm.plugin.common.toolbar.createStopFollowingAction
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.setValue

/**
 * Abstract project service whose reactive state lives for serviceLifetime; the protected
 * properties below are the only parts subclasses write directly.
 */
abstract class UserManager(val project: Project) : LifetimedService() {

    /**
     * Filled by subclasses; isFullSyncWith reads it to detect mutual following.
     */
    protected val followersList = ViewableList<RdUserModel>()
    protected val leadProperty = Property<RdUserModel?>(null)
    protected val sessionEnabledProperty = Property(false)

    /**
     * Holds every registered user except the local one, because registerUser routes isMe users to
     * meProperty instead.
     */
    private val usersList = ViewableList<RdUserModel>()
    /**
     * Kept in step with usersList by the flowInto set up in init; callers may change each
     * wrapper's connected flag.
     */
    private val myConnectableUsersList = ViewableList<ConnectableUser>()
    private val meProperty = Property<RdUserModel?>(null)
    private val hasGuestsProperty = Property(false)

    val users: IViewableList<RdUserModel> = usersList
    val connectableUsers: IViewableList<ConnectableUser> = myConnectableUsersList
    val me: IPropertyView<RdUserModel?> = meProperty
    val followers: IViewableList<RdUserModel> = followersList
    val lead: IPropertyView<RdUserModel?> = leadProperty
    /**
     * A var so another property can be put in its place; hasRecentLead reads whatever it holds at
     * call time.
     */
    var recentLead: IPropertyView<RdUserModel?> = Property(null)
    val sessionEnabled: IPropertyView<Boolean> = sessionEnabledProperty
    val hasGuests: IPropertyView<Boolean> = hasGuestsProperty

    /**
     * Subclasses may override this to turn off Code With Me actions.
     */
    open val cwmActionsAllowed = true

    init {
        // Recomputed on every change to usersList, so hasGuests is true only while some user who
        // is neither owner nor me is present.
        usersList.advise(serviceLifetime) {
            hasGuestsProperty.value = usersList.any { !it.isOwner && !it.isMe }
        }

        // Each user added to usersList gets a wrapper whose connected flag starts as true.
        usersList.flowInto(serviceLifetime, myConnectableUsersList) { user ->
            ConnectableUser(user, Property(true))
        }

        // Creates the editor mark service on the first change to users, and only when a UI is
        // present.
        if (!ApplicationManager.getApplication().isHeadlessEnvironment) {
            usersList.adviseOnce(serviceLifetime) {
                CodeWithMeEditorMarkService.getInstance(project)
            }
        }
    }

    /**
     * The lifetime decides how long the user stays registered.
     */
    protected fun registerUser(lifetime: Lifetime, user: RdUserModel) {
        if (user.isMe) {
            // The message is built inside the lambda, so the string decoding runs only when debug
            // logging is on.
            logger.debug {
                decodeString(-859773875, 859785459, 859797728) + user.userId.clientIdValue +
                    decodeString(-859773878, 859777192, 859797728) + user.name
            }
            // Binds the local user to meProperty for the given lifetime.
            meProperty.setValue(lifetime, user)
        } else {
            logger.debug {
                decodeString(-859773877, -859794101, 859797728) + user.userId.clientIdValue +
                    decodeString(-859773880, -859786394, 859797728) + user.name
            }
            // Adds the remote user to usersList for the given lifetime.
            usersList.addUnique(lifetime, user)
        }
    }

    /**
     * Copies the list before filtering, so later list changes don't affect the returned result.
     */
    fun getConnectedUsers(): List<RdUserModel> {
        return myConnectableUsersList
            .toList()
            .filter { it.connected.value }
            .map { it.user }
    }

    abstract fun jumpTo(user: RdUserModel)

    abstract fun startFollowing(user: RdUserModel)

    /**
     * Saves the lead first, so the stop-following request still reaches that user when
     * stopFollowing runs afterwards.
     */
    fun stopFollowingOrSync() {
        val lead = lead.value
        if (lead != null) {
            // In a full sync the lead also follows us, so they are asked to stop before we stop
            // following them.
            if (isFullSyncWith(lead)) {
                requestStopFollowing(lead)
            }
        }
        stopFollowing()
    }

    abstract fun stopFollowing()

    abstract fun requestFollowing(user: RdUserModel, force: Boolean)

    abstract fun requestStopFollowing(user: RdUserModel)

    abstract fun getUserById(id: RdUserId): RdUserModel?

    abstract fun getUserProperties(user: RdUserModel): RdUserProperties?

    fun requestOtherToFollow() {
        // Drops our own lead first, then asks every remote user to follow us with force set.
        stopFollowing()
        users.forEach {
            requestFollowing(it, true)
        }
    }

    /**
     * True only for mutual following: the user must be our lead and also one of our followers.
     */
    fun isFullSyncWith(user: RdUserModel): Boolean {
        if (lead.value != user) {
            return false
        }

        if (followers.contains(user)) {
            return true
        }

        return false
    }

    /**
     * Returns jump, follow, stop-following and full-sync actions in that order; subclasses can
     * override this to change the list.
     */
    open fun createUserActions(user: RdUserModel): List<AnAction> {
        return listOf(
            createJumpToAction(user),
            createFollowAction(user),
            createStopFollowingAction(user),
            createFullSyncAction(user)
        )
    }

    /**
     * Matches on clientIdValue rather than object identity, so a new model for the same client
     * still counts.
     */
    fun hasRecentLead(users: IViewableList<RdUserModel>): Boolean {
        if (recentLead.value == null) {
            return false
        }

        val recentLeadId = recentLead.value?.userId?.clientIdValue
        return users.stream().anyMatch { it.userId.clientIdValue == recentLeadId }
    }

    /**
     * Picks one of two stored names by whether the local user is host; a null me takes the second.
     */
    fun getCWMActionName(): String {
        if (me.value?.isHost == true) {
            return decodeString(-700074669, -700064686, 700066295)
        }
        return decodeString(-700074670, 700083343, 700066295)
    }

    companion object {
        // per-position masks used when unpacking the packed string blobs
        private val SEGMENT_MASKS = intArrayOf(51, 107, 5, 101, 66, 43, 71)

        // key offsets chosen by the first character of an encoded string
        private val KEY_SHIFTS = intArrayOf(
            78, 54, 143, 218, 80, 36, 61, 160, 7, 135, 239, 144, 181, 105, 107, 157,
            221, 145, 108, 149, 203, 76, 30, 200, 234, 103, 49, 59, 6, 207, 121, 14,
            236, 240, 56, 41, 8, 161, 183, 65, 238, 225, 171, 67, 188, 232, 230, 242,
            211, 63, 117, 172, 40, 133, 138, 47, 88, 51, 123, 178, 112, 25, 217, 39,
            220, 214, 20, 10, 90, 147, 185, 251, 101, 5, 152, 33, 74, 141, 37, 199,
            128, 24, 53, 137, 4, 202, 154, 167, 58, 89, 255, 68, 86, 28, 243, 42,
            165, 94, 182, 3, 245, 83, 190, 187, 139, 125, 124, 126, 52, 12, 72, 229,
            113, 122, 208, 97, 250, 43, 48, 98, 15, 168, 106, 222, 163, 62, 231, 82,
            18, 111, 244, 210, 164, 22, 104, 85, 34, 159, 19, 150, 142, 237, 192, 21,
            26, 204, 66, 254, 227, 235, 209, 118, 195, 87, 127, 176, 158, 189, 162, 247,
            180, 27, 50, 38, 228, 174, 177, 16, 249, 184, 11, 45, 129, 151, 175, 109,
            114, 136, 233, 91, 71, 60, 84, 226, 92, 173, 246, 99, 100, 96, 0, 69,
            166, 31, 148, 196, 241, 79, 46, 1, 206, 201, 29, 81, 44, 119, 197, 212,
            93, 9, 191, 134, 205, 2, 13, 155, 252, 130, 193, 213, 140, 115, 153, 70,
            215, 32, 224, 102, 198, 216, 77, 35, 179, 186, 223, 120, 75, 156, 169, 194,
            73, 116, 57, 23, 17, 132, 55, 253, 95, 219, 146, 64, 170, 131, 248, 110
        )

        /**
         * Unpacked on the first decodeString call, not when the class loads.
         */
        private val encodedStrings: Array<String?> by lazy { unpackStrings() }
        /**
         * Cache with one slot per unpacked string, filled as decodeString decodes each entry.
         */
        private val decodedStrings = arrayOfNulls<String>(15)

        private val logger = Logger.getInstance(UserManager::class.java)

        /**
         * Returns the project-level UserManager service.
         */
        fun getInstance(project: Project): UserManager {
            return project.service<UserManager>()
        }

        /**
         * Fills all 15 slots from two blobs; the second call starts at the index where the first
         * one ended.
         */
        private fun unpackStrings(): Array<String?> {
            val strings = arrayOfNulls<String>(15)
            val next = unpackBlob("", 7, 59, strings, 0)
            unpackBlob("", 2, 57, strings, next)
            return strings
        }

        // Each segment after the first is preceded by a character holding its length.
        private fun unpackBlob(blob: String, firstLength: Int, blobKey: Int, target: Array<String?>, start: Int): Int {
            // count is the next free slot in target and is returned, so calls can chain.
            var count = start
            var length = firstLength
            var pos = 0
            while (true) {
                val chars = blob.substring(pos, pos + length).toCharArray()
                for (i in chars.indices) {
                    // Each char is XORed with blobKey XOR a mask picked by its position in the
                    // segment; the mask cycle restarts at index 0 for every segment.
                    chars[i] = (chars[i].code xor (blobKey xor SEGMENT_MASKS[i % 7])).toChar()
                }
                target[count++] = String(chars).intern()
                pos += length
                if (pos >= blob.length) {
                    return count
                }
                // The char after a segment's last char gives the next segment's length.
                length = blob[pos].code
                pos++
            }
        }

        // Decodes a stored string once and caches the result.
        private fun decodeString(index: Int, key: Int, salt: Int): String {
            // Only the low 16 bits of index XOR salt XOR the constant are kept; the result must
            // fall in 0..14, or the array lookup throws.
            val slot = (index xor salt xor 0xffff9cae.toInt()) and 0xffff
            decodedStrings[slot]?.let { return it }
            // Throws if unpacking left this slot null.
            val chars = encodedStrings[slot]!!.toCharArray()
            // The low byte of the first stored char picks the shift from KEY_SHIFTS.
            val shift = KEY_SHIFTS[chars[0].code and 0xff]
            val mixed = key xor salt
            // Even positions use the low byte of key XOR salt minus shift, wrapped into 0..255.
            // For example, 0x12 minus 64 gives -46, which becomes 210.
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) {
                evenKey += 256
            }
            // Odd positions use the second byte of key XOR salt, with the same shift and wrap.
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) {
                oddKey += 256
            }
            // Even and odd positions run as two separate key streams.
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    // Rotates the 8-bit key right by 3 bits (1 becomes 32), then XORs in the
                    // just-decoded char, so each later char depends on the chars decoded before
                    // it.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                }
            }
            // The interned result is cached, so repeated calls skip decoding.
            val decoded = String(chars).intern()
            decodedStrings[slot] = decoded
            return decoded
        }
    }
}
