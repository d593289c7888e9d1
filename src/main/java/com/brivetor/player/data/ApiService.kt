/*
 * Client for a JSON-over-HTTP backend that handles account authentication, playlist and library
 * sync, TV device setup and pairing, push token registration and stream licensing. Nearly every
 * call fills a Gson JsonObject and passes it to buildRequest, which adds the JSON headers and an
 * Authorization header whenever authToken is set. The request then runs synchronously on one
 * shared OkHttpClient, and the outcome is folded into a Result, Boolean or nullable value instead
 * of being thrown. authToken is shared state: each method that takes an accessToken overwrites it
 * first, and every later buildRequest call carries whatever token was set last. registerFcmToken
 * and pairTv build their requests by hand, so their Authorization header depends only on their own
 * argument. All calls block on execute(), including the suspend ones, so callers should run them
 * off the main thread.
 */
package com.brivetor.player.data

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.concurrent.TimeUnit
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Gestione SaaS — chiamate API verso il backend.
 */
class ApiService(
    private val baseUrl: String = System.getProperty("rada.backend.url") ?: "https://backend.example",
) {
    /**
     * A single client serves all calls so connections are pooled. With the 15 s connect and read
     * timeouts, a stalled backend surfaces as an IOException, which each method's catch turns into
     * a failure value, false or null.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Used both to parse response bodies and to turn PlaylistData into a request body.
     */
    private val gson = Gson()
    /**
     * Starts null, so calls made before setToken or before any token-taking method go out without
     * an Authorization header.
     */
    private var authToken: String? = null

    /**
     * The token stays in effect for every later buildRequest call until another setToken or
     * token-taking method replaces it.
     */
    fun setToken(token: String) {
        authToken = token
    }

    /**
     * The URL is plain concatenation, so path must begin with "/": "/auth/login" becomes baseUrl +
     * "/auth/login". A null body gives a null request body, which OkHttp requires for GET and
     * rejects for POST, so every POST caller passes a body.
     */
    private fun buildRequest(path: String, method: String, body: JsonObject? = null): Request {
        val url = "$baseUrl${path}"
        val headers = Headers.Builder()
            .add("Content-Type", "application/json")
            .add("Accept", "application/json")
        // The header is added only when a token is present; otherwise the request carries no
        // Authorization at all.
        authToken?.let { headers.add("Authorization", "Bearer $it") }

        // JsonObject.toString produces compact JSON, which is sent with the JSON media type.
        val requestBody = body?.let { it.toString().toRequestBody("application/json".toMediaType()) }

        return Request.Builder()
            .url(url)
            .headers(headers.build())
            .method(method, requestBody)
            .build()
    }

    // ── Account Auth ──
    fun accountRegister(email: String, password: String): Result<AuthTokens> {
        val body = JsonObject()
        body.addProperty("email", email)
        body.addProperty("password", password)
        // Registration and login share authCall, so success means the response held an
        // accessToken, and a 401 becomes InvalidCredentialsException.
        return authCall("/auth/register", body)
    }

    fun accountLogin(email: String, password: String): Result<AuthTokens> {
        val body = JsonObject()
        body.addProperty("email", email)
        body.addProperty("password", password)
        // The email is sent exactly as typed; only forgotPassword trims and lowercases it.
        return authCall("/auth/login", body)
    }

    /**
     * Only the idToken is sent; the backend's reply goes through the same token parsing as
     * password login.
     */
    fun googleLogin(idToken: String): Result<AuthTokens> {
        val body = JsonObject()
        body.addProperty("idToken", idToken)
        return authCall("/auth/google", body)
    }

    /**
     * The refresh token travels in the body. buildRequest still adds the current authToken header
     * if one is set.
     */
    fun refreshAccess(refreshToken: String): Result<AuthTokens> {
        val body = JsonObject()
        body.addProperty("refreshToken", refreshToken)
        return authCall("/auth/refresh", body)
    }

    /**
     * Richiede il reset della password via email.
     * Restituisce `Result.success(true)` se il backend accetta la richiesta,
     * altrimenti `Result.failure` con il messaggio d'errore del backend o il codice HTTP.
     */
    fun forgotPassword(email: String, lang: String): Result<Boolean> {
        return try {
            val body = JsonObject()
            body.addProperty("email", email.trim().lowercase())
            body.addProperty("lang", lang)
            val request = buildRequest("/auth/forgot", "POST", body)
            val resp = client.newCall(request).execute()
            // use closes the response once the body has been read, on both branches.
            resp.use {
                if (it.isSuccessful) {
                    Result.success(true)
                } else {
                    // runCatching keeps a non-JSON error body, such as an HTML page, from
                    // throwing: parsing fails, errMsg is null, and the message becomes "HTTP 502".
                    // An empty body also parses to null. A body like {"error":"x"} yields
                    // Exception("x").
                    val errMsg = runCatching {
                        gson.fromJson(it.body?.string(), JsonObject::class.java)?.get("error")?.asString
                    }.getOrNull()
                    Result.failure(Exception(errMsg ?: "HTTP ${it.code}"))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Cambia la password dell'account (utente loggato).
     * POST /auth/change-password con `{ currentPassword, newPassword, lang }`.
     *
     * Restituisce i nuovi `AuthTokens` se il backend risponde con un `accessToken`,
     * altrimenti `Result.failure` con il messaggio d'errore del backend o il codice HTTP.
     */
    fun changePassword(
        accessToken: String,
        currentPass: String,
        newPass: String,
        lang: String,
    ): Result<AuthTokens> {
        return try {
            // Replaces the shared token, so this and every later buildRequest call send this
            // accessToken.
            authToken = accessToken
            val body = JsonObject()
            body.addProperty("currentPassword", currentPass)
            body.addProperty("newPassword", newPass)
            body.addProperty("lang", lang)
            val request = buildRequest("/auth/change-password", "POST", body)
            client.newCall(request).execute().use { resp ->
                val text = resp.body?.string()
                // JSON is parsed only for a 2xx response with a non-empty body. A 2xx reply
                // without accessToken therefore falls into the failure branch.
                val json = if (resp.isSuccessful && !text.isNullOrEmpty()) {
                    gson.fromJson(text, JsonObject::class.java)
                } else null
                // The new tokens may replace the caller's stored ones. refreshToken is null when
                // the response omits it.
                val newAccess = json?.get("accessToken")?.asString
                if (newAccess != null) {
                    Result.success(
                        AuthTokens(
                            accessToken = newAccess,
                            refreshToken = json?.get("refreshToken")?.asString,
                        )
                    )
                } else {
                    // The same text is parsed again for "error". For a 2xx reply lacking
                    // accessToken, the message is the body's error field or "HTTP 200".
                    val errMsg = runCatching {
                        gson.fromJson(text, JsonObject::class.java)?.get("error")?.asString
                    }.getOrNull()
                    Result.failure(Exception(errMsg ?: "HTTP ${resp.code}"))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The shared path for all token-issuing endpoints. A success response must contain
     * accessToken, and a missing refreshToken still counts as success.
     */
    private fun authCall(path: String, body: JsonObject): Result<AuthTokens> {
        return try {
            val req = buildRequest(path, "POST", body)
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string()
                val json = if (resp.isSuccessful && !text.isNullOrEmpty()) {
                    gson.fromJson(text, JsonObject::class.java)
                } else null

                // The presence of accessToken alone decides success, whatever the status code.
                val accessToken = json?.get("accessToken")?.asString
                if (accessToken != null) {
                    Result.success(AuthTokens(
                        accessToken = accessToken,
                        refreshToken = json?.get("refreshToken")?.asString,
                    ))
                } else if (resp.code == 401) {
                    // Checked only after no token was found, so callers can tell wrong credentials
                    // apart from other errors by exception type.
                    Result.failure(InvalidCredentialsException())
                } else {
                    // Any other status reuses the raw body: the backend's "error" string if it
                    // parses, otherwise "HTTP <code>".
                    val errMsg = runCatching {
                        gson.fromJson(text, JsonObject::class.java)?.get("error")?.asString
                    }.getOrNull()
                    Result.failure(Exception(errMsg ?: "HTTP ${resp.code}"))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ── Account Sync ──
    fun accountPlaylists(accessToken: String): Result<List<PlaylistData>> {
        return try {
            // Sets the shared token before the GET so buildRequest attaches it.
            authToken = accessToken
            val req = buildRequest("/subscription/playlists", "GET")
            client.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) {
                    val body = gson.fromJson(resp.body?.string(), PlaylistsResponse::class.java)
                    // An empty body parses to null, and a missing "playlists" field leaves the
                    // list null. Both cases become an empty list, so success never carries null.
                    Result.success(body?.playlists ?: emptyList())
                } else {
                    // Unlike the auth calls, the error body is not read here; only the status code
                    // is reported.
                    Result.failure(Exception("HTTP ${resp.code}"))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Add and remove use the same path, and remove only switches the method to DELETE. Only the
     * 2xx status is returned, and any exception becomes false.
     */
    fun accountPlaylistWrite(accessToken: String, playlist: PlaylistData, remove: Boolean = false): Boolean {
        return try {
            authToken = accessToken
            // The whole PlaylistData is serialised through Gson, so the JSON keys follow its field
            // names.
            val body = gson.toJsonTree(playlist).asJsonObject
            val method = if (remove) "DELETE" else "POST"
            // DELETE is sent with a body here; OkHttp allows a body on DELETE.
            val req = buildRequest("/subscription/playlists", method, body)
            client.newCall(req).execute().use { it.isSuccessful }
        } catch (_: Exception) {
            false
        }
    }

    fun librarySync(accessToken: String, playlistUrl: String, playlistUser: String, data: JsonObject): JsonObject? {
        return try {
            authToken = accessToken
            val body = JsonObject()
            body.addProperty("playlistUrl", playlistUrl)
            body.addProperty("playlistUser", playlistUser)
            // The caller's data object is nested unchanged under "data", next to the playlist URL
            // and user that identify it.
            body.add("data", data)
            val req = buildRequest("/library/account-sync", "POST", body)
            client.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) {
                    val json = gson.fromJson(resp.body?.string(), JsonObject::class.java)
                    // Returns the response's "data" object. A missing field gives null, and a
                    // non-object value throws, which the catch also turns into null.
                    json?.getAsJsonObject("data")
                } else null
            }
        } catch (_: Exception) {
            null
        }
    }

    // ── MAC-based init ──

    suspend fun tvInit(
        mac: String,
        duid: String,
        deviceName: String = "Android TV",
    ): Result<TvInitResponse> {
        return try {
            val body = JsonObject()
            body.addProperty("macAddress", mac)
            body.addProperty("duid", duid)
            body.addProperty("deviceName", deviceName)
            // deviceType is fixed to "android", as in manualLogin. Any authToken already set is
            // attached by buildRequest.
            body.addProperty("deviceType", "android")

            val req = buildRequest("/devices/tv-init", "POST", body)
            val resp = client.newCall(req).execute()
            if (resp.isSuccessful) {
                val json = resp.body?.string()
                // The body is parsed straight into TvInitResponse with no "error" extraction.
                // Non-2xx replies report only the status code.
                Result.success(gson.fromJson(json, TvInitResponse::class.java))
            } else {
                resp.close()
                Result.failure(Exception("HTTP ${resp.code}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun tvStatus(mac: String, nonce: String? = null): Result<TvStatusResponse> {
        return try {
            val body = JsonObject()
            body.addProperty("macAddress", mac)
            // pairingNonce is sent only when given, so a poll without a nonce sends just the MAC.
            if (nonce != null) body.addProperty("pairingNonce", nonce)

            val req = buildRequest("/devices/tv-status", "POST", body)
            val resp = client.newCall(req).execute()
            if (resp.isSuccessful) {
                val json = resp.body?.string()
                // Gson fills TvStatusResponse from whatever fields the reply contains.
                Result.success(gson.fromJson(json, TvStatusResponse::class.java))
            } else {
                resp.close()
                Result.failure(Exception("HTTP ${resp.code}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ── FCM Token registration ──
    /**
     * Registra il token FCM lato backend, con androidId, deviceToken, MAC e DUID
     * se presenti. Se `accessToken` e' presente viene inviato come Bearer.
     */
    fun registerFcmToken(
        fcmToken: String,
        platform: String,
        lang: String,
        accessToken: String? = null,
        androidId: String? = null,
        deviceToken: String? = null,
        mac: String? = null,
        duid: String? = null,
    ): Boolean {
        return try {
            // Optional identifiers are added only when non-blank, so mac = "" is left out rather
            // than sent empty.
            val body = JsonObject().apply {
                addProperty("fcmToken", fcmToken)
                addProperty("platform", platform)
                addProperty("lang", lang)
                if (!androidId.isNullOrBlank()) addProperty("androidId", androidId)
                if (!deviceToken.isNullOrBlank()) addProperty("deviceToken", deviceToken)
                if (!mac.isNullOrBlank()) addProperty("macAddress", mac)
                if (!duid.isNullOrBlank()) addProperty("duid", duid)
            }
            // Built by hand, so Authorization comes only from the accessToken argument and never
            // from the shared authToken.
            val builder = Request.Builder().url("${baseUrl}/devices/fcm-token")
            if (!accessToken.isNullOrBlank()) builder.addHeader("Authorization", "Bearer $accessToken")
            builder.addHeader("Content-Type", "application/json")
            builder.addHeader("Accept", "application/json")
            val req = builder
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            // Returns true only for a 2xx status. Network errors and timeouts return false.
            client.newCall(req).execute().use { it.isSuccessful }
        } catch (_: Exception) { false }
    }

    // ── Pairing demo-code ──
    /**
     * Associa il TV a un account usando il codice demo su
     * `/devices/pair-tv-code-demo`. Opzionalmente include una playlist
     * come `playlistUrl` + `playlistType` (e credenziali, se presenti).
     */
    fun pairTv(
        code: String,
        bearer: String?,
        playlist: PlaylistData?,
    ): Result<Boolean> {
        return try {
            val body = JsonObject().apply {
                // The code is trimmed, so " 1234 " is sent as "1234".
                addProperty("code", code.trim())
                // Playlist fields are sent only when type and url are both non-blank. Username and
                // password are then added whenever they are non-null, even if empty.
                if (playlist != null && !playlist.type.isNullOrBlank() && !playlist.url.isNullOrBlank()) {
                    addProperty("playlistType", playlist.type)
                    addProperty("playlistUrl", playlist.url)
                    playlist.username?.let { addProperty("playlistUser", it) }
                    playlist.password?.let { addProperty("playlistPass", it) }
                }
            }
            val builder = Request.Builder().url("${baseUrl}/devices/pair-tv-code-demo")
            // The caller supplies the bearer; a null or blank value sends the request without
            // Authorization.
            if (!bearer.isNullOrBlank()) builder.addHeader("Authorization", "Bearer $bearer")
            builder.addHeader("Content-Type", "application/json")
            builder.addHeader("Accept", "application/json")
            val req = builder.post(body.toString().toRequestBody("application/json".toMediaType())).build()
            client.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) {
                    Result.success(true)
                } else {
                    val errMsg = runCatching {
                        // The error body is read inside use before the response closes. A non-JSON
                        // body falls back to "HTTP <code>".
                        gson.fromJson(resp.body?.string(), JsonObject::class.java)?.get("error")?.asString
                    }.getOrNull()
                    Result.failure(Exception(errMsg ?: "HTTP ${resp.code}"))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun manualLogin(
        mac: String,
        duid: String,
        deviceName: String,
        playlistType: String,
        playlistUrl: String,
        playlistUser: String? = null,
        playlistPass: String? = null,
    ): Result<ManualLoginResponse> {
        return try {
            val body = JsonObject().apply {
                addProperty("macAddress", mac)
                addProperty("duid", duid)
                addProperty("deviceName", deviceName)
                addProperty("deviceType", "android")
                addProperty("playlistType", playlistType)
                addProperty("playlistUrl", playlistUrl)
                // Credentials are included when non-null, so empty strings are still sent. This
                // differs from the blank checks in registerFcmToken.
                if (playlistUser != null) addProperty("playlistUser", playlistUser)
                if (playlistPass != null) addProperty("playlistPass", playlistPass)
            }
            val req = buildRequest("/devices/tv-manual-login", "POST", body)
            val resp = client.newCall(req).execute()
            if (resp.isSuccessful) {
                val json = resp.body?.string()
                // Parsed directly into ManualLoginResponse. Failures carry only the status code.
                Result.success(gson.fromJson(json, ManualLoginResponse::class.java))
            } else {
                resp.close()
                Result.failure(Exception("HTTP ${resp.code}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Registra il dispositivo telefono sul backend tramite androidId.
     * Restituisce `null` in caso di errore di rete o di risposta non gestita.
     */
    fun registerPhoneDevice(
        accessToken: String,
        androidId: String,
        deviceModel: String,
        purchaseToken: String?,
    ): PhoneRegistration? {
        return try {
            // Sets the shared token so buildRequest sends it with the registration.
            authToken = accessToken
            val body = JsonObject().apply {
                addProperty("androidId", androidId)
                addProperty("deviceModel", deviceModel)
                // purchaseToken is left out of the body when null.
                if (purchaseToken != null) addProperty("purchaseToken", purchaseToken)
            }

            val req = buildRequest("/devices/register-phone", "POST", body)
            client.newCall(req).execute().use { resp ->
                if (resp.isSuccessful || resp.code == 400) {
                    // anche una risposta 400 porta un corpo PhoneRegistration da leggere
                    val json = resp.body?.string()
                    // An empty body parses to null and is replaced by a PhoneRegistration built
                    // with no arguments. A non-null return therefore does not prove the body had
                    // content.
                    gson.fromJson(json, PhoneRegistration::class.java) ?: PhoneRegistration()
                } else {
                    // Any status other than 2xx or 400 gives null, the same as a network failure.
                    null
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    // ── TV Transfer ──

    fun sendToTv(
        accessToken: String,
        body: JsonObject,
    ): Result<Boolean> {
        return try {
            authToken = accessToken
            // The caller's body is sent verbatim, so the payload shape is entirely the caller's
            // responsibility.
            val req = buildRequest("/devices/send-to-tv", "POST", body)
            client.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) {
                    Result.success(true)
                } else {
                    Result.failure(Exception("HTTP ${resp.code}"))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun listTvs(accessToken: String): Result<List<TvDevice>> {
        return try {
            authToken = accessToken
            val req = buildRequest("/devices/tvs", "GET")
            client.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) {
                    // Each TV arrives as a TvDevice. A null body or missing "tvs"
                    // field gives an empty list.
                    val body = gson.fromJson(resp.body?.string(), TvsResponse::class.java)
                    Result.success(body?.tvs ?: emptyList())
                } else {
                    Result.failure(Exception("HTTP ${resp.code}"))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Stream gating — chiede al backend conferma che lo stream sia autorizzato.
     *
     * Codici risposta:
     * - 200: stream autorizzato
     * - 409: limite schermi raggiunto
     * - 403: licenza revocata
     */
    suspend fun startStream(
        mac: String,
        duid: String,
        deviceToken: String,
        streamId: String,
    ): Result<StreamResponse> {
        return try {
            val body = JsonObject()
            body.addProperty("macAddress", mac)
            body.addProperty("duid", duid)
            body.addProperty("deviceToken", deviceToken)
            body.addProperty("streamId", streamId)

            val req = buildRequest("/license/stream-start", "POST", body)
            val resp = client.newCall(req).execute()

            when {
                resp.isSuccessful -> {
                    val json = resp.body?.string()
                    // The StreamResponse comes from the 2xx body.
                    Result.success(gson.fromJson(json, StreamResponse::class.java))
                }
                // 409 and 403 map to their own exception types, so callers can branch with `is`
                // instead of parsing messages. Other non-2xx codes become a generic "HTTP <code>".
                resp.code == 409 -> Result.failure(StreamLimitException())
                resp.code == 403 -> Result.failure(LicenseRevokedException())
                else -> Result.failure(Exception("HTTP ${resp.code}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Sends the same four identifiers as startStream, so the streamId must match the one that was
     * started.
     */
    suspend fun heartbeat(
        mac: String,
        duid: String,
        deviceToken: String,
        streamId: String,
    ): Boolean {
        return try {
            val body = JsonObject()
            body.addProperty("macAddress", mac)
            body.addProperty("duid", duid)
            body.addProperty("deviceToken", deviceToken)
            body.addProperty("streamId", streamId)

            val req = buildRequest("/license/heartbeat", "POST", body)
            // Only the status is returned, so a rejected heartbeat and an unreachable backend both
            // read as false.
            client.newCall(req).execute().isSuccessful
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Releases the stream slot identified by the same mac, duid, deviceToken and streamId used in
     * startStream.
     */
    suspend fun stopStream(
        mac: String,
        duid: String,
        deviceToken: String,
        streamId: String,
    ): Boolean {
        return try {
            val body = JsonObject()
            body.addProperty("macAddress", mac)
            body.addProperty("duid", duid)
            body.addProperty("deviceToken", deviceToken)
            body.addProperty("streamId", streamId)

            val req = buildRequest("/license/stream-stop", "POST", body)
            // As with heartbeat, false covers both a non-2xx reply and any network exception.
            client.newCall(req).execute().isSuccessful
        } catch (e: Exception) {
            false
        }
    }
}
