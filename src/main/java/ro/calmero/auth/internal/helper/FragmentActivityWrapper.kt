/*
 * Wraps either an Activity or a Fragment and forwards context lookup and startActivityForResult to
 * it, preferring the activity when both are set.
 */
package ro.calmero.auth.internal.helper

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.fragment.app.Fragment

internal class FragmentActivityWrapper(
    private val activity: Activity? = null,
    private val fragment: Fragment? = null
) {
    private val missingHostError by lazy { IllegalStateException("Activity and / or fragment not available in wrapper object") }

    val context: Context get() = (activity ?: fragment?.requireContext()) ?: throw missingHostError

    /**
     * The activity call yields Unit, so the fragment is called only when there is no activity;
     * with neither set, this throws IllegalStateException.
     */
    fun startActivityForResult(intent: Intent, requestCode: Int) =
        activity?.startActivityForResult(intent, requestCode)
            ?: fragment?.startActivityForResult(intent, requestCode)
            ?: throw missingHostError
}
