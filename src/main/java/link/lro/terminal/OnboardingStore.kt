package link.lro.terminal

import android.content.Context

/**
 * Persisted flag for whether the first-run onboarding has been seen, kept in
 * SharedPreferences.
 */
internal object OnboardingStore {

    private const val PREFS = "lro_terminal_onboarding"
    private const val KEY_SEEN = "seen"

    /**
     * On a first run, or after app data is cleared, no key is stored and the default false means
     * onboarding is shown.
     */
    fun seen(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_SEEN, false)

    fun setSeen(ctx: Context, value: Boolean) {
        // apply() writes in the background, so a read that follows right away already sees the new
        // value.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_SEEN, value).apply()
    }
}
