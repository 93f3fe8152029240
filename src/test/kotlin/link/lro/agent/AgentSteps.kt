package link.lro.agent

import android.app.Application
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.io.File
import link.lro.terminal.Host
import link.lro.terminal.MainActivity
import link.lro.terminal.OnboardingStore
import org.json.JSONObject
import link.lro.terminal.R as TR

/** Steps the agent tests share: the demo account's sign-in and registration, and driving the app's screens. */
object AgentSteps {
    /** Signs in as demo and registers this device the way the register form does; returns the agent id. */
    fun register(app: Application): String {
        TunnelsRepository.login("demo", "demo-pass")
        Host.waitUntil { TunnelsRepository.phase.value == AuthPhase.LoggedIn && ManagementClient.conn.value == WsConn.Authed }
        var r: Result<String>? = null
        AgentViewModel(app).registerThisDevice("test-phone") { r = it }
        Host.waitUntil { r != null }
        return r!!.getOrThrow()
    }

    /** Keeps this device's agent id but spoils its secret, as after the server forgot the device. */
    fun spoilSecret(app: Application) {
        val f = File(app.filesDir, "credentials.json")
        f.writeText(JSONObject(f.readText()).put("secret", "wrong").toString())
    }
}

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

fun AppRule.str(id: Int, vararg args: Any): String = activity.getString(id, *args)

fun AppRule.tap(text: String) = onNode(hasText(text) and hasClickAction()).performClick()

fun AppRule.tap(id: Int) = tap(str(id))

fun AppRule.type(tag: String, text: String) =
    onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag(tag))).performTextReplacement(text)

/** Waits, running the started services and the main looper, until [done]. */
fun AppRule.until(done: () -> Boolean) = waitUntil(20_000) {
    Host.runStartedServices()
    waitForIdle()
    done()
}

fun AppRule.await(text: String, shown: Boolean = true) = until { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() == shown }

fun AppRule.await(id: Int) = await(str(id))

fun AppRule.skipOnboarding() {
    OnboardingStore.setSeen(activity, true)
    activityRule.scenario.recreate()
}

/** Terminal settings → LRO agent. */
fun AppRule.openAgent() {
    skipOnboarding()
    onNodeWithContentDescription(str(TR.string.term_settings_cd)).performClick()
    tap(TR.string.tset_lro_agent_title)
}
