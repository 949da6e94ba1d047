/*
 * Runs one process-wide Steam connection and sign-in, and exposes its progress as Compose state
 * for the UI. Each entry point goes through start, which stops any earlier client, subscribes
 * handlers on a new CallbackManager and pumps callbacks on its own thread. On connect, TOKEN mode
 * logs on at once, while QR and CREDENTIALS first run an auth session on a second thread, which
 * may block on a code future that submitCode completes. The license list releases resume() waiters
 * with true, and every failure goes through fail, which stops the client and releases them with
 * false. init must run first, because the token store is read throughout.
 */
package dev.zennobex.tr123.steam

import android.content.Context
import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import `in`.dragonbra.javasteam.enums.EResult
import `in`.dragonbra.javasteam.steam.authentication.AuthPollResult
import `in`.dragonbra.javasteam.steam.authentication.AuthSession
import `in`.dragonbra.javasteam.steam.authentication.AuthSessionDetails
import `in`.dragonbra.javasteam.steam.authentication.IAuthenticator
import `in`.dragonbra.javasteam.steam.authentication.IChallengeUrlChanged
import `in`.dragonbra.javasteam.steam.authentication.QrAuthSession
import `in`.dragonbra.javasteam.steam.handlers.steamapps.License
import `in`.dragonbra.javasteam.steam.handlers.steamapps.callback.LicenseListCallback
import `in`.dragonbra.javasteam.steam.handlers.steamuser.LogOnDetails
import `in`.dragonbra.javasteam.steam.handlers.steamuser.SteamUser
import `in`.dragonbra.javasteam.steam.handlers.steamuser.callback.LoggedOffCallback
import `in`.dragonbra.javasteam.steam.handlers.steamuser.callback.LoggedOnCallback
import `in`.dragonbra.javasteam.steam.steamclient.SteamClient
import `in`.dragonbra.javasteam.steam.steamclient.callbackmgr.CallbackManager
import `in`.dragonbra.javasteam.steam.steamclient.callbacks.ConnectedCallback
import `in`.dragonbra.javasteam.steam.steamclient.callbacks.DisconnectedCallback

import java.security.Security
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture

import kotlin.concurrent.thread

import org.bouncycastle.jce.provider.BouncyCastleProvider

/**
 * The app-wide Steam session, backed by JavaSteam. Three login modes: QR (scan
 * with the Steam phone app), credentials, and silent token resume. Persists the
 * refresh token so later launches sign in without any credentials. Process-wide
 * singleton with observable state.
 */
object SteamSession {

    /**
     * The UI reads this phase: QR and NEED_CODE wait on the user, and WAITING covers auth polling,
     * code checking and logon.
     */
    enum class Phase { SIGNED_OUT, CONNECTING, QR, WAITING, NEED_CODE, SIGNED_IN }

    /**
     * Each of these is snapshot state, so composables recompose on change; they are written from
     * the callback and auth threads as well as from UI calls.
     */
    var phase by mutableStateOf(Phase.SIGNED_OUT); private set
    var qrUrl by mutableStateOf<String?>(null); internal set
    var codePrompt by mutableStateOf(""); private set
    var message by mutableStateOf(""); internal set
    var accountName by mutableStateOf(""); private set
    var hasToken by mutableStateOf(false); private set
    var licensesReady by mutableStateOf(false); private set

    /** Per-account license list, filled once Steam logs on. */
    @Volatile var licenses: List<License> = emptyList(); private set

    /**
     * Reads 0 until init has created the store, and after that the id saved by the last successful
     * logon.
     */
    val steamId: Long get() = if (::store.isInitialized) store.steamId else 0L

    /** Active client, null while not connected. */
    @Volatile var client: SteamClient? = null; private set
    /**
     * Replaced together with client by start and cleared by stop.
     */
    private var manager: CallbackManager? = null
    /**
     * Cleared by stop, so the callback loop ends within one wait interval.
     */
    @Volatile private var running = false

    /**
     * The future the authenticator is waiting on while phase is NEED_CODE; null when no code is
     * wanted.
     */
    private var pendingCode: CompletableFuture<String>? = null
    private enum class Mode { QR, CREDENTIALS, TOKEN }
    /**
     * Set by start before connecting; onConnected reads it to pick the logon path.
     */
    private var mode = Mode.TOKEN
    private var user = ""
    /**
     * Held only until the auth thread mints a token, then blanked.
     */
    private var pass = ""
    /**
     * One-shot callbacks queued by resume, guarded by locking the list itself and drained by
     * notifyReady.
     */
    private val listeners = mutableListOf<(Boolean) -> Unit>()
    private lateinit var store: TokenStore

    fun init(context: Context) {
        // Later calls do nothing, so the property and provider setup run once per process.
        if (::store.isInitialized) return
        // Set the parallelism of the coroutines IO dispatcher used by JavaSteam.
        System.setProperty("kotlinx.coroutines.io.parallelism", "12")
        // Make sure the full Bouncy Castle provider is registered as "BC", first in line.
        if (Security.getProvider("BC") !is BouncyCastleProvider) {
            // insertProviderAt does nothing when a provider with the same name is already
            // installed, so any other "BC" is removed first.
            Security.removeProvider("BC")
            Security.insertProviderAt(BouncyCastleProvider(), 1)
        }
        // The hasToken and accountName state starts from whatever an earlier launch saved.
        store = TokenStore(context.applicationContext).also {
            accountName = it.accountName
            hasToken = it.refreshToken != null
        }
    }

    // --- Entry points ---

    fun loginQr() = start(Mode.QR)

    fun loginCredentials(username: String, password: String) {
        // Only the name is trimmed; the password is kept exactly as typed.
        user = username.trim(); pass = password; start(Mode.CREDENTIALS)
    }

    /** Opportunistic silent re-login (TOKEN). [onReady](true)==SIGNED_IN, false==signed out. */
    fun resume(onReady: ((Boolean) -> Unit)? = null) {
        // A waiter queued while signed in but before licenses arrive is released by the
        // LicenseListCallback. During CONNECTING or WAITING it only joins the attempt already
        // under way.
        if (phase == Phase.SIGNED_IN && licensesReady) { onReady?.invoke(true); return }
        onReady?.let { synchronized(listeners) { listeners.add(it) } }
        if (phase == Phase.SIGNED_OUT && hasToken) start(Mode.TOKEN)
        else if (!hasToken) notifyReady(false)
    }

    /**
     * Nothing happens to the auth flow if no code is pending, but the phase still becomes WAITING.
     */
    fun submitCode(code: String) {
        // Completing the future unblocks the auth thread waiting in JavaSteam. Clearing it makes a
        // repeated submit do nothing. The state is set first, so a quick second prompt for a wrong
        // code is not overwritten.
        val f = pendingCode; pendingCode = null
        phase = Phase.WAITING; message = "Checking code..."
        f?.complete(code.trim())
    }

    fun cancel() {
        // Cancelling the future ends the auth thread's wait; stop then drops the client so its
        // loop exits.
        pendingCode?.cancel(true); pendingCode = null
        stop(); phase = Phase.SIGNED_OUT; message = ""; notifyReady(false)
    }

    fun signOut() {
        // Logging off is tried while still connected, and any error is ignored so the local
        // sign-out always completes.
        runCatching { client?.getHandler(SteamUser::class.java)?.logOff() }
        stop()
        // With the token gone, a later resume reports false instead of starting a TOKEN login.
        store.clear()
        hasToken = false; accountName = ""; licensesReady = false; licenses = emptyList()
        phase = Phase.SIGNED_OUT; message = "Signed out"
    }

    private fun notifyReady(ok: Boolean) {
        // The list is copied and cleared under the lock and the callbacks run outside it, so each
        // waiter fires once and a callback can queue again without changing the list being
        // iterated.
        val list = synchronized(listeners) { listeners.toList().also { listeners.clear() } }
        list.forEach { it(ok) }
    }

    // --- Connection ---

    private fun start(m: Mode) {
        // The old client is dropped first, so its late callbacks fail the identity checks against
        // client.
        stop()
        mode = m; phase = Phase.CONNECTING; message = "Connecting to Steam..."
        licensesReady = false
        val c = SteamClient()
        val mgr = CallbackManager(c)
        client = c; manager = mgr

        // The handlers capture c so that events can be matched to the client that is current.
        mgr.subscribe(ConnectedCallback::class.java) { onConnected(c) }
        mgr.subscribe(DisconnectedCallback::class.java) { onDisconnected(c) }
        mgr.subscribe(LoggedOnCallback::class.java) { cb -> onLoggedOn(cb) }
        mgr.subscribe(LoggedOffCallback::class.java) { cb ->
            phase = Phase.SIGNED_OUT; message = "Logged off: ${cb.result}" }
        // This is the only place that releases waiters with true.
        mgr.subscribe(LicenseListCallback::class.java) { cb ->
            licenses = cb.licenseList; licensesReady = true; notifyReady(true)
        }

        running = true
        // connect runs here, and then runWaitCallbacks waits up to 1000 ms per pass, so a stop or
        // a replaced client ends the loop within about a second. runCatching keeps a throwing
        // handler from ending it early.
        thread(name = "steam-callbacks") {
            c.connect()
            while (running && client === c) {
                runCatching { mgr.runWaitCallbacks(1_000L) }
            }
        }
    }

    private fun stop() {
        running = false
        // client is cleared before disconnect, so the DisconnectedCallback this causes sees client
        // !== c and is ignored.
        val c = client
        client = null; manager = null
        runCatching { c?.disconnect() }
    }

    private fun onConnected(c: SteamClient) {
        if (mode == Mode.TOKEN) {
            val acct = store.accountName; val tok = store.refreshToken
            // A missing token fails straight away, and the connection is dropped.
            if (tok == null) { fail("No saved sign-in"); return }
            logOn(c, acct, tok)
            return
        }
        // Credentials / QR mint a token. These block (challenge URL, code prompt), so
        // run off the callback thread.
        thread(name = "steam-auth") {
            try {
                val details = AuthSessionDetails().apply {
                    deviceFriendlyName = "Thor Raider (AYN Thor)"
                    persistentSession = true
                    authenticator = makeAuthenticator()
                    // A QR session gets no account name or password.
                    if (mode == Mode.CREDENTIALS) { username = user; password = pass }
                }
                val auth = c.authentication
                val poll: AuthPollResult = if (mode == Mode.QR) {
                    val qr: QrAuthSession = auth.beginAuthSessionViaQR(details).get()
                    // The first URL is published before polling, and IChallengeUrlChanged replaces
                    // it whenever JavaSteam issues a new one; a null session clears it.
                    qrUrl = qr.challengeUrl; phase = Phase.QR
                    message = "Scan with the Steam app on your phone"
                    qr.challengeUrlChanged = IChallengeUrlChanged { s -> qrUrl = s?.challengeUrl }
                    qr.pollingWaitForResult().get()
                } else {
                    phase = Phase.WAITING; message = "Signing in..."
                    val s: AuthSession = auth.beginAuthSessionViaCredentials(details).get()
                    s.pollingWaitForResult().get()
                }
                pass = ""; qrUrl = null
                // The minted refresh token is saved before logging on, so the next launch can
                // resume with it.
                store.accountName = poll.accountName
                store.refreshToken = poll.refreshToken
                hasToken = true; accountName = poll.accountName
                logOn(c, poll.accountName, poll.refreshToken)
            } catch (t: Throwable) {
                Log.w("ThorSteam", "auth failed", t)
                // Only the current client reports failure, so an attempt replaced by cancel or a
                // new start leaves the newer state alone.
                if (client === c) fail(describe(t))
            }
        }
    }

    /**
     * A code request sets NEED_CODE with a prompt and returns a future that submitCode completes;
     * the flag for a wrong earlier code only changes the wording.
     */
    private fun makeAuthenticator(): IAuthenticator = object : IAuthenticator {
        override fun getDeviceCode(previousCodeWasIncorrect: Boolean): CompletableFuture<String> =
            ask(if (previousCodeWasIncorrect) "That code was wrong. Enter the Steam Guard code from the Steam app" else "Enter the Steam Guard code from the Steam app")
        override fun getEmailCode(email: String?, previousCodeWasIncorrect: Boolean): CompletableFuture<String> =
            ask((if (previousCodeWasIncorrect) "That code was wrong. Enter the code sent to " else "Enter the code sent to ") + (email ?: "your email"))
        // Only the message changes; the future is already completed with true.
        override fun acceptDeviceConfirmation(): CompletableFuture<Boolean> {
            message = "Approve the sign-in in the Steam app, or enter a code"
            return CompletableFuture.completedFuture(true)
        }
    }

    private fun ask(prompt: String): CompletableFuture<String> {
        val f = CompletableFuture<String>()
        // The future is stored before the phase changes, so a submit made as soon as the prompt
        // shows finds it.
        pendingCode = f; codePrompt = prompt; phase = Phase.NEED_CODE; message = ""
        return f
    }

    private fun logOn(c: SteamClient, account: String, token: String) {
        phase = Phase.WAITING; message = "Logging on..."
        val details = LogOnDetails().apply {
            username = account
            // The refresh token from the store or the auth poll is passed as the access token.
            accessToken = token
            shouldRememberPassword = true
            loginID = 0x54524131 // "TRA1"
        }
        c.getHandler(SteamUser::class.java)?.logOn(details)
    }

    private fun onLoggedOn(cb: LoggedOnCallback) {
        if (cb.result != EResult.OK) {
            // These three results drop the saved token so that resume stops retrying it; any other
            // error keeps it.
            if (cb.result == EResult.InvalidPassword || cb.result == EResult.AccessDenied
                || cb.result == EResult.Expired) {
                store.refreshToken = null; hasToken = false
            }
            fail("Steam refused the sign-in (${cb.result})"); return
        }
        // A missing id is stored as 0.
        store.steamId = cb.clientSteamID?.convertToUInt64() ?: 0L
        accountName = store.accountName
        phase = Phase.SIGNED_IN; message = ""
    }

    private fun onDisconnected(c: SteamClient) {
        if (client !== c) return
        when (phase) {
            // The QR code is shown again on a new connection rather than ending the QR login.
            Phase.QR -> start(Mode.QR)            // reconnect and show a fresh QR code
            // Stopping ends the callback loop for this client and releases `resume()` waiters.
            Phase.SIGNED_IN -> { licensesReady = false; fail("Disconnected from Steam") }
            Phase.SIGNED_OUT -> Unit
            else -> fail("Could not reach Steam")
        }
    }

    private fun fail(text: String) {
        // The client stops before the state says signed out, so a sign-in started on seeing that
        // state is never stopped by this one.
        stop()
        message = text; phase = Phase.SIGNED_OUT; qrUrl = null
        notifyReady(false)
    }

    private fun describe(t: Throwable): String = when {
        // Wrappers are peeled off first; for example, an ExecutionException wrapping a
        // CancellationException reaches the second branch and reads "Sign-in timed out". A
        // self-referencing cause stops the recursion.
        t.cause != null && t.cause !== t -> describe(t.cause!!) // unwrap to the root cause
        t is CancellationException -> "Sign-in timed out"
        t.message?.contains("InvalidPassword") == true -> "Wrong account name or password"
        else -> "Sign-in failed: ${t.message ?: t.javaClass.simpleName}"
    }
}
