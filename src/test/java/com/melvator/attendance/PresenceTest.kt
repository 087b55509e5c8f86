/*
 * Covers the presence flows on the stub server. It tests the presence dialog opened from main for
 * check-in or check-out, a failed status check, the cut-off time, an existing record, the office
 * screen near and far from the office, and the out-of-office screen with a chosen reason. The
 * helpers open the dialog, wait for the latest alert, submit the finish dialog, and read today's
 * history from a fresh main screen, so each recording test checks that the presence reaches the
 * history.
 */
package com.melvator.attendance

import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.melvator.attendance.presentation.dialog.PresenceDialogFinishFragment
import com.melvator.attendance.presentation.dialog.PresenceDialogFragment
import com.melvator.attendance.presentation.main.MainActivity
import com.melvator.attendance.presentation.presenceOffice.PresenceOfficeActivity
import com.melvator.attendance.presentation.presentOutOffice.PresentOutOfficeActivity
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

class PresenceTest : StubServerTest() {

    /** Taps check-in (type 1) or check-out (type 0) on the main screen. */
    private fun openPresence(type: Int): Pair<MainActivity, View> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // presence_in is tapped for type 1 and presence_out for anything else.
        main.findViewById<View>(if (type == 1) R.id.presence_in else R.id.presence_out).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = main.supportFragmentManager.findFragmentByTag("presenceDialog") as PresenceDialogFragment
        // Returns the dialog fragment's view so tests can wait on its option list.
        return main to dialog.requireView()
    }

    private fun latestAlert(): AlertDialog {
        idleUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun message(dialog: AlertDialog) = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** Submits the finish dialog that a recorded presence shows, and returns the time it showed. */
    private fun finishPresence(activity: AppCompatActivity): String {
        // The finish dialog appears only after the submit request returns, so the test waits for
        // it.
        idleUntil { activity.supportFragmentManager.findFragmentByTag("presenceFinish") != null }
        val finish = (activity.supportFragmentManager.findFragmentByTag("presenceFinish") as PresenceDialogFinishFragment).requireView()
        val time = finish.findViewById<TextView>(R.id.tv_time).text.toString()
        finish.findViewById<Button>(R.id.btn_submit).performClick()
        // Submitting the finish dialog calls back into the activity, which then finishes.
        assertTrue(activity.isFinishing)
        return time
    }

    /** The main screen's line for today's check-in or check-out. */
    private fun todaysHistory(id: Int): String {
        // A new main screen loads history again, so it shows what was just recorded.
        val history = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<TextView>(id)
        idleUntil { history.visibility == View.VISIBLE }
        return history.text.toString()
    }

    private fun atOffice(latitude: Double, longitude: Double): PresenceOfficeActivity {
        val activity = Robolectric.buildActivity(PresenceOfficeActivity::class.java, Intent().putExtra("type", 1)).setup().get()
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = latitude
        location.longitude = longitude
        location.time = System.currentTimeMillis()
        // Delivers the fix to PresenceOfficeActivity's GPS listener, which stops the updates and
        // asks the server for the distance.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        // The progress view hides once the distance answer has been applied to the screen.
        idleUntil { activity.findViewById<View>(R.id.progress).visibility == View.GONE }
        return activity
    }

    @Test
    fun notPresentYetShowsTheOptions() {
        loginAs("budi", "budi123")
        val (main, dialog) = openPresence(1)
        // The option list appears only after the status check finds no presence yet.
        idleUntil { dialog.findViewById<View>(R.id.layout_list_presence).visibility == View.VISIBLE }
        dialog.findViewById<View>(R.id.btn_presence_outside).performClick()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(PresentOutOfficeActivity::class.java.name, next.component?.className)
        // The out-of-office screen receives the same type as the dialog, here 1.
        assertEquals(1, next.getIntExtra("type", -1))
    }

    @Test
    fun aFailedCheckClosesTheDialogAndALateAnswerIsDropped() {
        loginAs("budi", "budi123")
        var crash: Throwable? = null
        // Errors RxJava cannot deliver, such as one arriving after the dialog is gone, are
        // captured here instead of failing the run.
        RxJavaPlugins.setErrorHandler { crash = it }
        try {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val fragments = main.supportFragmentManager
            main.findViewById<View>(R.id.presence_in).performClick()
            fragments.executePendingTransactions()
            (fragments.findFragmentByTag("presenceDialog") as DialogFragment).dismiss()
            fragments.executePendingTransactions()
            // Gives the in-flight answer time to arrive after the dialog is gone.
            Thread.sleep(500)
            shadowOf(Looper.getMainLooper()).idle()
            // No captured error means the late answer was dropped without a crash.
            assertNull(crash)

            // Binds port 0 to get a free port and closes the socket at once, so the server address
            // points where nothing listens and the next check fails.
            localData.setServer2("http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
            main.findViewById<View>(R.id.presence_in).performClick()
            // A failed check closes the dialog and shows a toast with the error.
            idleUntil { fragments.findFragmentByTag("presenceDialog") == null }
            assertTrue(ShadowToast.getTextOfLatestToast().isNotEmpty())
        } finally {
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun pastTheLimitShowsTheOutOfTimeDialog() {
        loginAs("citra", "citra123")
        val (_, dialog) = openPresence(1)
        // The user logged in here is past the presence cut-off in the stub data, so the
        // out-of-time alert shows and the options stay hidden.
        assertEquals(app.getString(R.string.dialog_cant_presence), message(latestAlert()))
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.layout_list_presence).visibility)
    }

    @Test
    fun alreadyPresentAsksThenRePresenceShowsTheOptions() {
        loginAs("budi", "budi123")
        // A check-out posted first makes the type 0 dialog find an existing record.
        post("app_kepeg_mobile_api/presence_office", "pgw_id" to "2", "type" to "0", "lat" to "-6.175392", "lng" to "106.827153")
        val (_, dialog) = openPresence(0)
        val alert = latestAlert()
        assertEquals(app.getString(R.string.dialog_has_presence), message(alert))
        // Confirming re-presence brings the options back.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.layout_list_presence).visibility)
    }

    @Test
    fun nearTheOfficeRecordsThePresence() {
        loginAs("andi", "rahasia")
        // These coordinates lie inside the stub's office radius, so the distance check enables
        // submit.
        val activity = atOffice(-6.1755, 106.8272)
        val submit = activity.findViewById<Button>(R.id.btn_submit)
        assertTrue(submit.isEnabled)
        submit.performClick()
        val time = finishPresence(activity)
        // The history line ends with the time the finish dialog showed, in parentheses.
        assertTrue(todaysHistory(R.id.tv_history_in).endsWith("($time)"))
    }

    @Test
    fun farFromTheOfficeCannotSubmit() {
        loginAs("andi", "rahasia")
        // Outside the radius, the screen shows the server's explanation and submit stays disabled.
        val activity = atOffice(-6.2, 106.9)
        assertTrue(activity.findViewById<TextView>(R.id.tv_ket).text.isNotEmpty())
        assertFalse(activity.findViewById<Button>(R.id.btn_submit).isEnabled)
    }

    @Test
    fun outsideTheChosenReasonIsStoredAndShowsInHistory() {
        loginAs("citra", "citra123")
        val activity = Robolectric.buildActivity(PresentOutOfficeActivity::class.java, Intent().putExtra("type", 0)).setup().get()
        val submit = activity.findViewById<Button>(R.id.btn_submit)
        idleUntil { submit.isEnabled }
        // Index 1 picks the stub list's second reason, whose name the history shows after the
        // dash.
        activity.findViewById<Spinner>(R.id.spinner_anomaly).setSelection(1)
        submit.performClick()
        finishPresence(activity)
        assertTrue(todaysHistory(R.id.tv_history_out).endsWith(" - Sakit"))
    }
}
