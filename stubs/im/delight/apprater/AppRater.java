// Stand-in for the AppRater library: a dialog that asks to rate the app in its store listing.
package im.delight.apprater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AppRater {
    private final Context context;

    public AppRater(Context context) {
        this.context = context;
    }

    /**
     * Always shows; the real show() waits for enough days and launches, else returns null.
     */
    public AlertDialog show() {
        return new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, please take a moment to rate it.")
                .setPositiveButton("Rate now", (dialog, which) -> context.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()))))
                .setNegativeButton("No, thanks", (dialog, which) -> dialog.dismiss())
                .show();
    }
}
