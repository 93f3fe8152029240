package link.lro.terminal

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import link.lro.agent.optStr
import org.json.JSONArray
import org.json.JSONObject

/**
 * Profiles (secrets included) in device-bound EncryptedSharedPreferences, lost on reinstall. While
 * backup is on, every change also rewrites [BLOB] (backup passphrase), which backup_rules keeps.
 */
object ProfileStore {
    private const val FILE = "lro_profiles"
    private const val KEY_PROFILES = "profiles"
    private const val KEY_BACKUP_PASS = "backup_pass"
    private const val BLOB = "profiles.backup"
    /**
     * Format tag written as the first bytes of every export and backup blob.
     */
    private val MAGIC = "LROP1".toByteArray()

    /**
     * Both are lateinit, so any call before init throws.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var blob: File

    // Rebuilt on every call, so a new Application (each Robolectric test) gets its own files.
    @Synchronized
    fun init(context: Context) {
        val app = context.applicationContext
        val key = MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        prefs = EncryptedSharedPreferences.create(
            app,
            FILE,
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
        blob = File(app.filesDir, BLOB)
    }

    /**
     * Nothing stored yet reads as an empty list.
     */
    fun list(): List<Profile> = decode(prefs.getString(KEY_PROFILES, null) ?: "[]")

    fun hasAny(): Boolean = list().isNotEmpty()

    /** Insert, or replace the profile with the same id. */
    @Synchronized
    fun save(p: Profile) = write(merge(listOf(p)))

    /**
     * An unknown id rewrites the unchanged list, and the blob too if backup is on.
     */
    @Synchronized
    fun delete(id: String) = write(list().filter { it.id != id })

    fun backupEnabled(): Boolean = backupPass() != null

    /** Turns the backup on, or changes its passphrase; the blob is rewritten at once. */
    @Synchronized
    fun setBackupPassphrase(pass: String) {
        // commit() is synchronous, so the passphrase is stored before write reads it back.
        prefs.edit().putString(KEY_BACKUP_PASS, pass).commit()
        write(list())
    }

    @Synchronized
    fun disableBackup() {
        prefs.edit().remove(KEY_BACKUP_PASS).commit()
        blob.delete()
    }

    fun hasBackupBlob(): Boolean = blob.exists()

    /** A blob left from an earlier install: backup off and no profiles yet. */
    fun restorePending(): Boolean = !backupEnabled() && !hasAny() && hasBackupBlob()

    /** Brings the blob's profiles back and the backup on; a wrong passphrase throws. */
    @Synchronized
    fun restoreFromBlob(pass: String): Int {
        // Decryption runs before anything is stored, so a wrong passphrase or a corrupt blob
        // throws and changes nothing.
        val restored = decode(decrypt(blob.readBytes(), pass))
        prefs.edit().putString(KEY_BACKUP_PASS, pass).commit()
        write(merge(restored))
        return restored.size
    }

    fun exportBytes(pass: String): ByteArray = encrypt(encode(list()), pass)

    /**
     * Throws when backup is off, because there is then no stored passphrase.
     */
    fun exportBytesWithBackupPass(): ByteArray = exportBytes(backupPass()!!)

    /** Adds or replaces by id; a wrong passphrase or foreign bytes throw. */
    @Synchronized
    fun importBytes(bytes: ByteArray, pass: String): Int {
        val imported = decode(decrypt(bytes, pass))
        write(merge(imported))
        return imported.size
    }

    private fun backupPass(): String? = prefs.getString(KEY_BACKUP_PASS, null)

    /**
     * Existing profiles keep their order and the added ones go last, so a replaced profile moves
     * to the end. Duplicate ids within add are all kept.
     */
    private fun merge(add: List<Profile>): List<Profile> {
        val ids = add.map { it.id }.toSet()
        return list().filter { it.id !in ids } + add
    }

    /**
     * Prefs are written first, then the blob from the same JSON. With backup off, an existing blob
     * is left untouched.
     */
    private fun write(profiles: List<Profile>) {
        val json = encode(profiles)
        prefs.edit().putString(KEY_PROFILES, json).commit()
        backupPass()?.let { blob.writeBytes(encrypt(json, it)) }
    }

    private fun encode(profiles: List<Profile>): String = JSONArray(
        profiles.map {
            // put drops null values, so absent secrets stay absent.
            JSONObject().put("id", it.id).put("name", it.name).put("host", it.host).put("port", it.port)
                .put("user", it.user).put("auth", it.authType.name).put("password", it.password)
                .put("key", it.privateKey).put("passphrase", it.passphrase)
        },
    ).toString()

    /**
     * A missing required field or an unknown auth name throws, so one bad entry fails the whole
     * list.
     */
    private fun decode(json: String): List<Profile> {
        val a = JSONArray(json)
        return List(a.length()) { i ->
            val o = a.getJSONObject(i)
            Profile(
                o.getString("id"), o.getString("name"), o.getString("host"), o.getInt("port"), o.getString("user"),
                AuthType.valueOf(o.getString("auth")), o.optStr("password"), o.optStr("key"), o.optStr("passphrase"),
            )
        }
    }

    // Blob: MAGIC + salt(16) + iv(12) + AES-256-GCM ciphertext, key from PBKDF2-HMAC-SHA256.
    private fun cipher(mode: Int, pass: String, salt: ByteArray, iv: ByteArray): Cipher {
        // 20,000 iterations produce a 256-bit key. A new key is derived for every salt, so each
        // encrypt and decrypt pays this cost.
        val spec = PBEKeySpec(pass.toCharArray(), salt, 20_000, 256)
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv)) }
    }

    private fun encrypt(plain: String, pass: String): ByteArray {
        // A fresh salt and IV on every encrypt means equal data never gives equal bytes, and no IV
        // is reused under one key.
        val salt = ByteArray(16).also(SecureRandom()::nextBytes)
        val iv = ByteArray(12).also(SecureRandom()::nextBytes)
        return MAGIC + salt + iv + cipher(Cipher.ENCRYPT_MODE, pass, salt, iv).doFinal(plain.toByteArray())
    }

    private fun decrypt(bytes: ByteArray, pass: String): String {
        val m = MAGIC.size
        // 28 is the 16-byte salt plus the 12-byte IV, and at least one byte must follow them. A
        // wrong passphrase passes this check, but the GCM tag check in doFinal then throws.
        require(bytes.size > m + 28 && bytes.copyOf(m).contentEquals(MAGIC)) { "not a profile backup" }
        val c = cipher(Cipher.DECRYPT_MODE, pass, bytes.copyOfRange(m, m + 16), bytes.copyOfRange(m + 16, m + 28))
        return String(c.doFinal(bytes, m + 28, bytes.size - m - 28))
    }
}
