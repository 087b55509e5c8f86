/*
 * Tests ApproveSalaryActivity against the stub server from StubServerTest. approveScreen opens the
 * screen for a period and waits for loading to end. approveWith taps approve, types into
 * DialogApproveFragment's password field, and waits for the server's answer dialog. The first test
 * tries a wrong password, then a right one, then reopens the same period to check that it is
 * closed; the second opens a period with no salaries.
 */
package com.melvator.attendance

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.melvator.attendance.presentation.approveSalary.ApproveSalaryActivity
import kotlinx.android.synthetic.main.activity_approve_salary.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ApproveTest : StubServerTest() {

    private fun approveScreen(year: Int, month: Int): ApproveSalaryActivity {
        val intent = Intent().putExtra(ApproveSalaryActivity.ARG_YEAR, year).putExtra(ApproveSalaryActivity.ARG_MONTH, month)
        val activity = Robolectric.buildActivity(ApproveSalaryActivity::class.java, intent).setup().get()
        // The check runs off the main thread, so the test waits until the progress view is hidden.
        idleUntil { activity.progress_approve.visibility == View.GONE }
        return activity
    }

    /** Types the password into the approve dialog and returns the answer's dialog. */
    private fun approveWith(activity: ApproveSalaryActivity, password: String): AlertDialog {
        activity.btn_approve.performClick()
        // Runs the pending fragment transaction so the dialog exists before it is looked up by
        // tag.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = (activity.supportFragmentManager.findFragmentByTag("dialogApprove") as DialogFragment).dialog as AlertDialog
        dialog.findViewById<EditText>(R.id.et_password)!!.setText(password)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The answer is a new AlertDialog, so the latest dialog differing from the password dialog
        // shows the answer has arrived.
        idleUntil { ShadowDialog.getLatestDialog().let { it !== dialog && it is AlertDialog } }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun message(dialog: Dialog) = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun directorApprovesAReadyPeriodWithThePassword() {
        loginAs("andi", "rahasia")
        val activity = approveScreen(2026, 11)
        // The page URL is the server url plus a fixed path that ends in the year followed by the
        // two-digit month.
        assertEquals("$url/app_kepeg_mobile/Accdireksi/infogaji_fordireksi/202611", shadowOf(activity.webview).lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.btn_approve.visibility)

        val wrong = approveWith(activity, "salah")
        assertEquals("Password / username salah", message(wrong))
        // Dismissing the failure answer leaves the screen open so the user can try again.
        wrong.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)

        val right = approveWith(activity, "rahasia")
        assertEquals("Approve Berhasil", message(right))
        // Only the OK on a successful approval closes the screen.
        right.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)

        // Reopening the approved period hides approve and shows the message instead.
        val again = approveScreen(2026, 11)
        assertEquals(View.GONE, again.btn_approve.visibility)
        assertEquals(View.VISIBLE, again.tv_approve_message.visibility)
    }

    @Test
    fun periodWithoutSalariesHidesThePage() {
        loginAs("andi", "rahasia")
        // For a period with no salaries in the stub, the WebView is hidden and a non-empty message
        // takes its place.
        val activity = approveScreen(2026, 10)
        assertEquals(View.GONE, activity.webview.visibility)
        assertEquals(View.VISIBLE, activity.tv_message.visibility)
        assertTrue(activity.tv_message.text.isNotEmpty())
    }
}
