package link.lro.agent.ui.theme

import androidx.compose.ui.graphics.Color

// One dark palette; the names tell the roles.
val BpCanvas = Color(0xFF0E1116)
val BpPanel = Color(0xFF161B22)
val BpRaised = Color(0xFF21262D)
val BpHairline = Color(0xFF30363D)
val BpEdge = Color(0xFF545D68)
val BpInk = Color(0xFFE6EDF3)
val BpFade = Color(0xFF9BA5B0)
val BpDim = Color(0xFF7D8590)
val BpAccent = Color(0xFF58A6FF)
val BpAccentSoft = Color(0xFF1B2B40)
/**
 * Accent at alpha 0x66, about 40% opacity, so what lies beneath still shows through.
 */
val BpAccentRing = Color(0x6658A6FF)
/** Text and icons drawn on an accent or danger fill. */
val BpOverlay = Color(0xFF0D1117)
val BpSuccess = Color(0xFF3FB950)
val BpWarning = Color(0xFFD29922)
val BpWarningBg = Color(0xFF2B2111)
val BpDanger = Color(0xFFF85149)
val BpDangerBg = Color(0xFF2D1517)
