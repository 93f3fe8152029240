package link.lro.agent.ui

/**
 * Visual severity of a banner.
 */
enum class BannerKind { Danger, Warning, Info }
