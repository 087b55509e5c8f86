/*
 * Edits the stored server address. The field starts with the current value, and Save stores the
 * typed text trimmed of surrounding spaces, then closes the screen.
 */
package com.melvator.attendance.presentation.setting

import android.os.Bundle
import com.melvator.attendance.R
import com.melvator.attendance.presentation.BaseActivity
import kotlinx.android.synthetic.main.activity_setting.*

class SettingActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        et_server.setText(localData.getServer2())
        btn_save.setOnClickListener {
            // Trimming keeps spaces typed around the address out of the stored value.
            localData.setServer2(et_server.text.toString().trim())
            finish()
        }
    }
}
