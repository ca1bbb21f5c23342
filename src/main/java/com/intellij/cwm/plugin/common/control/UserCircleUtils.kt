/*
 * Picks which session users appear in a three-slot circle panel, and handles what happens when a
 * circle is clicked, hovered or counted, all through the project's UserManager.
 * getUsersForCirclePanel keeps previously shown users that are still connected. It then puts the
 * local user (new UI only), the host and the followed lead into the leading slots, and fills any
 * gaps from the connected list. The click handlers either toggle following or open a per-user
 * action popup, and each one logs the click first. Message keys and a few literal strings come
 * from a private table that is unpacked once and decoded into a per-slot cache on first use.
 */
package com.intellij.cwm.plugin.common.control

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.toolbar.CodeWithMeUsersGroup
import com.intellij.cwm.plugin.common.toolbar.createActionGroup
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.host
import com.intellij.cwm.plugin.common.users.isMe
import com.intellij.ide.DataManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.NlsActions
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.GotItComponentBuilder
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger

/**
 * Returns at most three users, in slot order. For example, with no previous users, classic UI, no
 * host, no lead and connected users [B, D], the fill loop gives [B, D, null], which is returned as
 * [B, D].
 */
fun getUsersForCirclePanel(prevVisibleUsers: List<RdUserModel>, userManager: UserManager): List<RdUserModel> {
  val connectedUsers = userManager.getConnectedUsers()

  // The local user passes this check even when absent from the connected list, so it can stay in
  // its previous slot.
  fun canStayVisible(user: RdUserModel) = user.isMe() || connectedUsers.contains(user)

  // Filtering keeps the previous order, so users who stay visible keep their relative positions.
  val visibleUsers = prevVisibleUsers.filter(::canStayVisible)

  // three circle slots, pre-filled with the users that are still visible
  val list = MutableList(3) { i -> if (i < visibleUsers.size) visibleUsers[i] else null }

  // j is the next slot to be forced; every slot below j is fixed by the steps that follow.
  var j = 0

  // In the new UI, the local user always takes slot 0 and is not taken from the connected list.
  if (ExperimentalUI.isNewUI()) {
    userManager.me.value?.let {
      list[j++] = it
    }
  }

  // The host is skipped if it already sits in a fixed slot, which can only be slot 0 here.
  userManager.host?.takeIf { it !in list.subList(0, j) }?.let {
    // If the host is already shown further right, it swaps places with the occupant of slot j;
    // otherwise that occupant is overwritten.
    if (it in list) list[list.indexOf(it)] = list[j]
    list[j++] = it
  }

  // The lead is forced in only if it is connected and not already shown. At this point j is at
  // most 2, so the write stays in range.
  userManager.lead.value?.let {
    if (!list.contains(it) && connectedUsers.contains(it)) {
      list[j++] = it
    }
  }

  // k walks the connected list. The loop stops when all three slots have been passed or the
  // connected users run out.
  var k = 0

  // fill the remaining empty slots with connected users that are not shown yet
  while (j in list.indices && k < connectedUsers.size) {
    // Occupied slots are skipped without consuming a connected user.
    if (list[j] != null) {
      j++
      continue
    }
    val user = connectedUsers[k]
    // A user already on the panel is skipped, but k still advances, so each connected user is
    // tried only once.
    if (!list.contains(user)) {
      list[j++] = user
    }
    k++
  }

  // Slots left null are dropped, so the result is shorter than three when there are too few users.
  return list.filterNotNull()
}


/**
 * Does nothing when the local user is not known yet.
 */
fun showMakeEveryoneFollowYouPopup(project: Project, point: RelativePoint) {
  val userManager = UserManager.getInstance(project)
  val me = userManager.me.value ?: return
  // The popup's link asks the other participants to follow the local user. Its header shows the
  // local user's name with extra text.
  val builder = GotItComponentBuilder {
    link(CodeWithMeCommonBundle.message(decodeString(545340542, 545339184, 545349419))) {
      userManager.requestOtherToFollow()
    }
  }.withHeader(
    CodeWithMeUsersGroup.getNameWithInfo(
      me,
      CodeWithMeUsersGroup.getAdditionText(me, CodeWithMeCommonBundle.message(decodeString(1181052128, -1181037314, 1181028257))),
      false
    )
  )
  // Without a button, the popup closes only through the link or an outside click.
  builder.showButton(false)

  // The popup closes on an outside click or a link click, and has no callout pointing at the
  // anchor.
  val gotItPopupHint = builder.build(project) {
    setHideOnClickOutside(true)
    setShowCallout(false)
    setHideOnLinkClick(true)
  }
  gotItPopupHint.show(point, Balloon.Position.below)
}

/**
 * Clicking the circle of the currently followed user stops following; clicking any other user
 * starts following them.
 */
fun toggleCircleFollowState(project: Project, user: RdUserModel) {
  val userManager = UserManager.getInstance(project)

  // The usage event is logged before the state change in both branches.
  if (userManager.lead.value == user) {
    CodeWithMeLifecycleLogger.onCircleLeftClickStop(user)
    userManager.stopFollowingOrSync()
  } else {
    CodeWithMeLifecycleLogger.onCircleLeftClickStart(user)
    // The view first jumps to the user, and following starts afterwards.
    userManager.jumpTo(user)
    userManager.startFollowing(user)
  }
}

/**
 * Opens the action group built for this user as a popup titled with the user's name, at the
 * clicked point.
 */
fun circleShowUserGroupPopup(project: Project,
                             user: RdUserModel,
                             point: RelativePoint) {
  CodeWithMeLifecycleLogger.onCircleRightClick(user)

  val actionGroup = createActionGroup(UserManager.getInstance(project), user)
  val name = CodeWithMeUsersGroup.getName(user)

  // The data context comes from the component under the click, so the popup's actions see that
  // component's context.
  val dataContext = DataManager.getInstance().getDataContext(point.originalComponent)

  val popup = JBPopupFactory.getInstance().createActionGroupPopup(
    name, actionGroup, dataContext,
    null, false)
  popup.show(point)

}

/**
 * The local user is checked first, so if the local user is also the lead, the tooltip for the
 * local user is shown.
 */
fun getCircleTooltipText(lead: RdUserModel?, user: RdUserModel): String {
  return when {
    user.isMe() -> CodeWithMeCommonBundle.message(decodeString(349532892, -349511514, 349507984))
    lead == user -> CodeWithMeCommonBundle.message(decodeString(349532895, 349515354, 349507984))
    else -> CodeWithMeCommonBundle.message(decodeString(349532894, 349505799, 349507984))
  }
}

/**
 * Counts connected users, plus one only when the new UI is active and the session is enabled.
 */
fun getUserCountForUserPane(userManager: UserManager): Int {
  return when {
    !ExperimentalUI.isNewUI() ->                 userManager.getConnectedUsers().size
    userManager.sessionEnabled.value.not() -> userManager.getConnectedUsers().size
    else ->                                      userManager.getConnectedUsers().size + 1
  }
}

/**
 * Returns the number itself for counts 1 to 9, and a fixed label for 10 or more; for example, 4
 * gives "4" and 12 gives the label.
 */
@NlsActions.ActionText
fun createMoreUsersIconText(moreUsers: Int): String {
  // Counts of zero or less break the precondition that is checked only when assertions are
  // enabled.
  assert(moreUsers > 0) { decodeString(131249969, -131260090, 131257465) }
  return if (moreUsers > 9) decodeString(131249970, -131259237, 131257465) else moreUsers.toString()
}

// Encoded string table: each blob holds length-prefixed chunks, the length of the first chunk is passed separately.
private val encodedStrings: Array<String?> by lazy {
  // Both unpacking calls fill one 19-entry table; the second starts at the index returned by the
  // first.
  arrayOfNulls<String>(19).also { table ->
    val count = unpackStrings("", 16, 67, table, 0)
    unpackStrings("", 11, 87, table, count)
  }
}

/**
 * Holds decoded results, one per slot of encodedStrings, so each entry is decoded at most once.
 */
private val decodedStrings = arrayOfNulls<String>(19)

/**
 * Splits a blob into chunks and un-masks each chunk into the table starting at start, returning
 * the next free index.
 */
private fun unpackStrings(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
  var count = start
  var length = firstLength
  var offset = 0
  while (true) {
    // Each chunk's text starts at offset; after the first chunk, its length is read from the
    // character just before it.
    val chars = blob.substring(offset, offset + length).toCharArray()
    var index = 0
    do {
      // The mask combines the per-blob key with a seven-step position cycle taken from blobMask.
      chars[index] = (chars[index].code xor (key xor blobMask(index % 7))).toChar()
      index++
    } while (index < chars.size)
    // Interning lets equal decoded strings share one instance.
    table[count++] = String(chars).intern()
    offset += length
    // Unpacking ends when a chunk reaches the end of the blob, so no length character follows the
    // last chunk.
    if (offset >= blob.length) return count
    length = blob[offset].code
    offset++
  }
}

/**
 * Positions 0 to 5 have their own values; position 6 falls through to the else branch.
 */
private fun blobMask(position: Int): Int = when (position) {
  0 -> 20
  1 -> 115
  2 -> 10
  3 -> 24
  4 -> 71
  5 -> 19
  else -> 5
}

// Decodes a table entry lazily and caches the result.
private fun decodeString(selector: Int, seed: Int, salt: Int): String {
  // The selector and salt pick a slot, and the result must land in 0..18 for both tables.
  val slot = (selector xor salt xor 0x6345) and 0xffff
  if (decodedStrings[slot] == null) {
    val chars = encodedStrings[slot]!!.toCharArray()
    // The shift is looked up from the low byte of the stored first character, before that
    // character is decoded.
    val shift = stringShift(chars[0].code and 0xff)
    val mixed = seed xor salt
    // Even positions use the low byte of seed xor salt, minus the shift, wrapped into 0..255. For
    // example, 16 - 200 = -184, and adding 256 gives 72.
    var evenKey = (mixed and 0xff) - shift
    if (evenKey < 0) {
      evenKey += 256
    }
    // Odd positions use the second byte, with the same subtraction and wrap.
    var oddKey = ((mixed and 0xffff) ushr 8) - shift
    if (oddKey < 0) {
      oddKey += 256
    }
    // Characters must be processed in order, because each key depends on the last character
    // decoded at its parity.
    for (index in chars.indices) {
      if (index % 2 == 0) {
        chars[index] = (chars[index].code xor evenKey).toChar()
        // The key is rotated right by 3 bits within a byte and then mixed with the decoded
        // character. For example, key 1 becomes 0x20 before the xor.
        evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[index].code) and 0xff
      } else {
        chars[index] = (chars[index].code xor oddKey).toChar()
        oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[index].code) and 0xff
      }
    }
    // The cached string is interned, like the unpacked entries.
    decodedStrings[slot] = String(chars).intern()
  }
  return decodedStrings[slot]!!
}

/**
 * Maps a byte from 0 to 255 to the shift used by decodeString; 255 falls through to the else
 * branch.
 */
private fun stringShift(value: Int): Int = when (value) {
  0 -> 111
  1 -> 171
  2 -> 113
  3 -> 165
  4 -> 179
  5 -> 248
  6 -> 126
  7 -> 58
  8 -> 83
  9 -> 14
  10 -> 149
  11 -> 164
  12 -> 238
  13 -> 222
  14 -> 122
  15 -> 68
  16 -> 135
  17 -> 200
  18 -> 28
  19 -> 29
  20 -> 34
  21 -> 118
  22 -> 140
  23 -> 19
  24 -> 66
  25 -> 194
  26 -> 117
  27 -> 27
  28 -> 90
  29 -> 224
  30 -> 250
  31 -> 139
  32 -> 230
  33 -> 233
  34 -> 37
  35 -> 159
  36 -> 255
  37 -> 39
  38 -> 205
  39 -> 218
  40 -> 133
  41 -> 82
  42 -> 188
  43 -> 80
  44 -> 191
  45 -> 79
  46 -> 85
  47 -> 96
  48 -> 47
  49 -> 101
  50 -> 51
  51 -> 244
  52 -> 158
  53 -> 105
  54 -> 169
  55 -> 134
  56 -> 239
  57 -> 24
  58 -> 150
  59 -> 199
  60 -> 89
  61 -> 212
  62 -> 247
  63 -> 53
  64 -> 136
  65 -> 88
  66 -> 11
  67 -> 129
  68 -> 232
  69 -> 119
  70 -> 35
  71 -> 92
  72 -> 54
  73 -> 32
  74 -> 36
  75 -> 130
  76 -> 46
  77 -> 102
  78 -> 157
  79 -> 107
  80 -> 143
  81 -> 99
  82 -> 167
  83 -> 147
  84 -> 81
  85 -> 217
  86 -> 40
  87 -> 73
  88 -> 25
  89 -> 215
  90 -> 42
  91 -> 6
  92 -> 128
  93 -> 132
  94 -> 227
  95 -> 220
  96 -> 223
  97 -> 228
  98 -> 240
  99 -> 168
  100 -> 121
  101 -> 234
  102 -> 207
  103 -> 204
  104 -> 202
  105 -> 60
  106 -> 103
  107 -> 190
  108 -> 9
  109 -> 185
  110 -> 106
  111 -> 74
  112 -> 23
  113 -> 236
  114 -> 225
  115 -> 64
  116 -> 163
  117 -> 95
  118 -> 50
  119 -> 56
  120 -> 94
  121 -> 87
  122 -> 70
  123 -> 20
  124 -> 206
  125 -> 3
  126 -> 245
  127 -> 84
  128 -> 208
  129 -> 177
  130 -> 221
  131 -> 214
  132 -> 112
  133 -> 10
  134 -> 86
  135 -> 77
  136 -> 219
  137 -> 142
  138 -> 161
  139 -> 108
  140 -> 33
  141 -> 193
  142 -> 8
  143 -> 48
  144 -> 76
  145 -> 62
  146 -> 184
  147 -> 57
  148 -> 93
  149 -> 97
  150 -> 38
  151 -> 59
  152 -> 152
  153 -> 124
  154 -> 211
  155 -> 166
  156 -> 146
  157 -> 249
  158 -> 148
  159 -> 216
  160 -> 144
  161 -> 154
  162 -> 229
  163 -> 4
  164 -> 13
  165 -> 16
  166 -> 18
  167 -> 26
  168 -> 156
  169 -> 174
  170 -> 109
  171 -> 145
  172 -> 183
  173 -> 243
  174 -> 162
  175 -> 43
  176 -> 30
  177 -> 104
  178 -> 52
  179 -> 115
  180 -> 17
  181 -> 116
  182 -> 2
  183 -> 182
  184 -> 209
  185 -> 5
  186 -> 120
  187 -> 173
  188 -> 235
  189 -> 71
  190 -> 186
  191 -> 75
  192 -> 7
  193 -> 201
  194 -> 45
  195 -> 114
  196 -> 100
  197 -> 251
  198 -> 110
  199 -> 189
  200 -> 72
  201 -> 203
  202 -> 170
  203 -> 210
  204 -> 242
  205 -> 181
  206 -> 55
  207 -> 197
  208 -> 172
  209 -> 153
  210 -> 253
  211 -> 213
  212 -> 176
  213 -> 196
  214 -> 41
  215 -> 246
  216 -> 78
  217 -> 195
  218 -> 67
  219 -> 125
  220 -> 138
  221 -> 127
  222 -> 241
  223 -> 254
  224 -> 187
  225 -> 0
  226 -> 178
  227 -> 12
  228 -> 49
  229 -> 151
  230 -> 160
  231 -> 237
  232 -> 198
  233 -> 31
  234 -> 131
  235 -> 180
  236 -> 91
  237 -> 65
  238 -> 22
  239 -> 141
  240 -> 123
  241 -> 15
  242 -> 231
  243 -> 98
  244 -> 252
  245 -> 192
  246 -> 44
  247 -> 1
  248 -> 21
  249 -> 155
  250 -> 69
  251 -> 61
  252 -> 63
  253 -> 137
  254 -> 175
  else -> 226
}
