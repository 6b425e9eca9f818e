/*
 * Requests one permission and runs the success callback once it is available. That happens
 * immediately when the permission is already granted, or after a granted result for that same
 * permission.
 */
package com.fenmemex.mobilecore.form

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

open class SimplePermissionRequester(
    val permission: String,
    val success: () -> Unit
) : PermissionsRequester  {

    override fun permissionsList() = arrayOf(permission)

    override fun onPermissionResult(permission: String, granted: Boolean) {
        if (granted && permission == this.permission) success.invoke()
    }

    open fun request(form: FormFragment) {
        // Any result other than denied runs success at once.
        if (
            ContextCompat.checkSelfPermission(
                form.requireContext(),
                this.permission
            ) == PackageManager.PERMISSION_DENIED
        ) {
            form.requestPermission(this)
        } else {
            this.success.invoke()
        }
    }
}
