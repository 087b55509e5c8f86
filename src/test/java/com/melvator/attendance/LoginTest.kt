/*
 * Drives LoginActivity against the stub server; submit fills in and taps the form. The first test
 * sets the server through SettingActivity before a correct login. The others cover a wrong
 * password and a device that denies the camera permission.
 */
package com.melvator.attendance

import android.Manifest
import android.view.View
import com.melvator.attendance.data.model.Account
import com.melvator.attendance.presentation.login.LoginActivity
import com.melvator.attendance.presentation.main.MainActivity
import com.melvator.attendance.presentation.setting.SettingActivity
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.android.synthetic.main.activity_setting.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LoginTest : StubServerTest() {

    private fun submit(username: String, password: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.et_username.setText(username)
        login.et_password.setText(password)
        login.btn_submit.performClick()
        return login
    }

    @Test
    fun serverSetOnSettingScreenThenRightLoginOpensMain() {
        // Starts from a different stored address, so the test shows that the value saved on the
        // setting screen is the one the login uses.
        localData.setServer2("http://127.0.0.1:9")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.ivSetting.performClick()
        // Passes the intent LoginActivity started to the settings screen, so that screen opens as
        // the app would open it.
        val setting = Robolectric.buildActivity(SettingActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        assertEquals("http://127.0.0.1:9", setting.et_server.text.toString())
        setting.et_server.setText(url)
        setting.btn_save.performClick()
        assertTrue(setting.isFinishing)

        val next = submit("budi", "budi123")
        // The login answer arrives off the main thread, so the test waits for the screen to
        // finish.
        idleUntil { next.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(next).nextStartedActivity.component?.className)
        assertTrue(localData.isLoggedIn())
        val account = Gson().fromJson(localData.getData(), Account::class.java)
        assertEquals("Budi Santoso", account.pgw_nama)
        // The stored session keeps the typed password, which ChangePasswordActivity also rewrites.
        assertEquals("budi123", account.password)
    }

    @Test
    fun wrongPasswordStaysOnLogin() {
        val login = submit("budi", "salah")
        // The progress view hiding marks the end of the request; after that the toast and the
        // unchanged session are checked.
        idleUntil { login.progress.visibility == View.GONE }
        assertEquals("Gagal Login", ShadowToast.getTextOfLatestToast())
        assertFalse(login.isFinishing)
        assertFalse(localData.isLoggedIn())
    }

    @Test
    fun submitHiddenWithoutPermissions() {
        // Denying the camera permission alone is enough to hide submit.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(View.GONE, login.btn_submit.visibility)
    }
}
