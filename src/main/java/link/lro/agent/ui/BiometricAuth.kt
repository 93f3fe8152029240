package link.lro.agent.ui

import android.content.Context
import android.content.ContextWrapper
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import link.lro.core.R

/**
 * Tried strongest first, each paired with device credential so a PIN or pattern can stand in; null
 * when none reports BIOMETRIC_SUCCESS.
 */
private fun BiometricManager.supportedAuthenticators(): Int? =
    intArrayOf(
        BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL,
        BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL,
        BiometricManager.Authenticators.DEVICE_CREDENTIAL,
    ).firstOrNull { canAuthenticate(it) == BiometricManager.BIOMETRIC_SUCCESS }

/**
 * Biometric / device-credential gate. Calls [onSuccess] once the user unlocks, or
 * [onError] with the system message. Devices with no usable authenticator are let
 * straight through.
 */
fun promptUnlock(
    activity: FragmentActivity,
    onSuccess: () -> Unit,
    onError: (String) -> Unit,
    title: String? = null,
    subtitle: String? = null,
) {
    val auth = BiometricManager.from(activity).supportedAuthenticators()
    if (auth == null) {
        // No usable biometric or device credential on this handset: skip the prompt.
        onSuccess(); return
    }
    val prompt = BiometricPrompt(
        activity,
        ContextCompat.getMainExecutor(activity),
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()
            // Any terminal error, including the user cancelling, ends here; a single unrecognised
            // attempt does not, since onAuthenticationFailed is left to the prompt.
            override fun onAuthenticationError(code: Int, msg: CharSequence) = onError(msg.toString())
        },
    )
    // No negative button is set: every allowed set includes DEVICE_CREDENTIAL, and the builder
    // rejects a negative button alongside it.
    val info = BiometricPrompt.PromptInfo.Builder()
        .setTitle(title ?: activity.getString(R.string.svc_unlock_title))
        .setSubtitle(subtitle ?: activity.getString(R.string.svc_unlock_subtitle))
        .setAllowedAuthenticators(auth)
        .build()
    prompt.authenticate(info)
}

/** The FragmentActivity behind a composition's [Context], which [promptUnlock] needs. */
internal tailrec fun Context.fragmentActivity(): FragmentActivity? = when (this) {
    is FragmentActivity -> this
    is ContextWrapper -> baseContext.fragmentActivity()
    else -> null
}
