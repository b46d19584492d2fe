// Stand-in for the AnnPermission library (cn.anline.permission), which no registry serves:
// only the members the app calls.
package cn.anline.permission;

public class PermissionItem {
    public final String permission;
    public final String name;
    public final int iconRes;

    public PermissionItem(String permission, String name, int iconRes) {
        this.permission = permission;
        this.name = name;
        this.iconRes = iconRes;
    }
}
