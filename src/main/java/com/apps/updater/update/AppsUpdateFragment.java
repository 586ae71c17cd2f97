/*
 * Shows a list of app-update cards for the device, starts the updates through a bound
 * UpdateService, and follows each update until it installs. onCreateView binds the service and
 * registers the install-result receiver. onActivityCreated asks the view model for the update
 * list. The observer built in onAttach turns the answer into cards, waiting for the binding when
 * needed. Cards report back through the adapter listener, and their packages are polled against
 * DownloadManager on a per-answer thread pool. The install broadcast then finishes each card and
 * reports the outcome to the server. Download ids are read from UpdatePref, and the polls remove
 * finished ones there.
 */
package com.apps.updater.update;

import android.animation.ObjectAnimator;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.HorizontalGridView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkManager;

import com.apps.updater.R;
import com.apps.updater.logger.AppsUpdaterLog;
import com.apps.updater.server.model.CheckUpdateResponse;
import com.apps.updater.utils.ProjectConstants;
import com.apps.updater.utils.UpdatePref;
import com.apps.updater.utils.Utility;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Acts both as the adapter's card listener and as the service's update listener; the card
 * callbacks drive all the work, while the update-listener methods below have empty bodies.
 */
public class AppsUpdateFragment extends Fragment implements
        AppUpdateAdapter.AppUpdateCardListener,
        UpdateNotificationListener {

    private static final String TAG = AppsUpdateFragment.class.getSimpleName();

    private Context appContext;
    private UpdateAppsViewModel mUpdateAppsViewModel;
    private Observer<CheckUpdateResponse> mCheckUpdateResponseObserver;
    private Observer<UpdateAppsPojo> mUpdateAppsPojoObserver;
    private Observer<CheckUpdatePojo> mCheckUpdatePojoObserver;
    private ProgressBar mProgressBar;
    private WorkManager mWorkManager;
    private Button updateAllButton;
    private TextView mNoUpdate;
    private Handler handler;

    private boolean serviceBounded = false;
    private int state = UPDATE_AVAILABLE_STATE;
    /**
     * Maps each package name to its DownloadManager id. The whole map is replaced from the
     * "downloadIds" preference on each answer and on each poll pass, so it mirrors what was last
     * saved rather than holding entries of its own.
     */
    private ConcurrentHashMap<String, Long> mDownloadIds = new ConcurrentHashMap<>();
    /**
     * Maps each package name to the views of its card, filled when a card reports a click or a
     * started download; only packages in this map are polled, and only they react to the install
     * broadcast.
     */
    private ConcurrentHashMap<String, ViewPojo> mProgressBarMap = new ConcurrentHashMap<>();
    private HorizontalGridView appUpdateslist;
    AppUpdateAdapter appUpdateAdapter;
    /**
     * Card data in display order, with indexes matching adapter positions; updateStatus is 0 for
     * up to date, 1 for an optional update not yet started, 2 for an update started and 3 for
     * installed.
     */
    List<AppDetails> appDetailsList = new ArrayList<>();

    private static final int UPDATE_AVAILABLE_STATE = -2;

    private static PackageInstaller packageInstaller;
    private DownloadManager downloadManager;
    private UpdateService service;
    /**
     * Created anew for each non-empty answer, with one thread per answered app; getDownloadStatus
     * submits its polling loops here.
     */
    private ExecutorService serviceExecutor;
    /** The pool that polls each package's download. */
    private final ConcurrentHashMap<String, ExecutorService> mPollers = new ConcurrentHashMap<>();

    //TO get the install status
    private PackageInstaller.SessionCallback sessionCallback = new PackageInstaller.SessionCallback() {
        @Override
        public void onCreated(int i) {
            //Called when a session is created.
            Log.e(TAG, "SessionCallback : onCreated called");
        }

        @Override
        public void onBadgingChanged(int i) {
            Log.e(TAG, "SessionCallback : onBadgingChanged called");
        }

        @Override
        public void onActiveChanged(int i, boolean b) {
            //Called when a session's active state changes.
            Log.e(TAG, "SessionCallback : onActiveChanged called");
        }

        @Override
        public void onProgressChanged(int i, float v) {
            //Called when a session's install progress changes.
            Log.e(TAG, "SessionCallback : onProgressChanged called");
        }

        // Unregisters itself when any session finishes, then compares that session with the id
        // saved under "session_id". Only a match is logged as success or failure, and nothing else
        // changes.
        @Override
        public void onFinished(int sessionId, boolean installStatus) {
            //called when the session is finished
            Log.e(TAG, "Sessioncallback : onFinished : sessionId : " + sessionId + ", installStatus : " + installStatus);
            if (null != packageInstaller && (sessionCallback != null)) {
                Log.e(TAG, "Unregistering PackageInstaller session callback...");
                packageInstaller.unregisterSessionCallback(sessionCallback);
            }
            // When no id was saved, the default from ProjectConstants is compared instead, so an
            // unrelated session never matches unless it equals that default.
            int packageInstallerSessionId = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("session_id", ProjectConstants.KEY_DEFAULT_SESSION_ID);
            if(packageInstallerSessionId == sessionId) {
                if (!installStatus) {
                    Log.e(TAG, "Installation failed !!!!!!!!!!!!!!");
                } else {
                    Log.e(TAG, "Install success......ALl will relaunch automatically");
                }
            }
        }
    };


    /**
     * Keeps the update-all button enabled only while the service is bound, because that button's
     * click handler calls the service.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppsUpdaterLog.e(TAG, "onServiceDisconnected >>>.");
            serviceBounded = false;
            service.removeListener();
            updateAllButton.setEnabled(false);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            AppsUpdaterLog.e(TAG, "onServiceConnected >>>>. ");
            UpdateService.MyBinder binder = (UpdateService.MyBinder) iBinder;
            service = binder.getService();
            serviceBounded = true;
            updateAllButton.setEnabled(true);
            // Replays an answer parked by the observer now that service is set; clearing it
            // afterwards keeps a later reconnect from building the cards a second time.
            if (unboundAnswer != null) {
                mUpdateAppsPojoObserver.onChanged(unboundAnswer);
                unboundAnswer = null;
            }
        }
    };

    /**
     * Swaps the update-all button between its focused and unfocused colour pairs; any other view
     * given this listener is ignored.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            if (view.getId() == R.id.updateAllBtn) {
                if (b) {
                    updateAllButton.setBackgroundColor(Objects.requireNonNull(getActivity()).getColor(R.color.red_onfocus));
                    updateAllButton.setTextColor(getActivity().getColor(R.color.colorWhite_card));
                } else {
                    updateAllButton.setBackgroundColor(getActivity().getColor(R.color.d_t_unchecked_color));
                    updateAllButton.setTextColor(getActivity().getColor(R.color.colorTitleText));
                }
            }
        }
    };

    private List<UpdateAppsPojo.ApplicationSupportItem> updateAppsResponse = new ArrayList<>();
    /**
     * Holds the isMandatory flag of every answered app in answer order, refilled on each answer;
     * it decides whether update-all is shown.
     */
    private List<String> ismandatory = new ArrayList<>();
    /** An answer that came before the service was bound; onServiceConnected handles it. */
    private UpdateAppsPojo unboundAnswer;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.layout_apps_update, container, false);
        // The application context both binds here and unbinds in onDestroyView; unbindService must
        // be given the same context that made the binding.
        appContext = getActivity().getApplicationContext();
        mWorkManager = WorkManager.getInstance(getContext());
        downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        handler = new Handler(Looper.getMainLooper());
        // Install results arrive as local broadcasts with the action "afterInstallReciver";
        // onDestroyView unregisters the receiver, so each view creation pairs one registration
        // with one removal.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(afterInstallReciver,
                new IntentFilter("afterInstallReciver"));

        if (appContext != null) {
            Intent customIntent = new Intent(appContext, UpdateService.class);
            // BIND_AUTO_CREATE starts the service if it is not running; onServiceConnected comes
            // later, so the service field can still be null when the first answer arrives.
            appContext.bindService(customIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        AppsUpdaterLog.e(TAG, "onCreateView");
        mProgressBar = view.findViewById(R.id.progressBar);
        updateAllButton = view.findViewById(R.id.updateAllBtn);
        appUpdateslist = view.findViewById(R.id.app_updates_list);
        mNoUpdate = view.findViewById(R.id.no_update);
        updateAllButton.setFocusable(true);
        updateAllButton.requestFocus();
        // The spinner stays visible until the observer handles an answer, in either the cards
        // branch or the no-update branch.
        mProgressBar.setVisibility(View.VISIBLE);

        // Scales this bar's maximum to 10000, matching the scaled targets used by
        // setProgressAnimate.
        setProgressMax(mProgressBar, 100);
        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The view model is scoped to this fragment, so it and its data outlive a view that is
        // rebuilt within the same fragment.
        mUpdateAppsViewModel = new ViewModelProvider(this).get(UpdateAppsViewModel.class);

        // Rebuilds every card from each answer; a missing answer or an empty app list shows the
        // no-update text instead.
        mUpdateAppsPojoObserver = updateAppsPojo -> {
            // The apps' answer starts updates and schedules the check through the service, so
            // an answer that comes before the binding waits for it.
            if (service == null && updateAppsPojo != null) {
                unboundAnswer = updateAppsPojo;
                return;
            }

            // A null answer passes the parking check even while unbound and reaches the no-update
            // branch below, which needs no service.
            updateAppsResponse = updateAppsPojo != null ? updateAppsPojo
                    .getApplicationSupport() : null;
            if (updateAppsPojo != null && updateAppsResponse != null && !updateAppsResponse.isEmpty()) {
                AppsUpdaterLog.e(TAG, "UpdateAppsPojo is " + updateAppsPojo.toString());

                mProgressBar.setVisibility(View.GONE);
                mNoUpdate.setVisibility(View.GONE);
                appUpdateslist.setVisibility(View.VISIBLE);
                // Reloads the saved download ids so that polls for these cards can see downloads
                // begun in an earlier session.
                mDownloadIds = UpdatePref.getInstance(getContext()).getDownloadIds("downloadIds");
                // One thread per listed app so each package's status poll can block in its own
                // loop without starving the others; an empty list never reaches here because of
                // the isEmpty check above. An answer delivered again (the view made anew) replaces
                // the cards and the pool of the one before.
                if (serviceExecutor != null) {
                    serviceExecutor.shutdown();
                }
                serviceExecutor = Executors.newFixedThreadPool(updateAppsResponse.size());
                // setList starts mandatory updates through the service while it builds the list,
                // which is one reason the observer waits for the binding.
                appDetailsList = setList(new ArrayList<>(), updateAppsResponse);

                // A fresh adapter is built per answer; its positions match appDetailsList indexes,
                // which the card callbacks record as ViewPojo indexes.
                appUpdateAdapter = new AppUpdateAdapter(appDetailsList, getActivity(), this);
                appUpdateslist.setAdapter(appUpdateAdapter);

                ismandatory.clear();
                for (int i = 0; i < updateAppsResponse.size(); i++) {
                    String mandate = updateAppsResponse.get(i).getVersionDetails().getIsMandatory();
                    ismandatory.add(mandate);
                }
                // Update-all is shown when at least one answered app is optional ("0"), counted
                // over the whole answer, including apps that are not installed and so have no
                // card.
                if (ismandatory.contains("0")) {
                    updateAllButton.setVisibility(View.VISIBLE);
                } else {
                    updateAllButton.setVisibility(View.GONE);
                }
                String responsePullfreq = updateAppsPojo.getApplicationPullFrequency();
                if (responsePullfreq != null && !responsePullfreq.isEmpty()) {
                    // The frequency arrives in hours and is stored and scheduled in milliseconds:
                    // "6" becomes 21,600,000. A non-numeric value makes Long.parseLong throw.
                    UpdatePref.getInstance(context).setPeriodicPullFreq("periodicPullFreq", TimeUnit.HOURS.toMillis(Long.parseLong(updateAppsPojo.getApplicationPullFrequency())));
                    // This needs the bound service, which the check above waits for.
                    service.periodicWorkManagerCall(TimeUnit.HOURS.toMillis(Long.parseLong(updateAppsPojo.getApplicationPullFrequency())));
                } else {
                    AppsUpdaterLog.e(TAG, "Pull frequency response is null, so not registering periodic check");
                }
            } else {
                AppsUpdaterLog.e(TAG, "UpdateAppsPojo is null");
                mProgressBar.setVisibility(View.GONE);
                appUpdateslist.setVisibility(View.GONE);
                mNoUpdate.setVisibility(View.VISIBLE);
            }
        };
    }

    /**
     * Appends a card for each answered app that is installed and has a server version; other apps
     * get no card. Versions are compared as exact strings, so any difference counts as an update,
     * even a lower server version. Mandatory ("1") updates start at once with status 2, other
     * differing ones wait with status 1, and equal versions get status 0.
     */
    private List<AppDetails> setList(List<AppDetails> appDetailsList, List<UpdateAppsPojo.ApplicationSupportItem> updateAppsResponse) {

        for (int i = 0; i < updateAppsResponse.size(); i++) {
            UpdateAppsPojo.ApplicationSupportItem applicationSupportItem = updateAppsResponse.get(i);
            String packageName = applicationSupportItem.getPackageName();
            if (Utility.appInstalledOrNot(getContext(), packageName)) {
                String appVersion = applicationSupportItem.getVersionDetails().getVersion();
                String currentVersion = Utility.getApplicationVersion(Objects.requireNonNull(getContext()), packageName);
                if(appVersion != null) {
                    if (!appVersion.equals(currentVersion)) {

                        if (applicationSupportItem.getVersionDetails().getIsMandatory().equals("1")) {
                            AppsUpdaterLog.e(TAG, "Starting update for " + packageName);
                            // Passes the installed version and the third argument 1, as every
                            // update call in this class does; this needs the bound service.
                            service.update(packageName, currentVersion, 1);
                            AppDetails appDetails = new AppDetails();
                            appDetails.setUpdateStatus(2);
                            appDetails.setApplicationSupportItem(applicationSupportItem);
                            appDetailsList.add(appDetails);
                        } else {
                            AppsUpdaterLog.e(TAG, applicationSupportItem.getApplicationName() + " is a non mandatory update");

                            AppDetails appDetails = new AppDetails();
                            appDetails.setUpdateStatus(1);
                            appDetails.setApplicationSupportItem(applicationSupportItem);
                            appDetailsList.add(appDetails);

                        }

                    } else {
                        AppsUpdaterLog.e(TAG, "No update available for " + applicationSupportItem.getApplicationName());
                        AppDetails appDetails = new AppDetails();
                        appDetails.setUpdateStatus(0);
                        appDetails.setApplicationSupportItem(applicationSupportItem);
                        appDetailsList.add(appDetails);
                    }
                }
            }
        }

        return appDetailsList;
    }

    /**
     * Runs after onCreateView and onAttach, so the button, the view model and the observer all
     * exist when the request is made.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppsUpdaterLog.d(TAG, "onActivityCreated : debug");
        AppsUpdaterLog.e(TAG, "onActivityCreated : error");

        if (appContext != null) {
            updateAllButton.setOnFocusChangeListener(focusListener);
            updateAllButton.requestFocus();
        }
        setContent();
        // A fixed serial string is sent along with the device's maker, model and build increment;
        // getDownURL sends the same string.
        String serialNumber = "46583565307";
        if (Build.VERSION.INCREMENTAL != null) {
            AppsUpdaterLog.e("inputs", ">" + Build.MANUFACTURER + "," + Build.MODEL + "," + Build.VERSION.INCREMENTAL + "," + serialNumber);
            // Observing with the view's lifecycle stops delivery when the view is destroyed, and a
            // new view in the same fragment receives the current answer again. That repeated
            // delivery is what the observer handles by replacing the pool and the cards.
            mUpdateAppsViewModel.getAppUpdate(Build.MANUFACTURER, Build.MODEL, serialNumber, Build.VERSION.INCREMENTAL)
                    .observe(getViewLifecycleOwner(), mUpdateAppsPojoObserver);
        } else {
            AppsUpdaterLog.e(TAG, "Serial number and FWVersion" + serialNumber + Build.VERSION.INCREMENTAL);
        }
    }


    /**
     * Scales the maximum by 100 to match setProgressAnimate, which scales its target the same way:
     * a max of 100 becomes 10000 and a target of 50 becomes 5000, still exactly half.
     */
    private void setProgressMax(ProgressBar pb, int max) {
        pb.setMax(max * 100);
    }

    /**
     * Returns true only when an active network exists and is connected; with no active network the
     * info is null and the result is false.
     */
    private static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Update-all starts every card still at status 1 whose app is optional, marks it 2 and
     * refreshes that card. Mandatory cards, and cards already started, up to date or installed,
     * are skipped.
     */
    private void setContent() {
        updateAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (appDetailsList != null && !appDetailsList.isEmpty()) {
                for (int i = 0; i < appDetailsList.size(); i++) {
                    if((appDetailsList.get(i).getUpdateStatus()) == 1){
                    UpdateAppsPojo.ApplicationSupportItem appDetails = appDetailsList.get(i).getApplicationSupportItem();
                    if(appDetails.getVersionDetails().getIsMandatory().equals("0")) {
                        String pkg = appDetails.getPackageName();
                        String currentVersion = Utility.getApplicationVersion(Objects.requireNonNull(getContext()), pkg);
                        // Calls the bound service; the button is enabled only while the service is
                        // bound.
                        service.update(pkg, currentVersion, 1);
                        appDetailsList.get(i).setUpdateStatus(2);
                        appUpdateAdapter.notifyItemChanged(i);
                    }
                }
                }
            }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The flag is cleared before unbinding so a late disconnect callback and this teardown
        // don't both act as if still bound. The binding made in onCreateView is undone whether
        // or not it has connected.
        if (serviceBounded) {
            serviceBounded = false;
            service.removeListener();
        }
        if (appContext != null) {
            appContext.unbindService(serviceConnection);
        }
        if (serviceExecutor != null) {
            // The polling loops end once the executor is shut down.
            serviceExecutor.shutdown();
        }
        LocalBroadcastManager.getInstance(Objects.requireNonNull(getContext())).unregisterReceiver(afterInstallReciver);
    }

    /**
     * These service notifications are not acted on here; card state comes from DownloadManager
     * polling and the install broadcast instead.
     */
    @Override
    public void checkUpdateFailed(String message) {

    }

    @Override
    public void noUpdate() {

    }

    @Override
    public void updateAvailable(String newVersion) {

    }

    @Override
    public void downloadStatus(String version, int status, int reason) {

    }


    @Override
    public void checking() {

    }

    @Override
    public void initialState() {

    }


    @Override
    public void progressUpdate(double numberOfBytesDownloadedSoFar, double totalNumberOfBytes) {

    }

    @Override
    public void installingUpdate(boolean toBeDisplayed, String version) {

    }

    @Override
    public void installFailed() {

    }


    /**
     * Remembers the clicked card's views under its package and asks the service to update it from
     * the installed version. No polling starts here; getDownloadStatus runs only through
     * settingItemsCompleted, which onDownloadStarted calls.
     */
    @Override
    public void onCardClickListener(UpdateAppsPojo.ApplicationSupportItem applicationSupportItem, Button tvUpdate,
                                    ProgressBar tvProgressbar, LinearLayout tvprogressLayout, TextView tvProgressText
            , TextView tvVersionText, TextView tvDateText, int index) {
        ViewPojo viewPojo = new ViewPojo();
        viewPojo.setUpdateButton(tvUpdate);
        viewPojo.setProgressBar(tvProgressbar);
        viewPojo.setTvProgressText(tvProgressText);
        viewPojo.setProgressLayout(tvprogressLayout);
        viewPojo.setTvVersionText(tvVersionText);
        viewPojo.setTvDateText(tvDateText);
        viewPojo.setIndex(index);
        // A later registration for the same package replaces this entry in the map.
        mProgressBarMap.put(applicationSupportItem.getPackageName(), viewPojo);
        service.update(applicationSupportItem.getPackageName(), Utility.getApplicationVersion(getContext(), applicationSupportItem.getPackageName()), 1);
    }

    /**
     * Registers the card's views and starts status polling for every remembered package that is
     * not being polled already.
     */
    @Override
    public void onDownloadStarted(UpdateAppsPojo.ApplicationSupportItem applicationSupportItem, Button tvUpdate
            , ProgressBar tvProgressbar, LinearLayout tvprogressLayout, TextView tvProgressText, TextView tvVersionText,
                                  TextView tvDateText, int index) {
        ViewPojo viewPojo = new ViewPojo();
        viewPojo.setUpdateButton(tvUpdate);
        viewPojo.setProgressBar(tvProgressbar);
        viewPojo.setTvProgressText(tvProgressText);
        viewPojo.setProgressLayout(tvprogressLayout);
        viewPojo.setTvVersionText(tvVersionText);
        viewPojo.setTvDateText(tvDateText);
        viewPojo.setIndex(index);
        mProgressBarMap.put(applicationSupportItem.getPackageName(), viewPojo);
        // Every registered package is offered for polling, not only this one; getDownloadStatus
        // skips those already being polled in the current pool.
        settingItemsCompleted();
    }

    /**
     * status is a DownloadManager COLUMN_STATUS value, or -1 when a poll pass threw; in that case
     * both byte counts are 0.
     */
    interface Callback {
        void onComplete(String packageName, int status, int bytesDownloaded, int bytesTotal);
    }

    public void getDownloadStatus(final String packageName, final Callback callback) {
        // One poller a package in this pool: a card bound again while its package is polled
        // starts no second one.
        ExecutorService pool = serviceExecutor;
        // put returns the previous pool. Null or an older pool lets this call go on, with this
        // pool now recorded; the same pool means a poller is already running, so this call
        // returns.
        if (mPollers.put(packageName, pool) == pool) {
            return;
        }
        pool.execute(() -> {
            boolean isDownloading = true;
            // The loop ends once the download has finished or failed, or when the pool is shut
            // down with the screen's view; every pass waits a second, so a package missing from
            // the saved ids keeps being polled once a second.
            while (isDownloading && !pool.isShutdown()) {
                try {
                    DownloadManager.Query request = new DownloadManager.Query();
                    // Re-read on every pass, because a package's id may be saved after its polling
                    // has started.
                    mDownloadIds = UpdatePref.getInstance(getContext()).getDownloadIds("downloadIds");
                    if (mDownloadIds.containsKey(packageName)) {
                        AppsUpdaterLog.e(TAG, "Downloadlist contains the package name....");
                        request.setFilterById(mDownloadIds.get(packageName));
                        // try-with-resources closes the cursor on each pass; an id that
                        // DownloadManager no longer knows gives an empty cursor, and the loop
                        // simply waits and tries again.
                        try (Cursor cursor = downloadManager.query(request)) {
                            if (cursor != null && cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                // Paused, pending and running keep the loop going; success or
                                // failure ends it, right after this final report.
                                isDownloading = status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED;
                                callback.onComplete(packageName, status, bytes_downloaded, bytes_total);
                            }
                        }
                    }
                    try {
                        Thread.sleep(ProjectConstants.DOWNLOAD_PROGRESS_INTERVAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    AppsUpdaterLog.e(TAG, "Download status poll of " + packageName + " failed: " + e);
                    callback.onComplete(packageName, -1, 0, 0);
                    break;
                }
            }
            // The two-argument remove drops the entry only if it still names this pool, so a
            // poller started in a newer pool keeps its record.
            mPollers.remove(packageName, pool);
        });


    }

    /**
     * Starts a poll for each registered card, with a callback that maps each status report onto
     * that card's views and its saved download id.
     */
    @Override
    public void settingItemsCompleted() {
        AppsUpdaterLog.e(TAG, "Reached settingItemCompleted in AppsUpdateFragment....");
        mProgressBarMap.forEach((packageName, viewPojo) -> {
                    getDownloadStatus(packageName, ((packageName1, status, bytesDownloaded, bytesTotal) -> {
                        switch (status) {
                            // Success moves the card to its installing text and drops the finished
                            // download from DownloadManager and from the saved ids, so later
                            // passes and screens no longer see it. The install result itself comes
                            // from the broadcast.
                            case DownloadManager.STATUS_SUCCESSFUL:
                                AppsUpdaterLog.e(TAG, "Download Successful......");
                                viewPojo.getProgressBar().setVisibility(View.GONE);
                                viewPojo.getProgressLayout().setVisibility(View.VISIBLE);
                                viewPojo.getTvProgressText().setVisibility(View.VISIBLE);
                                viewPojo.getUpdateButton().setVisibility(View.GONE);
                                viewPojo.getTvProgressText().setText(appContext.getResources().getString(R.string.installing));
                                viewPojo.setIsUpdated(1);
                                downloadManager.remove(mDownloadIds.get(packageName1));
                                mDownloadIds.remove(packageName1);
                                UpdatePref.getInstance(getContext()).saveDownloadIds("downloadIds", mDownloadIds);
                                appUpdateAdapter.notifyItemChanged(viewPojo.getIndex());
                                break;
                            // Paused and running change no views here; their progress is handled
                            // by the byte step after the switch.
                            case DownloadManager.STATUS_PAUSED:
                                AppsUpdaterLog.e(TAG, "Download Paused......");
                                break;
                            case DownloadManager.STATUS_PENDING:
                                AppsUpdaterLog.e(TAG, "Download Pending......");
                                viewPojo.getProgressBar().setVisibility(View.VISIBLE);
                                viewPojo.getProgressLayout().setVisibility(View.VISIBLE);
                                viewPojo.getTvProgressText().setVisibility(View.VISIBLE);
                                viewPojo.getUpdateButton().setVisibility(View.GONE);
                                viewPojo.getUpdateButton().setText(getString(R.string.pending));
                                appUpdateAdapter.notifyItemChanged(viewPojo.getIndex());
                                break;
                            case DownloadManager.STATUS_RUNNING:
                                AppsUpdaterLog.e(TAG, "Downloading......");
                                break;
                            // Failure restores the update button so the card can be started again,
                            // and drops the id as success does.
                            case DownloadManager.STATUS_FAILED:
                                AppsUpdaterLog.e(TAG, "Download Failed......");
                                viewPojo.getProgressBar().setVisibility(View.GONE);
                                viewPojo.getProgressLayout().setVisibility(View.GONE);
                                viewPojo.getTvProgressText().setVisibility(View.GONE);
                                viewPojo.getUpdateButton().setVisibility(View.VISIBLE);
                                viewPojo.getUpdateButton().setText(appContext.getResources().getString(R.string.update));
                                viewPojo.setIsUpdated(0);
                                downloadManager.remove(mDownloadIds.get(packageName1));
                                mDownloadIds.remove(packageName1);
                                UpdatePref.getInstance(getContext()).saveDownloadIds("downloadIds", mDownloadIds);
                                appUpdateAdapter.notifyItemChanged(viewPojo.getIndex());
                                break;
                            default:
                                break;
                        }
                        // Skipped while either count is zero, which includes the -1 failure
                        // report. The product is taken as a long because 30,000,000 bytes times
                        // 100 passes the int limit; as a long, 30,000,000 of 60,000,000 gives 50.
                        if (bytesDownloaded != 0 && bytesTotal != 0) {
                            int progress = (int) ((long) bytesDownloaded * 100 / bytesTotal);
                            AppsUpdaterLog.e(TAG, "Updating progress bar to -- " + progress);
                            viewPojo.getProgressBar().setProgress(progress);
                            appUpdateAdapter.notifyItemChanged(viewPojo.getIndex());
                        }
                    }));
                }
        );
    }

    /**
     * Reads the package, result flag and new version from the extras; a missing flag counts as
     * failure, and packages without a registered card are ignored.
     */
    public BroadcastReceiver afterInstallReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String packName = null;
            String appVersion = null;
            boolean status = false;
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey("packageName")) {
                    packName = intent.getStringExtra("packageName");
                }
                if (extras.containsKey("Status")) {
                    status = intent.getBooleanExtra("Status", false);
                }
                if (extras.containsKey("Version")) {
                    appVersion = intent.getStringExtra("Version");
                }
                if (packName != null && mProgressBarMap.containsKey(packName)) {
                    if (status) {
                        ViewPojo viewPojo = mProgressBarMap.get(packName);
                        viewPojo.getProgressLayout().setVisibility(View.GONE);
                        viewPojo.getProgressBar().setVisibility(View.GONE);
                        viewPojo.getTvProgressText().setVisibility(View.GONE);
                        viewPojo.getUpdateButton().setVisibility(View.VISIBLE);
                        viewPojo.getUpdateButton().setText(appContext.getResources().getString(R.string.updated));
                        viewPojo.getTvVersionText().setText(appVersion);
                        // Shows the local date of the install as day-month-year, with a two-digit
                        // day and month.
                        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd-MM-yyyy");
                        LocalDateTime now = LocalDateTime.now();
                        viewPojo.getTvDateText().setText(dtf.format(now));
                        // 3 marks the card as updated; the same code is sent to the server, while
                        // a failed update (check, download, unzip or install) reverts to 1 and
                        // sends "16".
                        viewPojo.setIsUpdated(3);
                        // Marks and reports every list entry with this package; the card refresh
                        // uses the card's recorded index rather than i.
                        for (int i = 0; i < appDetailsList.size(); i++) {
                            if (packName.equals(
                                    appDetailsList.get(i).getApplicationSupportItem().getPackageName())) {
                                appDetailsList.get(i).setUpdateStatus(3);
                                appUpdateAdapter.notifyItemChanged(viewPojo.getIndex());
                                // Reports the version the server offered, not the version carried
                                // by the broadcast.
                                service.updateToServer(packName, appDetailsList.get(i).getApplicationSupportItem().getVersionDetails().getVersion(), "3");
                            }
                        }
                    } else {
                        // Reverts the card so the update can be tried again, and tells the user
                        // with a long toast.
                        ViewPojo viewPojo = mProgressBarMap.get(packName);
                        viewPojo.getProgressLayout().setVisibility(View.GONE);
                        viewPojo.getProgressBar().setVisibility(View.GONE);
                        viewPojo.getTvProgressText().setVisibility(View.GONE);
                        viewPojo.getUpdateButton().setVisibility(View.VISIBLE);
                        viewPojo.getUpdateButton().setText(appContext.getResources().getString(R.string.update));
                        Toast.makeText(context, getString(R.string.unable_update), Toast.LENGTH_LONG).show();
                        viewPojo.setIsUpdated(1);
                        for (int i = 0; i < appDetailsList.size(); i++) {
                            if (packName.equals(
                                    appDetailsList.get(i).getApplicationSupportItem().getPackageName())) {
                                appDetailsList.get(i).setUpdateStatus(1);
                                Log.e("Receiver" + i, ">" + viewPojo.getIndex());
                                appUpdateAdapter.notifyItemChanged(viewPojo.getIndex());
                                service.updateToServer(packName, appDetailsList.get(i).getApplicationSupportItem().getVersionDetails().getVersion(), "16");
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Asks the view model whether one app has an update and only logs the returned download
     * location; an answer without an application shows the no-update toast. The provider returns
     * the same fragment-scoped view model, and mCheckUpdatePojoObserver is replaced on each call.
     */
    private void getDownURL(String appId, String currentVersion, String category) {
        mUpdateAppsViewModel = new ViewModelProvider(this).get(UpdateAppsViewModel.class);
        mCheckUpdatePojoObserver = checkUpdatePojo -> {
            if (checkUpdatePojo != null
                    && checkUpdatePojo.getApplication() != null) {
                mProgressBar.setVisibility(View.GONE);
                String downloadURL = checkUpdatePojo.getApplication().getLocation();
                AppsUpdaterLog.e("download url", "> " + downloadURL);
            } else {
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(getContext(), getResources().getString(R.string.no_update_available_error_msg), Toast.LENGTH_LONG).show();
            }
        };
        String serialNumber = "46583565307";
        if (Build.VERSION.INCREMENTAL != null) {
            Log.e("inputs", ">" + Build.MANUFACTURER + "," + Build.MODEL + "," + Build.VERSION.INCREMENTAL + "," + serialNumber);
            // Observes with the fragment's own lifecycle, so delivery follows the fragment rather
            // than its view.
            mUpdateAppsViewModel.checkAppUpdate(Build.MANUFACTURER, Build.MODEL, serialNumber, Build.VERSION.INCREMENTAL, category,
                    currentVersion, appId, "0").observe(this, mCheckUpdatePojoObserver);
        } else {
            AppsUpdaterLog.e(TAG, "Serial number and FWVersion" + serialNumber + Build.VERSION.INCREMENTAL);
        }
    }

    /**
     * Animates from the current value to the target times 100 over half a second, slowing toward
     * the end, to match the maximum scaled in setProgressMax.
     */
    private void setProgressAnimate(ProgressBar pb, int progressTo) {
        ObjectAnimator animation = ObjectAnimator.ofInt(pb, "progress", pb.getProgress(), progressTo * 100);
        animation.setDuration(500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }
}
