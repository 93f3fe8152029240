package link.lro.agent

import org.json.JSONObject

/** Строковое поле JSON; отсутствующее, null или пустое значение — null. */
internal fun JSONObject.optStr(key: String): String? {
    // Guards JSON null, which optString would turn into the text "null".
    if (isNull(key)) return null
    val s = optString(key)
    return s.ifBlank { null }
}
