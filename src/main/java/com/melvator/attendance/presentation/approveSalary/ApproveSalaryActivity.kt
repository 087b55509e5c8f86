/*
 * Shows a salary page for one month and year in a WebView and lets a director approve it. On every
 * resume, getApprove fetches a status code, and onPostGetApprove uses it to show the page with a
 * note, reveal the approve button or replace the page with a message. The approve button opens
 * DialogApproveFragment, whose password returns through onFragmentInteraction to approve, which
 * sends it with the stored username and reports the outcome in a dialog. Requests run on a new
 * thread, deliver on the main thread and are held in one CompositeDisposable cleared in onDestroy.
 */
package com.melvator.attendance.presentation.approveSalary

import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.melvator.attendance.R
import com.melvator.attendance.data.ApiFactory
import com.melvator.attendance.data.LocalData
import com.melvator.attendance.data.model.Account
import com.melvator.attendance.data.model.ResponseStatus
import com.melvator.attendance.presentation.dialog.DialogApproveFragment
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_approve_salary.*

class ApproveSalaryActivity : AppCompatActivity(), DialogApproveFragment.OnFragmentInteractionListener {

    private lateinit var localData: LocalData
    // Month and year stay 0 when the intent lacks the extras; both feed the page URL and both
    // server calls.
    private var month = 0
    private var year = 0
    private val disposables = CompositeDisposable()

    companion object {
        // Intent extra keys under which callers pass the period as ints.
        val ARG_MONTH = "MONTH"
        val ARG_YEAR = "YEAR"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_approve_salary)

        localData = LocalData(this)

        if (intent != null) {
            month = intent.getIntExtra(ARG_MONTH, 0)
            year = intent.getIntExtra(ARG_YEAR, 0)
        }

        supportActionBar?.setTitle(R.string.menu_salary_direksi)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Reload undoes showErrorWv by showing the page again and hiding the error text and
        // button.
        btn_reload.setOnClickListener {
            webview.reload()
            webview.visibility = View.VISIBLE
            tv_message.visibility = View.GONE
            btn_reload.visibility = View.GONE
        }
        btn_approve.setOnClickListener {
            val dialog = DialogApproveFragment()
            dialog.show(supportFragmentManager, "dialogApprove")
        }

        // Pads single-digit months so the path ends in the year followed by two month digits:
        // month 3 gives "03", month 11 stays "11".
        var strBulan: String = month.toString()
        if (month < 10) strBulan = "0$month"

        // The page comes from getServer2, while the status and approve requests go to getServer.
        webview.loadUrl("${localData.getServer2()}/app_kepeg_mobile/Accdireksi/infogaji_fordireksi/$year$strBulan")
        val webSettings: WebSettings = webview.settings
        webSettings.javaScriptEnabled = true
        webview.webViewClient = object : WebViewClient() {
            // Pre-M callback: any reported load error hides the page.
            @Suppress("DEPRECATION")
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                showErrorWv()
            }

            @TargetApi(android.os.Build.VERSION_CODES.M)
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Only a failure of the main page switches to the error view; a failing image or
                // script inside it is ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && request?.isForMainFrame == true) {
                    showErrorWv()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Rechecks the approval status each time the screen returns to the foreground, so the
        // visible controls follow the server's state.
        getApprove()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing pending requests keeps their callbacks from touching views of a destroyed
        // activity.
        disposables.clear()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    private fun showErrorWv() {
        webview.visibility = View.GONE
        tv_message.visibility = View.VISIBLE
        btn_reload.visibility = View.VISIBLE
    }

    override fun onFragmentInteraction(password: String) {
        approve(password)
    }

    private fun getApprove() {
        localData.getServer().let { server ->
            disposables.add(ApiFactory.createService(server)
                .approveDireksiCheck(year, month)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    onPostGetApprove(it)
                }, {
                    // A failed status check is only logged, so the progress indicator and other
                    // views stay as they were.
                    Log.e("Error", it.message ?: "")
                }))
        }
    }

    private fun onPostGetApprove(status: ResponseStatus) {
        progress_approve.visibility = View.GONE
        // Code 0 shows the page with the server's note, 1 reveals the approve button, 97 and 98
        // replace the page with the message; any other code only hides the progress.
        when (status.stts) {
            0 -> {
                webview.visibility = View.VISIBLE
                tv_approve_message.text = status.message
                tv_approve_message.visibility = View.VISIBLE
            }
            1 -> btn_approve.visibility = View.VISIBLE
            97, 98 -> hideWebView(status.message)
        }
    }

    private fun hideWebView(message: String) {
        tv_message.text = message
        tv_message.visibility = View.VISIBLE
        webview.visibility = View.GONE
    }

    private fun approve(password: String) {
        val gson = Gson()
        // The username is read from the account JSON kept in LocalData.
        val account = gson.fromJson(localData.getData(), Account::class.java)
        localData.getServer().let { server ->
            disposables.add(ApiFactory.createService(server)
                .approveDireksiSetClose(year, month, account.username, password)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    onPostApprove(it)
                }, {
                    Log.e("Error", it.message ?: "")
                    // Failures are shown to the user as a toast as well as logged.
                    Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
                }))
        }
    }

    private fun onPostApprove(status: ResponseStatus) {
        lateinit var title: String
        // Each known status code maps to a fixed message; 99 means the credentials were rejected.
        when (status.stts) {
            0 -> title = "Approve gagal (hub admin)"
            1 -> title = "Approve Berhasil"
            97 -> title = "GAJI BELUM DI PROSES CLOSING OLEH BAG KEPEGAWAIAN"
            98 -> title = "GAJI PADA PERIODE tsb tidak ada"
            99 -> title = "Password / username salah"
        }
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setMessage(title)
            .setPositiveButton(R.string.dialog_ok) { _ , _ ->
                // a wrong password keeps the screen open for another try
                if (status.stts != 99) finish()
            }
        // Not cancelable, so the dialog closes only through OK, whose handler decides whether to
        // finish.
        alertDialog.setCancelable(false)
        alertDialog.show()
    }
}
