// Stand-in for the AnnPermission library (cn.anline.permission), which no registry serves: asks
// Android for the missing permissions and reports each answer to the caller's callback.
package cn.anline.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;

public class PermissionActivity extends Activity {
    static final String EXTRA_PERMISSIONS = "permissions";
    static PermissionCallback callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> permissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
        requestPermissions(permissions.toArray(new String[0]), 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean all = true;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                callback.onGuarantee(permissions[i], i);
            } else {
                all = false;
                callback.onDeny(permissions[i], i);
            }
        }
        finish();
        if (all) {
            callback.onFinish();
        } else {
            callback.onClose();
        }
    }
}
