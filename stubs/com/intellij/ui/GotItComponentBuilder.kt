// Stand-in for the IDE platform's "got it" tooltip (com.intellij.ui): a balloon with a header, a text whose links
// run actions, and an optional button that closes it.
package com.intellij.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.Balloon
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel

class GotItComponentBuilder(textSupplier: GotItComponentBuilder.() -> String) {
  private val links = LinkedHashMap<String, () -> Unit>()
  private val text = textSupplier()
  private var header: String? = null
  private var showButton = true

  /** A link in the text that runs [action]. */
  fun link(text: String, action: () -> Unit): String {
    links[text] = action
    return text
  }

  fun withHeader(header: String) = apply { this.header = header }

  fun showButton(show: Boolean) = apply { showButton = show }

  fun build(project: Project, configure: Balloon.() -> Unit): Balloon {
    val panel = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    val balloon = Balloon(panel).apply(configure)
    header?.let { panel.add(JLabel("<html><b>$it</b></html>")) }
    if (text !in links) panel.add(JLabel(text))
    links.forEach { (link, action) ->
      panel.add(JButton(link).apply {
        addActionListener {
          if (balloon.hideOnLinkClick) balloon.hide()
          action()
        }
      })
    }
    if (showButton) panel.add(JButton("OK").apply { addActionListener { balloon.hide() } })
    return balloon
  }
}
