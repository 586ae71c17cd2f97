/*
 * Binds a list of AppDetails to update cards in a RecyclerView, one card per entry, each showing
 * the app name, installed version, last-update date and either a button or a progress area chosen
 * by the entry's status. Each holder recolors its card through a focus listener. On click, a
 * holder moves an update-available entry to downloading and passes the card's own views to the
 * AppUpdateCardListener, so the caller can run the download and update those views. The adapter
 * reads the caller's list directly and changes statuses in place, so that list is state shared
 * with the caller. Binding the last position tells the listener that the rows are set.
 */
package com.apps.updater.update;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.updater.R;
import com.apps.updater.logger.AppsUpdaterLog;
import com.apps.updater.utils.Utility;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AppUpdateAdapter extends RecyclerView.Adapter<AppUpdateAdapter.AppUpdateHolder> {

    public static final String TAG = "AppUpdateAdapter";
    private final LayoutInflater inflater;
    /**
     * Used during binding for colors, strings, toasts and the installed-version lookup.
     */
    private Context mContext;

    /**
     * The constructor replaces this with the caller's list itself, not a copy. Changes the caller
     * makes appear after a notify call, and status changes made here are seen by the caller.
     */
    List<AppDetails> mAppDetailsList = new ArrayList<>();
    private AppUpdateCardListener mAppUpdateCardListener;
    /**
     * Overwritten by each onCreateViewHolder call, so it only ever refers to the most recently
     * created holder.
     */
    private AppUpdateHolder holder;

    public AppUpdateAdapter(List<AppDetails> appDetailsList, Context context, AppUpdateCardListener appUpdateCardListener) {
        this.mAppDetailsList = appDetailsList;
        this.mContext = context;
        this.mAppUpdateCardListener = appUpdateCardListener;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Callbacks receive the card's own views and the bind-time position, so the implementer can
     * change that row's progress, texts and button directly.
     */
    public interface AppUpdateCardListener {
        public void onDownloadStarted(UpdateAppsPojo.ApplicationSupportItem applicationSupportItem, Button tvUpdate, ProgressBar tvProgressbar, LinearLayout tvprogressLayout, TextView tvProgressText, TextView tvCurrentVersion, TextView tvLastUpdate, int item);

        public void onCardClickListener(UpdateAppsPojo.ApplicationSupportItem applicationSupportItem, Button tvUpdate, ProgressBar tvProgressbar, LinearLayout tvprogressLayout, TextView tvProgressText, TextView tvCurrentVersion, TextView tvLastUpdate, int item);

        /**
         * Called each time the last position is bound, which can happen more than once, for
         * example after scrolling back to it or after notifyItemChanged on that row.
         */
        public void settingItemsCompleted();
    }

    @NonNull
    @Override
    public AppUpdateAdapter.AppUpdateHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View layout = inflater.inflate(R.layout.layout_appupdate_card, parent, false);
        return holder = new AppUpdateAdapter.AppUpdateHolder(layout, mAppUpdateCardListener);

    }

    @Override
    public void onBindViewHolder(@NonNull AppUpdateHolder holders, int position) {
        holders.setItem(position);
        // Focusing the first row makes its card take the highlighted colors from the focus
        // listener as soon as it is bound.
        if (holders.getAdapterPosition() == 0) {
            holders.itemView.requestFocus();
        }

    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both give zero rows.
        return (mAppDetailsList != null && !mAppDetailsList.isEmpty()) ? mAppDetailsList.size() : 0;
    }

    public class AppUpdateHolder extends RecyclerView.ViewHolder {
        private TextView tvProgressText;
        private TextView tvAppName;
        private TextView tvCurrentVersion;
        private MaterialCardView mCardView;
        private TextView tvLastUpdate;
        private Button tvUpdate;
        private LinearLayout tvprogressLayout;
        private ProgressBar tvProgressbar;
        /**
         * Set from the constructor argument; it shadows the adapter's field of the same name.
         */
        private AppUpdateCardListener mAppUpdateCardListener;

        AppUpdateHolder(View itemView, AppUpdateCardListener mappUpdateCardListener) {
            super(itemView);

            tvAppName = itemView.findViewById(R.id.app_name);
            tvCurrentVersion = itemView.findViewById(R.id.version_number);
            mCardView = itemView.findViewById(R.id.apps_card_view);
            tvLastUpdate = itemView.findViewById(R.id.last_update);
            tvUpdate = itemView.findViewById(R.id.update);
            tvprogressLayout = itemView.findViewById(R.id.progress_layout);
            tvProgressbar = itemView.findViewById(R.id.progressBar);
            tvProgressText = itemView.findViewById(R.id.downloading);
            mAppUpdateCardListener = mappUpdateCardListener;
            // Without focusability the row could never receive focus, and the color swap below
            // would never run.
            itemView.setFocusable(true);
            itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        // When focused, the card gets a red background and stroke and the button's
                        // colors are inverted; losing focus restores the unchecked colors.
                        mCardView.setBackgroundColor(mContext.getColor(R.color.red_onfocus));
                        mCardView.setStrokeColor(mContext.getColor(R.color.red_onfocus));
                        tvUpdate.setBackgroundColor(mContext.getColor(R.color.colorText));
                        tvUpdate.setTextColor(mContext.getColor(R.color.card_text));

                    } else {
                        mCardView.setBackgroundColor(mContext.getColor(R.color.d_t_unchecked_color));
                        mCardView.setStrokeColor(mContext.getColor(R.color.d_t_unchecked_color));
                        tvUpdate.setBackgroundColor(mContext.getColor(R.color.card_text));
                        tvUpdate.setTextColor(mContext.getColor(R.color.colorTitleText));
                    }
                }
            });


        }

        public void setItem(int position) {
            // mutate gives this bar its own drawable state, so progress levels or tints set on one
            // row do not carry over to other bars sharing the same drawable.
            tvProgressbar.getProgressDrawable().mutate();
            // Captured by the click listener below, which reads the status at click time rather
            // than at bind time.
            AppDetails mAppDetails = mAppDetailsList.get(position);
            final UpdateAppsPojo.ApplicationSupportItem applicationSupportItem = mAppDetails.getApplicationSupportItem();
            if (applicationSupportItem != null) {
                tvAppName.setText(applicationSupportItem.getApplicationName());
                // The installed version is also compared with the server version below to decide
                // whether a download has finished.
                tvCurrentVersion.setText(Utility.getApplicationVersion(mContext, applicationSupportItem.getPackageName()));
                final Calendar cal = Calendar.getInstance(Locale.ENGLISH);
                // The timestamp is treated as seconds. Multiplying by 1000L keeps the arithmetic
                // in long, so 3,000,000 seconds becomes 3,000,000,000 ms, beyond the int limit of
                // 2,147,483,647.
                cal.setTimeInMillis(applicationSupportItem.getVersionDetails().getLastUpdatedTimestamp() * 1000L);
                tvLastUpdate.setText(DateFormat.format("dd-MM-yyyy", cal).toString());

                // Status: 2 = downloading, 1 = update available, 3 = updated, otherwise no update
                if (mAppDetails.getUpdateStatus() == 2)
                    if (Utility.getApplicationVersion(mContext, applicationSupportItem.getPackageName()).equals(applicationSupportItem.getVersionDetails().getVersion())) {
                        // Status 2 with the installed version equal to the server version: the
                        // download is treated as finished, and the card shows the no-update text
                        // and stops taking clicks. The stored status is left at 2.
                        tvprogressLayout.setVisibility(View.GONE);
                        tvUpdate.setVisibility(View.VISIBLE);
                        tvUpdate.setText(mContext.getString(R.string.no_update));
                        mCardView.setClickable(false);
                        itemView.setClickable(false);
                    } else {
                        // Still downloading: the button is hidden and progress is shown.
                        // onDownloadStarted is called again on every bind of this row, each time
                        // with the views of whichever holder now shows it.
                        tvUpdate.setVisibility(View.GONE);
                        tvProgressText.setText(mContext.getText(R.string.downloading));
                        tvprogressLayout.setVisibility(View.VISIBLE);
                        mCardView.setClickable(false);
                        itemView.setClickable(false);
                        mAppUpdateCardListener.onDownloadStarted(applicationSupportItem, tvUpdate, tvProgressbar, tvprogressLayout, tvProgressText, tvCurrentVersion, tvLastUpdate, position);
                    }
                else if (mAppDetails.getUpdateStatus() == 1) {
                    // Update available is the only status that leaves the card clickable.
                    mCardView.setClickable(true);
                    itemView.setClickable(true);
                    tvprogressLayout.setVisibility(View.GONE);
                    tvUpdate.setVisibility(View.VISIBLE);
                    tvUpdate.setText(mContext.getString(R.string.update));
                    mCardView.setClickable(true);
                    itemView.setClickable(true);
                } else if (mAppDetails.getUpdateStatus() == 3) {
                    tvprogressLayout.setVisibility(View.GONE);
                    tvUpdate.setVisibility(View.VISIBLE);
                    tvUpdate.setText(mContext.getString(R.string.updated));
                    mCardView.setClickable(false);
                    itemView.setClickable(false);
                } else {
                    tvprogressLayout.setVisibility(View.GONE);
                    tvUpdate.setVisibility(View.VISIBLE);
                    tvUpdate.setText(mContext.getString(R.string.no_update));
                    mCardView.setClickable(false);
                    itemView.setClickable(false);
                }
            }
            // The listener is set on every bind, even when the support item is null. The position
            // it passes to the callback is the one captured at bind time.
            mCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Setting status 2 before calling the listener makes a second click show the
                    // already-updating toast instead of starting another download.
                    if (mAppDetails.getUpdateStatus() == 1) {
                        tvProgressText.setText(mContext.getText(R.string.pending));
                        tvProgressbar.setVisibility(View.VISIBLE);
                        tvUpdate.setVisibility(View.GONE);
                        tvprogressLayout.setVisibility(View.VISIBLE);
                        mAppDetails.setUpdateStatus(2);
                        mAppUpdateCardListener.onCardClickListener(applicationSupportItem, tvUpdate, tvProgressbar, tvprogressLayout, tvProgressText, tvCurrentVersion, tvLastUpdate, position);
                    } else if (mAppDetails.getUpdateStatus() == 2) {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.already_updating), Toast.LENGTH_LONG).show();
                    } else {
                        // For any other status, including 3, the entry is reset to 0 and the row
                        // is rebound through notifyItemChanged, which shows the no-update text
                        // again.
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.no_update_available_error_msg), Toast.LENGTH_LONG).show();
                        tvProgressbar.setVisibility(View.GONE);
                        tvprogressLayout.setVisibility(View.GONE);
                        tvUpdate.setVisibility(View.VISIBLE);
                        mAppDetails.setUpdateStatus(0);
                        tvUpdate.setText(mContext.getResources().getString(R.string.no_update));
                        notifyItemChanged(position);
                    }
                }
            });
            // Fires only when the final index is bound; with an empty list no row binds, so the
            // callback never runs.
            if (position == (mAppDetailsList.size() - 1)) {
                AppsUpdaterLog.e(TAG, "Calling settingItemsCompleted....");
                mAppUpdateCardListener.settingItemsCompleted();
            }
        }

    }
}
