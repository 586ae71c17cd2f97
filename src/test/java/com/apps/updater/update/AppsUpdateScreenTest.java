/*
 * Robolectric tests of the updates screen: the app cards in a HorizontalGridView, what tapping,
 * Update all and focus do, and the server calls and installs that follow. The catalog file gives
 * three cards: Weather with an update, News with a mandatory update that starts by itself, and
 * Music, which is up to date. Helpers count the server's recorded calls per package. finishUpdates
 * drives the device through two downloads and two installs, because the mandatory News update runs
 * alongside the selected one.
 */
package com.apps.updater.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.leanback.widget.HorizontalGridView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.apps.updater.BuildConfig;
import com.apps.updater.R;
import com.apps.updater.stubs.Device;
import com.apps.updater.stubs.UpdateServerStandIn;
import com.apps.updater.utils.UpdatePref;
import com.google.android.material.card.MaterialCardView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AppsUpdateScreenTest {
    private UpdateServerStandIn server;
    private ActivityController<AppsUpdateActivity> screen;
    private AppsUpdateActivity activity;
    private HorizontalGridView list;

    @Before
    public void setUp() throws Exception {
        server = UpdateServerStandIn.start(Paths.get("stubs/catalog.json"), BuildConfig.SERVER_URL);
        Device.boot();
        Device.install(server.catalog());
    }

    @After
    public void tearDown() throws Exception {
        screen.pause().stop().destroy();
        Device.settle();
        server.stop();
    }

    /** Opens the screen and waits for the cards: Weather (update), News (mandatory), Music (up to date). */
    private void open() {
        screen = Robolectric.buildActivity(AppsUpdateActivity.class).setup();
        activity = screen.get();
        list = activity.findViewById(R.id.app_updates_list);
        // The wait is on getChildCount, the card views actually laid out, so the later getChildAt
        // calls find all three cards.
        Device.runUntil(() -> list.getChildCount() == 3);
    }

    private String text(int card, int id) {
        // card is a child index in the grid and id a view inside that card; Buttons work too,
        // since Button extends TextView.
        return ((TextView) list.getChildAt(card).findViewById(id)).getText().toString();
    }

    private long checkUpdateCalls(String packageName) {
        // Each recorded call is a map whose "call" entry names the endpoint and whose "appPackage"
        // entry names the package asked about.
        return server.calls.stream().filter(call -> "checkupdates".equals(call.get("call"))
                && packageName.equals(call.get("appPackage"))).count();
    }

    /** The device finishes the mandatory News update and the selected one. */
    private void finishUpdates(boolean installed) {
        // finishInstalls reports every committed session with the same result, so both apps
        // succeed or both fail together.
        Device.runUntil(() -> Device.downloadsRequested() == 2);
        Device.finishDownloads();
        Device.runUntil(() -> Device.committedSessions() == 2);
        Device.finishInstalls(installed);
    }

    @Test
    public void showsACardForEachInstalledAppAndSchedulesTheCheck() throws Exception {
        open();
        assertEquals("Weather", text(0, R.id.app_name));
        assertEquals("2.0.0", text(0, R.id.version_number));
        assertEquals("01-12-2025", text(0, R.id.last_update));
        assertEquals("Update", text(0, R.id.update));
        // Card 1, the mandatory News update, shows its progress layout as soon as the cards
        // appear.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.progress_layout).getVisibility());
        assertEquals("No update", text(2, R.id.update));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.updateAllBtn).getVisibility());
        // the mandatory update starts on its own
        Device.runUntil(() -> checkUpdateCalls("com.example.news") == 1);

        // Right after opening, the saved pull frequency and the interval of the unique work
        // "PeriodicUpdateWorker" are both expected to be six hours.
        long sixHours = TimeUnit.HOURS.toMillis(6);
        assertEquals(sixHours, UpdatePref.getInstance(activity).getPeriodicPullFreq("periodicPullFreq"));
        List<WorkInfo> work = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("PeriodicUpdateWorker").get();
        assertEquals(1, work.size());
        assertEquals(sixHours, work.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
    }

    /** The screen made anew (a configuration change) gets the answer again before the binding. */
    @Test
    public void aRecreatedScreenShowsEachAppOnce() throws Exception {
        open();
        // recreate destroys and rebuilds the activity as a configuration change would, so the list
        // is looked up again in the new activity.
        screen.recreate();
        list = screen.get().findViewById(R.id.app_updates_list);
        // Two getFwApps calls show the new screen asked again; settling lets that answer bind
        // first, so any duplicates would push the item count above three.
        Device.runUntil(() -> server.calls.stream().filter(call -> "getFwApps".equals(call.get("call"))).count() == 2);
        Device.settle();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Weather", text(0, R.id.app_name));
    }

    @Test
    public void noAnswerShowsTheNoUpdateText() {
        // With the server stopped before the screen opens, the no-update text must appear and the
        // list must be hidden.
        server.stop();
        screen = Robolectric.buildActivity(AppsUpdateActivity.class).setup();
        activity = screen.get();
        View noUpdate = activity.findViewById(R.id.no_update);
        Device.runUntil(() -> noUpdate.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.app_updates_list).getVisibility());
    }

    /** The selected update and the mandatory one are installed together: both are reported. */
    @Test
    public void selectingAnUpdateCardUpdatesTheApp() {
        open();
        list.getChildAt(0).performClick();
        // The card turns to Pending right after the tap, before any looper idling or download
        // work.
        assertEquals("Pending", text(0, R.id.downloading));
        finishUpdates(true);
        Device.runUntil(() -> text(0, R.id.update).equals("Updated") && text(1, R.id.update).equals("Updated"));
        assertEquals("2.1.0", text(0, R.id.version_number));
        assertEquals("3.2", text(1, R.id.version_number));
        Device.runUntil(() -> server.confirmations.size() == 2);
        // Confirmations are compared as a set because the two installs may confirm in either
        // order; state 3 is expected after a success.
        assertEquals(Set.of("com.example.weather 3", "com.example.news 3"), server.confirmations.stream()
                .map(form -> form.get("appPackage") + " " + form.get("state")).collect(Collectors.toSet()));
    }

    @Test
    public void aFailedInstallPutsTheCardBackToUpdate() {
        open();
        list.getChildAt(0).performClick();
        finishUpdates(false);
        Device.runUntil(() -> server.confirmations.size() == 2);
        // State 16 is expected for both refused installs, and the selected card goes back to
        // Update with a toast.
        assertEquals("16", server.confirmations.get(0).get("state"));
        assertEquals("16", server.confirmations.get(1).get("state"));
        assertEquals("Update", text(0, R.id.update));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.update).getVisibility());
        assertEquals("Unable to update the app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedCheckOrDownloadPutsTheCardBackToUpdate() throws Exception {
        open();
        // Waiting for the mandatory News download first means the server goes down after that
        // request, so the tap on Weather meets a stopped server.
        Device.runUntil(() -> Device.downloadsRequested() == 1);
        server.stop();
        list.getChildAt(0).performClick();
        Device.runUntil(() -> list.getChildAt(0).findViewById(R.id.update).getVisibility() == View.VISIBLE);
        assertEquals("Update", text(0, R.id.update));
        assertEquals("Unable to update the app", ShadowToast.getTextOfLatestToast());
        // the mandatory News download fails too
        Device.finishDownloads();
        Device.runUntil(() -> list.getChildAt(1).findViewById(R.id.update).getVisibility() == View.VISIBLE);
        assertEquals("Update", text(1, R.id.update));

        // A new server on the same URL shows the card can be retried: the second tap reaches
        // checkupdates once.
        server = UpdateServerStandIn.start(Paths.get("stubs/catalog.json"), BuildConfig.SERVER_URL);
        list.getChildAt(0).performClick();
        assertEquals("Pending", text(0, R.id.downloading));
        Device.runUntil(() -> checkUpdateCalls("com.example.weather") == 1);
    }

    @Test
    public void selectingAnUpdatingOrUpToDateCardOnlyTellsWhy() {
        open();
        // Tapping the updating card or the up-to-date card only raises a toast; Music is never
        // checked, and News is checked only once.
        list.getChildAt(1).performClick();
        assertEquals("This app is already updating", ShadowToast.getTextOfLatestToast());
        list.getChildAt(2).performClick();
        assertEquals("No update available", ShadowToast.getTextOfLatestToast());
        Device.runUntil(() -> checkUpdateCalls("com.example.news") == 1);
        assertEquals(0, checkUpdateCalls("com.example.music"));
    }

    @Test
    public void updateAllStartsOnlyTheNonMandatoryUpdates() {
        open();
        // Waiting for the News check first lets the final count show that Update all added no
        // second News check.
        Device.runUntil(() -> checkUpdateCalls("com.example.news") == 1);
        activity.findViewById(R.id.updateAllBtn).performClick();
        Device.runUntil(() -> checkUpdateCalls("com.example.weather") == 1);
        Device.runUntil(() -> list.getChildAt(0).findViewById(R.id.progress_layout).getVisibility() == View.VISIBLE);
        assertEquals(1, checkUpdateCalls("com.example.news"));
        assertEquals(0, checkUpdateCalls("com.example.music"));
    }

    @Test
    public void focusRecoloursTheCardAndTheUpdateAllButton() {
        open();
        MaterialCardView card = (MaterialCardView) list.getChildAt(0);
        Button cardButton = card.findViewById(R.id.update);
        Button updateAll = activity.findViewById(R.id.updateAllBtn);
        int focused = activity.getColor(R.color.red_onfocus);

        // Calling the focus listeners directly checks the colours each one sets, without moving
        // real focus.
        card.getOnFocusChangeListener().onFocusChange(card, true);
        assertEquals(focused, card.getStrokeColor());
        assertEquals(activity.getColor(R.color.colorText), ((ColorDrawable) cardButton.getBackground()).getColor());
        card.getOnFocusChangeListener().onFocusChange(card, false);
        assertNotEquals(focused, card.getStrokeColor());
        assertEquals(activity.getColor(R.color.card_text), ((ColorDrawable) cardButton.getBackground()).getColor());

        updateAll.getOnFocusChangeListener().onFocusChange(updateAll, true);
        assertEquals(focused, ((ColorDrawable) updateAll.getBackground()).getColor());
        updateAll.getOnFocusChangeListener().onFocusChange(updateAll, false);
        assertEquals(activity.getColor(R.color.d_t_unchecked_color), ((ColorDrawable) updateAll.getBackground()).getColor());
    }
}
