/*
 * Base activity that creates a LocalData for itself in onCreate, so subclasses may touch localData
 * only after calling super.onCreate.
 */
package com.melvator.attendance.presentation

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.melvator.attendance.data.LocalData

open class BaseActivity : AppCompatActivity() {

    lateinit var localData: LocalData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        localData = LocalData(this)
    }
}
