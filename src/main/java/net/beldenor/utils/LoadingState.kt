/*
 * A process-wide loading flag as LiveData; setValue needs the main thread, so setLoading does too.
 */
package net.beldenor.utils

import androidx.lifecycle.MutableLiveData

object LoadingState {
    val loadingState = MutableLiveData<Boolean>()

    // Sets only a changed value: MainActivity sets it from an observer of this same LiveData.
    fun setLoading(b: Boolean) {
        if (loadingState.value != b) loadingState.value = b
    }
}
