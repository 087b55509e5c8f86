/*
 * Overrides openLink so that links ending in a salary-period path start ApproveSalaryActivity with
 * year and month extras. Any other link returns false and loads in the WebView as usual.
 */
package com.melvator.attendance.presentation.webview2

import android.content.Intent
import com.melvator.attendance.presentation.approveSalary.ApproveSalaryActivity
import com.melvator.attendance.presentation.webview.WebviewFragment
import com.melvator.attendance.presentation.webview.WebviewFragment.Companion.withUrl

/** The directors' salary list: a period's link opens ApproveSalaryActivity for that period. */
class Webview2Fragment : WebviewFragment() {

    override fun openLink(url: String): Boolean {
        // The URL must end with infogaji_fordireksi/ followed by six digits. The first four digits
        // become the year and the last two the month, so 123405 gives year 1234 and month 5. A
        // query string or anything else after the digits makes the match fail and returns false.
        val period = Regex("infogaji_fordireksi/(\\d{4})(\\d{2})$").find(url) ?: return false
        startActivity(Intent(activity, ApproveSalaryActivity::class.java)
            .putExtra(ApproveSalaryActivity.ARG_YEAR, period.groupValues[1].toInt())
            .putExtra(ApproveSalaryActivity.ARG_MONTH, period.groupValues[2].toInt()))
        // Returning true tells the WebView not to load the link itself.
        return true
    }

    companion object {
        fun newInstance(url: String) = Webview2Fragment().withUrl(url)
    }
}
