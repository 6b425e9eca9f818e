/*
 * Lists the permissions a component needs and receives the grant result for each one.
 */
package com.fenmemex.mobilecore.form;

public interface PermissionsRequester {

    String[] permissionsList();

    void onPermissionResult(String permission, boolean wasGranted);
}
