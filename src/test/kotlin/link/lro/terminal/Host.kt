package link.lro.terminal

import android.app.Service
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The host's parts that Robolectric leaves to its user: it records the services the app starts but runs
 * none, and work finished on other threads (network, SSH) reaches the app through the paused main looper.
 */
object Host {
    /**
     * Keyed by service class name, so a later start reaches the live instance instead of building
     * another.
     */
    private val services = mutableMapOf<String, ServiceController<out Service>>()

    /** Hands every recorded start intent to its service, creating the service when it isn't running. */
    @Suppress("UNCHECKED_CAST")
    fun runStartedServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            // Each poll removes the intent, so the loop ends once the queue is drained.
            val intent = app.nextStartedService ?: break
            val name = intent.component!!.className
            // A service that stopped itself is built and created again on its next start.
            val running = services[name]?.takeUnless { shadowOf(it.get()).isStoppedBySelf }
            val c = running ?: Robolectric.buildService(Class.forName(name) as Class<out Service>, intent).create()
            services[name] = c
            c.withIntent(intent).startCommand(0, 1)
        }
    }

    /** Idles the main looper (running started services) until [done] holds, or fails after [timeoutMs]. */
    fun waitUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        // Polls wall-clock time because results arrive from other threads. The sleep gives them
        // time while the main looper stays paused.
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            runStartedServices()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** A profile for this machine's SSH server (settings lro.ssh.*, see tools/sshd.sh). */
    fun sshProfile(password: String = System.getProperty("lro.ssh.password", "")) = Profile(
        id = "ssh-test",
        name = "Test server",
        host = System.getProperty("lro.ssh.host", "localhost"),
        port = System.getProperty("lro.ssh.port", "22").toInt(),
        user = System.getProperty("lro.ssh.user", ""),
        authType = AuthType.PASSWORD,
        password = password,
    )
}
