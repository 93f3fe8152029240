// Stand-in for the native core's terminal session: a JSch shell channel feeding a VtScreen.
package link.lro.stub

import com.jcraft.jsch.ChannelShell
import com.jcraft.jsch.Session
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import link.lro.agent.TerminalBridge

/** Connects on its own thread; reports screens to [cb], then onClosed once, after [onEnd]. */
internal class SshTerminal(
    private var cols: Int,
    private var rows: Int,
    private val cb: TerminalBridge.Callback,
    private val open: () -> Session,
    private val onEnd: () -> Unit,
) : Thread("ssh-terminal") {
    private val vt = VtScreen(cols, rows)
    @Volatile private var session: Session? = null
    @Volatile private var channel: ChannelShell? = null
    @Volatile private var out: OutputStream? = null
    @Volatile private var closed = false

    init { isDaemon = true }

    override fun run() {
        try {
            val input = try {
                connect()
            } catch (e: Exception) {
                val m = e.message.orEmpty()
                // JSch says "Auth fail", "Auth cancel" or "USERAUTH fail" when the login is refused.
                if (!closed) cb.onScreen((if (m.contains("auth", true)) "authentication failed: " else "connect failed: ") + m)
                return
            }
            pump(input)
        } catch (_: IOException) {
        } finally {
            close()
            onEnd()
            cb.onClosed()
        }
    }

    private fun connect(): InputStream {
        val s = open().also { session = it }
        val ch = (s.openChannel("shell") as ChannelShell).also { channel = it }
        synchronized(vt) { ch.setPtyType("xterm-256color", cols, rows, 0, 0) }
        ch.setEnv("LANG", "C.UTF-8") // the screen decodes UTF-8; sshd passes it with AcceptEnv LANG
        val input = ch.inputStream
        ch.connect()
        if (closed) throw IOException("closed")
        out = ch.outputStream
        vt.onReply = ::write
        return input
    }

    // Output bytes → UTF-8 (a sequence split between reads waits for its rest) → grid → screen.
    private fun pump(input: InputStream) {
        val dec = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE)
        val bytes = ByteBuffer.allocate(8192)
        val chars = CharBuffer.allocate(8192)
        while (true) {
            val n = input.read(bytes.array(), bytes.position(), bytes.remaining())
            if (n < 0) return
            bytes.position(bytes.position() + n).flip()
            dec.decode(bytes, chars, false)
            bytes.compact()
            val screen = synchronized(vt) {
                vt.feed(chars.flip().toString())
                chars.clear()
                // one screen per batch: more output already waiting is fed first
                if (input.available() == 0) vt.toJson() else null
            }
            screen?.let(cb::onScreen)
        }
    }

    fun write(text: String) {
        val o = out ?: return
        runCatching { synchronized(o) { o.write(text.toByteArray()); o.flush() } }
    }

    fun resize(c: Int, r: Int) {
        val screen = synchronized(vt) {
            cols = c
            rows = r
            vt.resize(c, r)
            vt.toJson()
        }
        if (out == null) return
        runCatching { channel?.setPtySize(c, r, 0, 0) }
        cb.onScreen(screen)
    }

    fun close() {
        closed = true
        channel?.disconnect()
        session?.disconnect()
    }
}
