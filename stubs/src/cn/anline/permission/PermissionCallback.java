// Stand-in for the AnnPermission library (cn.anline.permission), which no registry serves:
// only the members the app calls.
package cn.anline.permission;

public interface PermissionCallback {
    void onClose();

    void onFinish();

    void onDeny(String permission, int position);

    void onGuarantee(String permission, int position);
}
