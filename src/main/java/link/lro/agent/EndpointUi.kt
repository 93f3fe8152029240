/*
 * Holds one endpoint parsed from a JSON object and builds the text the UI shows for it.
 */
package link.lro.agent

import org.json.JSONObject

/** Направление (endpoint) для отображения в UI. */
data class EndpointUi(
    val id: String,
    val targetIp: String,
    val targetPort: Int,
    val description: String?,
    val clientName: String?,
    val pskIndex: Int?,
    val isActive: Boolean,
) {
    /** Человекочитаемая подпись: описание или target, + клиент если есть. */
    val label: String
        get() {
            // A null or blank description falls back to target and port, e.g. port 443 gives
            // "<ip>:443".
            val head = if (!description.isNullOrBlank()) description else "$targetIp:$targetPort"
            // Only null skips the client suffix, so an empty clientName still appends " · ".
            return if (clientName == null) head else "$head · $clientName"
        }

    companion object {
        /**
         * A missing or JSON-null psk_index gives null, an absent is_active counts as true, and an
         * absent id or target_ip becomes an empty string.
         */
        fun parse(o: JSONObject): EndpointUi = EndpointUi(
            id = o.optString("id"),
            targetIp = o.optString("target_ip"),
            targetPort = o.optInt("target_port"),
            description = o.optStr("description"),
            clientName = o.optStr("client_name"),
            pskIndex = if (o.isNull("psk_index")) null else o.optInt("psk_index"),
            isActive = o.optBoolean("is_active", true),
        )
    }
}
