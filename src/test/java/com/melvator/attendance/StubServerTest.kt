/*
 * Base for Robolectric tests that talk to a real local HTTP server. Once per class it starts a
 * separate Java process on a free port and keeps its address in url. Before each test it grants
 * permissions, turns on automatic time and points LocalData at that address. Subclasses use post
 * and get for direct requests, loginAs to store a session and idleUntil to wait for the app's
 * background calls.
 */
package com.melvator.attendance

import android.Manifest
import android.os.Looper
import android.provider.Settings
import com.melvator.attendance.data.LocalData
import org.junit.AfterClass
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.net.URLEncoder

/** Each test class runs against its own run of the stand-in server (stubs/server) on a free local port. */
@RunWith(RobolectricTestRunner::class)
abstract class StubServerTest {
    val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each access builds a new LocalData over the same application.
     */
    val localData get() = LocalData(app)

    @Before
    fun device() {
        // A phone's state: login permissions granted, automatic time on.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME, 1)
        // url is already set at this point, because JUnit runs @BeforeClass before any @Before.
        localData.setServer2(url)
    }

    /** Stores the session that LoginActivity stores after logging in. */
    fun loginAs(username: String, password: String) {
        // The raw JSON of the login answer is stored as the session, including the stts field and
        // the password.
        localData.createLoginSession(post("app_kepeg_mobile_api/login", "username" to username, "password" to password))
    }

    fun get(path: String) = URL("$url/$path").readText()

    /**
     * With doOutput set, HttpURLConnection sends a POST. Only the values are URL-encoded, so
     * "password" to "a b" is sent as password=a+b. An error status such as 400 makes inputStream
     * throw.
     */
    fun post(path: String, vararg form: Pair<String, String>): String {
        val connection = URL("$url/$path").openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.outputStream.write(form.joinToString("&") { "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}" }.toByteArray())
        return connection.inputStream.reader().readText()
    }

    /** Runs the main looper until the answer of a background call has arrived. */
    fun idleUntil(done: () -> Boolean) {
        // 200 rounds with a 25 ms sleep give about five seconds, plus the time spent idling,
        // before the test fails.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        fail("no answer")
    }

    companion object {
        private lateinit var server: Process
        var url = ""

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Binding port 0 makes the system pick a free port, and the socket is closed again so
            // the server can bind that port.
            val port = ServerSocket(0).use { it.localPort }
            // The current JDK's java launcher runs the single source file directly. Its paths are
            // relative, so the tests must run from the project root.
            server = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
                "stubs/server/StubServer.java", "$port", "src/test/resources/stub-data.txt")
                .redirectErrorStream(true).start()
            // Blocks until the process prints its first line, which the server writes after it
            // starts listening, so no request is sent too early.
            server.inputStream.bufferedReader().readLine()
            url = "http://127.0.0.1:$port"
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.destroy()
        }
    }
}
