// Stand-in for the native core lor_agent_android: stubs/native/lor_agent_android.c forwards every JNI call here.
package link.lro.stub

import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import com.jcraft.jsch.SftpProgressMonitor
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import link.lro.agent.NativeBridge
import link.lro.agent.SftpBridge
import link.lro.agent.TerminalBridge
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** The members of NativeBridge, TerminalBridge and SftpBridge, same names and types. */
object NativeCore {
    private var androidId = ""
    private var filesDir = File(".")
    internal val http by lazy { OkHttpClient() }
    private var agent: AgentRun? = null
    private val ids = AtomicLong()
    private val terms = ConcurrentHashMap<Long, SshTerminal>()
    private val sftps = ConcurrentHashMap<Long, Sftp>()

    // ---- NativeBridge ----

    @JvmStatic fun nativeInit(androidId: String, filesDir: String) {
        this.androidId = androidId
        this.filesDir = File(filesDir)
    }

    /** The gateway URL from the setting `lro.gateway.url`; blank leaves the app's own fallback. */
    @JvmStatic fun nativeDefaultUrl(): String = System.getProperty("lro.gateway.url", "")

    @JvmStatic fun nativeHwId(): String = MessageDigest.getInstance("SHA-256")
        .digest("lro-hw:$androidId".toByteArray()).joinToString("") { "%02x".format(it) }.take(32)

    private fun keystore() = File(filesDir, "keystore.json")

    private fun slotIds(arr: JSONArray) = (0 until arr.length()).map { arr.getJSONObject(it).optInt("id") }

    @JvmStatic fun nativeKeystoreList(): String = keystore().takeIf { it.exists() }?.readText() ?: "[]"

    /** Stores a PSK slot under the lowest free id (from 1); -1 when there is no secret. */
    @JvmStatic @Synchronized fun nativeKeystoreAdd(name: String, secret: String): Int {
        if (secret.isEmpty()) return -1
        val arr = JSONArray(nativeKeystoreList())
        val id = generateSequence(1) { it + 1 }.first { it !in slotIds(arr) }
        keystore().writeText(arr.put(JSONObject().put("id", id).put("name", name).put("secret", secret)).toString())
        return id
    }

    @JvmStatic @Synchronized fun nativeKeystoreRemove(id: Int): Boolean {
        val arr = JSONArray(nativeKeystoreList())
        val i = slotIds(arr).indexOf(id)
        if (i < 0) return false
        arr.remove(i)
        keystore().writeText(arr.toString())
        return true
    }

    // ws→http, wss→https, same host and port
    private fun httpUrl(url: String, path: String) = url.trim().replaceFirst(Regex("^ws"), "http").toHttpUrl().resolve(path)!!

    /** Redeems the device token; writes credentials.json and returns the agent id. */
    @JvmStatic fun nativeRegister(url: String, token: String): String {
        val body = JSONObject().put("token", token).toString().toRequestBody("application/json".toMediaType())
        return http.newCall(Request.Builder().url(httpUrl(url, "/api/agents/register")).post(body).build()).execute().use { r ->
            val o = runCatching { JSONObject(r.body!!.string()) }.getOrDefault(JSONObject())
            if (!r.isSuccessful) throw RuntimeException(o.optString("message", "HTTP ${r.code}"))
            val agentId = o.getString("agent_id")
            File(filesDir, "credentials.json").writeText(JSONObject().put("agent_id", agentId).put("secret", o.getString("secret")).toString())
            agentId
        }
    }

    @JvmStatic @Synchronized fun nativeStart(url: String, mode: String, callback: NativeBridge.Callback) {
        agent?.halt()
        agent = AgentRun(httpUrl(url, "/api/agent"), mode, File(filesDir, "credentials.json"), callback).also { it.start() }
    }

    @JvmStatic @Synchronized fun nativeStop() {
        agent?.halt()
        agent = null
    }

    @JvmStatic fun nativeStatusSnapshot(): String = "{\"state\":${agent?.state ?: 0}}"

    // ---- TerminalBridge ----

    private fun sshSession(host: String, port: Int, user: String, password: String?, keyPem: String?, passphrase: String?): Session {
        val jsch = JSch()
        if (!keyPem.isNullOrBlank()) jsch.addIdentity("key", keyPem.toByteArray(), null, passphrase?.ifEmpty { null }?.toByteArray())
        return jsch.getSession(user, host, port).apply {
            // the stand-in talks to this machine's sshd
            setConfig("StrictHostKeyChecking", "no")
            setConfig("PreferredAuthentications", "publickey,password")
            if (!password.isNullOrEmpty()) setPassword(password)
            setDaemonThread(true)
            connect(15_000)
        }
    }

    /** Returns the id at once and connects in the background; 0 only when no connection is possible. */
    @JvmStatic fun nativeTermConnect(
        host: String, port: Int, user: String, password: String,
        keyPem: String, passphrase: String, cols: Int, rows: Int,
        callback: TerminalBridge.Callback,
    ): Long {
        if (host.isBlank() || user.isBlank()) return 0
        val id = ids.incrementAndGet()
        SshTerminal(cols, rows, callback, { sshSession(host, port, user, password, keyPem, passphrase) }) { terms.remove(id) }
            .also { terms[id] = it }.start()
        return id
    }

    @JvmStatic fun nativeTermWrite(id: Long, text: String) { terms[id]?.write(text) }

    @JvmStatic fun nativeTermResize(id: Long, cols: Int, rows: Int) { terms[id]?.resize(cols, rows) }

    @JvmStatic fun nativeTermClose(id: Long) { terms[id]?.close() }

    @JvmStatic fun nativeTermCloseAll() = terms.values.forEach { it.close() }

    // ---- SftpBridge ----

    private class Sftp(val session: Session, val ch: ChannelSftp) {
        @Volatile var cancel = false
    }

    private fun sftp(id: Long) = sftps[id] ?: throw IllegalStateException("no SFTP session $id")

    @JvmStatic fun nativeSftpConnect(host: String, port: Int, user: String, password: String?, keyPem: String?, passphrase: String?): Long {
        val s = sshSession(host, port, user, password, keyPem, passphrase)
        val ch = s.openChannel("sftp") as ChannelSftp
        runCatching { ch.connect() }.onFailure { s.disconnect(); throw it }
        return ids.incrementAndGet().also { sftps[it] = Sftp(s, ch) }
    }

    @JvmStatic fun nativeSftpHome(id: Long): String = sftp(id).run { synchronized(this) { ch.home } }

    /** `[{"name","dir","size"}]` without "." and "..", folders first, then by name. */
    @JvmStatic fun nativeSftpList(id: Long, path: String): String {
        val entries = sftp(id).run { synchronized(this) { ch.ls(path) } }
            .filter { it.filename != "." && it.filename != ".." }
            .sortedWith(compareBy({ !it.attrs.isDir }, { it.filename }))
        return JSONArray(entries.map { JSONObject().put("name", it.filename).put("dir", it.attrs.isDir).put("size", it.attrs.size) }).toString()
    }

    @JvmStatic fun nativeSftpPull(id: Long, remote: String, local: String, cb: SftpBridge.ProgressCallback): Long =
        transfer(id, cb) { ch, m -> ch.get(remote, local, m) }

    @JvmStatic fun nativeSftpPush(id: Long, local: String, remote: String, cb: SftpBridge.ProgressCallback): Long =
        transfer(id, cb) { ch, m -> ch.put(local, remote, m, ChannelSftp.OVERWRITE) }

    // Streams through JSch, reporting each chunk; a cancel stops it at the next chunk. Returns the bytes moved, -1 when cancelled.
    private fun transfer(id: Long, cb: SftpBridge.ProgressCallback, run: (ChannelSftp, SftpProgressMonitor) -> Unit): Long {
        val s = sftp(id)
        synchronized(s) {
            s.cancel = false
            var total = 0L
            var done = 0L
            run(s.ch, object : SftpProgressMonitor {
                override fun init(op: Int, src: String?, dest: String?, max: Long) { total = max }
                override fun count(count: Long): Boolean {
                    done += count
                    cb.onProgress(done, total)
                    return !s.cancel
                }
                override fun end() {}
            })
            return if (s.cancel) -1 else done
        }
    }

    @JvmStatic fun nativeSftpCancel(id: Long) { sftps[id]?.cancel = true }

    @JvmStatic fun nativeSftpClose(id: Long) {
        sftps.remove(id)?.run { ch.disconnect(); session.disconnect() }
    }
}
