package link.lro.terminal

// A link shown on an onboarding page.
internal data class OnbLink(val label: Int, val url: String)
