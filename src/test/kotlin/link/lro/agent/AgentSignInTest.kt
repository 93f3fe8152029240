/*
 * Drives sign-in with the demo account. A wrong password must show the invalid-credentials error,
 * and the right one must lead to registration. Registering must write credentials.json with an
 * agent_id matching the repository's device agent id. Signing out must leave no token and no
 * stored credentials.
 */
package link.lro.agent

import java.io.File
import link.lro.core.R
import link.lro.host.LroTestRunner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(LroTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class AgentSignInTest {
    @get:Rule
    val rule = appRule()

    /** Job 13: settings → LRO agent → sign in (wrong, then right password) → register this device → tabs; sign out. */
    @Test
    fun signInRegisterAndSignOut() {
        rule.openAgent()
        rule.type("tun_user", "demo")
        rule.type("tun_password", "not-it")
        rule.tap(R.string.tun_sign_in)
        // The wrong password keeps the form open, so the same fields are typed into again.
        rule.await(R.string.err_invalid_credentials)
        rule.type("tun_password", "demo-pass")
        rule.tap(R.string.tun_sign_in)
        rule.await(R.string.ar_register_this_device_btn)
        rule.tap(R.string.ar_register_this_device_btn)
        rule.await(R.string.sc_start_agent)
        // Read from the activity's files directory, where registration stores the device's
        // credentials.
        val creds = JSONObject(File(rule.activity.filesDir, "credentials.json").readText())
        assertEquals(TunnelsRepository.deviceAgentId, creds.getString("agent_id"))
        assertEquals("demo", TokenStore.username())

        rule.tap(R.string.ar_tab_tunnels)
        rule.tap(R.string.tun_sign_out)
        rule.await(R.string.tun_manage_tunnels)
        assertNull(TokenStore.token())
        assertFalse(TokenStore.hasCreds())
    }
}
