package com.apps.updater.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.leanback.widget.HorizontalGridView;

import com.apps.updater.BuildConfig;
import com.apps.updater.R;
import com.apps.updater.stubs.Device;
import com.apps.updater.stubs.UpdateServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class AppsUpdateScreenTest {
    private UpdateServerStandIn server;
    private AppsUpdateActivity activity;
    private HorizontalGridView list;

    @Before
    public void setUp() throws Exception {
        server = UpdateServerStandIn.start(Paths.get("stubs/catalog.json"), BuildConfig.SERVER_URL);
        Device.boot();
        for (UpdateServerStandIn.CatalogApp app : server.catalog().apps) {
            Device.install(app.packageName, app.installed);
        }
        activity = Robolectric.setupActivity(AppsUpdateActivity.class);
        list = activity.findViewById(R.id.app_updates_list);
        Device.runUntil(() -> list.getChildCount() == 3);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String text(int card, int id) {
        return ((TextView) list.getChildAt(card).findViewById(id)).getText().toString();
    }

    /** The device finishes the mandatory News update and the selected one. */
    private void finishUpdates(boolean installed) {
        Device.runUntil(() -> Device.downloadsRequested() == 2);
        Device.finishDownloads();
        Device.runUntil(() -> Device.committedSessions() == 2);
        Device.finishInstalls(installed);
    }

    @Test
    public void showsACardForEachInstalledApp() {
        assertEquals("Weather", text(0, R.id.app_name));
        assertEquals("2.0.0", text(0, R.id.version_number));
        assertEquals("Update", text(0, R.id.update));
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.progress_layout).getVisibility());
        assertEquals("No update", text(2, R.id.update));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.updateAllBtn).getVisibility());
    }

    @Test
    public void selectingAnUpdateCardUpdatesTheApp() {
        list.getChildAt(0).performClick();
        finishUpdates(true);
        Device.runUntil(() -> text(0, R.id.update).equals("Updated"));
        assertEquals("2.1.0", text(0, R.id.version_number));
        Device.runUntil(() -> server.confirmations.size() == 1);
        assertEquals("3", server.confirmations.get(0).get("state"));
    }
}
