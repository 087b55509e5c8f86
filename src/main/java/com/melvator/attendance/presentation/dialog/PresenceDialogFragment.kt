/*
 * Asks the server whether the stored account already has a presence for today and the given type,
 * then lets the user choose office or outside presence. onCreate reads the type and takes the
 * target fragment as the listener. onViewCreated sets the title, wires both choice buttons and
 * starts checkIsPresence. Its result either reveals the choices, shows an out-of-time notice, or
 * asks whether to record again. Both choices end in onButtonPressed, which reports the type and
 * location and dismisses. The pending request is kept in disposable and disposed of when the view
 * is destroyed.
 */
package com.melvator.attendance.presentation.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.melvator.attendance.R
import com.melvator.attendance.data.ApiFactory
import com.melvator.attendance.data.LocalData
import com.melvator.attendance.data.model.Account
import com.melvator.attendance.utils.TimeUtil
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Bundle key shared by newInstance and onCreate.
 */
private const val ARG_TYPE = "type"

class PresenceDialogFragment : DialogFragment() {
    /**
     * Only 1 gives the "Absen Masuk" title; any other value, including the default 0, gives "Absen
     * Pulang". It is also sent to the server check and to the listener.
     */
    private var type: Int = 0
    private var listener: OnFragmentInteractionListener? = null
    private lateinit var localData: LocalData
    private var disposable: Disposable? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_presence_dialog, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            type = it.getInt(ARG_TYPE)
        }

        localData = LocalData(activity!!)
        // The caller must set a target fragment that implements OnFragmentInteractionListener, or
        // this cast throws.
        listener = targetFragment as OnFragmentInteractionListener
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Unlike the finish dialog, this one is left cancellable.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // For example, type 2 falls into the first branch and shows "Absen Pulang".
        when {
            type != 1-> requireView().findViewById<TextView>(R.id.layout_presence_title).text = "Absen Pulang"
            else-> requireView().findViewById<TextView>(R.id.layout_presence_title).text = "Absen Masuk"
        }

        requireView().findViewById<TextView>(R.id.btn_presence_office).setOnClickListener {
            // type is passed through unchanged; the second value is 1 for office and 0 for
            // outside.
            onButtonPressed(type, 1)
        }

        requireView().findViewById<TextView>(R.id.btn_presence_outside).setOnClickListener {
            onButtonPressed(type, 0)
        }

        // The choice buttons only appear once showPresenceButton runs, which happens after a
        // status of 0 or after the user chooses to record again.
        checkIsPresence()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A check answered after the view is gone has nothing to show.
        disposable?.dispose()
    }

    override fun onResume() {
        val window = dialog?.window
        val lp = window?.attributes
        lp?.width = WindowManager.LayoutParams.MATCH_PARENT

        // Assigning the attributes back is what applies the full width.
        dialog?.window?.attributes = lp as WindowManager.LayoutParams
        super.onResume()
    }

    /**
     * isMasuk receives the type unchanged, so a type of 2 would reach the listener as 2.
     */
    fun onButtonPressed(isMasuk: Int, isOffice: Int) {
        listener?.onFragmentInteraction(isMasuk, isOffice)

        dialog?.dismiss()
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(isMasuk: Int, isOffice: Int)
    }

    /**
     * The account is parsed again from local data, and the request goes to the server address held
     * in localData with today's date and the dialog's type.
     */
    private fun checkIsPresence() {
        val gson = Gson()
        val account = gson.fromJson(localData.getData(), Account::class.java)

        disposable = localData.getServer().let {
            ApiFactory.createService(it)
                    .checkAbsen(account.pgw_id, TimeUtil().dateNow(), type)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // 0: no presence yet, 99: outside attendance time, otherwise already present
                        when(it.stts) {
                            0-> { showPresenceButton() }
                            99-> { showOutOfTimeAttendanceDialog() }
                            else-> { showDialog() }
                        }
                    }, {
                        // A failed check closes the dialog and says why.
                        Toast.makeText(activity, it.message, Toast.LENGTH_SHORT).show()
                        dismiss()
                    })
        }
    }

    /**
     * The positive button reveals the choices so the presence can be recorded again; the negative
     * button closes this dialog. With no activity the builder is null and nothing is shown.
     */
    private fun showDialog() {
        val builder = activity?.let { AlertDialog.Builder(it) }
        builder?.setMessage(R.string.dialog_has_presence)?.setPositiveButton(R.string.dialog_re_presence){_, _ ->
            showPresenceButton()
        }?.setNegativeButton(R.string.dialog_cancel){_, _ ->
            dismiss()
        }

        // Not cancellable, so the user has to pick one of the two buttons.
        builder?.setCancelable(false)
        builder?.show()
    }

    private fun showOutOfTimeAttendanceDialog() {
        val builder = activity?.let { AlertDialog.Builder(it) }
        // The only button closes the presence dialog as well as this notice.
        builder?.setMessage(R.string.dialog_cant_presence)?.setPositiveButton(R.string.dialog_yes){_, _ ->
            dismiss()
        }

        builder?.setCancelable(false)
        builder?.show()
    }

    /**
     * Swaps the progress bar for the list of presence choices.
     */
    private fun showPresenceButton() {
        requireView().findViewById<LinearLayout>(R.id.layout_list_presence).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.progresbar).visibility = View.GONE
    }

    companion object {
        @JvmStatic
        fun newInstance(type: Int) =
                PresenceDialogFragment().apply {
                    arguments = Bundle().apply {
                        putInt(ARG_TYPE, type)
                    }
                }
    }
}
