/*
 * Callback contract through which update code reports its progress: checking, no update, an
 * available update with its description, download progress and status, installation, and failures.
 * The negative int constants name failure causes, running from -1 to -12 plus -99.
 */
package com.apps.updater.update;

public interface UpdateNotificationListener {
     int REGISTRATION_FAILED = -1;
     int SERVER_DID_NOT_RESPOND = -2;
     int INTERNAL_SERVER_ERROR = -3;
     int INTERNET_ERROR = -4;
     int CHECK_UPDATE_EXCEPTION = -5;
     int DEVICE_BLACKLISTED_ERROR = -6;
     int DEVICE_NOT_SCHEDULED_ERROR = -7;
     int PARAMETER_MISSING_ERROR = -8;
     int METHOD_NOT_ALLOWED_ERROR = -9;
     int INVALID_DATA_SENT_ERROR = -10;
     int INVALID_STB_OR_AUTHENTICATION_FAILED_ERROR = -11;
     int INVALID_RESPONSE_ERROR = -12;
     int DECOMPRESSION_ERROR = -99;

    void initialState();

    void checking();

    void noUpdate();

    void updateAvailable(String description);

    void progressUpdate(double bytesDownloaded, double totalSize);

    void downloadStatus(String status, int reason, int state);

    void installingUpdate(boolean isMandatory, String imagePath);

    void checkUpdateFailed(String reason);

    void installFailed();


}
