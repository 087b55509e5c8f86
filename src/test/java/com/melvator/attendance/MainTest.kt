/*
 * Tests MainActivity with a stored session against the stub server. It covers the employee header
 * and today's history, each drawer item's page and the salary-list link that opens approval,
 * logout, the offline notice, and the exit dialog shown when automatic time is off. The helpers
 * open the activity, select a drawer item, and read the URL last loaded into the WebView in the
 * content container.
 */
package com.melvator.attendance

import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.melvator.attendance.presentation.approveSalary.ApproveSalaryActivity
import com.melvator.attendance.presentation.login.LoginActivity
import com.melvator.attendance.presentation.main.MainActivity
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MainTest : StubServerTest() {

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id)

    private fun MainActivity.select(item: Int) {
        navigationView.menu.performIdentifierAction(item, 0)
        // Idling runs whatever the selection posted to the main looper before the test reads the
        // content.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The content container must hold a fragment whose view is itself a WebView, as
     * WebviewFragment's view is.
     */
    private fun MainActivity.loadedUrl() =
        shadowOf(supportFragmentManager.findFragmentById(R.id.content)!!.view as WebView).lastLoadedUrl

    @Test
    fun storedSessionShowsTheEmployeeAndTodaysRecords() {
        loginAs("budi", "budi123")
        // Records an out-of-office check-in through the API before opening main, so today's
        // history has an entry with its reason.
        post("app_kepeg_mobile_api/presence_out_office", "pgw_id" to "2", "type" to "1", "kode_kelainan" to "K01")
        val main = main()
        idleUntil { main.text(R.id.tv_history_in).visibility == View.VISIBLE }
        assertEquals("Budi Santoso", main.text(R.id.tv_petugas_name).text.toString())
        assertEquals("Staf - Pusat", main.text(R.id.tv_jabatan).text.toString())
        assertTrue(main.text(R.id.tv_history_in).text.endsWith(" - Dinas luar"))
        // Only a check-in exists, so the check-out line and the no-attendance notice both stay
        // hidden.
        assertEquals(View.GONE, main.text(R.id.tv_history_out).visibility)
        assertEquals(View.GONE, main.text(R.id.tv_no_absen).visibility)
    }

    @Test
    fun drawerItemsLoadTheirPagesAndTheSalaryListOpensApproval() {
        loginAs("andi", "rahasia")
        val main = main()
        val pages = mapOf(R.id.menu_about to "Infoperusahaan/Infoaplikasi", R.id.menu_biodata to "Biodata/data_diri/1",
            R.id.menu_berkas to "Biodata/data_arsip/1", R.id.menu_presence to "Infoabsen/info_absen/1",
            R.id.menu_news to "Infoperusahaan/info/1", R.id.menu_salary_direksi to "Accdireksi/infogaji_fordireksi")
        for ((item, page) in pages) {
            main.select(item)
            assertEquals("$url/app_kepeg_mobile/$page", main.loadedUrl())
        }
        // The directors' salary item is visible for this user and hidden for the user in the
        // logout test.
        assertTrue(main.navigationView.menu.findItem(R.id.menu_salary_direksi).isVisible)

        // Takes the real link from the stub's list page rather than building it, so the test
        // follows whatever href the page serves for that period.
        val link = Regex("href=\"([^\"]*202611)\"").find(get("app_kepeg_mobile/Accdireksi/infogaji_fordireksi"))!!.groupValues[1]
        val webView = main.supportFragmentManager.findFragmentById(R.id.content)!!.view as WebView
        // Calling the client directly runs Webview2Fragment.openLink, and true means the WebView
        // did not load the link.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, link))
        val approve = shadowOf(main).nextStartedActivity
        assertEquals(ApproveSalaryActivity::class.java.name, approve.component?.className)
        assertEquals(2026, approve.getIntExtra(ApproveSalaryActivity.ARG_YEAR, 0))
        assertEquals(11, approve.getIntExtra(ApproveSalaryActivity.ARG_MONTH, 0))

        // Selecting home brings back the employee header.
        main.select(R.id.menu_home)
        assertEquals(View.VISIBLE, main.text(R.id.tv_petugas_name).visibility)
    }

    @Test
    fun logoutAfterConfirmingShowsLogin() {
        loginAs("budi", "budi123")
        val main = main()
        assertFalse(main.navigationView.menu.findItem(R.id.menu_salary_direksi).isVisible)
        // Logout asks for confirmation first; the positive button clears the session and starts
        // LoginActivity.
        main.select(R.id.menu_logout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(localData.isLoggedIn())
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun offlineShowsTheNotice() {
        loginAs("budi", "budi123")
        val main = main()
        // Makes the next connectivity check find no active network, then sends the system's
        // connectivity action.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, main.layout_no_internet.visibility)
        // When offline, the content is hidden and the notice is shown in its place.
        assertEquals(View.GONE, main.content.visibility)
    }

    @Test
    fun automaticTimeOffShowsTheExitDialog() {
        loginAs("budi", "budi123")
        // Set before main() so the check made during start-up sees automatic time turned off.
        Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME, 0)
        main()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(R.string.dialog_auto_time_off), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }
}
