/*
 * Changes the signed-in user's password. The submit button first checks that the two new-password
 * fields match, then sends the old and new passwords to the server along with the account id read
 * from the stored session. If the server answers with status 1, the session is rewritten with the
 * new password and the screen closes. Any other answer, or an error, only shows a toast with the
 * message.
 */
package com.melvator.attendance.presentation.changePassword

import android.os.Bundle
import android.widget.Toast
import com.melvator.attendance.R
import com.melvator.attendance.data.ApiFactory
import com.melvator.attendance.data.model.Account
import com.melvator.attendance.presentation.BaseActivity
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_change_password.*

class ChangePasswordActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        btn_submit.setOnClickListener { changePassword() }
    }

    private fun changePassword() {
        val newPassword = et_new_password.text.toString()
        // Returns before any network call when the repeat field differs, so a mismatch never
        // reaches the server.
        if (newPassword != et_repeat_password.text.toString()) {
            Toast.makeText(this, R.string.password_not_match, Toast.LENGTH_SHORT).show()
            return
        }
        // The session JSON is parsed on every submit, so the account is whatever was stored last.
        val account = Gson().fromJson(localData.getData(), Account::class.java)
        ApiFactory.createService(localData.getServer())
            .changePassword(account.pgw_id, et_old_password.text.toString(), newPassword)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The server's message is shown for every answer; only stts decides whether the
                // session changes and the screen closes.
                Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
                // Any stts other than 1 leaves the session and the screen as they are, so the user
                // can try again.
                if (it.stts == 1) {
                    // The stored session keeps the password in step with the server.
                    account.password = newPassword
                    localData.createLoginSession(GsonBuilder().setPrettyPrinting().create().toJson(account))
                    finish()
                }
            }, { Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show() })
    }
}
