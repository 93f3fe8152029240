/*
 * Pairs a diagnostic code with string resource IDs that describe it.
 */
package link.lro.agent.ui

import link.lro.core.R

/**
 * Explanation fields left unset fall back to generic strings.
 */
data class Diagnostic(
    val code: String,
    val titleRes: Int,
    val whatHappenedRes: Int = R.string.diag_generic_what,
    val impactRes: Int = R.string.diag_generic_impact,
    val fixRes: Int = R.string.diag_generic_fix,
)
