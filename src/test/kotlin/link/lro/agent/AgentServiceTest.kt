/*
 * Checks under Robolectric that starting the agent runs its foreground service, that notification
 * 1's text tracks the connection state, and that the notification's one action stops the agent. A
 * collector on the Unconfined dispatcher starts before start() and records every lifecycle value
 * in order, so the whole Idle, Running, Stopping, Idle sequence can be compared at the end.
 */
package link.lro.agent

import android.app.Notification
import android.app.NotificationManager
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import link.lro.agent.AgentLifecycle.Idle
import link.lro.agent.AgentLifecycle.Running
import link.lro.agent.AgentLifecycle.Stopping
import link.lro.core.R
import link.lro.host.LroTestRunner
import link.lro.terminal.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(LroTestRunner::class)
class AgentServiceTest {
    /** Job 12: start → Running with a foreground notification following the state; its stop action → Stopping → Idle. */
    @Test
    fun notificationFollowsStateAndStopActionStops() {
        val app = RuntimeEnvironment.getApplication()
        AgentSteps.register(app)
        val seen = CopyOnWriteArrayList<AgentLifecycle>()
        val recorder = CoroutineScope(Dispatchers.Unconfined).launch { AgentRepository.lifecycle.collect { seen += it } }
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun text() = nm.getNotification(1)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

        // start() only queues the service; runStartedServices runs it, after which the text
        // already reads connecting.
        AgentViewModel(app).start()
        Host.runStartedServices()
        assertEquals(app.getString(R.string.svc_notif_connecting), text())
        Host.waitUntil { text() == app.getString(R.string.svc_notif_connected) }
        assertEquals(ConnState.Connected, AgentRepository.state.value)

        nm.getNotification(1).actions.single().actionIntent.send()
        Host.waitUntil { AgentRepository.lifecycle.value == Idle && nm.getNotification(1) == null }
        // Cancelled before the comparison so no later value joins the list.
        recorder.cancel()
        assertEquals(listOf(Idle, Running, Stopping, Idle), seen)
        assertEquals(ConnState.Disconnected, AgentRepository.state.value)
    }
}
