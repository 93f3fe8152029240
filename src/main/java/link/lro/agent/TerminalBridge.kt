package link.lro.agent

/**
 * JNI-мост к нативной SSH-сессии терминала.
 */
object TerminalBridge {
    /**
     * Loads the native library once, when the object is first touched; every external call below
     * needs it, and a missing library fails here.
     */
    init { System.loadLibrary("lor_agent_android") }

    /** Получатель событий SSH-сессии. */
    interface Callback {
        /** Новый «снимок экрана». */
        fun onScreen(screen: String)
        /**
         * Sent when the native session ends; after this the session id should not be reused.
         */
        fun onClosed()
    }

    /** Открыть сессию; вернуть её id. */
    external fun nativeTermConnect(
        host: String, port: Int, user: String, password: String,
        keyPem: String, passphrase: String, cols: Int, rows: Int,
        callback: Callback
    ): Long

    /** Отправить текст (с клавиатуры) в сессию. */
    external fun nativeTermWrite(id: Long, text: String)

    /** Сменить размер терминала. */
    external fun nativeTermResize(id: Long, cols: Int, rows: Int)

    /** Закрыть сессию. */
    external fun nativeTermClose(id: Long)

    /** Закрыть все сессии. */
    external fun nativeTermCloseAll()
}
