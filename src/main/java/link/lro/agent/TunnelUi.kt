/*
 * Turns one tunnel JSON object from the server into an immutable UI row. Optional strings go
 * through optStr, so a missing, JSON null or blank value becomes null. Optional ints check isNull
 * first, so an absent field stays null instead of becoming 0.
 */
package link.lro.agent

import org.json.JSONObject

/** Туннель, приведённый к UI-модели. */
data class TunnelUi(
    val id: String,
    val name: String?,
    val status: String,
    val isActive: Boolean,
    val listenIp: String?,
    val listenPort: Int?,
    val clientName: String?,
    val supportName: String?,
    val supportClientId: String?,
    val useEncryption: Boolean,
    val streamCount: Int,
    val errorMessage: String?,
    val isMine: Boolean,
    val isOnMyClient: Boolean,
    val allowedSources: String?,
    val clientPskIndex: Int?,
    val supportPskIndex: Int?,
) {
    val listenAddr: String?
        get() = listenPort?.let { "${listenIp ?: "0.0.0.0"}:$it" }

    companion object {
        /**
         * id and status use optString, so missing keys give "" rather than null. Missing booleans
         * give false, and a missing streamCount gives 0.
         */
        fun parse(o: JSONObject): TunnelUi = TunnelUi(
            id = o.optString("id"),
            name = o.optStr("name"),
            status = o.optString("status"),
            isActive = o.optBoolean("is_active"),
            listenIp = o.optStr("listen_ip"),
            listenPort = if (o.isNull("listen_port")) null else o.optInt("listen_port"),
            clientName = o.optStr("client_name"),
            supportName = o.optStr("support_name"),
            supportClientId = o.optStr("support_client_id"),
            useEncryption = o.optBoolean("use_encryption"),
            streamCount = o.optInt("stream_count"),
            errorMessage = o.optStr("error_message"),
            isMine = o.optBoolean("is_mine"),
            isOnMyClient = o.optBoolean("is_on_my_client"),
            allowedSources = o.optStr("allowed_sources"),
            clientPskIndex = if (o.isNull("client_psk_index")) null else o.optInt("client_psk_index"),
            supportPskIndex = if (o.isNull("support_psk_index")) null else o.optInt("support_psk_index"),
        )
    }
}
