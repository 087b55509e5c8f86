/*
 * Home screen fragment that shows today's date, the signed-in account's name and position, and
 * today's check-in and check-out history. The account is parsed from JSON held in LocalData, which
 * must be created in onCreate before the view and resume callbacks use it. Every onResume fetches
 * the history from the server address stored in LocalData and renders it on the main thread.
 * Tapping check-in or check-out opens PresenceDialogFragment with this fragment as its target. The
 * dialog then calls onFragmentInteraction, which starts the office or out-of-office activity with
 * the chosen type.
 */
package com.melvator.attendance.presentation.main

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.melvator.attendance.R
import com.melvator.attendance.data.ApiFactory
import com.melvator.attendance.data.LocalData
import com.melvator.attendance.data.model.Account
import com.melvator.attendance.data.model.History
import com.melvator.attendance.presentation.dialog.PresenceDialogFragment
import com.melvator.attendance.presentation.presenceOffice.PresenceOfficeActivity
import com.melvator.attendance.presentation.presentOutOffice.PresentOutOfficeActivity
import com.melvator.attendance.utils.TimeUtil
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MainFragment : Fragment(),
    PresenceDialogFragment.OnFragmentInteractionListener {
    private val timeUtil = TimeUtil()
    private lateinit var localData: LocalData
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses activity!!, so this throws if the fragment is not attached when created.
        localData = LocalData(activity!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tvDate = requireView().findViewById<TextView>(R.id.tv_date)
        // The month number from timeNowM is parsed with toInt, which throws NumberFormatException
        // if it is not numeric.
        tvDate.setText("${timeUtil.getDay()}, ${timeUtil.timeNowD()} ${timeUtil.getMonth(timeUtil.timeNowM().toInt())}  ${timeUtil.timeNowY()}")
        showDataUser()
        val presenceIn = requireView().findViewById<LinearLayout>(R.id.presence_in)
        // Type 1 is passed for the check-in button and 0 for the check-out button; the dialog
        // later returns it as isMasuk.
        presenceIn.setOnClickListener { showPresenceDialog(1) }

        val presenceOut = requireView().findViewById<LinearLayout>(R.id.presence_out)
        presenceOut.setOnClickListener { showPresenceDialog(0) }
    }

    override fun onResume() {
        super.onResume()
        // Refreshing here rather than once in onViewCreated lets the history update after
        // returning from a presence activity.
        getHistory()
    }

    private fun showPresenceDialog(type:Int){
        val presenceDialog = PresenceDialogFragment.newInstance(type)
        // Request code 300 and the target fragment let the dialog reach onFragmentInteraction
        // here. If fragmentManager is null, no dialog is shown.
        presenceDialog.setTargetFragment(this, 300)
        fragmentManager?.let {
            presenceDialog.show(
                it,
                "presenceDialog"
            )
        }
    }

    private fun showDataUser(){
        val gson = Gson()
        // This expects localData.getData() to hold an Account serialized as JSON.
        val data = gson.fromJson(localData.getData(), Account::class.java)
        val name = requireView().findViewById<TextView>(R.id.tv_petugas_name)
        name.setText(data.pgw_nama)
        val jabatan = requireView().findViewById<TextView>(R.id.tv_jabatan)
        jabatan.setText(data.jabatan +" - "+ data.cab)
    }


    private fun getHistory(){
        val gson = Gson()
        val data = gson.fromJson(localData.getData(), Account::class.java)
        localData.getServer().let {
            // The network call runs on a new thread and its result is delivered on the main
            // thread, because onPostGethistory touches views. Errors are only logged, so the
            // history views keep their previous state.
            ApiFactory.createService(it)
                .getHistory(data.pgw_id, timeUtil.dateNow())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { presenceResponse -> onPostGethistory(presenceResponse) },
                    { throwable -> Log.e("Error",throwable.message?:"") })
        }

    }


    override fun onFragmentInteraction(isMasuk: Int, isOffice:Int) {
        // An isOffice of 0 opens the out-of-office screen and any other value opens the office
        // screen; isMasuk is forwarded unchanged as the "type" extra.
        if (isOffice==0){
            val intent = Intent(activity, PresentOutOfficeActivity::class.java)
            intent.putExtra("type",isMasuk)
            startActivity(intent)

        }else{
            val intent = Intent(activity, PresenceOfficeActivity::class.java)
            intent.putExtra("type",isMasuk)
            startActivity(intent)
        }
    }

    private fun onPostGethistory(history:History){

        // The year is left out here, unlike the header date.
        val day = "${timeUtil.getDay()}, ${timeUtil.timeNowD()} ${timeUtil.getMonth(timeUtil.timeNowM().toInt())}"
        // For a check-in time of 07:55 with a remark, the text becomes the day string plus "
        // (07:55) - " and the remark. If both times are null, nothing changes and tv_no_absen
        // stays visible.
        if (history.absen_masuk!=null){
            val text = StringBuilder()
            text.append("$day (${history.absen_masuk})")
            if(history.kelainan_masuk!=null){
                text.append(" - ${history.kelainan_masuk}")
            }
            val masuk = requireView().findViewById<TextView>(R.id.tv_history_in)
            masuk.setText(text.toString())
            masuk.visibility=View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_no_absen).visibility=View.GONE
        }
        if (history.absen_pulang!=null){
            val text = StringBuilder()
            text.append("$day (${history.absen_pulang})")
            if(history.kelainan_pulang!=null){
                text.append(" - ${history.kelainan_pulang}")
            }
            val pulang = requireView().findViewById<TextView>(R.id.tv_history_out)
            pulang.setText(text.toString())
            pulang.visibility=View.VISIBLE
            // Either entry alone is enough to hide the no-attendance label.
            requireView().findViewById<TextView>(R.id.tv_no_absen).visibility=View.GONE
        }
    }
}
