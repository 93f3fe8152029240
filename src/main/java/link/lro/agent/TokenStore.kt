/*
 * Keeps the user's JWT, its expiry in epoch seconds, and the login and password in one encrypted
 * preferences file whose key is held in Android Keystore. init must run first: until then prefs is
 * null, so every save and clear silently does nothing and reads return null, 0 or false. isValid
 * is built on token() and exp(), and hasCreds on username() and password().
 */
package link.lro.agent

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Зашифрованное хранилище токена и логина (EncryptedSharedPreferences,
 * ключ в Android Keystore).
 */
object TokenStore {
    private const val FILE = "lro_user_session"
    private const val KEY_TOKEN = "jwt"
    private const val KEY_EXP = "exp"

    @Volatile private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        // Double-checked locking on the @Volatile prefs field, so concurrent first callers build
        // the encrypted file only once.
        if (prefs != null) return
        synchronized(this) {
            if (prefs == null) {
                val key = MasterKey.Builder(context.applicationContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                prefs = EncryptedSharedPreferences.create(
                    context.applicationContext,
                    FILE,
                    key,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
            }
        }
    }

    fun save(jwt: String, exp: Long) {
        // Token and expiry go in one edit, and apply writes them asynchronously.
        prefs?.edit()?.putString(KEY_TOKEN, jwt)?.putLong(KEY_EXP, exp)?.apply()
    }

    fun token(): String? = prefs?.getString(KEY_TOKEN, null)

    fun exp(): Long = prefs?.getLong(KEY_EXP, 0L) ?: 0L

    /** Токен есть и ещё не протух (с запасом 60 с до `exp`). */
    fun isValid(): Boolean {
        val t = token() ?: return false
        if (t.isBlank()) return false
        val e = exp()
        // A missing expiry reads as 0, so a token saved without one never expires here.
        if (e <= 0L) return true // exp неизвестен — считаем токен действительным.
        // Example: with exp 1000 the check passes at 939 s and fails from 940 s on, so the token
        // counts as expired 60 s early.
        return System.currentTimeMillis() / 1000 < e - 60
    }

    // Логин/пароль — в том же зашифрованном файле.

    fun saveCreds(username: String, password: String) {
        prefs?.edit()?.putString(KEY_USER, username)?.putString(KEY_PASS, password)?.apply()
    }

    /**
     * A blank stored value reads as null, so hasCreds is false for it.
     */
    fun username(): String? = prefs?.getString(KEY_USER, null)?.takeIf { it.isNotBlank() }

    fun password(): String? = prefs?.getString(KEY_PASS, null)?.takeIf { it.isNotBlank() }

    fun hasCreds(): Boolean = username() != null && password() != null

    /** Сброс токена и логина. */
    fun clear() {
        // Wipes the whole file, so the token and the login go together.
        prefs?.edit()?.clear()?.apply()
    }

    private const val KEY_USER = "username"
    private const val KEY_PASS = "password"
}
