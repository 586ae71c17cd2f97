package com.apps.updater.stubs;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.apps.updater.BuildConfig;
import com.apps.updater.R;
import com.apps.updater.update.AppsUpdateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

/**
 * The start (README): the update-server stand-in with stubs/catalog.json, the box with the
 * catalog's apps installed, and the app's launcher activity under Robolectric; prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowUpdatesScreen {

    @Test
    public void show() throws Exception {
        UpdateServerStandIn server = UpdateServerStandIn.start(Paths.get(System.getProperty("catalog", "stubs/catalog.json")),
                BuildConfig.SERVER_URL);
        try {
            Device.boot();
            Device.install(server.catalog());
            AppsUpdateActivity activity = Robolectric.setupActivity(AppsUpdateActivity.class);
            RecyclerView list = activity.findViewById(R.id.app_updates_list);
            Device.runUntil(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE
                    && (list.getAdapter() == null || list.getChildCount() == list.getAdapter().getItemCount()));
            StringBuilder screen = new StringBuilder("\n== " + activity.getString(R.string.app_name) + " ==\n");
            View updateAll = activity.findViewById(R.id.updateAllBtn);
            if (updateAll.getVisibility() == View.VISIBLE) {
                screen.append("[").append(text(updateAll, R.id.updateAllBtn)).append("]\n");
            }
            View noUpdate = activity.findViewById(R.id.no_update);
            if (noUpdate.getVisibility() == View.VISIBLE) {
                screen.append(text(noUpdate, R.id.no_update)).append('\n');
            }
            for (int i = 0; i < list.getChildCount(); i++) {
                View card = list.getChildAt(i);
                boolean progress = card.findViewById(R.id.progress_layout).getVisibility() == View.VISIBLE;
                screen.append(String.format("%-12s %-8s %-11s %s%n", text(card, R.id.app_name), text(card, R.id.version_number),
                        text(card, R.id.last_update), progress ? text(card, R.id.downloading) : "[" + text(card, R.id.update) + "]"));
            }
            System.out.println(screen);
            Device.settle();
        } finally {
            server.stop();
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
