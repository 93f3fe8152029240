package link.lro.agent.ui

import link.lro.core.R

data class Diagnostic(
    val code: String,
    val title: Int,
    val what: Int = R.string.diag_generic_what,
    val impact: Int = R.string.diag_generic_impact,
    val fix: Int = R.string.diag_generic_fix,
)
