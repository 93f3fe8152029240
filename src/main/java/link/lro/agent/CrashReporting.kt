package link.lro.agent

import android.content.Context
import io.sentry.android.core.SentryAndroid

/**
 * Краш-репортинг в Sentry. При пустом DSN репортинг выключен.
 */
object CrashReporting {
    fun init(context: Context, dsn: String, release: String, environment: String, debug: Boolean = false) {
        // An empty or whitespace-only DSN leaves Sentry uninitialized, so builds without a DSN
        // start normally with reporting off.
        if (dsn.isBlank()) return // DSN не задан — репортинг выкл, не падаем
        SentryAndroid.init(context) { options ->
            options.dsn = dsn
            options.release = release
            options.environment = environment
            options.isSendDefaultPii = false // не шлём персональные данные
            // A rate of zero sends no performance traces, only error events.
            options.tracesSampleRate = 0.0 // только ошибки, без трейсов
            options.isEnableNdk = true // ловить и нативные краши
            options.isDebug = debug
        }
    }
}
