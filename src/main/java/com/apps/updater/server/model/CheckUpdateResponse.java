/*
 * Carries the server's check-update reply: the inherited code, status and message, plus one
 * Application entry and a pull frequency, with getters, setters and a toString that prints all
 * five values.
 */
package com.apps.updater.server.model;

import com.apps.updater.update.CheckUpdatePojo.Application;

public class CheckUpdateResponse extends BaseResponse {
    private Application application;
    /**
     * A primitive int, so it stays 0 when the reply gives no value for it.
     */
    private int applicationPullFrequency;

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public int getApplicationPullFrequency() {
        return applicationPullFrequency;
    }

    public void setApplicationPullFrequency(int applicationPullFrequency) {
        this.applicationPullFrequency = applicationPullFrequency;
    }

    @Override
    public String toString() {
        return "CheckUpdateResponse{" +
                "applicationPullFrequency=" + applicationPullFrequency +
                ", application=" + application +
                ", responseCode=" + responseCode +
                ", status='" + status + '\'' +
                ", msg='" + msg + '\'' +
                '}';
    }
}
