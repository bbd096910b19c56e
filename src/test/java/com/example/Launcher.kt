package com.example

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Starts the program: MainActivity under Robolectric, its host, on the stand-ins of stubs/, and prints what the
 * screen shows; then signs in by phone with the code the auth stand-in logs and prints the signed-in shell.
 * Run: mvn -q test -Dtest=Launcher -Dtest.quiet=false
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class Launcher {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val app = AppUnderTest(rule).launch()
        app.waitFor("login_screen")
        printScreen("Sign-in screen")
        app.signInByPhone()
        printScreen("Signed in")
    }

    private fun printScreen(title: String) {
        println("== $title")
        fun walk(node: SemanticsNode, depth: Int) {
            val text = (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).filter { it.isNotBlank() }
            if (text.isNotEmpty()) println("  ".repeat(depth) + text.joinToString(" | "))
            node.children.forEach { walk(it, depth + 1) }
        }
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode(), 0)
    }
}
