package link.lro.agent

/** Телеметрия ядра. */
data class Metrics(
    val bytesIn: Long = 0,
    val bytesOut: Long = 0,
    val activeStreams: Int = 0,
    val uptimeSecs: Long = 0,
)
