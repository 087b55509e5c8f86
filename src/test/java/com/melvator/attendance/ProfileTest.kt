/*
 * Robolectric tests of the profile features, run against the local HTTP server that StubServerTest
 * starts: uploading a photo picked from the navigation drawer, and changing a password through
 * ChangePasswordActivity. Each test stores a login session with loginAs, then drives the
 * activities by clicking views and waits with idleUntil for a toast or for the activity to finish.
 * Results are also checked on the server, by fetching the photo address or by logging in again
 * with loginStatus. The server keeps its state for the whole class, so only the budi test changes
 * a password, and both citra tests expect citra123 to stay valid.
 */
package com.melvator.attendance

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import com.melvator.attendance.data.model.Account
import com.melvator.attendance.presentation.changePassword.ChangePasswordActivity
import com.melvator.attendance.presentation.main.MainActivity
import com.melvator.attendance.utils.FileUtil
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_change_password.*
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

class ProfileTest : StubServerTest() {

    /**
     * Returns the login answer's stts field, which is 1 when the server accepts the pair and 0
     * when it refuses it, without touching the stored session.
     */
    private fun loginStatus(username: String, password: String) =
        Gson().fromJson(post("app_kepeg_mobile_api/login", "username" to username, "password" to password), Account::class.java).stts

    /**
     * setup() runs the activity through create, start and resume, so its views exist before they
     * are filled. The activity is returned so the caller can check isFinishing.
     */
    private fun changePassword(old: String, new: String, repeat: String): ChangePasswordActivity {
        val activity = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        activity.et_old_password.setText(old)
        activity.et_new_password.setText(new)
        activity.et_repeat_password.setText(repeat)
        activity.btn_submit.performClick()
        return activity
    }

    @Test
    fun pickedPhotoIsUploadedAndShown() {
        loginAs("andi", "rahasia")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.navigationView.getHeaderView(0).findViewById<View>(R.id.nav_edit_profile).performClick()
        // Lets the posted navigation work run, so the edit-profile screen and its photo link exist
        // before they are clicked.
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<View>(R.id.tv_edit_photo).performClick()
        val pick = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)

        val image = File(app.cacheDir, "foto.jpg")
        // A real 40x30 JPEG is needed because the picked file is read and uploaded as it is.
        image.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        // Waits for the success toast, which appears only after the upload's answer has come back.
        idleUntil { ShadowToast.getTextOfLatestToast() == "Sukses" }

        // The drawer reloads the session's photo address, which now serves the uploaded photo.
        val photo = Gson().fromJson(localData.getData(), Account::class.java).fotoPegawai
        // The bytes the app keeps under the picked name in FileUtil's image folder must match the
        // bytes the photo address serves over HTTP.
        assertArrayEquals(File(FileUtil(app).dirImage, "foto.jpg").readBytes(), URL(photo).readBytes())
    }

    @Test
    fun mismatchingNewPasswordsSendNothing() {
        loginAs("citra", "citra123")
        val activity = changePassword("citra123", "baru1", "baru2")
        Thread.sleep(500) // time for an answer, had anything been sent
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one toast shows that no server answer added a second message.
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals(app.getString(R.string.password_not_match), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // The old password still logs in, so no change reached the server.
        assertEquals(1, loginStatus("citra", "citra123"))
    }

    @Test
    fun wrongOldPasswordIsRefused() {
        loginAs("citra", "citra123")
        val activity = changePassword("salah", "baru", "baru")
        // Any toast will do, because the refusal text comes from the server's answer.
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertFalse(activity.isFinishing)
        // The proposed new password is refused, so the stored password is unchanged.
        assertEquals(0, loginStatus("citra", "baru"))
    }

    @Test
    fun rightChangeLetsTheNewPasswordInOnly() {
        loginAs("budi", "budi123")
        val activity = changePassword("budi123", "budi456", "budi456")
        idleUntil { activity.isFinishing }
        assertEquals("budi456", Gson().fromJson(localData.getData(), Account::class.java).password)
        assertEquals(1, loginStatus("budi", "budi456"))
        assertEquals(0, loginStatus("budi", "budi123"))
    }
}
