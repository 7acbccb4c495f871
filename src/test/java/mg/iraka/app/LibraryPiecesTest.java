package mg.iraka.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.job.JobInfo;
import android.net.Uri;

import androidx.webkit.internal.ApiHelperForN$$ExternalSyntheticApiModelOutline0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    @Test
    public void committedLibraryPiecesLoadAndBuildFromTheirArguments() {
        assertEquals(2130968617, androidx.viewpager.R.attr.alpha);
        Uri uri = Uri.parse("content://media/external/images");
        JobInfo.TriggerContentUri trigger = ApiHelperForN$$ExternalSyntheticApiModelOutline0.m(
                uri, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS);
        assertEquals(uri, trigger.getUri());
        assertEquals(JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS, trigger.getFlags());
        assertNotNull(ApiHelperForN$$ExternalSyntheticApiModelOutline0.m().build());
        ClassLoader parent = getClass().getClassLoader();
        assertEquals(parent, ApiHelperForN$$ExternalSyntheticApiModelOutline0.m("/nonexistent.apk", parent).getParent());
    }
}
