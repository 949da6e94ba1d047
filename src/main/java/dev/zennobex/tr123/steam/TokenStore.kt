package dev.zennobex.tr123.steam

import android.content.Context

/** The saved Steam sign-in (account, refresh token, Steam id), persisted in SharedPreferences. */
class TokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("steam", Context.MODE_PRIVATE)

    var accountName: String
        get() = prefs.getString("accountName", "") ?: ""
        set(v) = prefs.edit().putString("accountName", v).apply()

    /** Null when there is no saved sign-in; setting null removes it. */
    var refreshToken: String?
        get() = prefs.getString("refreshToken", null)
        set(v) = prefs.edit().apply { if (v == null) remove("refreshToken") else putString("refreshToken", v) }.apply()

    /** The 64-bit Steam id of the last logon; 0 before any. */
    var steamId: Long
        get() = prefs.getLong("steamId", 0L)
        set(v) = prefs.edit().putLong("steamId", v).apply()

    /** Forgets the account, the token and the Steam id. */
    fun clear() = prefs.edit().clear().apply()
}
