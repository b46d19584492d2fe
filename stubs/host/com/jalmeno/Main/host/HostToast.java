// Host adaptation: Android makes a toast with null text (BaseActivity sets the text afterwards);
// Robolectric's toast shadow does not take null, so this one hands it an empty text instead.
package com.jalmeno.Main.host;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class HostToast extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        return ShadowToast.makeText(context, text == null ? "" : text, duration);
    }
}
