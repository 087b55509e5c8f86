package com.melvator.attendance.utils

import android.content.Context
import java.io.File

class FileUtil(context: Context) {
    /** App-private folder for the compressed photos. */
    val dirImage = File(context.filesDir, "images").apply { mkdirs() }
}
