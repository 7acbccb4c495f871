package androidx.webkit.internal;

import android.app.job.JobInfo;
import android.net.Uri;
import android.webkit.TracingConfig;

import dalvik.system.DelegateLastClassLoader;

public final class ApiHelperForN$$ExternalSyntheticApiModelOutline0 {
    /**
     * Flags in i pass through unchanged to the trigger.
     */
    public static JobInfo.TriggerContentUri m(Uri uri, int i) {
        return new JobInfo.TriggerContentUri(uri, i);
    }

    public static TracingConfig.Builder m() {
        return new TracingConfig.Builder();
    }

    /**
     * This loader searches str before classLoader, reversing the usual parent-first order.
     */
    public static DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    public static void m_2() {
    }

    public static void m$1() {
    }
}
