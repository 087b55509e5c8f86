/*
 * Lets the user replace their profile photo and open the password-change screen. onCreate loads
 * the saved account from LocalData. onViewCreated wires the photo picker and shows the current
 * photo. The picker's result arrives in onActivityResult and is turned into a file path.
 * uploadPhoto compresses that file and posts it with pgw_id. On stts == 1, onPostUploadFile
 * reloads the photo and tells the host through OnChangePhotoListener, which the host must
 * implement or onAttach throws.
 */
package com.melvator.attendance.presentation.editProfile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import com.melvator.attendance.R
import com.melvator.attendance.data.ApiFactory
import com.melvator.attendance.data.LocalData
import com.melvator.attendance.data.model.Account
import com.melvator.attendance.data.model.ResponseStatus
import com.melvator.attendance.presentation.changePassword.ChangePasswordActivity
import com.melvator.attendance.utils.FileUtil
import com.github.dhaval2404.imagepicker.ImagePicker
import com.google.gson.Gson
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import id.zelory.compressor.Compressor

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.Calendar
import java.util.HashMap

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * A simple [Fragment] subclass.
 * Activities that contain this fragment must implement the
 * [EditProfileFragment.OnChangePhotoListener] interface
 * to handle interaction events.
 */
class EditProfileFragment : Fragment() {
    /**
     * Set in onAttach and cleared in onDetach, so onButtonPressed does nothing while detached.
     */
    private var listener: OnChangePhotoListener? = null

    private var mSelected: List<Uri>? = null
    /**
     * Parsed in onCreate from the session JSON that LoginActivity saves; it supplies the photo URL
     * and pgw_id.
     */
    private lateinit var mAccount: Account
    private lateinit var cvAva: CircleImageView

    /**
     * Assigned only when an activity is present, yet uploadPhoto reads dirImage from it.
     */
    private lateinit var fileUtil: FileUtil
    private lateinit var localData: LocalData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            fileUtil = FileUtil(it)
        }
        localData = LocalData(activity!!)
        val gson = Gson()
        // Gson maps the stored session JSON straight onto Account.
        mAccount = gson.fromJson(localData.getData(), Account::class.java)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_edit_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must be assigned before showImageProfile, which loads into it.
        cvAva = view.findViewById(R.id.iv_ava)

        requireView().findViewById<TextView>(R.id.tv_edit_photo).setOnClickListener {
            // Started from the fragment, so the picked image comes back to this fragment's
            // onActivityResult.
            ImagePicker.with(this)
                    .crop()                    //Crop image(Optional)
                    .compress(1024)            //Final image size will be less than 1 MB(Optional)
                    .maxResultSize(1080, 1080) //Final image resolution will be less than 1080 x 1080(Optional)
                    .start()
        }

        requireView().findViewById<CardView>(R.id.btn_edit_password).setOnClickListener {
            val intent = Intent(this.activity, ChangePasswordActivity::class.java)
            startActivity(intent)
        }

        showImageProfile()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK is tested; a null path from getRealPathFromUri skips the upload.
        if (resultCode == Activity.RESULT_OK) {
            val path = getRealPathFromUri(data?.data!!)
            path?.let { uploadPhoto(it) }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Hosts that do not implement the listener fail fast here.
        if (context is OnChangePhotoListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnChangePhotoListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    private fun showImageProfile() {
        // Appending "?t=" plus the current milliseconds gives each load a distinct URL, so Picasso
        // fetches the new photo after an upload instead of a cached one; ic_user shows while
        // loading.
        Picasso.with(activity).load(mAccount.fotoPegawai + "?t=" + Calendar.getInstance().timeInMillis)
                .placeholder(ResourcesCompat.getDrawable(resources, R.drawable.ic_user, null))
                .into(cvAva)
    }

    private fun uploadPhoto(filePath: String) {
        val sourceFile = File(filePath)
        // Writes a quality-20 copy into fileUtil.dirImage; the picked file itself is left as it
        // is.
        val compressedImageFile = Compressor(activity)
                .setQuality(20)
                .setDestinationDirectoryPath(fileUtil.dirImage.absolutePath)
                .compressToFile(sourceFile)

        val filePhoto: MutableMap<String, RequestBody> = HashMap()
        // The map key becomes the part's Content-Disposition name, so embedding "; filename="
        // names the part file_photo with the source file's name, e.g. file_photo";
        // filename="a.jpg. The bytes sent are still those of the compressed copy.
        filePhoto["file_photo\"; filename=\"" + sourceFile.name] = RequestBody.create("image/*".toMediaTypeOrNull(), compressedImageFile)

        // The API service is built from the server stored in LocalData.
        localData.getServer().let { server ->
            val apiService = ApiFactory.createService(server)
            apiService.uploadProfilePhoto(
                    mAccount.pgw_id.toString().toRequestBody("text/plain".toMediaTypeOrNull()),
                    filePhoto
            )
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { result -> onPostUploadFile(result) },
                            { e -> Log.e("Error", e.message ?: "") }
                    )
        }
    }

    private fun onPostUploadFile(data: ResponseStatus) {
        // Only stts == 1 counts as success; any other value is ignored silently.
        if (data.stts == 1) {
            Toast.makeText(activity, "Sukses", Toast.LENGTH_SHORT).show()
            showImageProfile()
            // Reload first, then notify the host so it can refresh its own copy of the photo.
            onButtonPressed()
        }
    }

    /**
     * With a null cursor the URI's own path is used. Otherwise the DATA column of the first row is
     * read, and an empty cursor yields null. The cursor is closed before returning.
     */
    private fun getRealPathFromUri(contentURI: Uri): String? {
        val result: String?
        val cursor = activity?.contentResolver?.query(contentURI, null, null, null, null)
        if (cursor == null) {
            result = contentURI.path
        } else {
            result = if (cursor.moveToFirst()) {
                val idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
                cursor.getString(idx)
            } else null
            cursor.close()
        }
        return result
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnChangePhotoListener {
        /**
         * Called after each successful upload.
         */
        fun onChangePhotoInteraction()
    }

    /**
     * Public and safe to call while detached, since a null listener makes it a no-op.
     */
    fun onButtonPressed() {
        listener?.onChangePhotoInteraction()
    }
}
