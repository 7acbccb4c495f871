package androidx.webkit.internal;

import android.app.job.JobInfo;
import android.net.Uri;
import android.webkit.TracingConfig;

import dalvik.system.DelegateLastClassLoader;

public final class ApiHelperForN$$ExternalSyntheticApiModelOutline0 {
    /**
     * The flags pass through unchanged to the trigger.
     */
    public static JobInfo.TriggerContentUri m(Uri uri, int flags) {
        return new JobInfo.TriggerContentUri(uri, flags);
    }

    public static TracingConfig.Builder m() {
        return new TracingConfig.Builder();
    }

    /**
     * This loader searches dexPath before parent, reversing the usual parent-first order.
     */
    public static DelegateLastClassLoader m(String dexPath, ClassLoader parent) {
        return new DelegateLastClassLoader(dexPath, parent);
    }

    public static void m_2() {
    }

    public static void m$1() {
    }
}
