/*
 * A non-cancellable dialog that confirms a recorded presence. newInstance packs the type and time
 * into arguments. onCreate reads them back, parses the stored account JSON with Gson and takes the
 * hosting activity as the listener. onViewCreated fills the title, account fields and time, and
 * the submit button goes through onButtonPressed, which reports true and closes the dialog.
 * onResume stretches the window to full width each time the dialog resumes.
 */
package com.melvator.attendance.presentation.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.melvator.attendance.R
import com.melvator.attendance.data.LocalData
import com.melvator.attendance.data.model.Account
import com.google.gson.Gson

/**
 * Bundle keys written by newInstance and read back in onCreate, so both sides must keep the same
 * strings.
 */
private const val ARG_TYPE = "type"
private const val ARG_TIME = "time"

/**
 * Shows the account from stored data, a title chosen by the presence type and the recorded time, and
 * reports to the hosting activity when submitted.
 */
class PresenceDialogFinishFragment : DialogFragment() {
    /**
     * Stays 0 when no arguments were set, which selects the "Absen Pulang" title.
     */
    private var type: Int = 0
    private var time: String? = null
    private var listener: OnFragmentInteractionListener? = null
    private lateinit var localData: LocalData
    private lateinit var account: Account


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            type = it.getInt(ARG_TYPE)
            time = it.getString(ARG_TIME)
        }
        localData = LocalData(activity!!)
        val gson = Gson()
        // onViewCreated reads this account's fields with no check, so the stored data must parse
        // here.
        account = gson.fromJson(localData.getData(), Account::class.java)
        // The cast throws if the host activity does not implement OnFragmentInteractionListener,
        // so every host must implement it.
        listener = activity as OnFragmentInteractionListener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // A window feature has to be requested before the dialog's content is set, so it is done
        // here rather than after the view exists.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE);
        // Neither back nor an outside touch closes the dialog, so the submit button is the only
        // way out.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_presence_finish_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A type other than 0 or 1 leaves the title text from the layout unchanged.
        when(type) {
            0-> {
                requireView().findViewById<TextView>(R.id.tv_presence_title).text = "Absen Pulang"
            }
            1-> {
                requireView().findViewById<TextView>(R.id.tv_presence_title).text = "Absen Masuk"
            }
        }

        requireView().findViewById<TextView>(R.id.tv_nup).text = account.pgw_nup.toString()
        requireView().findViewById<TextView>(R.id.tv_name).text = account.pgw_nama
        requireView().findViewById<TextView>(R.id.tv_position).text = "${account.jabatan} - ${account.department}"
        requireView().findViewById<TextView>(R.id.tv_time).text = time

        requireView().findViewById<Button>(R.id.btn_submit).setOnClickListener {
            onButtonPressed(true)
        }
    }

    override fun onResume() {
        val window = dialog?.window
        val lp = window?.attributes
        lp?.width = WindowManager.LayoutParams.MATCH_PARENT
        // The width change only takes effect once the attributes are assigned back to the window.
        dialog?.window?.attributes = lp as WindowManager.LayoutParams
        super.onResume()
    }

    /**
     * The submit button always passes true.
     */
    fun onButtonPressed(isSubmitted: Boolean) {
        listener?.onFragmentInteraction(isSubmitted)

        dialog?.dismiss()
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the listener stops a detached fragment from calling into its old activity.
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(isSubmitted: Boolean)
    }

    companion object {
        @JvmStatic
        fun newInstance(type: Int, time: String) =
                PresenceDialogFinishFragment().apply {
                    arguments = Bundle().apply {
                        putInt(ARG_TYPE, type)
                        putString(ARG_TIME, time)
                    }
                }
    }
}
