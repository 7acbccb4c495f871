package mg.iraka.app;

import android.net.Uri;

import java.util.Locale;

final class TrustedNavigation {
    static final String IRAKA_HOST = "iraka.mg";

    private TrustedNavigation() {}

    /** True only for https urls on the iraka host or one of its subdomains. */
    static boolean isIrakaHttps(Uri uri) {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) return false;
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        return host.equals(IRAKA_HOST) || host.endsWith("." + IRAKA_HOST);
    }
}
