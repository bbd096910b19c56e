package com.example

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * Starts the program (README): MainActivity under Robolectric on the stand-ins, printing what the
 * screen shows (the text of its semantics tree): the sign-in screen, then, signed in by phone with
 * the code the auth stand-in logged (-Dphone=<local number> picks the number), the shell.
 * Run: mvn -q test -Dtest=Launcher -Dtest.quiet=false (not named *Test, so plain `mvn test` leaves it out).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1400dp")
class Launcher {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val app = AppUnderTest(rule).launch()
        app.waitFor("login_screen")
        show("Sign-in screen")
        app.signInByPhone(System.getProperty("phone") ?: AppUnderTest.newLocalNumber())
        println(ShadowLog.getLogsForTag("FirebaseAuthStub").last().msg)
        rule.waitForIdle()
        show("Signed in")
        app.close()
    }

    private fun show(title: String) {
        println("==== $title ====")
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { print(it, 0) }
    }

    private fun print(node: SemanticsNode, depth: Int) {
        val config = node.config
        val words = listOfNotNull(
            config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            config.getOrNull(SemanticsProperties.EditableText)?.text,
            config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        ).filter { it.isNotBlank() }
        if (words.isNotEmpty()) println("  ".repeat(depth) + words.joinToString(" | "))
        node.children.forEach { print(it, if (words.isEmpty()) depth else depth + 1) }
    }
}
