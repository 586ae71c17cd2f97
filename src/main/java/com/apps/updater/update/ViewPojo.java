/*
 * Bundle of widget references for one update entry on screen: progress bar and its layout, update
 * button, version, date and progress text views, a button layout, plus two ints, isUpdated and
 * index. The object holds the same view instances the caller passes in, so setting text or
 * visibility on a view obtained from a getter changes the live UI.
 */
package com.apps.updater.update;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ViewPojo {
    private ProgressBar progressBar;
    private LinearLayout progressLayout;
    private Button updateButton;
    private TextView tvVersionText;
    private TextView tvDateText;
    private LinearLayout tvButtonLayout;
    private TextView tvProgressText;
    /**
     * Plain ints with no meaning enforced here; both start at 0 until a setter is called.
     */
    private int isUpdated;
    private int index;

    /**
     * Leaves every view null and both ints 0, so callers must set the views they use before
     * calling methods on what the getters return.
     */
    public ViewPojo() {

    }

    public TextView getTvVersionText() {
        return tvVersionText;
    }

    public void setTvVersionText(TextView tvVersionText) {
        this.tvVersionText = tvVersionText;
    }

    public TextView getTvDateText() {
        return tvDateText;
    }

    public void setTvDateText(TextView tvDateText) {
        this.tvDateText = tvDateText;
    }

    public LinearLayout getTvButtonLayout() {
        return tvButtonLayout;
    }

    public void setTvButtonLayout(LinearLayout tvButtonLayout) {
        this.tvButtonLayout = tvButtonLayout;
    }

    public int getIsUpdated() {
        return isUpdated;
    }

    public void setIsUpdated(int isUpdated) {
        this.isUpdated = isUpdated;
    }

    public TextView getTvProgressText() {
        return tvProgressText;
    }

    public void setTvProgressText(TextView tvProgressText) {
        this.tvProgressText = tvProgressText;
    }

    public Button getUpdateButton() {
        return updateButton;
    }

    public void setUpdateButton(Button updateButton) {
        this.updateButton = updateButton;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public LinearLayout getProgressLayout() {
        return progressLayout;
    }

    public void setProgressLayout(LinearLayout progressLayout) {
        this.progressLayout = progressLayout;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
