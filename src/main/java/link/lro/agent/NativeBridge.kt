/*
 * Declares the JNI entry points of the native agent core, plus the callback through which the core
 * pushes connection state, metrics, billing JSON, auth rejection and the resolved mode after
 * nativeStart.
 */
package link.lro.agent

/**
 * JNI-мост к нативному ядру (библиотека lor_agent_android).
 */
object NativeBridge {
    /**
     * The library is loaded when the object is first touched, so it is in place before any
     * external call here runs.
     */
    init {
        System.loadLibrary("lor_agent_android")
    }

    interface Callback {
        fun onStateChanged(state: Int)

        fun onMetrics(bytesIn: Long, bytesOut: Long, activeStreams: Int, uptimeSecs: Long)

        fun onBilling(json: String)

        fun onAuthRejected()

        fun onResolvedMode(mode: String)
    }

    external fun nativeInit(androidId: String, filesDir: String)

    /** Старт подключения в выбранном режиме; события приходят в [Callback]. */
    external fun nativeStart(url: String, mode: String, callback: Callback)

    external fun nativeStop()

    /** Снимок текущего статуса ядра. */
    external fun nativeStatusSnapshot(): String

    external fun nativeKeystoreList(): String

    external fun nativeKeystoreAdd(name: String, secret: String): Int

    external fun nativeKeystoreRemove(id: Int): Boolean

    external fun nativeRegister(url: String, token: String): String

    external fun nativeDefaultUrl(): String

    external fun nativeHwId(): String
}
