/*
 * Runs the native agent as a foreground service and keeps one ongoing notification in step with
 * the connection state. A start intent with a URL sets the lifecycle to Running, goes foreground
 * showing "connecting" and starts the native run on its own thread. It also launches a job that
 * relabels the notification on each later state, and after the connect timeout it posts a separate
 * notice if the agent is still not Connected. A stop intent, or one without a URL, cancels that
 * job and moves the lifecycle through Stopping to Idle. It then removes the notification and stops
 * the service.
 */
package link.lro.agent

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import link.lro.core.R

/**
 * Foreground service running the native agent; its notification follows [AgentRepository.state].
 */
class AgentService : Service() {
    /**
     * Main.immediate lets the state collector subscribe synchronously inside onStartCommand,
     * before the native thread is started a few lines later. SupervisorJob keeps one child's
     * failure from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The watcher job of the latest start; it is replaced on each start and cancelled on stop.
     */
    private var run: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val url = intent?.getStringExtra(EXTRA_URL)
        // A null intent or a missing URL takes the stop path, so the native engine is never
        // started without a URL.
        if (intent?.action == ACTION_STOP || url == null) {
            stopAgent()
            return START_NOT_STICKY
        }
        val mode = intent.getStringExtra(EXTRA_MODE) ?: "dual"
        AgentRepository.setLifecycle(AgentLifecycle.Running)
        val nm = NotificationManagerCompat.from(this)
        nm.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.notif_channel_name))
                .setDescription(getString(R.string.notif_channel_desc))
                .build(),
        )
        // startForeground comes right after the channel exists and before any other work, since a
        // service launched through startForegroundService must enter the foreground promptly.
        ServiceCompat.startForeground(
            this,
            NOTIF_ID,
            notification(R.string.svc_notif_connecting),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
        // Cancelling the previous watcher keeps a repeated start from leaving two collectors and
        // two timeout checks posting notifications.
        run?.cancel()
        run = scope.launch {
            // Immediate dispatch subscribes before the native run starts; the first value is the
            // pre-start state, already shown as "connecting".
            launch {
                // The Running check drops states that arrive after a stop has begun, so the
                // ongoing notification is not reposted while the service winds down.
                AgentRepository.state.drop(1).collect { s ->
                    if (AgentRepository.lifecycle.value == AgentLifecycle.Running) nm.notify(NOTIF_ID, notification(label(s)))
                }
            }
            delay(CONNECT_TIMEOUT_MS)
            // TIMEOUT_ID keeps this notice separate from the ongoing one, so it stays after
            // stopForeground removes NOTIF_ID. Auto-cancel clears it on tap.
            if (AgentRepository.lifecycle.value == AgentLifecycle.Running && AgentRepository.state.value != ConnState.Connected) {
                nm.notify(
                    TIMEOUT_ID,
                    NotificationCompat.Builder(this@AgentService, CHANNEL)
                        .setSmallIcon(android.R.drawable.stat_notify_error)
                        .setContentTitle(getString(R.string.svc_notif_timeout_title))
                        .setContentText(getString(R.string.svc_notif_timeout_text))
                        .setAutoCancel(true)
                        .build(),
                )
            }
        }
        // nativeStart may block for the whole run or return at once.
        thread(name = "lro-agent") { NativeBridge.nativeStart(url, mode, AgentRepository) }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun stopAgent() {
        // Cancelling first stops the notification updates before the lifecycle leaves Running.
        run?.cancel()
        AgentRepository.setLifecycle(AgentLifecycle.Stopping)
        // The engine winds down off the main thread; Idle then resets state and metrics.
        thread(name = "lro-agent-stop") {
            NativeBridge.nativeStop()
            AgentRepository.setLifecycle(AgentLifecycle.Idle)
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * Maps each connection state to the text shown in the ongoing notification.
     */
    private fun label(s: ConnState): Int =
        when (s) {
            ConnState.Connected -> R.string.svc_notif_connected
            ConnState.Connecting -> R.string.svc_notif_connecting
            ConnState.Disconnected -> R.string.svc_notif_disconnected
        }

    /**
     * Each copy carries a Stop action whose PendingIntent delivers ACTION_STOP back to this
     * service, so onStartCommand takes the stop path.
     */
    private fun notification(text: Int): Notification =
        NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(getString(R.string.notif_channel_name))
            .setContentText(getString(text))
            .setOngoing(true)
            .addAction(
                0,
                getString(R.string.svc_notif_stop),
                PendingIntent.getService(this, 0, stopIntent(this), PendingIntent.FLAG_IMMUTABLE),
            )
            .build()

    companion object {
        private const val ACTION_STOP = "link.lro.agent.action.STOP"
        private const val EXTRA_URL = "url"
        private const val EXTRA_MODE = "mode"
        private const val CHANNEL = "agent"
        private const val NOTIF_ID = 1
        private const val TIMEOUT_ID = 2

        // As long as the terminal waits for Connected before giving up.
        private const val CONNECT_TIMEOUT_MS = 25_000L

        fun start(context: Context, url: String, mode: String) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, AgentService::class.java).putExtra(EXTRA_URL, url).putExtra(EXTRA_MODE, mode),
            )
        }

        // If the service is not running, this creates it only to run the stop path and stopSelf.
        fun stop(context: Context) {
            context.startService(stopIntent(context))
        }

        private fun stopIntent(context: Context) = Intent(context, AgentService::class.java).setAction(ACTION_STOP)
    }
}
