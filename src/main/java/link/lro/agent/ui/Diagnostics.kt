/*
 * Turns a raw diagnostic code into a Diagnostic that holds the code and string resource IDs for a
 * title. For some codes it also holds resources for what happened, the impact and a fix. The input
 * is normalized once, then matched in a single when expression against exact lowercase literals
 * and the two constants. Every path returns a Diagnostic, and unrecognized, null or blank codes
 * get the unknown title. Entries that pass only titleRes use Diagnostic's default values for the
 * other resource fields.
 */
package link.lro.agent.ui

import link.lro.core.R

/**
 * The when below matches this value as an exact string after normalization, so it must stay
 * lowercase with no surrounding spaces or its branch can never be reached.
 */
const val CODE_SUBSCRIPTION_INACTIVE = "subscription_inactive"
const val CODE_CREDENTIALS_REJECTED = "credentials_rejected"

/**
 * Map a diagnostic code (trimmed, case-insensitive) to a structured
 * [Diagnostic]. Unknown codes fall back to the generic unknown entry.
 */
fun diagnosticFor(code: String?): Diagnostic {
    // Null becomes the empty string, which no branch matches, so it falls to the unknown entry;
    // for example " Peer_Offline " becomes "peer_offline". Kotlin's lowercase() ignores the device
    // locale, so matching does not change with the user's language.
    val norm = code?.trim()?.lowercase().orEmpty()
    // Every result stores the normalized value, not the raw input, as code, so even the unknown
    // entry records what was received, minus whitespace and case.
    return when (norm) {
        // Supplies only a title, using a resource outside the diag_ set; the explanation fields
        // stay at their defaults.
        CODE_SUBSCRIPTION_INACTIVE -> Diagnostic(
            code = norm,
            titleRes = R.string.sc_no_active_subscription,
        )
        "never_subscribed", "no_subscription" -> Diagnostic(
            code = norm,
            titleRes = R.string.diag_never_subscribed_title,
            whatHappenedRes = R.string.diag_never_subscribed_what,
            impactRes = R.string.diag_never_subscribed_impact,
            fixRes = R.string.diag_never_subscribed_fix,
        )
        "replaced" -> Diagnostic(
            code = norm,
            titleRes = R.string.diag_replaced_title,
        )
        "migrate" -> Diagnostic(
            code = norm,
            titleRes = R.string.diag_migrate_title,
        )
        "tunnel_deleted" -> Diagnostic(
            code = norm,
            titleRes = R.string.diag_tunnel_deleted_title,
            whatHappenedRes = R.string.diag_tunnel_deleted_what,
            impactRes = R.string.diag_tunnel_deleted_impact,
            fixRes = R.string.diag_tunnel_deleted_fix,
        )
        "tunnel_suspended" -> Diagnostic(
            code = norm,
            titleRes = R.string.diag_tunnel_suspended_title,
            whatHappenedRes = R.string.diag_tunnel_suspended_what,
            impactRes = R.string.diag_tunnel_suspended_impact,
            fixRes = R.string.diag_tunnel_suspended_fix,
        )
        "resource_limit" -> Diagnostic(
            code = norm,
            titleRes = R.string.diag_resource_limit_title,
            whatHappenedRes = R.string.diag_resource_limit_what,
            impactRes = R.string.diag_resource_limit_impact,
            fixRes = R.string.diag_resource_limit_fix,
        )
        // Like the other four-part entries, this one fills title, what happened, impact and fix;
        // adding a code of this kind means adding four matching strings to the core module's
        // resources.
        CODE_CREDENTIALS_REJECTED -> Diagnostic(
            code = norm,
            titleRes = R.string.diag_credentials_rejected_title,
            whatHappenedRes = R.string.diag_credentials_rejected_what,
            impactRes = R.string.diag_credentials_rejected_impact,
            fixRes = R.string.diag_credentials_rejected_fix,
        )
        "plan_expired" -> Diagnostic(
            code = norm,
            titleRes = R.string.diag_plan_expired_title,
            whatHappenedRes = R.string.diag_plan_expired_what,
            impactRes = R.string.diag_plan_expired_impact,
            fixRes = R.string.diag_plan_expired_fix,
        )
        "traffic_exhausted" -> Diagnostic(
            code = norm,
            titleRes = R.string.diag_traffic_exhausted_title,
            whatHappenedRes = R.string.diag_traffic_exhausted_what,
            impactRes = R.string.diag_traffic_exhausted_impact,
            fixRes = R.string.diag_traffic_exhausted_fix,
        )
        "peer_offline" -> Diagnostic(
            code = norm,
            titleRes = R.string.diag_peer_offline_title,
            whatHappenedRes = R.string.diag_peer_offline_what,
            impactRes = R.string.diag_peer_offline_impact,
            fixRes = R.string.diag_peer_offline_fix,
        )
        "bind_failed" -> Diagnostic(
            code = norm,
            titleRes = R.string.diag_bind_failed_title,
            whatHappenedRes = R.string.diag_bind_failed_what,
            impactRes = R.string.diag_bind_failed_impact,
            fixRes = R.string.diag_bind_failed_fix,
        )
        "bad_payload" -> Diagnostic(
            code = norm,
            titleRes = R.string.diag_bad_payload_title,
        )
        "no_route" -> Diagnostic(
            code = norm,
            titleRes = R.string.diag_no_route_title,
        )
        "no_tunnel" -> Diagnostic(
            code = norm,
            titleRes = R.string.diag_no_tunnel_title,
        )
        "e2e_psk_not_found" -> Diagnostic(
            code = norm,
            titleRes = R.string.diag_e2e_psk_not_found_title,
            whatHappenedRes = R.string.diag_e2e_psk_not_found_what,
            impactRes = R.string.diag_e2e_psk_not_found_impact,
            fixRes = R.string.diag_e2e_psk_not_found_fix,
        )
        "e2e_psk_mismatch" -> Diagnostic(
            code = norm,
            titleRes = R.string.diag_e2e_psk_mismatch_title,
            whatHappenedRes = R.string.diag_e2e_psk_mismatch_what,
            impactRes = R.string.diag_e2e_psk_mismatch_impact,
            fixRes = R.string.diag_e2e_psk_mismatch_fix,
        )
        "e2e_failed" -> Diagnostic(
            code = norm,
            titleRes = R.string.diag_e2e_failed_title,
        )
        "admin_disabled" -> Diagnostic(
            code = norm,
            titleRes = R.string.diag_admin_disabled_title,
        )
        "agent_deleted" -> Diagnostic(
            code = norm,
            titleRes = R.string.diag_agent_deleted_title,
        )
        "normal" -> Diagnostic(
            code = norm,
            titleRes = R.string.diag_normal_title,
        )
        else -> Diagnostic(
            code = norm,
            titleRes = R.string.diag_unknown_title,
        )
    }
}
