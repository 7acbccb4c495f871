/*
 * Opens a URI outside the app's own pages. An https link opened from an Activity goes to a Custom
 * Tab that shows the page title. Anything else is sent as an ACTION_VIEW intent for a browsable
 * activity. Any exception during launch, such as no app able to handle it, makes open return false
 * instead of propagating.
 */
package mg.iraka.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

final class ExternalLinks {
    private ExternalLinks() {}

    static boolean open(Context context, Uri target) {
        try {
            // A URI without a scheme gives a null scheme, which equalsIgnoreCase treats as not
            // https, so it takes the intent path.
            if ("https".equalsIgnoreCase(target.getScheme()) && context instanceof Activity) {
                CustomTabsIntent customTabs = new CustomTabsIntent.Builder()
                        .setShowTitle(true)
                        .build();
                customTabs.launchUrl(context, target);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, target);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // A context that is not an Activity has no task to start into, so
                // FLAG_ACTIVITY_NEW_TASK is required.
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    static boolean open(Context context, String url) {
        return open(context, Uri.parse(url));
    }
}
