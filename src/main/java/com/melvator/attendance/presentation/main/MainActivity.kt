/*
 * Hosts the signed-in main screen, where navigation drawer items swap fragments into the content
 * container, most of them web views built from a stored server address and the account's pgw_id.
 * onCreate reads the login state and the account JSON from LocalData. Without a login it logs out
 * and finishes, so account and avaHeader are set up only on the logged-in path. Local broadcasts
 * received between onResume and onPause toggle the content against a no-internet layout. A system
 * connectivity receiver lives from onCreate to onDestroy, and each resume blocks the app if
 * automatic time is off.
 */
package com.melvator.attendance.presentation.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.melvator.attendance.R
import com.melvator.attendance.data.LocalData
import com.melvator.attendance.data.model.Account
import com.melvator.attendance.presentation.editProfile.EditProfileFragment
import com.melvator.attendance.presentation.login.LoginActivity
import com.melvator.attendance.presentation.webview.WebviewFragment
import com.melvator.attendance.presentation.webview2.Webview2Fragment
import com.melvator.attendance.services.ConnectionReceiver
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import kotlinx.android.synthetic.main.activity_main.*

import java.util.Calendar
import kotlin.system.exitProcess

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
    EditProfileFragment.OnChangePhotoListener {

    private lateinit var localData: LocalData
    private lateinit var account: Account
    /**
     * Set by the first back press outside the open drawer, so that the next such press finishes
     * through the default back handling.
     */
    private var doubleBackToExitPressedOnce = false
    /**
     * Stays null below Android N or when no user is logged in, which lets onDestroy skip
     * unregistering.
     */
    private var networkReceiver: ConnectionReceiver? = null
    private lateinit var avaHeader: CircleImageView

    private val connectionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra falls back to false, so such a broadcast is shown as offline.
            if (intent.getBooleanExtra("isConnect", false)) {
                content.visibility = View.VISIBLE
                layout_no_internet.visibility = View.GONE
            } else {
                content.visibility = View.GONE
                layout_no_internet.visibility = View.VISIBLE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)
        menu.setOnClickListener { drawer_layout.openDrawer(GravityCompat.START) }
        navigationView.setNavigationItemSelectedListener(this)

        // A null tint list keeps the drawer icons in their own colours instead of a uniform tint.
        navigationView.itemIconTintList = null

        localData = LocalData(this)
        if (localData.isLoggedIn()) {
            val gson = Gson()
            // The lateinit account must be parsed here, before setView and any drawer selection
            // read its fields.
            account = gson.fromJson(localData.getData(), Account::class.java)

            replaceFragment(MainFragment())
            registerConnectionReceiver()
            setView()

        } else {
            // doLogout finishes this activity, so the fragment, receiver and header setup above
            // never run for a logged-out user.
            doLogout()
        }
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter(ConnectionReceiver.ACTION)
        // Registered on every resume and removed in onPause, so the views are only toggled while
        // the activity is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver, filter)

        checkDateSetting()
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        networkReceiver?.let { unregisterReceiver(it) }
    }

    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed()
                return
            }
            doubleBackToExitPressedOnce = true
            Toast.makeText(this, "Tekan kembali untuk keluar", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        // For a stored server value S and pgw_id 42, the biodata item opens
        // S/app_kepeg_mobile/Biodata/data_diri/42.
        val webAddress = "${localData.getServer2()}/"
        when (menuItem.itemId) {
            R.id.menu_home -> replaceFragment(MainFragment())
            R.id.menu_about -> replaceFragment(WebviewFragment.newInstance("${webAddress}app_kepeg_mobile/Infoperusahaan/Infoaplikasi"))
            R.id.menu_biodata -> replaceFragment(WebviewFragment.newInstance("${webAddress}app_kepeg_mobile/Biodata/data_diri/${account.pgw_id}"))
            R.id.menu_berkas -> replaceFragment(WebviewFragment.newInstance("${webAddress}app_kepeg_mobile/Biodata/data_arsip/${account.pgw_id}"))
            R.id.menu_presence -> replaceFragment(WebviewFragment.newInstance("${webAddress}app_kepeg_mobile/Infoabsen/info_absen/${account.pgw_id}"))
            R.id.menu_news -> replaceFragment(WebviewFragment.newInstance("${webAddress}app_kepeg_mobile/Infoperusahaan/info/${account.pgw_id}"))
            R.id.menu_salary_direksi -> replaceFragment(Webview2Fragment.newInstance("${webAddress}app_kepeg_mobile/Accdireksi/infogaji_fordireksi"))
            R.id.menu_logout -> promptLogout()
        }

        // Runs for every item, including the logout prompt and ids not matched above.
        drawer_layout.closeDrawers()

        // Returning true marks the tapped item as selected in the drawer.
        return true
    }

    private fun setView() {
        val headerView = navigationView.getHeaderView(0)
        val headerName: TextView = headerView.findViewById(R.id.nav_header_name)
        val headerSubName: TextView = headerView.findViewById(R.id.nav_header_sub_name)
        avaHeader = headerView.findViewById(R.id.iv_ava_drawer)

        headerName.text = account.pgw_nama
        headerSubName.text = "${account.jabatan} - ${account.cab}"

        val navMenu = navigationView.menu

        if (account.pgw_id == 1) { // salary menu is shown only for employee id 1
            navMenu.findItem(R.id.menu_salary_direksi).isVisible = true
        }

        showAva()

        val editProfile: TextView = headerView.findViewById(R.id.nav_edit_profile)
        editProfile.setOnClickListener {
            replaceFragment(EditProfileFragment())
            drawer_layout.closeDrawers()
        }
    }

    private fun showAva() {
        // The current-time query parameter, together with the no-cache policies, makes Picasso
        // fetch the photo again rather than reuse a stored copy after the profile photo changes.
        Picasso.with(this).load(account.fotoPegawai + "?t=" + Calendar.getInstance().timeInMillis)
            .noFade()
            .placeholder(ResourcesCompat.getDrawable(resources, R.drawable.ic_user, null))
            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
            .into(avaHeader)
    }

    /**
     * The fragment is not added to the back stack, so back presses go to onBackPressed instead of
     * to earlier fragments.
     */
    private fun replaceFragment(fragment: Fragment) {
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.content, fragment)
            .commit()
    }

    private fun doLogout() {
        localData.logoutUser()
        val logoutIntent = Intent(this, LoginActivity::class.java)
        // CLEAR_TOP, combined with finish(), keeps this screen from being returned to from the
        // login screen.
        logoutIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(logoutIntent)
        finish()
    }

    override fun onChangePhotoInteraction() {
        // Reuses the cache-busting load so the drawer header shows the newly saved photo; this
        // relies on avaHeader having been set in setView.
        showAva()
    }

    private fun registerConnectionReceiver() {
        // From Android N on, the system delivers CONNECTIVITY_ACTION only to receivers registered
        // at runtime, so it is registered here and released in onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val filter = IntentFilter()
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            networkReceiver = ConnectionReceiver()
            registerReceiver(networkReceiver, filter)
        }
    }

    private fun promptLogout() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.dialog_logout)
            .setPositiveButton(R.string.dialog_yes,
                DialogInterface.OnClickListener { _: DialogInterface?, _: Int -> doLogout() })
            .setNegativeButton(
                R.string.dialog_cancel,
                DialogInterface.OnClickListener { _: DialogInterface?, _: Int -> })

        builder.show()
    }

    private fun checkDateSetting() {
        // AUTO_TIME is 1 when the device takes its time from the network. For example, a value of
        // 0 leads to the blocking dialog below.
        val isAutoDateTime = Settings.Global.getInt(this.contentResolver, Settings.Global.AUTO_TIME) == 1

        if (!isAutoDateTime) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.dialog_auto_time_title)
            builder.setMessage(R.string.dialog_auto_time_off)
            // With no cancel and no other button, exiting is the only way out, and the check
            // repeats on every resume.
            builder.setCancelable(false)
            builder.setPositiveButton(R.string.dialog_exit) { dialog, which ->
                finishAffinity()
                exitProcess(0)
            }

            builder.show()
        }
    }
}
