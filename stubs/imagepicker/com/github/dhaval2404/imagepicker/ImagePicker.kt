// Stand-in for the ImagePicker library, which no registry here serves. start() lets the user pick
// an image through the system's picker for the fragment's result; crop, compress and size limits
// are accepted and the picked image is handed back as it is.
package com.github.dhaval2404.imagepicker

import android.content.Intent
import androidx.fragment.app.Fragment

class ImagePicker {
    class Builder(private val fragment: Fragment) {
        fun crop() = this
        fun compress(maxSize: Int) = this
        fun maxResultSize(width: Int, height: Int) = this
        fun start() {
            fragment.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_CODE)
        }
    }

    companion object {
        const val REQUEST_CODE = 2404
        fun with(fragment: Fragment) = Builder(fragment)
    }
}
