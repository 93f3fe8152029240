package link.lro.agent

import org.json.JSONObject

/** Статус подписки/трафика. */
data class Billing(
    val planActive: Boolean = false,
    val planName: String? = null,
    val activeUntil: String? = null,
    val trafficRemaining: Long = 0,
    /** Причина неактивности плана, показывается пользователю. */
    val inactiveReason: String? = null,
) {
    companion object {
        /** Парсит JSON в [Billing]; null при ошибке разбора или без поля planActive. */
        fun parse(json: String): Billing? = runCatching {
            val j = JSONObject(json)
            // Without this check, a JSON object lacking planActive would still parse and yield an
            // inactive plan from the defaults, so an unrelated payload is rejected instead.
            if (!j.has("planActive")) return@runCatching null
            Billing(
                planActive = j.optBoolean("planActive"),
                planName = j.optString("planName").ifBlank { null },
                activeUntil = j.optString("activeUntil").ifBlank { null },
                trafficRemaining = j.optLong("trafficRemaining"),
                inactiveReason = j.optString("inactiveReason").ifBlank { null },
            )
        }.getOrNull()
    }
}
