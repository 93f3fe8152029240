// Stand-in for the native core's terminal emulator: a small VT/xterm grid behind the screen JSON.
package link.lro.stub

import org.json.JSONObject

/**
 * Grid of [cols]×[rows] cells fed with the remote output; [toJson] gives the screen payload
 * `{"l":[[{"t","f","g","b","rv"}…]…],"cx","cy","ak","mo","sb"}` (scrollback rows first).
 */
class VtScreen(cols: Int, rows: Int) {
    private var cols = cols.coerceAtLeast(1)
    private var rows = rows.coerceAtLeast(1)
    /** DECCKM: arrows send ESC O x. */
    var appCursor = false; private set
    val mouse get() = mouseModes.isNotEmpty()
    /** Answers to queries (DSR, DA), to be written back to the remote side. */
    var onReply: (String) -> Unit = {}

    // A cell is code point | attr << 21; attr = fg+1 | (bg+1) << 9 | bold << 18 | reverse << 19.
    private val main = MutableList(this.rows) { blankLine() }
    private val alt = MutableList(this.rows) { blankLine() }
    private var lines = main
    private val scrollback = ArrayDeque<LongArray>()
    private val mouseModes = mutableSetOf<Int>()
    private var cx = 0
    private var cy = 0
    private var wrapPending = false
    private var pen = 0
    private var top = 0
    private var bot = this.rows - 1
    private var saved = Triple(0, 0, 0)

    // parser
    private var state = 0 // 0 ground, 1 ESC, 2 CSI, 3 string (OSC/DCS…), 4 string after ESC, 5 skip one char
    private val params = StringBuilder()

    fun feed(s: String) = s.codePoints().forEach { step(it) }

    fun resize(c: Int, r: Int) {
        val nc = c.coerceAtLeast(1)
        val nr = r.coerceAtLeast(1)
        for (l in listOf(main, alt)) {
            for (i in l.indices) l[i] = LongArray(nc) { if (it < l[i].size) l[i][it] else BLANK }
            while (l.size > nr) {
                // Rows above the cursor leave at the top (main screen: into scrollback), others at the bottom.
                if (l === lines && cy >= nr) { cy--; l.removeAt(0).let { if (l === main) push(it) } }
                else l.removeAt(l.size - 1)
            }
            while (l.size < nr) l.add(LongArray(nc) { BLANK })
        }
        cols = nc; rows = nr; top = 0; bot = nr - 1
        cx = cx.coerceAtMost(nc - 1); cy = cy.coerceAtMost(nr - 1); wrapPending = false
    }

    fun toJson(): String {
        val sb = StringBuilder("{\"l\":[")
        val all = if (lines === main) scrollback + main else alt
        all.forEachIndexed { n, l ->
            if (n > 0) sb.append(',')
            sb.append('[')
            var end = l.size
            while (end > 0 && l[end - 1] == BLANK) end--
            var i = 0
            while (i < end) {
                val a = (l[i] ushr 21).toInt()
                val t = StringBuilder()
                while (i < end && (l[i] ushr 21).toInt() == a) (l[i++] and 0x1FFFFF).toInt().let { if (it > 0) t.appendCodePoint(it) }
                if (sb.last() != '[') sb.append(',')
                sb.append("{\"t\":${JSONObject.quote(t.toString())},\"f\":${(a and 511) - 1},\"g\":${(a shr 9 and 511) - 1}")
                    .append(",\"b\":${a and BOLD != 0},\"rv\":${a and REV != 0}}")
            }
            sb.append(']')
        }
        val n = if (lines === main) scrollback.size else 0
        return sb.append("],\"cx\":$cx,\"cy\":$cy,\"ak\":$appCursor,\"mo\":$mouse,\"sb\":$n}").toString()
    }

    private fun blankLine() = LongArray(cols) { blank() }

    // Erased cells keep the current background (xterm's BCE).
    private fun blank() = ' '.code.toLong() or ((pen and (511 shl 9)).toLong() shl 21)

    private fun push(l: LongArray) {
        scrollback.addLast(l)
        if (scrollback.size > SCROLLBACK) scrollback.removeFirst()
    }

    private fun step(c: Int) {
        when (state) {
            0 -> if (c < 0x20 || c == 0x7f) control(c) else if (c !in 0x80..0x9f) print(c)
            1 -> esc(c)
            2 -> when {
                c == 0x1b -> state = 1
                c < 0x20 -> control(c)
                c in 0x40..0x7e -> { state = 0; csi(c.toChar()) }
                else -> params.appendCodePoint(c)
            }
            3 -> if (c == 7) state = 0 else if (c == 0x1b) state = 4
            4 -> state = if (c == '\\'.code) 0 else 3
            5 -> state = 0
        }
    }

    private fun control(c: Int) {
        if (c in 8..13) wrapPending = false
        when (c) {
            8 -> if (cx > 0) cx--
            9 -> cx = ((cx / 8 + 1) * 8).coerceAtMost(cols - 1)
            10, 11, 12 -> lineFeed()
            13 -> cx = 0
            0x18, 0x1a -> state = 0
            0x1b -> state = 1
        }
    }

    private fun print(c: Int) {
        when (Character.getType(c).toByte()) { Character.NON_SPACING_MARK, Character.ENCLOSING_MARK, Character.FORMAT -> return }
        // East Asian wide characters take two cells; the second holds code point 0
        val w = if (c in 0x1100..0x115F || c in 0x2E80..0xA4CF || c in 0xAC00..0xD7A3 || c in 0xF900..0xFAFF ||
            c in 0xFE30..0xFE4F || c in 0xFF00..0xFF60 || c in 0xFFE0..0xFFE6 || c in 0x1F300..0x1F64F ||
            c in 0x1F900..0x1F9FF || c in 0x20000..0x3FFFD) 2 else 1
        if (wrapPending || cx + w > cols) { cx = 0; lineFeed() }
        val a = pen.toLong() shl 21
        lines[cy][cx] = c.toLong() or a
        if (w == 2 && cols > 1) lines[cy][cx + 1] = a
        cx += w
        wrapPending = cx >= cols
        if (wrapPending) cx = cols - 1
    }

    private fun lineFeed() {
        if (cy == bot) scrollUp(1) else if (cy < rows - 1) cy++
    }

    private fun scrollUp(n: Int, keep: Boolean = true) = repeat(n.coerceAtMost(bot - top + 1)) {
        val l = lines.removeAt(top)
        if (keep && top == 0 && lines === main) push(l)
        lines.add(bot, blankLine())
    }

    private fun scrollDown(n: Int) = repeat(n.coerceAtMost(bot - top + 1)) {
        lines.removeAt(bot)
        lines.add(top, blankLine())
    }

    private fun esc(c: Int) {
        state = 0
        when (c.toChar()) {
            '[' -> { state = 2; params.setLength(0) }
            ']', 'P', '_', '^', 'X' -> state = 3
            '(', ')', '*', '+', '-', '.', '/', '#', '%', ' ' -> state = 5
            '7' -> save()
            '8' -> restore()
            'D' -> lineFeed()
            'E' -> { cx = 0; lineFeed() }
            'M' -> if (cy == top) scrollDown(1) else if (cy > 0) cy--
            'c' -> reset()
        }
    }

    private fun reset() {
        if (lines === alt) lines = main
        for (i in main.indices) main[i] = blankLine()
        cx = 0; cy = 0; pen = 0; top = 0; bot = rows - 1; appCursor = false; mouseModes.clear(); wrapPending = false
    }

    private fun csi(f: Char) {
        val raw = params.toString()
        params.setLength(0)
        val priv = raw.firstOrNull()?.takeIf { it in "?<=>" }
        if (raw.any { it in " !\"#$%&'()*+,-./" }) return
        val p = raw.drop(if (priv != null) 1 else 0).split(';', ':').map { it.toIntOrNull() ?: 0 }
        fun arg(i: Int, d: Int = 1) = p.getOrNull(i)?.takeIf { it != 0 } ?: d
        val n = arg(0)
        val line = lines[cy]
        if (f != 'm') wrapPending = false
        when (f) {
            'A' -> cy = (cy - n).coerceAtLeast(if (cy >= top) top else 0)
            'B', 'e' -> cy = (cy + n).coerceAtMost(if (cy <= bot) bot else rows - 1)
            'C', 'a' -> cx = (cx + n).coerceAtMost(cols - 1)
            'D' -> cx = (cx - n).coerceAtLeast(0)
            'E' -> { cy = (cy + n).coerceAtMost(rows - 1); cx = 0 }
            'F' -> { cy = (cy - n).coerceAtLeast(0); cx = 0 }
            'G', '`' -> cx = (n - 1).coerceIn(0, cols - 1)
            'd' -> cy = (n - 1).coerceIn(0, rows - 1)
            'H', 'f' -> { cy = (n - 1).coerceIn(0, rows - 1); cx = (arg(1) - 1).coerceIn(0, cols - 1) }
            'J' -> when (arg(0, 0)) {
                0 -> { erase(line, cx, cols); for (y in cy + 1 until rows) erase(lines[y], 0, cols) }
                1 -> { erase(line, 0, cx + 1); for (y in 0 until cy) erase(lines[y], 0, cols) }
                2 -> lines.forEach { erase(it, 0, cols) }
                3 -> scrollback.clear()
            }
            'K' -> when (arg(0, 0)) {
                0 -> erase(line, cx, cols)
                1 -> erase(line, 0, cx + 1)
                2 -> erase(line, 0, cols)
            }
            '@' -> { val k = n.coerceAtMost(cols - cx); line.copyInto(line, cx + k, cx, cols - k); erase(line, cx, cx + k) }
            'P' -> { val k = n.coerceAtMost(cols - cx); line.copyInto(line, cx, cx + k, cols); erase(line, cols - k, cols) }
            'X' -> erase(line, cx, (cx + n).coerceAtMost(cols))
            'L', 'M' -> if (cy in top..bot) {
                val t = top
                top = cy
                if (f == 'L') scrollDown(n) else scrollUp(n, keep = false)
                top = t; cx = 0
            }
            'S' -> if (priv == null) scrollUp(n)
            'T' -> if (priv == null) scrollDown(n)
            'r' -> if (priv == null) {
                val b = arg(1, rows).coerceAtMost(rows) - 1
                if (n - 1 < b) { top = n - 1; bot = b; cx = 0; cy = 0 }
            }
            's' -> if (priv == null) save()
            'u' -> if (priv == null) restore()
            'h', 'l' -> if (priv == '?') p.forEach { mode(it, f == 'h') }
            'm' -> if (priv == null) sgr(p)
            'n' -> if (priv == null) onReply(if (n == 6) "\u001b[${cy + 1};${cx + 1}R" else "\u001b[0n")
            'c' -> if (priv == null) onReply("\u001b[?1;2c")
        }
    }

    private fun save() { saved = Triple(cx, cy, pen) }

    private fun restore() {
        cx = saved.first.coerceAtMost(cols - 1); cy = saved.second.coerceAtMost(rows - 1); pen = saved.third; wrapPending = false
    }

    private fun erase(l: LongArray, from: Int, to: Int) = l.fill(blank(), from, to)

    private fun mode(m: Int, on: Boolean) {
        when (m) {
            1 -> appCursor = on
            1000, 1002, 1003, 1006 -> if (on) mouseModes.add(m) else mouseModes.remove(m)
            47, 1047, 1049 -> {
                if (on == (lines === alt)) return
                if (on) {
                    if (m == 1049) save()
                    lines = alt
                    for (i in alt.indices) alt[i] = blankLine()
                } else {
                    lines = main
                    if (m == 1049) restore()
                }
                top = 0; bot = rows - 1
            }
        }
    }

    private fun sgr(p: List<Int>) {
        var i = 0
        while (i < p.size) {
            when (val v = p[i]) {
                0 -> pen = 0
                1 -> pen = pen or BOLD
                22 -> pen = pen and BOLD.inv()
                7 -> pen = pen or REV
                27 -> pen = pen and REV.inv()
                in 30..37, in 90..97 -> pen = fg(if (v < 90) v - 30 else v - 82)
                39 -> pen = fg(-1)
                in 40..47, in 100..107 -> pen = bg(if (v < 100) v - 40 else v - 92)
                49 -> pen = bg(-1)
                38, 48 -> {
                    val color = when (p.getOrNull(i + 1)) {
                        5 -> p.getOrNull(i + 2).also { i += 2 }
                        // truecolor: nearest entry of the 6×6×6 cube
                        2 -> if (i + 4 < p.size) (16 + p.subList(i + 2, i + 5).fold(0) { a, c -> a * 6 + (c.coerceIn(0, 255) * 5 + 127) / 255 }).also { i += 4 } else null
                        else -> null
                    }
                    if (color != null) pen = if (v == 38) fg(color and 255) else bg(color and 255)
                    else i = p.size
                }
            }
            i++
        }
    }

    private fun fg(c: Int) = (pen and 511.inv()) or (c + 1)
    private fun bg(c: Int) = (pen and (511 shl 9).inv()) or ((c + 1) shl 9)

    private companion object {
        const val BOLD = 1 shl 18
        const val REV = 1 shl 19
        const val SCROLLBACK = 1000
        const val BLANK = ' '.code.toLong()
    }
}
