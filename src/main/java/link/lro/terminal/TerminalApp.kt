/*
 * Sets up app-wide services once per process: crash reporting, the native layer, the profile and
 * token stores, and the management and tunnel components bound to the application context. It then
 * resumes tunnel management by reading an agent id from credentials.json in filesDir and choosing
 * a server URL, and passes both to TunnelsRepository.configureAndResume.
 */
package link.lro.terminal

import android.app.Application
import android.provider.Settings
import java.io.File
import link.lro.agent.AgentViewModel
import link.lro.agent.CrashReporting
import link.lro.agent.ManagementClient
import link.lro.agent.NativeBridge
import link.lro.agent.TokenStore
import link.lro.agent.TunnelsRepository
import org.json.JSONObject

class TerminalApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Crash reporting setup: DSN, release `applicationId@versionName+versionCode`, environment.
        CrashReporting.init(
            this,
            BuildConfig.SENTRY_DSN,
            "${BuildConfig.APPLICATION_ID}@${BuildConfig.VERSION_NAME}+${BuildConfig.VERSION_CODE}",
            BuildConfig.SENTRY_ENVIRONMENT,
            BuildConfig.DEBUG,
        )
        // A null ANDROID_ID is passed as an empty string.
        NativeBridge.nativeInit(
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "",
            filesDir.absolutePath,
        )
        ProfileStore.init(this)
        TokenStore.init(this)
        ManagementClient.setAppContext(applicationContext)
        TunnelsRepository.appContext = applicationContext
        // Resume tunnel management from persisted credentials, if present.
        val existingAgentId = runCatching {
            val credsFile = File(filesDir, "credentials.json")
            if (credsFile.exists()) {
                // optString yields an empty string for a missing key, so blank ids become null,
                // and runCatching turns read or JSON errors into null too.
                JSONObject(credsFile.readText()).optString("agent_id").takeIf { it.isNotBlank() }
            } else {
                null
            }
        }.getOrNull()
        // A failing or blank native default URL falls back to AgentViewModel.DEFAULT_URL.
        val useUrl = runCatching { NativeBridge.nativeDefaultUrl() }.getOrNull()?.takeIf { it.isNotBlank() } ?: AgentViewModel.DEFAULT_URL
        TunnelsRepository.configureAndResume(useUrl, existingAgentId)
    }
}
