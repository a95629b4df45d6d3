/*
 * Callback contract receiving a permission request code, the requested permissions and their grant
 * results.
 */
package com.quaberix.flexcoder2.interfaces;

public interface PermissionListener {
    void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
