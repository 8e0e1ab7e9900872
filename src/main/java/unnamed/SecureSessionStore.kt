/*
 * Keeps one backing object chosen by the constructor and exposes different operations over it,
 * each of which casts that object to the type it needs. A string list holds alternating header
 * names and values that can be trimmed, removed by name and turned into OkHttp headers. Shared
 * preferences hold AES-GCM encrypted auth tokens, which are decrypted with a key from the Android
 * keystore and guarded by a failure counter. The class also acts as an emoji metadata loader, a
 * profile-installer diagnostics callback and a reader for DSO manifests.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import androidx.emoji2.text.EmojiCompat.MetadataRepoLoader as MetadataLoader
import androidx.emoji2.text.EmojiCompat.MetadataRepoLoaderCallback as LoadCallback
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.profileinstaller.ProfileInstaller.DiagnosticsCallback as InstallDiagnostics
import com.facebook.soloader.UnpackingSoSource.Dso as DsoEntry
import okhttp3.Headers.Companion.headersOf
import unnamed.UiTask as LoaderTask
import java.io.RandomAccessFile
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory as WorkerThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * This alias lets the class implement Iterable, and iterator() casts the target to a List.
 */
typealias EntryIterable = Iterable<Any?>

// Wraps a single backing object whose type depends on the constructor that was used.
class SecureSessionStore(@JvmField val target: Any?) : MetadataLoader, InstallDiagnostics, EntryIterable {

    // Kind 5 gives a 20-slot string list for the header methods, kind 8 gives an insertion-ordered
    // set, and any other value gives an OkHttp connection pool.
    constructor(kind: Int) : this(
        when (kind) {
            5 -> ArrayList<String>(20)
            8 -> LinkedHashSet<Any?>()
            else -> okhttp3.ConnectionPool()
        }
    )

    // Kind 3 stores the application context; any other kind stores the private preferences that
    // loadTokens and isRefreshDue read.
    constructor(context: Context, kind: Int) : this(
        when (kind) {
            3 -> context.applicationContext
            else -> context.getSharedPreferences("elveren_secure_session", Context.MODE_PRIVATE)
        }
    )

    // With zero core threads and a SynchronousQueue, each task goes straight to an idle thread or
    // a new one, and idle threads end after 60 seconds.
    constructor(threadFactory: WorkerThreadFactory) : this(
        ThreadPoolExecutor(0, Int.MAX_VALUE, 60L, TimeUnit.SECONDS, SynchronousQueue<Runnable>(), threadFactory)
    )

    override fun load(callback: LoadCallback) {
        val threadFactory = PriorityThreadFactory("EmojiCompatInitializer")
        // There is at most one worker thread, and queued tasks run one at a time in order.
        val executor = ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS, LinkedBlockingDeque<Runnable>(), threadFactory)
        // Core timeout lets that single thread end after 15 idle seconds.
        executor.allowCoreThreadTimeOut(true)
        executor.execute(LoaderTask(this, callback, executor, 0))
    }

    // Stores the name followed by the trimmed value.
    fun addTrimmed(name: String, value: String) {
        // Works only when the store was built with kind 5; other targets throw ClassCastException.
        @Suppress("UNCHECKED_CAST")
        val list = target as ArrayList<String>
        list.add(name)
        list.add(value.trim())
    }

    override fun onDiagnosticReceived(code: Int, data: Any?) {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    // Codes 6, 7 and 8 are logged as errors, with data taken as the cause. Unmapped codes log an
    // empty message. The target must be a ProfileInstallReceiver.
    override fun onResultReceived(code: Int, data: Any?) {
        val message = when (code) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        if (code != 6 && code != 7 && code != 8) {
            Log.d("ProfileInstaller", message)
        } else {
            Log.e("ProfileInstaller", message, data as Throwable?)
        }
        (target as ProfileInstallReceiver).setResultCode(code)
    }

    fun build(): okhttp3.Headers {
        @Suppress("UNCHECKED_CAST")
        val list = target as ArrayList<String>
        // Names and values alternate in the list, so it must hold an even number of strings.
        return headersOf(*list.toTypedArray())
    }

    fun loadTokens(): AuthTokens? {
        val prefs = target as SharedPreferences
        val encoded = prefs.getString("encrypted_tokens", null) ?: return null
        return runCatching {
            val decrypted = decrypt(Base64.decode(encoded, Base64.NO_WRAP))
            val json = JSONObject(String(decrypted, StandardCharsets.UTF_8))
            AuthTokens(
                json.getString("accessToken"),
                json.getString("refreshToken"),
                json.optLong("expiresIn", 900L)
            )
        }.getOrElse { _ ->
            // Keep the encrypted tokens in place and only clear them once decryption
            // has failed at least five times over more than two minutes.
            val now = System.currentTimeMillis()
            val firstFailureAt = prefs.getLong("tokens_decrypt_failed_at", 0L)
            val failureCount = prefs.getInt("tokens_decrypt_failure_count", 0)

            // Trace: a first failure at time T records T and a count of 1. Later failures raise
            // the count. At the fifth, the tokens are cleared only if more than 120,000 ms have
            // passed since T. Otherwise the count keeps growing until a failure past that window
            // clears everything.
            when {
                firstFailureAt <= 0L -> {
                    prefs.edit()
                        .putLong("tokens_decrypt_failed_at", now)
                        .putInt("tokens_decrypt_failure_count", 1)
                        .apply()
                }
                (failureCount + 1) >= 5 && (now - firstFailureAt) > 120_000L -> {
                    prefs.edit()
                        .remove("encrypted_tokens")
                        .remove("tokens_decrypt_failed_at")
                        .remove("tokens_decrypt_failure_count")
                        .apply()
                }
                else -> {
                    prefs.edit()
                        .putInt("tokens_decrypt_failure_count", failureCount + 1)
                        .apply()
                }
            }
            null
        }.also {
            // A successful decrypt resets the failure tracking, so the next failure starts a new
            // window.
            if (it != null && prefs.contains("tokens_decrypt_failure_count")) {
                prefs.edit()
                    .remove("tokens_decrypt_failed_at")
                    .remove("tokens_decrypt_failure_count")
                    .apply()
            }
        }
    }

    fun isRefreshDue(): Boolean {
        val prefs = target as SharedPreferences
        val issuedAt = prefs.getLong("tokens_issued_at", 0L)
        // A missing issue time means no refresh is due.
        if (issuedAt <= 0L) return false
        val expiresIn = prefs.getLong("tokens_expires_in", 900L)
        // Lifetimes of 300 seconds or less never count as due.
        if (expiresIn <= 300L) return false
        // issuedAt is in milliseconds, expiresIn in seconds
        return System.currentTimeMillis() - issuedAt >= (expiresIn - 120L) * 1000L
    }

    override fun iterator(): Iterator<Any?> = (target as List<*>).iterator()

    // Removes every name/value pair whose name matches, ignoring case.
    fun removeAll(name: String) {
        @Suppress("UNCHECKED_CAST")
        val list = target as ArrayList<String>
        var i = 0
        // Pairs sit at even indexes. After a pair is removed, i -= 2 cancels the step, so the pair
        // that shifted into index i is checked next.
        while (i < list.size) {
            if (name.equals(list[i], ignoreCase = true)) {
                list.removeAt(i)
                list.removeAt(i)
                i -= 2
            }
            i += 2
        }
    }

    companion object {
        private const val KEY_ALIAS = "elveren_auth_aes_key"

        // The first 12 bytes are the GCM IV, the rest is the ciphertext.
        @JvmStatic
        fun decrypt(data: ByteArray): ByteArray {
            // At least one byte must follow the 12-byte IV.
            require(data.size > 12) { "invalid_encrypted_tokens" }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateKey(),
                GCMParameterSpec(128, data.copyOfRange(0, 12))
            )
            // doFinal checks the 128-bit GCM tag and throws on a wrong key or altered data, which
            // loadTokens catches.
            return cipher.doFinal(data.copyOfRange(12, data.size))
        }

        @JvmStatic
        fun getOrCreateKey(): SecretKey {
            // load(null) opens the Android keystore. An existing key under the alias is reused, so
            // stored tokens stay readable.
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

            // The new 256-bit AES key works only with GCM and no padding, which matches the
            // transformation used in decrypt.
            val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            keyGenerator.init(
                KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build()
            )
            return keyGenerator.generateKey()
        }

        @JvmStatic
        fun readDsoManifest(file: RandomAccessFile): SecureSessionStore {
            // The manifest layout is a version byte that must be 1, then an int count, then count
            // pairs of modified-UTF strings. A short file throws EOFException.
            if (file.readByte().toInt() != 1) {
                throw RuntimeException("wrong dso manifest version")
            }
            val count = file.readInt()
            if (count < 0) {
                throw RuntimeException("illegal number of shared libraries")
            }
            // A count of 0 yields an empty entry array.
            val entries = Array(count) { DsoEntry(file.readUTF(), file.readUTF()) }
            return SecureSessionStore(entries)
        }
    }
}
