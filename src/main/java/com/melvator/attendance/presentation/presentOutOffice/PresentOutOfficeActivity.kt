/*
 * Records a presence outside the office. onCreate reads the type and the stored account, then
 * loads the list of reasons from the server into a spinner, and submit is enabled only once that
 * list has arrived. submit sends the chosen reason's code with the account id and type, and shares
 * showPresenceResult with the in-office screen. The activity closes when the finish dialog calls
 * back.
 */
package com.melvator.attendance.presentation.presentOutOffice

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast
import com.melvator.attendance.R
import com.melvator.attendance.data.ApiFactory
import com.melvator.attendance.data.model.Account
import com.melvator.attendance.data.model.Anomaly
import com.melvator.attendance.presentation.BaseActivity
import com.melvator.attendance.presentation.dialog.PresenceDialogFinishFragment
import com.melvator.attendance.presentation.presenceOffice.showPresenceResult
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_present_out_office.*

/** Presence outside the office, with the reason the user picks. */
class PresentOutOfficeActivity : BaseActivity(), PresenceDialogFinishFragment.OnFragmentInteractionListener {

    private var type = 0
    private lateinit var account: Account

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_present_out_office)
        type = intent.getIntExtra("type", 0)
        account = Gson().fromJson(localData.getData(), Account::class.java)

        btn_submit.setOnClickListener { submit() }
        ApiFactory.createService(localData.getServer())
            .getAnomaly()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                progress.visibility = View.GONE
                // ArrayAdapter shows each Anomaly through its toString, because the items are not
                // CharSequence.
                spinner_anomaly.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, it.data)
                // Enabled only after the adapter is set, so submit always finds an item to read.
                btn_submit.isEnabled = true
            }, { Log.e("Error", it.message ?: "") })
    }

    private fun submit() {
        // The cast holds because the adapter is filled only with the Anomaly list from getAnomaly.
        val anomaly = spinner_anomaly.selectedItem as Anomaly
        btn_submit.isEnabled = false
        ApiFactory.createService(localData.getServer())
            .presenceOutOffice(account.pgw_id, type, anomaly.kodeKelainan)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ showPresenceResult(type, it) }, { Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show() })
    }

    // Closes whatever the finish dialog reports.
    override fun onFragmentInteraction(isSubmitted: Boolean) {
        finish()
    }
}
