/*
 * Exercises tunnel management through AgentViewModel against the test server: creating, editing,
 * activating and closing tunnels, the listen-port conflict and take-over, and the management
 * socket's reconnect and lock. Each step makes a view-model call, then polls with Host.waitUntil
 * until the tunnel list or connection state shows the result. Error cases compare
 * tunnelsActionError with the localized string. elapse advances the main looper's clock, which the
 * reconnect backoff waits on.
 */
package link.lro.agent

import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.runBlocking
import link.lro.core.R
import link.lro.host.LroTestRunner
import link.lro.host.StandIns
import link.lro.terminal.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(LroTestRunner::class)
class TunnelsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the first use in each test builds the view model, then signs in and registers the
     * device before any call reaches it.
     */
    private val vm by lazy { AgentViewModel(app).also { AgentSteps.register(app) } }

    private fun tunnels() = TunnelsRepository.tunnels.value

    private fun waitError(id: Int) = Host.waitUntil { vm.tunnelsActionError.value == app.getString(id) }

    /** Lets the main clock run [seconds] (the reconnect backoff waits on it). */
    private fun elapse(seconds: Int) = repeat(seconds * 2) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    private fun dropSocket() {
        StandIns.server.dropConnections()
        // Returns only once the client has seen the drop.
        Host.waitUntil { ManagementClient.conn.value == WsConn.Disconnected }
    }

    /** Job 15: create from an endpoint, a pushed change, edit, deactivate / activate, close; error codes as texts. */
    @Test
    fun tunnelLifecycle() {
        vm.tunnelCreate("ep-1", 15001, false, null, "office", null)
        Host.waitUntil { tunnels().singleOrNull()?.run { name == "office" && isActive } == true }
        val t = tunnels().single()
        assertEquals("127.0.0.1:15001", t.listenAddr)

        // A change made past the repository reaches the list only through the server's push.
        Thread.sleep(300)
        // Waits until the view model's load has ended before the change is made past it.
        Host.waitUntil { !vm.tunnelsLoading.value }
        runBlocking { ManagementClient.request("update_tunnel") { put("tunnel_id", t.id).put("data", JSONObject().put("name", "pushed")) } }
        Host.waitUntil { tunnels().single().name == "pushed" }

        vm.tunnelUpdate(t.id, "renamed", "10.0.0.0/8", null)
        Host.waitUntil { tunnels().single().run { name == "renamed" && allowedSources == "10.0.0.0/8" } }
        // Repeating the same values changes nothing, which comes back as the nothing-to-update
        // error.
        vm.tunnelUpdate(t.id, "renamed", "10.0.0.0/8", null)
        waitError(R.string.err_nothing_to_update)
        vm.tunnelDeactivate(t.id)
        Host.waitUntil { !tunnels().single().isActive }
        vm.tunnelActivate(t.id)
        Host.waitUntil { tunnels().single().isActive }
        vm.tunnelClose(t.id)
        Host.waitUntil { tunnels().isEmpty() }
        // A closed tunnel's id is no longer known, so activating it fails as not found.
        vm.tunnelActivate(t.id)
        waitError(R.string.err_not_found)
    }

    /** Job 15: a second tunnel on a held listen port raises the conflict; take-over swaps which one is active. */
    @Test
    fun portConflictTakeOver() {
        vm.tunnelCreate("ep-1", 15002, false, null, "first", null)
        Host.waitUntil { tunnels().singleOrNull()?.name == "first" }
        vm.tunnelCreate("ep-3", 15002, false, null, "second", null)
        Host.waitUntil { vm.tunnelsConflict.value != null }
        val c = vm.tunnelsConflict.value!!
        // Compared as one list so a mismatch shows every field at once.
        assertEquals(listOf("first", "127.0.0.1", 15002, true), listOf(c.conflictingTunnelName, c.listenIp, c.listenPort, c.canTakeover))
        vm.tunnelConfirmTakeover()
        // Confirming clears the conflict at once, before the list changes.
        assertNull(vm.tunnelsConflict.value)
        Host.waitUntil { tunnels().map { it.name to it.isActive } == listOf("first" to false, "second" to true) }
    }

    /** Job 15: a dropped socket reconnects by itself, keeping the session and list; while locked only unlock reconnects. */
    @Test
    fun reconnectAndLock() {
        vm.tunnelCreate("ep-1", 15003, false, null, "kept", null)
        Host.waitUntil { tunnels().singleOrNull()?.name == "kept" }
        dropSocket()
        // The drop leaves the session logged in and the list in place.
        assertEquals(AuthPhase.LoggedIn, vm.tunnelsPhase.value)
        assertTrue(tunnels().isNotEmpty())
        // Each poll advances one second of the main clock, so the backoff can run out.
        Host.waitUntil { elapse(1); ManagementClient.conn.value == WsConn.Authed }

        vm.tunnelsLock()
        dropSocket()
        // Ten seconds of backoff time pass after locking, with no reconnect.
        elapse(10)
        assertEquals(WsConn.Disconnected, ManagementClient.conn.value)
        vm.tunnelsUnlock()
        Host.waitUntil { ManagementClient.conn.value == WsConn.Authed }
        vm.tunnelClose(tunnels().single().id)
        Host.waitUntil { tunnels().isEmpty() }
    }
}
