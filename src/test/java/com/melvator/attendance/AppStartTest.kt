/*
 * Checks that launching MainActivity with no stored session finishes it and starts LoginActivity.
 * Robolectric creates the activity and records the intents it starts.
 */
package com.melvator.attendance

import android.content.Intent
import com.melvator.attendance.presentation.login.LoginActivity
import com.melvator.attendance.presentation.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherWithoutSessionEndsOnLogin() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).create().get()
        assertTrue(main.isFinishing)
        // nextStartedActivity takes the intent out of Robolectric's record, so a second read would
        // return the following intent or null.
        val next = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
    }
}
