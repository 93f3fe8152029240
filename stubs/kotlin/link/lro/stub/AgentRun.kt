// Stand-in for the native core's agent run: the agent WebSocket to the stand-in gateway.
package link.lro.stub

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import link.lro.agent.NativeBridge
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/** The agent against the gateway until halted: auth, a ping each second, reconnect after a drop. */
internal class AgentRun(
    private val url: HttpUrl,
    private val mode: String,
    private val credentials: File,
    private val cb: NativeBridge.Callback,
) : Thread("lro-agent") {
    @Volatile var state = 0
    @Volatile private var stopped = false
    @Volatile private var ws: WebSocket? = null
    private val bytesIn = AtomicLong()
    private val bytesOut = AtomicLong()
    @Volatile private var tunnels = 0
    @Volatile private var since = 0L // connected at, ms
    @Volatile private var rejected = false

    init { isDaemon = true }

    @Synchronized private fun report(s: Int) {
        if (!stopped) { state = s; cb.onStateChanged(s) }
    }

    @Synchronized fun halt() {
        if (stopped) return
        stopped = true
        ws?.close(1000, null)
        interrupt()
        state = 0
        cb.onStateChanged(0)
    }

    override fun run() {
        try {
            while (!stopped) {
                val creds = credentials.takeIf { it.exists() }?.let { JSONObject(it.readText()) }
                if (creds == null) { rejected = true; cb.onAuthRejected() } else connection(creds)
                report(0)
                if (rejected) return
                sleep(2000)
            }
        } catch (_: InterruptedException) {
        }
    }

    private fun send(w: WebSocket, o: JSONObject) {
        val t = o.toString()
        bytesOut.addAndGet(t.toByteArray().size.toLong())
        w.send(t)
    }

    // One connection, until it drops.
    private fun connection(creds: JSONObject) {
        report(1)
        bytesIn.set(0); bytesOut.set(0); tunnels = 0; since = 0
        val done = CountDownLatch(1)
        val w = NativeCore.http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) =
                send(webSocket, creds.put("type", "agent_auth").put("mode", mode))

            override fun onMessage(webSocket: WebSocket, text: String) {
                bytesIn.addAndGet(text.toByteArray().size.toLong())
                val o = JSONObject(text)
                when (o.optString("type")) {
                    "agent_ok" -> {
                        since = System.currentTimeMillis()
                        report(2)
                        cb.onResolvedMode(o.optString("resolved_mode", mode))
                        o.optJSONObject("billing")?.let { cb.onBilling(it.toString()) }
                    }
                    "pong" -> tunnels = o.optInt("active_tunnels")
                    "billing" -> cb.onBilling(o.getJSONObject("billing").toString())
                    "agent_rejected" -> { rejected = true; cb.onAuthRejected() }
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = done.countDown()
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = done.countDown()
        })
        ws = w
        if (stopped) w.cancel()
        while (!done.await(1, TimeUnit.SECONDS)) {
            if (since == 0L) continue
            send(w, JSONObject().put("type", "ping"))
            cb.onMetrics(bytesIn.get(), bytesOut.get(), tunnels, (System.currentTimeMillis() - since) / 1000)
        }
    }
}
