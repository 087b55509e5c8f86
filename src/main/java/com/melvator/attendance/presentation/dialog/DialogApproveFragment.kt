/*
 * Builds an AlertDialog around a password layout inflated with no parent. The positive-button
 * lambda captures that view, so the field is read only when OK is tapped and the text goes
 * straight to the hosting activity. The negative button has a null listener, so it only dismisses
 * the dialog.
 */
package com.melvator.attendance.presentation.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.melvator.attendance.R

/** Asks for the password and hands it to the hosting activity, which must implement the listener. */
class DialogApproveFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.fragment_dialog_approve, null)
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.dialog_approve_title)
            .setView(view)
            .setPositiveButton(R.string.dialog_ok) { _, _ ->
                val password = view.findViewById<EditText>(R.id.et_password).text.toString()
                (activity as OnFragmentInteractionListener).onFragmentInteraction(password)
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .create()
    }

    /**
     * The positive button casts the activity to this type, so a host that does not implement it
     * throws ClassCastException when OK is tapped.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(password: String)
    }
}
