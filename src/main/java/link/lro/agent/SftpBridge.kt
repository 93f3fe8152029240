/*
 * Exposes native SFTP calls tied to a Long handle from connect, which list, pull, push, cancel,
 * home and close then take.
 */
package link.lro.agent

/**
 * JNI-мост SFTP.
 */
object SftpBridge {
    /**
     * Loads the same library as NativeBridge; System.loadLibrary ignores a repeat load by the same
     * class loader.
     */
    init {
        System.loadLibrary("lor_agent_android")
    }

    /**
     * Password, key and passphrase are nullable, so either password or key auth can be passed.
     */
    external fun nativeSftpConnect(host: String, port: Int, user: String, password: String?, keyPem: String?, passphrase: String?): Long

    /** Листинг директории. */
    external fun nativeSftpList(id: Long, path: String): String?

    /** Скачивание файла. */
    external fun nativeSftpPull(id: Long, remote: String, local: String, cb: ProgressCallback): Long

    /** Загрузка файла. */
    external fun nativeSftpPush(id: Long, local: String, remote: String, cb: ProgressCallback): Long

    /** Отмена трансфера. */
    external fun nativeSftpCancel(id: Long)

    /** Закрыть SFTP-сессию. */
    external fun nativeSftpClose(id: Long)

    /** Домашняя директория. */
    external fun nativeSftpHome(id: Long): String?

    interface ProgressCallback {
        /** done/total. */
        fun onProgress(done: Long, total: Long)
    }
}
