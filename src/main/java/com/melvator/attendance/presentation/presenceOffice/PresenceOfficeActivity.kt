/*
 * Records an in-office presence in three steps. onCreate reads the check type from the intent and
 * the account from the stored session, then asks the GPS provider for updates. The first fix stops
 * the updates, is kept, and is sent to the server's distance check; that check's valid flag
 * decides whether submit is enabled. submit posts the kept coordinates and passes the answer to
 * showPresenceResult, a BaseActivity extension that the out-of-office screen also uses, and the
 * activity closes when the finish dialog calls back.
 */
package com.melvator.attendance.presentation.presenceOffice

import android.annotation.SuppressLint
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import com.melvator.attendance.R
import com.melvator.attendance.data.ApiFactory
import com.melvator.attendance.data.model.Account
import com.melvator.attendance.data.model.ResponseStatus2
import com.melvator.attendance.presentation.BaseActivity
import com.melvator.attendance.presentation.dialog.PresenceDialogFinishFragment
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_presence_office.*

/** Presence at the office: allowed only when the device is within the office's radius. */
class PresenceOfficeActivity : BaseActivity(), LocationListener,
    PresenceDialogFinishFragment.OnFragmentInteractionListener {

    private var type = 0
    private lateinit var account: Account
    private lateinit var location: Location

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_presence_office)
        // Defaults to 0 when the extra is missing; the tests pass 1 for check-in and 0 for
        // check-out.
        type = intent.getIntExtra("type", 0)
        account = Gson().fromJson(localData.getData(), Account::class.java)

        btn_submit.setOnClickListener { submit() }
        requestLocation()
    }

    // The location permission is asked at login.
    @SuppressLint("MissingPermission")
    private fun requestLocation() {
        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        // A minimum time of zero and a minimum distance of zero ask for every fix, but
        // onLocationChanged removes the listener on the first one, so only one position is used.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, this)
    }

    override fun onLocationChanged(location: Location) {
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        // Kept for submit, which sends these same coordinates rather than waiting for a new fix.
        this.location = location
        ApiFactory.createService(localData.getServer())
            .getDistance(account.pgw_id, location.latitude, location.longitude)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                progress.visibility = View.GONE
                tv_ket.text = it.ket
                // Only valid == 1 enables submitting; any other value, such as for a fix outside
                // the office radius, leaves the button disabled.
                btn_submit.isEnabled = it.valid == 1
            }, { Log.e("Error", it.message ?: "") })
    }

    private fun submit() {
        // Disabled before the request so repeated taps cannot post the same presence twice while
        // it is in flight.
        btn_submit.isEnabled = false
        ApiFactory.createService(localData.getServer())
            .presenceOffice(account.pgw_id, type, location.latitude, location.longitude)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ showPresenceResult(type, it) }, { Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show() })
    }

    // The finish dialog's flag is ignored; the activity closes whatever isSubmitted is.
    override fun onFragmentInteraction(isSubmitted: Boolean) {
        finish()
    }
}

/** Status 1 shows the finish dialog with the recorded time; anything else shows the answer's message. */
fun BaseActivity.showPresenceResult(type: Int, response: ResponseStatus2) {
    // For status 1 the message, or an empty string when it is null, goes to the finish dialog
    // under the tag presenceFinish, which the tests look up; any other status shows the message as
    // a toast.
    if (response.status == 1) {
        PresenceDialogFinishFragment.newInstance(type, response.message ?: "").show(supportFragmentManager, "presenceFinish")
    } else {
        Toast.makeText(this, response.message, Toast.LENGTH_SHORT).show()
    }
}
