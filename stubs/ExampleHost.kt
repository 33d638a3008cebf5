/*
 * Runs a sample host under Robolectric: its activity initializes MinoLin with itself as every
 * callback and shows survey-dialog once ready; the test then completes a survey, cancels the
 * dialog, requests the nav bar placement and prints what the host logged.
 */
package stubs

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.util.Log
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRPlacement
import com.minolin.tapsdk.models.TRReward
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/**
 * Example host app: an Activity that starts the SDK and shows a placement once it is ready. It runs
 * under Robolectric, with the orchestrator page played by OrchestratorPageShadow:
 * `mvn -q test -Dtest=ExampleHost` prints what the host received and what the SDK opened.
 */
class ExampleHostActivity : Activity(), TRRewardCallback, TRErrorCallback, TRSdkReadyCallback, TRContentCallback {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MinoLin.initialize("example-token", "example-user", this, this, this, this, this)
    }

    fun show(tag: String) {
        if (MinoLin.canShowContentForPlacement(tag, this)) MinoLin.showContentForPlacement(tag, application, this)
    }

    override fun onSdkReady() = log("SDK ready").also { show("survey-dialog") }
    override fun onReward(rewards: List<TRReward>) = log("rewards: $rewards")
    override fun onError(error: TRError) = log("error: $error")
    override fun onContentShown(placement: TRPlacement) = log("content shown: ${placement.tag}")
    override fun onContentDismissed(placement: TRPlacement) = log("content dismissed: ${placement.tag}")
}

private fun log(message: String) {
    Log.i("ExampleHost", message)
}

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun start() {
        val host = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        log("dialog shown: ${dialog.isShowing}, ${dialog.window!!.attributes.width}x${dialog.window!!.attributes.height} px")

        // The person completes the survey, then closes the dialog and opens the nav bar placement.
        OrchestratorPageShadow.current!!.completeSurvey(
            JSONArray("""[{"identifier":"r1","amount":50,"currencyName":"coins","placementTag":"survey-dialog"}]"""),
        )
        dialog.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        host.show("survey-navbar")
        shadowOf(Looper.getMainLooper()).idle()
        log("activity started: ${shadowOf(host.application).nextStartedActivity?.component?.className}")

        ShadowLog.getLogsForTag("ExampleHost").forEach { println(it.msg) }
    }
}
