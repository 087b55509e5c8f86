/*
 * Login screen that sends the typed username and password to LoginPresenter along with the server
 * held in localData. When the answer has stts == 1, the credentials are added to the account and
 * saved as JSON for the login session, then MainActivity opens. The submit button is made visible
 * by permissionCheck once the permissions from the dispatcher are held. Presenter subscriptions
 * are released in onDestroy.
 */
package com.melvator.attendance.presentation.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import com.melvator.attendance.R
import com.melvator.attendance.data.model.Account
import com.melvator.attendance.presentation.BaseActivity
import com.melvator.attendance.presentation.main.MainActivity
import com.melvator.attendance.presentation.setting.SettingActivity
import com.melvator.attendance.presenter.LoginPresenter
import com.google.gson.GsonBuilder

import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity(), LoginPresenter.View {
    // Built with this activity as its View, so results come back through onSuccessLogin and
    // onErrorLogin.
    private lateinit var loginPresenter: LoginPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        loginPresenter = LoginPresenter(this)

        this.btn_submit.setOnClickListener {
            doLogin()
        }

        this.ivSetting.setOnClickListener {
            startActivity(Intent(this, SettingActivity::class.java))
        }

        // Starts the permission flow that decides when the submit button appears.
        permissionCheckWithPermissionCheck()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Hands the result to the dispatcher extension, which matches the request code.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onDestroy() {
        super.onDestroy()
        loginPresenter.unsubscribe()
    }

    private fun doLogin() {
        // Stays visible until onSuccessLogin or onErrorLogin hides it.
        progress.visibility = View.VISIBLE
        loginPresenter.login(localData.getServer(), et_username.text.toString(), et_password.text.toString())
    }

    override fun onSuccessLogin(account: Account) {
        if (account.stts == 1) {
            // Copied in before serialising, so the saved session JSON that EditProfileFragment
            // later reads includes them.
            account.username = et_username.text.toString()
            account.password = et_password.text.toString()
            val gson = GsonBuilder().setPrettyPrinting().create()
            localData.createLoginSession(gson.toJson(account))

            goToMain()
        } else Toast.makeText(this, "Gagal Login", Toast.LENGTH_SHORT).show()
        progress.visibility = View.GONE
    }

    override fun onErrorLogin() {
        progress.visibility = View.GONE
    }

    private fun goToMain() {
        val intent = Intent(this, MainActivity::class.java)
        // Clears the stack above MainActivity, and finish removes login from the back stack.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finish()
    }

    // Called by the dispatcher when permissions are held or granted.
    fun permissionCheck() {
        btn_submit.visibility = View.VISIBLE
    }
}
