package link.lro.agent

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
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
        // Registering needs both the login and an authenticated socket.
        Host.waitUntil { TunnelsRepository.phase.value == AuthPhase.LoggedIn && ManagementClient.conn.value == WsConn.Authed }
        var r: Result<String>? = null
        AgentViewModel(app).registerThisDevice("test-phone") { r = it }
        Host.waitUntil { r != null }
        // Rethrows the registration failure, if any.
        return r!!.getOrThrow()
    }

    /** Keeps this device's agent id but spoils its secret, as after the server forgot the device. */
    fun spoilSecret(app: Application) {
        val f = File(app.filesDir, "credentials.json")
        // All other fields stay as they were, and only the secret is replaced.
        f.writeText(JSONObject(f.readText()).put("secret", "wrong").toString())
    }
}

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * A compose rule whose composition's effects resume on the test's own thread, as on a device they resume
 * on the main thread: [make] gets an effect context offering a dispatcher that queues every resumption
 * (the default one runs it in place, on whichever thread sets the flow, the native core's too, where a
 * compose frame then races the test thread's layout), and [QueuedEffects] runs the queue whenever the
 * host idles the main thread.
 */
fun <R : ComposeTestRule> hostEffects(make: (CoroutineContext) -> R): R {
    val effects = StandardTestDispatcher()
    // Each call replaces the scheduler, so only the newest rule's effects are run.
    QueuedEffects.scheduler = effects.scheduler
    IdlingRegistry.getInstance().register(QueuedEffects)
    return make(OfferedDispatcher(effects))
}

/**
 * An effect context that only offers [dispatcher] to the rule, which wraps it as the effects' interceptor
 * (and its main clock's). Added after the rule's own interceptor it leaves nothing behind: a dispatcher
 * there would stand beside that one, which the rule keys apart, and come back past
 * `withContext(Dispatchers.IO)`, running the app's I/O on the main thread.
 */
private class OfferedDispatcher(private val dispatcher: TestDispatcher) : CoroutineContext {
    /**
     * Only the dispatcher's own keys are answered, so the rule finds it as an interceptor.
     */
    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? = dispatcher[key]

    /**
     * Folding yields nothing, so adding this to another context leaves that context unchanged.
     */
    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R = initial

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext = EmptyCoroutineContext
}

/** Espresso's idling check (made on the main thread) runs the effects that the newest [hostEffects] rule queued. */
private object QueuedEffects : IdlingResource {
    var scheduler: TestCoroutineScheduler? = null

    override fun getName() = "queued compose effects"

    /**
     * Never reports busy. Each check runs the effects due now without advancing virtual time.
     */
    override fun isIdleNow() = true.also { scheduler?.runCurrent() }

    /**
     * Nothing to notify, since the resource is always idle.
     */
    override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
}

/** The rule of every test that drives the app's screens: MainActivity, effects as [hostEffects] runs them. */
@OptIn(ExperimentalTestApi::class)
fun appRule(): AppRule = hostEffects { createAndroidComposeRule<MainActivity>(it) }

fun AppRule.str(id: Int, vararg args: Any): String = activity.getString(id, *args)

/**
 * onNode needs exactly one clickable match, so duplicate texts fail the tap.
 */
fun AppRule.tap(text: String) = onNode(hasText(text) and hasClickAction()).performClick()

fun AppRule.tap(id: Int) = tap(str(id))

/**
 * Targets the editable node inside the tagged field.
 */
fun AppRule.type(tag: String, text: String) =
    onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag(tag))).performTextReplacement(text)

/** Waits, running the started services and the main looper, until [done]. */
fun AppRule.until(done: () -> Boolean) = waitUntil(20_000) {
    // Started services run on every poll, so their work progresses while the test waits.
    Host.runStartedServices()
    waitForIdle()
    done()
}

/**
 * With shown = false, this waits for the text to disappear.
 */
fun AppRule.await(text: String, shown: Boolean = true) = until { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() == shown }

fun AppRule.await(id: Int) = await(str(id))

fun AppRule.skipOnboarding() {
    OnboardingStore.setSeen(activity, true)
    // Recreated so the activity starts past onboarding.
    activityRule.scenario.recreate()
}

/** Terminal settings → LRO agent. */
fun AppRule.openAgent() {
    skipOnboarding()
    onNodeWithContentDescription(str(TR.string.term_settings_cd)).performClick()
    tap(TR.string.tset_lro_agent_title)
}
