// Stand-in for the AnnPermission library (cn.anline.permission), which no registry serves:
// only the members the app calls. All granted: onFinish at once. Otherwise a dialog lists the
// missing permissions; OK asks Android through PermissionActivity, Close reports onClose.
package cn.anline.permission;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AnnPermission {
    private final Context context;
    private String title;
    private String msg;
    private int filterColor;
    private List<PermissionItem> items = new ArrayList<>();

    private AnnPermission(Context context) {
        this.context = context;
    }

    public static AnnPermission create(Context context) {
        return new AnnPermission(context);
    }

    public AnnPermission title(String title) {
        this.title = title;
        return this;
    }

    public AnnPermission permissions(List<PermissionItem> items) {
        this.items = items;
        return this;
    }

    public AnnPermission filterColor(int color) {
        this.filterColor = color;
        return this;
    }

    public AnnPermission msg(String msg) {
        this.msg = msg;
        return this;
    }

    public AnnPermission animStyle(int style) {
        return this;
    }

    public AnnPermission style(int style) {
        return this;
    }

    public void checkMutiPermission(final PermissionCallback callback) {
        final ArrayList<String> missing = new ArrayList<>();
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(48, 16, 48, 16);
        for (PermissionItem item : items) {
            if (ContextCompat.checkSelfPermission(context, item.permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(item.permission);
                TextView row = new TextView(context);
                Drawable icon = ContextCompat.getDrawable(context, item.iconRes).mutate();
                icon.setColorFilter(filterColor, PorterDuff.Mode.MULTIPLY);
                row.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                row.setCompoundDrawablePadding(16);
                row.setText(item.name);
                list.addView(row);
            }
        }
        if (missing.isEmpty()) {
            callback.onFinish();
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setView(list)
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, which) -> {
                    PermissionActivity.callback = callback;
                    context.startActivity(new Intent(context, PermissionActivity.class)
                            .putStringArrayListExtra(PermissionActivity.EXTRA_PERMISSIONS, missing));
                })
                .setNegativeButton("Close", (dialog, which) -> callback.onClose())
                .show();
    }
}
