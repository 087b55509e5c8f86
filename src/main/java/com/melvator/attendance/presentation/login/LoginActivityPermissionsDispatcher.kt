/*
 * Checks for camera plus fine and coarse location permission. If all are held,
 * LoginActivity.permissionCheck runs straight away; otherwise they are requested, and
 * permissionCheck runs from the result callback only if every one is granted.
 */
package com.melvator.attendance.presentation.login

import android.Manifest

import androidx.core.app.ActivityCompat

import permissions.dispatcher.PermissionUtils

/**
 * Links the request to its entry in onRequestPermissionsResult.
 */
private const val REQUEST_PERMISSIONCHECK = 0

private val PERMISSION_PERMISSIONCHECK = arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

fun LoginActivity.permissionCheckWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_PERMISSIONCHECK)) {
        permissionCheck()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_PERMISSIONCHECK, REQUEST_PERMISSIONCHECK)
    }
}

fun LoginActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_PERMISSIONCHECK -> {
            // Any denial leaves the submit button as it was.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                permissionCheck()
            }
        }
        else -> {
        }
    }
}
