/*
 * Talks JSON over HttpURLConnection to an auth host and a forum host for a signed-in device. The
 * token pair from login or refresh is stored as AES-GCM ciphertext in the preferences behind
 * sessionStore. Authenticated calls first go through getValidSession, which refreshes early when
 * the store reports a refresh is due. On a 401 they take refreshLock, either reuse a token another
 * thread has already saved or refresh once, and then retry the call a single time. Both locks live
 * in the companion object, so every client instance in the process shares them, and forum image
 * transfers prime the session with an ordinary authenticated call before reading the token
 * themselves.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import javax.crypto.Cipher
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * context is a plain constructor parameter, not a property; only its application context goes on
 * to the session store.
 */
class ElverenApiClient(context: Context) {
    /**
     * Resolved once at construction, so a later change to the elveren.server property does not
     * move this client's auth host, while the forum host in sendRequest is resolved again on every
     * call.
     */
    val authBaseUrl = serverUrl("https://auth.service.example")
    /**
     * Tokens are read through loadTokens, but saveTokens and logout write straight to target cast
     * to SharedPreferences under encrypted_tokens, tokens_issued_at and tokens_expires_in.
     */
    val sessionStore = SecureSessionStore(context.applicationContext, 0)

    // A model-based code is used only when there is no ANDROID_ID; a blank one yields null.
    val deviceCode: String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).let { androidId ->
            if (androidId == null) {
                "android-${Build.MODEL.replace(" ", "-").lowercase(Locale.ROOT)}"
            } else {
                // takeIf turns an empty or whitespace-only ANDROID_ID into null, and
                // JSONObject.put with a null value removes the mapping, so such a device sends no
                // deviceCode at login; on the model branch a model "Pixel 7" gives
                // "android-pixel-7".
                androidId.takeIf(String::isNotBlank)
            }
        }

    /**
     * Only checks that stored tokens load; it makes no network call and does not look at expiry.
     */
    fun isLoggedIn(): Boolean = sessionStore.loadTokens() != null

    /**
     * The server logout is best effort, so local token removal happens whether or not the call
     * succeeds and even when no session was loaded.
     */
    fun logout() {
        val session = sessionStore.loadTokens()
        if (session != null) {
            // runCatching drops any network or HTTP failure so it can never stop the preference
            // removal below.
            runCatching {
                requestJson(
                    method = "POST",
                    path = "/api/auth/logout",
                    body = JSONObject().put("refreshToken", session.refreshToken),
                    accessToken = session.accessToken,
                )
            }
        }
        (sessionStore.target as SharedPreferences).edit().remove("encrypted_tokens").apply()
    }

    /**
     * Sends the credentials without a bearer to the caller-chosen path on the auth host. A success
     * must carry accessToken and refreshToken, or saveTokens throws. Every failure, an
     * OrderApiException with its HTTP code included, leaves as a RuntimeException wrapping the
     * cause, so callers find the code on the cause.
     */
    fun authenticate(
        path: String,
        phone: String,
        password: String,
        deviceName: String,
        inviteCode: String,
    ): JSONObject =
        try {
            val body = JSONObject()
                .put("phone", phone)
                .put("password", password)
                .put("deviceName", deviceName)
                .put("deviceCode", deviceCode)
            // An empty invite code omits the field entirely rather than sending an empty string.
            if (inviteCode.isNotEmpty()) {
                body.put("inviteCode", inviteCode)
            }
            val response = requestJson(
                method = "POST",
                path = path,
                body = body,
                accessToken = null,
            )
            // Tokens are persisted before the response is returned; if saving throws, the caller
            // never gets the response.
            saveTokens(response)
            response
        } catch (error: OrderApiException) {
            throw RuntimeException(error)
        } catch (error: Exception) {
            throw RuntimeException(error)
        }

    /**
     * Goes through sendRequest, so /api/me paths hit the auth host and all others the forum host.
     * A 401 gets exactly one retry, and a second 401 on that retry propagates. A missing session
     * surfaces as OrderApiException("missing_session", 401) and is not wrapped.
     */
    fun requestAuthed(method: String, path: String, body: JSONObject?): JSONObject {
        val session = getValidSession()
        return try {
            sendRequest(method, path, body, session.accessToken)
        } catch (error: OrderApiException) {
            // Only 401 leads to the retry; any other status propagates unchanged.
            if (error.code != 401) {
                throw error
            }

            // Holding refreshLock keeps concurrent 401s in this process from each spending the
            // same refresh token; getValidSession takes the same lock.
            synchronized(refreshLock) {
                val current = sessionStore.loadTokens()
                    ?: throw OrderApiException("missing_session", 401)
                // A stored token that differs from the one that failed means another thread
                // already refreshed. For example, threads A and B both fail with T1, A saves T2,
                // and B sees T2 differ from T1, so it only retries.
                if (current.accessToken != session.accessToken) {
                    sendRequest(method, path, body, current.accessToken)
                } else {
                    // The refresh goes to the auth host with no bearer; if it fails, its exception
                    // propagates and the stored tokens stay as they were.
                    val refreshed = requestJson(
                        method = "POST",
                        path = "/api/auth/refresh",
                        body = JSONObject().put("refreshToken", current.refreshToken),
                        accessToken = null,
                    )
                    saveTokens(refreshed)
                    // saveTokens has already demanded accessToken with getString, so the value
                    // read here is present.
                    sendRequest(method, path, body, refreshed.optString("accessToken"))
                }
            }
        }
    }

    /**
     * Has a lock-free fast path when no refresh is due, and checks again under refreshLock
     * otherwise. With no stored tokens it throws OrderApiException("missing_session", 401).
     */
    fun getValidSession(): AuthTokens {
        val current = sessionStore.loadTokens()
            ?: throw OrderApiException("missing_session", 401)
        if (!sessionStore.isRefreshDue()) {
            return current
        }

        return synchronized(refreshLock) {
            val latest = sessionStore.loadTokens()
                ?: throw OrderApiException("missing_session", 401)
            // Another thread may have refreshed while this one waited for the lock.
            if (!sessionStore.isRefreshDue()) {
                // A non-local return from the inline synchronized block, which releases the lock
                // as it leaves.
                return latest
            }

            // A failed refresh is swallowed and the old tokens are returned, so the caller goes
            // ahead and any 401 it then gets drives the retry paths.
            try {
                val refreshed = requestJson(
                    method = "POST",
                    path = "/api/auth/refresh",
                    body = JSONObject().put("refreshToken", latest.refreshToken),
                    accessToken = null,
                )
                saveTokens(refreshed)
                // Reloads so the result is what was persisted, and falls back to latest if the
                // load yields null.
                sessionStore.loadTokens() ?: latest
            } catch (_: Throwable) {
                latest
            }
        }
    }

    /**
     * getString throws when either token is missing, and nothing is then written. expiresIn
     * defaults to 900 seconds when absent. tokensLock serializes writers, and in the retry paths
     * it is taken while refreshLock is held, giving the order refreshLock then tokensLock.
     */
    fun saveTokens(response: JSONObject) {
        synchronized(tokensLock) {
            try {
                val accessToken = response.getString("accessToken")
                val refreshToken = response.getString("refreshToken")
                val expiresInSeconds = response.optLong("expiresIn", 900L)
                val payload = JSONObject()
                    .put("accessToken", accessToken)
                    .put("refreshToken", refreshToken)
                    .put("expiresIn", expiresInSeconds)

                // Encrypt at rest with AES-GCM; never fall back to plaintext.
                val key = SecureSessionStore.getOrCreateKey()
                // Init without parameters lets the provider make a fresh IV, read back from
                // cipher.iv. The blob is IV followed by ciphertext with no length prefix; for
                // example, a 12-byte IV and a 200-byte ciphertext give a 212-byte array before
                // Base64.
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.ENCRYPT_MODE, key)
                val iv = cipher.iv
                val ciphertext = cipher.doFinal(payload.toString().toByteArray(Charsets.UTF_8))
                val combined = ByteArray(iv.size + ciphertext.size)
                System.arraycopy(iv, 0, combined, 0, iv.size)
                System.arraycopy(ciphertext, 0, combined, iv.size, ciphertext.size)

                // Issue time in epoch milliseconds and lifetime in seconds go in the same edit as
                // the ciphertext, so all three change together. commit writes synchronously and
                // reports success.
                val persisted = (sessionStore.target as SharedPreferences).edit()
                    .putString(
                        "encrypted_tokens",
                        Base64.encodeToString(combined, Base64.NO_WRAP),
                    )
                    .putLong("tokens_issued_at", System.currentTimeMillis())
                    .putLong("tokens_expires_in", expiresInSeconds)
                    .commit()
                // A failed commit is only logged, so callers carry on as if the tokens were saved.
                if (!persisted) {
                    Log.w("ElverenAuth", "cannot persist refreshed tokens to disk")
                }
            } catch (error: Exception) {
                // Parse, key and cipher failures all leave as RuntimeException.
                throw RuntimeException(error)
            }
        }
    }

    /**
     * Always sends a bearer. The connection is disconnected in finally on every path.
     */
    fun sendRequest(
        method: String,
        path: String,
        body: JSONObject?,
        accessToken: String,
    ): JSONObject {
        var connection: HttpURLConnection? = null
        return try {
            // /api/me routes go to the auth host, everything else to the forum host.
            val host = if (path.startsWith("/api/me")) authBaseUrl else serverUrl("https://forum.service.example")
            // The path is appended as is, so it must begin with '/'.
            val httpConnection = URL("$host$path").openConnection() as HttpURLConnection
            connection = httpConnection
            httpConnection.requestMethod = method
            httpConnection.connectTimeout = 10_000
            httpConnection.readTimeout = 15_000
            httpConnection.useCaches = false
            httpConnection.setRequestProperty("Accept", "application/json")
            httpConnection.setRequestProperty("Authorization", "Bearer $accessToken")
            if (body != null) {
                httpConnection.doOutput = true
                httpConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Content-Type is set before the output stream opens, because HttpURLConnection
                // rejects header changes once connected.
                httpConnection.outputStream.use { os ->
                    os.write(body.toString().toByteArray(Charsets.UTF_8))
                }
            }

            // Reading responseCode completes the exchange and blocks until the status arrives.
            val statusCode = httpConnection.responseCode
            // Non-2xx bodies come from errorStream, which can be null; the ?. and orEmpty turn
            // that into an empty string.
            val stream = if (statusCode in 200..299) {
                httpConnection.inputStream
            } else {
                httpConnection.errorStream
            }
            val responseText = stream?.use { input ->
                BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { reader ->
                    reader.readText()
                }
            }.orEmpty()
            // A blank or non-JSON body becomes an empty object, so a 2xx HTML reply returns {}
            // instead of throwing.
            val json = runCatching {
                if (responseText.isBlank()) JSONObject() else JSONObject(responseText)
            }.getOrElse { JSONObject() }
            if (statusCode !in 200..299) {
                // For example, a 403 with {"error":"forbidden"} becomes
                // OrderApiException("forbidden", 403), and a 500 with no body becomes
                // ("request_failed", 500).
                throw OrderApiException(json.optString("error", "request_failed"), statusCode)
            }

            json
        } catch (error: OrderApiException) {
            // Rethrown here so the generic arm below does not wrap it; I/O and other failures
            // become RuntimeException.
            throw error
        } catch (error: Exception) {
            throw RuntimeException(error)
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Every path goes to the auth host with 10 s connect and 15 s read timeouts.
     */
    fun requestJson(
        method: String,
        path: String,
        body: JSONObject?,
        accessToken: String?,
    ): JSONObject = doRequest(method, path, body, accessToken, 10_000, 15_000)

    fun doRequest(
        method: String,
        path: String,
        body: JSONObject?,
        accessToken: String?,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
    ): JSONObject {
        return try {
            val httpConnection = URL("${authBaseUrl.trimEnd('/')}$path").openConnection() as HttpURLConnection
            httpConnection.requestMethod = method
            httpConnection.connectTimeout = connectTimeoutMs
            httpConnection.readTimeout = readTimeoutMs
            httpConnection.useCaches = false
            httpConnection.setRequestProperty("Accept", "application/json")
            // The X-Admin-Client header goes only on /api/admin/ paths.
            if (path.startsWith("/api/admin/")) {
                httpConnection.setRequestProperty("X-Admin-Client", "android")
            }
            // A null token sends no Authorization header, which is how refresh and authenticate
            // call it.
            if (accessToken != null) {
                httpConnection.setRequestProperty("Authorization", "Bearer $accessToken")
            }
            if (body != null) {
                httpConnection.doOutput = true
                httpConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                httpConnection.outputStream.use { os ->
                    os.write(body.toString().toByteArray(Charsets.UTF_8))
                }
            }

            val statusCode = httpConnection.responseCode
            val stream = if (statusCode in 200..299) {
                httpConnection.inputStream
            } else {
                httpConnection.errorStream
            }
            val responseText = stream?.use { input ->
                BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { reader ->
                    reader.readText()
                }
            }.orEmpty()
            val json = runCatching {
                if (responseText.isBlank()) JSONObject() else JSONObject(responseText)
            }.getOrElse { JSONObject() }
            if (statusCode !in 200..299) {
                throw OrderApiException(json.optString("error", "request_failed"), statusCode)
            }

            json
        } catch (error: OrderApiException) {
            throw error
        } catch (error: Exception) {
            throw RuntimeException(error)
        }
    }

    /**
     * Follows the same refresh-and-retry flow as requestAuthed but through requestJson, so every
     * path goes to the auth host. Every failure, the missing-session 401 included, is wrapped in
     * RuntimeException.
     */
    fun requestAuthedSafe(method: String, path: String, body: JSONObject?): JSONObject =
        try {
            val session = getValidSession()
            try {
                requestJson(method, path, body, session.accessToken)
            } catch (error: OrderApiException) {
                if (error.code != 401) {
                    throw error
                }
                synchronized(refreshLock) {
                    val current = sessionStore.loadTokens()
                        ?: throw OrderApiException("missing_session", 401)
                    if (current.accessToken != session.accessToken) {
                        requestJson(method, path, body, current.accessToken)
                    } else {
                        val refreshed = requestJson(
                            method = "POST",
                            path = "/api/auth/refresh",
                            body = JSONObject().put("refreshToken", current.refreshToken),
                            accessToken = null,
                        )
                        saveTokens(refreshed)
                        // getString cannot fail here because saveTokens already demanded
                        // accessToken.
                        requestJson(method, path, body, refreshed.getString("accessToken"))
                    }
                }
            }
        } catch (error: OrderApiException) {
            throw RuntimeException(error)
        } catch (error: Exception) {
            throw RuntimeException(error)
        }

    /**
     * Follows the same refresh-and-retry flow through sendToAuthHost. OrderApiException escapes
     * unwrapped, so callers can read the status code directly.
     */
    fun requestWithSession(method: String, path: String, body: JSONObject?): JSONObject {
        val session = getValidSession()
        return try {
            sendToAuthHost(method, path, body, session.accessToken)
        } catch (error: OrderApiException) {
            if (error.code != 401) throw error
            synchronized(refreshLock) {
                val current = sessionStore.loadTokens()
                    ?: throw OrderApiException("missing_session", 401)
                if (current.accessToken != session.accessToken) {
                    sendToAuthHost(method, path, body, current.accessToken)
                } else {
                    val refreshed = requestJson(
                        method = "POST",
                        path = "/api/auth/refresh",
                        body = JSONObject().put("refreshToken", current.refreshToken),
                        accessToken = null,
                    )
                    saveTokens(refreshed)
                    sendToAuthHost(method, path, body, refreshed.optString("accessToken"))
                }
            }
        }
    }

    /**
     * Always targets the auth host and always sends a bearer. The base is not trimmed, and the
     * connection is disconnected in finally.
     */
    fun sendToAuthHost(
        method: String,
        path: String,
        body: JSONObject?,
        accessToken: String,
    ): JSONObject {
        var connection: HttpURLConnection? = null
        return try {
            val httpConnection = URL("$authBaseUrl$path").openConnection() as HttpURLConnection
            connection = httpConnection
            httpConnection.requestMethod = method
            httpConnection.connectTimeout = 10_000
            httpConnection.readTimeout = 15_000
            httpConnection.useCaches = false
            httpConnection.setRequestProperty("Accept", "application/json")
            httpConnection.setRequestProperty("Authorization", "Bearer $accessToken")
            if (body != null) {
                httpConnection.doOutput = true
                httpConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                httpConnection.outputStream.use { os -> os.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }

            val statusCode = httpConnection.responseCode
            val stream = if (statusCode in 200..299) httpConnection.inputStream else httpConnection.errorStream
            val responseText = stream?.use { input ->
                BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { reader ->
                    reader.readText()
                }
            }.orEmpty()
            val json = runCatching {
                if (responseText.isBlank()) JSONObject() else JSONObject(responseText)
            }.getOrElse { JSONObject() }
            if (statusCode !in 200..299) {
                throw OrderApiException(json.optString("error", "request_failed"), statusCode)
            }
            json
        } catch (error: OrderApiException) {
            throw error
        } catch (error: Exception) {
            throw RuntimeException(error)
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Only the TTS call itself uses the short 3 s connect and 6 s read timeouts, while any refresh
     * it needs uses requestJson's defaults. All failures are wrapped in RuntimeException.
     */
    fun textToSpeech(body: JSONObject): JSONObject {
        return try {
            val session = getValidSession()
            try {
                doRequest("POST", "/api/tts", body, session.accessToken, connectTimeoutMs = 3_000, readTimeoutMs = 6_000)
            } catch (error: OrderApiException) {
                if (error.code != 401) {
                    throw error
                }
                synchronized(refreshLock) {
                    val current = sessionStore.loadTokens()
                        ?: throw OrderApiException("missing_session", 401)
                    if (current.accessToken != session.accessToken) {
                        doRequest("POST", "/api/tts", body, current.accessToken, connectTimeoutMs = 3_000, readTimeoutMs = 6_000)
                    } else {
                        val refreshed = requestJson(
                            method = "POST",
                            path = "/api/auth/refresh",
                            body = JSONObject().put("refreshToken", current.refreshToken),
                            accessToken = null,
                        )
                        saveTokens(refreshed)
                        doRequest("POST", "/api/tts", body, refreshed.getString("accessToken"), connectTimeoutMs = 3_000, readTimeoutMs = 6_000)
                    }
                }
            }
        } catch (error: OrderApiException) {
            throw RuntimeException(error)
        } catch (error: Exception) {
            throw RuntimeException(error)
        }
    }

    /**
     * The prefix check lets only forum image routes receive the bearer, and fails with a 400
     * before any network call.
     */
    fun loadForumImage(path: String): Bitmap {
        if (!path.startsWith("/api/forum/images/")) {
            throw OrderApiException("invalid_forum_image", 400)
        }

        // Image file routes don't retry after an expired bearer.
        // Refresh via an ordinary authenticated API call first.
        requestAuthed("GET", "/api/forum/categories", null)

        // Tokens are loaded again after the priming call so that a refresh it triggered is the
        // token sent here.
        val session = sessionStore.loadTokens()
            ?: throw OrderApiException("missing_session", 401)
        var connection: HttpURLConnection? = null
        return try {
            // serverUrl wraps the full URL, so an override keeps the image path and query.
            val httpConnection = URL(serverUrl("https://forum.service.example$path"))
                .openConnection() as HttpURLConnection
            connection = httpConnection
            httpConnection.requestMethod = "GET"
            httpConnection.connectTimeout = 10_000
            // The read timeout is longer than for JSON calls because the body can be several
            // megabytes.
            httpConnection.readTimeout = 30_000
            httpConnection.useCaches = false
            httpConnection.setRequestProperty("Accept", "image/*")
            httpConnection.setRequestProperty("Authorization", "Bearer ${session.accessToken}")

            val statusCode = httpConnection.responseCode
            if (statusCode !in 200..299) {
                val responseText = readBody(httpConnection, statusCode)
                val errorCode = runCatching {
                    JSONObject(responseText).optString("error", "request_failed")
                }.getOrDefault("request_failed")
                throw OrderApiException(errorCode, statusCode)
            }

            // The 5 MiB cap (5,242,880 bytes) is checked after each chunk, so at most one
            // 8192-byte read past the cap is buffered before the 413.
            val maxBytes = 5 * 1024 * 1024
            val bytes = BufferedInputStream(httpConnection.inputStream, 64 * 1024).use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    output.write(buffer, 0, read)
                    if (output.size() > maxBytes) {
                        throw OrderApiException("forum_image_too_large", 413)
                    }
                }
                output.toByteArray()
            }

            // A bounds-only decode fills outWidth and outHeight without allocating pixels; on an
            // undecodable image both are -1.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            val maxSide = 1600
            var sampleSize = 1
            // Halving continues until both sides fit in 1600 or the factor reaches 32. A 4000x3000
            // image goes 1 to 2 (2000 still over) to 4 (1000x750), giving a factor of 4. With -1
            // bounds the loop never runs.
            while (bounds.outWidth / sampleSize > maxSide || bounds.outHeight / sampleSize > maxSide) {
                sampleSize *= 2
                if (sampleSize >= 32) break
            }
            // A null decode from bytes that are not an image ends as forum_image_invalid with 500.
            BitmapFactory.decodeByteArray(
                bytes,
                0,
                bytes.size,
                BitmapFactory.Options().apply { inSampleSize = sampleSize },
            ) ?: throw OrderApiException("forum_image_invalid", 500)
        } catch (error: OrderApiException) {
            throw error
        } catch (error: Exception) {
            throw RuntimeException(error)
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Streams a two-part multipart body: the declared size first, then the file. Chunked mode
     * keeps the file from being buffered in memory. The stream must yield exactly expectedSize
     * bytes.
     */
    fun uploadForumImage(
        displayName: String?,
        mimeType: String,
        expectedSize: Long,
        input: InputStream,
    ): JSONObject {
        // A zero or negative size fails before any network call.
        if (expectedSize <= 0) throw OrderApiException("invalid_forum_image", 400)

        // Same session refresh as for image downloads above.
        requestAuthed("GET", "/api/forum/categories", null)
        val session = sessionStore.loadTokens()
            ?: throw OrderApiException("missing_session", 401)

        var connection: HttpURLConnection? = null
        return try {
            // The boundary is the current time in hex after a fixed prefix.
            val boundary = "----ElverenForum${System.currentTimeMillis().toString(16)}"
            val httpConnection = URL(serverUrl("https://forum.service.example/api/forum/images"))
                .openConnection() as HttpURLConnection
            connection = httpConnection
            httpConnection.requestMethod = "POST"
            httpConnection.connectTimeout = 10_000
            httpConnection.readTimeout = 30_000
            httpConnection.useCaches = false
            httpConnection.doOutput = true
            // Without a fixed length, HttpURLConnection would buffer the whole body to compute
            // Content-Length.
            httpConnection.setChunkedStreamingMode(DEFAULT_BUFFER_SIZE)
            httpConnection.setRequestProperty("Accept", "application/json")
            httpConnection.setRequestProperty("Authorization", "Bearer ${session.accessToken}")
            httpConnection.setRequestProperty(
                "Content-Type",
                "multipart/form-data; boundary=$boundary",
            )

            httpConnection.outputStream.use { output ->
                writeLine(output, "--$boundary")
                writeLine(output, "Content-Disposition: form-data; name=\"fileSize\"")
                writeLine(output, "Content-Type: text/plain; charset=utf-8")
                writeLine(output, "")
                writeLine(output, expectedSize.toString())

                writeLine(output, "--$boundary")
                // A blank or null name falls back to forum-image. Backslashes are escaped before
                // quotes so the backslashes added for quotes are not doubled: a"b\c becomes
                // a\"b\\c.
                val fileName = displayName?.trim()?.takeIf(String::isNotEmpty) ?: "forum-image"
                writeLine(
                    output,
                    "Content-Disposition: form-data; name=\"file\"; filename=\"${
                        fileName.replace("\\", "\\\\").replace("\"", "\\\"")
                    }\"",
                )
                // A blank MIME type is sent as application/octet-stream.
                writeLine(
                    output,
                    "Content-Type: ${mimeType.trim().ifEmpty { "application/octet-stream" }}",
                )
                writeLine(output, "")
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var copied = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    output.write(buffer, 0, read)
                    copied += read
                    // Stops as soon as the input runs past the declared size. Throwing leaves use,
                    // which closes the stream, and skips the closing boundary; finally then
                    // disconnects.
                    if (copied > expectedSize) {
                        throw OrderApiException("forum_image_invalid", 400)
                    }
                }
                // A short stream is rejected too: a declared 1000 bytes with only 900 read throws.
                if (copied != expectedSize) {
                    throw OrderApiException("forum_image_invalid", 400)
                }
                // The CRLF ends the file content before the closing boundary, which carries the
                // trailing "--".
                writeLine(output, "")
                writeLine(output, "--$boundary--")
            }

            val statusCode = httpConnection.responseCode
            val responseText = readBody(httpConnection, statusCode)
            val json = runCatching {
                // A whitespace-only body fails to parse and still ends as {} through getOrDefault.
                if (responseText.isEmpty()) JSONObject() else JSONObject(responseText)
            }.getOrDefault(JSONObject())
            if (statusCode !in 200..299) {
                throw OrderApiException(json.optString("error", "request_failed"), statusCode)
            }
            json
        } catch (error: OrderApiException) {
            throw error
        } catch (error: Exception) {
            throw RuntimeException(error)
        } finally {
            connection?.disconnect()
        }
    }

    companion object {
        /**
         * tokensLock guards only saveTokens; authenticate takes it without refreshLock.
         */
        val tokensLock = Any()
        val refreshLock = Any()

        /**
         * The one reader of the JVM system property elveren.server (e.g. http://127.0.0.1:PORT).
         * When it is set, a server URL keeps its path and query and takes the setting's scheme,
         * host and port (ws/wss for WebSocket URLs); unset, the URL stands as written.
         */
        @JvmStatic
        fun serverUrl(url: String): String {
            val server = System.getProperty("elveren.server")?.trim()?.trimEnd('/')
            if (server.isNullOrEmpty()) return url
            val base = java.net.URI(server)
            val rest = url.substringAfter("://")
            val pathStart = rest.indexOfFirst { it == '/' || it == '?' }
            val pathAndQuery = if (pathStart < 0) "" else rest.substring(pathStart)
            val scheme = when {
                // Any URL starting with "ws" in any case takes wss when the setting is https and
                // ws otherwise.
                !url.startsWith("ws", ignoreCase = true) -> base.scheme
                base.scheme.equals("https", ignoreCase = true) -> "wss"
                else -> "ws"
            }
            return "$scheme://${base.rawAuthority}$pathAndQuery"
        }
    }
}

/**
 * Joins lines with '\n', so CRs and a trailing newline are dropped: "a\r\nb\n" becomes "a\nb". A
 * null stream gives "".
 */
fun readBody(connection: HttpURLConnection, statusCode: Int): String {
    val stream = (if (statusCode in 200..299) connection.inputStream else connection.errorStream)
        ?: return ""
    return BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { reader ->
        buildString {
            while (true) {
                val line = reader.readLine() ?: break
                if (isNotEmpty()) append('\n')
                append(line)
            }
        }
    }
}

/**
 * Multipart lines must end in CRLF, which is written as two single bytes after the UTF-8 text.
 */
fun writeLine(output: OutputStream, value: String) {
    output.write(value.toByteArray(Charsets.UTF_8))
    output.write('\r'.code)
    output.write('\n'.code)
}
