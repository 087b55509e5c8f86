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

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * Shows the account from stored data, a title chosen by param1 and the time string param2, and
 * reports to the hosting activity when submitted.
 */
class PresenceDialogFinishFragment : DialogFragment() {
    private var param1: Int = 0
    private var param2: String? = null
    private var listener: OnFragmentInteractionListener? = null
    private lateinit var localData: LocalData
    private lateinit var account: Account


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getInt(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
        localData = LocalData(activity!!)
        val gson = Gson()
        account = gson.fromJson(localData.getData(), Account::class.java)
        // The hosting activity must implement OnFragmentInteractionListener, or this cast throws.
        listener = activity as OnFragmentInteractionListener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Must run before the dialog's content is set, which is why it happens here rather than
        // after inflation.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE);
        // Back and outside touches cannot close it, so the submit button is the only way out.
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

        // 0 means going home and 1 means arriving; any other value keeps the layout's own title.
        when(param1) {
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
        requireView().findViewById<TextView>(R.id.tv_time).text = param2

        requireView().findViewById<Button>(R.id.btn_submit).setOnClickListener {
            onButtonPressed(true)
        }
    }

    override fun onResume() {
        val window = dialog?.window
        val lp = window?.attributes
        // Stretches the dialog to the full screen width each time it resumes.
        lp?.width = WindowManager.LayoutParams.MATCH_PARENT
        dialog?.window?.attributes = lp as WindowManager.LayoutParams
        super.onResume()
    }

    fun onButtonPressed(isSubmitted: Boolean) {
        // The listener is notified before the dialog closes.
        listener?.onFragmentInteraction(isSubmitted)

        dialog?.dismiss()
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so no callback reaches a detached activity.
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(isSubmitted: Boolean)
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: Int, param2: String) =
                PresenceDialogFinishFragment().apply {
                    arguments = Bundle().apply {
                        putInt(ARG_PARAM1, param1)
                        putString(ARG_PARAM2, param2)
                    }
                }
    }
}
