/*
 * Pairs one application's server-side support item with an integer update status, so that a single
 * list row carries both its data and its current state.
 */
package com.apps.updater.update;

public class AppDetails {
    /**
     * The adapter reads this value as 1, 2, 3 or any other value, and writes 2 or 0 when the card
     * is clicked.
     */
    private int updateStatus;
    private UpdateAppsPojo.ApplicationSupportItem applicationSupportItem;

    public int getUpdateStatus() {
        return updateStatus;
    }

    public void setUpdateStatus(int updateStatus) {
        this.updateStatus = updateStatus;
    }

    public UpdateAppsPojo.ApplicationSupportItem getApplicationSupportItem() {
        return applicationSupportItem;
    }

    public void setApplicationSupportItem(UpdateAppsPojo.ApplicationSupportItem applicationSupportItem) {
        this.applicationSupportItem = applicationSupportItem;
    }

    @Override
    public String toString() {
        return "AppDetails{" +
                "updateStatus=" + updateStatus +
                ", applicationSupportItem=" + applicationSupportItem +
                '}';
    }
}
