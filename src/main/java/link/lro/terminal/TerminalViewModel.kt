package link.lro.terminal

import org.json.JSONObject

/** `{"l":[…],"cx":N,"cy":N}` → cursor position (null if not the grid shape). */
fun parseCursor(
    s: String,
): TermCursor? {
    val o = runCatching { JSONObject(s) }.getOrNull() ?: return null
    if (!o.has("l")) return null
    // Both cursor fields must exist; a grid without them yields null rather than 0,0.
    if (!o.has("cx") || !o.has("cy")) return null
    return TermCursor(o.optInt("cx", 0), o.optInt("cy", 0))
}

fun parseAppCursor(s: String): Boolean =
    runCatching { JSONObject(s).optBoolean("ak", false) }.getOrDefault(false)

fun parseMouseOn(s: String): Boolean =
    runCatching { JSONObject(s).optBoolean("mo", false) }.getOrDefault(false)

fun parseScrollback(s: String): Int =
    runCatching { JSONObject(s).optInt("sb", 0) }.getOrDefault(0)

fun isGridScreen(s: String): Boolean = runCatching { JSONObject(s).has("l") }.getOrDefault(false)

/**
 * Decode full-screen text into rows of runs. Grid format is
 * `{"l":[[{run},…], …]}` — each row a JSON array of run objects `{t,f,g,b,rv}`
 * (−1 = default color). Anything else becomes one plain run per line.
 */
fun parseScreen(s: String): List<List<TermRun>> {
    val o = runCatching { JSONObject(s) }.getOrNull()
    // Invalid JSON or JSON without "l" both take the plain-text path, so "" gives one empty row.
    if (o == null || !o.has("l")) {
        // Not the grid format: one plain run per line.
        return s.split("\n").map { line ->
            listOf(TermRun(line, -1, -1, false))
        }
    }
    // "l" that is not an array yields no rows.
    val lines = o.optJSONArray("l") ?: return emptyList()
    val out = mutableListOf<List<TermRun>>()
    for (i in 0 until lines.length()) {
        // Non-array rows are skipped, so row indices can shift relative to the source.
        val arr = lines.optJSONArray(i) ?: continue
        val row = mutableListOf<TermRun>()
        for (j in 0 until arr.length()) {
            val r = arr.optJSONObject(j) ?: continue
            row.add(
                TermRun(
                    text = r.optString("t"),
                    fg = r.optInt("f", -1),
                    bg = r.optInt("g", -1),
                    bold = r.optBoolean("b", false),
                    reverse = r.optBoolean("rv", false),
                ),
            )
        }
        out.add(row)
    }
    return out
}

fun statusScreen(text: String): List<List<TermRun>> =
    listOf(listOf(TermRun(text, -1, -1, false)))
