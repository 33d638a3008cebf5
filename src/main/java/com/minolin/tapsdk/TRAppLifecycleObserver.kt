/*
 * Resizes a dialog again whenever any activity of the application resumes, once an instance is
 * registered as activity lifecycle callbacks; every other lifecycle event is ignored.
 */
package com.minolin.tapsdk

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.os.Bundle
import androidx.lifecycle.LifecycleObserver

/**
 * Keeps a shown dialog at its configured size: when an activity resumes, the dialog's dimensions
 * are set again. Observers of the same dialog are equal, so either one unregisters it.
 */
data class TRAppLifecycleObserver(private val dialog: Dialog?) :
    Application.ActivityLifecycleCallbacks, LifecycleObserver {

    override fun onActivityResumed(activity: Activity) {
        // Without an orchestrator or its error callback nothing is resized, since the refresh
        // reports its failures through that callback.
        val errorCallback = MinoLin.orchestrator?.errorCallback ?: return
        dialog?.let { MinoLin.refreshDialogDimensions(it, errorCallback) }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
