/*
 * Opens an SFTP session for a profile and looks up its home folder; a throwing connect becomes a
 * failed Result.
 */
package link.lro.terminal

import link.lro.agent.SftpBridge

/** Open an SFTP session; returns the session id and home. */
internal suspend fun connectSftp(profile: Profile): Result<Pair<Long, String>> = runCatching {
    // Key and passphrase are sent only for KEY auth, otherwise empty strings.
    val id =
        SftpBridge.nativeSftpConnect(
            profile.host,
            profile.port,
            profile.user,
            profile.password ?: "",
            if (profile.authType == AuthType.KEY) profile.privateKey ?: "" else "",
            if (profile.authType == AuthType.KEY) profile.passphrase ?: "" else "",
        )
    // A failed, null or blank home falls back to "/".
    val home = runCatching { SftpBridge.nativeSftpHome(id) }.getOrDefault("/").orEmpty().ifBlank { "/" }
    id to home
}
