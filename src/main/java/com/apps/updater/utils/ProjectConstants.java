/*
 * Shared constants: request types, push-message keys, server response codes and their failure
 * texts, preference keys, broadcast actions, analytics event codes and UI state values. Every
 * value, including the concatenated strings, is a compile-time constant that the compiler inlines
 * into callers, so changing one requires recompiling those callers.
 */
package com.apps.updater.utils;

/**
 * Constants used throughout the project
 */

public class ProjectConstants {

    /**
     * Id of the boot request type
     */
    public static final int BOOT_REQUEST = 0;
    /**
     * Request types run 0 to 3 after BOOT_REQUEST; keep them distinct, as they are plain ints with
     * no enum to catch duplicates.
     */
    public static final int START_REQUEST = 1;
    public static final int FCM_UPDATE_REQUEST = 2;
    public static final int RMA_REQUEST = 3;
    /**
     * An inner class, yet it can hold these static members because each is a compile-time
     * constant; reach them as ProjectConstants.FCMConstants.NAME. The mandatory flags 1 and 0 line
     * up with UpdatePojo's int isMandatory, where OPTIONAL is 0.
     */
    public class FCMConstants {
        public static final String HREF = "href";
        public static final String NOTIFICATION_ID = "fcmNotificationId";
        public static final String DEVICE_ID = "deviceId";
        public static final String USER_ID = "userId";
        public static final String ACCESSTOKEN = "accessToken";
        public static final String DEVICE_PLATFORM = "devicePlatform";
        public static final int MANDATORY_TRUE = 1;
        public static final int MANDATORY_FALSE = 0;
        public static final String RESPONSE = "response";
        public static final String LINKS = "links";
    }

    public static final String PACKAGENAME = "packageName";
    public static final String category = "1";
    /**
     * Server response codes. 500, 405 and 200 carry their usual HTTP meaning, while 201, 202, 203,
     * 102, 103 and 107 are given the meanings in their names, not the standard HTTP ones. Each
     * error has a matching negative code in UpdateNotificationListener, for example 202 pairs with
     * DEVICE_BLACKLISTED_ERROR, -6.
     */
    public static final int INTERNAL_SERVER_ERROR_CODE = 500;
    public static final int METHOD_NOT_ALLOWED_ERROR_CODE = 405;
    public static final int DEVICE_NOT_SCHEDULED_ERROR_CODE = 203;
    public static final int SUCCESS_RESPONSE_CODE = 200;
    public static final int NO_UPDATES_AVAILABLE = 201;
    public static final int DEVICE_BLACKLISTED_ERROR_CODE = 202;
    public static final int PARAMETER_MISSING_ERROR_CODE = 102;
    public static final int INVALID_STB_OR_AUTHENTICATION_FAILED_CODE = 103;
    public static final int INVALID_DATA_SENT_CODE = 107;
    /**
     * A string "0", unlike the int mandatory flags above, so compare it with equals, not as a
     * number.
     */
    public static final String isMandatory = "0";

    /**
     * Keys and literal values, each a distinct string; UpdatePref uses PACKAGE_NAME and UUID as
     * its preference keys.
     */
    public static final String REJECTED = "Rejected";
    public static final String STATUS = "Status";
    public static final String REASON = "Reason";
    public static final String SUCCESS = "Success";
    public static final String FAILED = "Failed";
    public static final String PACKAGE_NAME = "PackageName";
    public static final String VERSION_NAME = "Version";
    public static final String TYPE = "Type";
    public static final String ACCEPTED = "Accepted";
    public static final String FIRMWARE = "Firmware";
    public static final String APPLICATION = "Application";
    public static final String UUID = "UUID";

    /**
     * -977 is a different value from UpdateNotificationListener.DECOMPRESSION_ERROR (-99), so
     * check which of the two a given path reports.
     */
    public static final int ERROR_UNZIPPING_FAILED = -977;
    /**
     * CDSN_NUMBER and REGISTRATION_SUCCESS_STATUS are preference keys read and written by
     * UpdatePref.
     */
    public static final String CDSN_NUMBER = "CDSNnumber";
    public static final String REGISTRATION_SUCCESS_STATUS = "isRegistrationSuccess";

    public static final String IS_CALLED_BY_NOTIFICATION = "is_called_by_notification";
    /**
     * Human-readable failure texts; several mirror the response codes above, for example
     * FAILED_REASON_DEVICE_BLACKLISTED for code 202.
     */
    public static final String FAILED_REASON_SOME_OTHER_REASON = "Some other reason";
    public static final String FAILED_REASON_DOWNLOAD_FAILED = "Download failed";
    public static final String FAILED_REASON_INSTALLATION_FAILED = "Installation failed";
    public static final String FAILED_REASON_UPDATE_DECLINED_BY_USER = "User declined to update";
    public static final String FAILED_REASON_INTERNAL_SERVER_ERROR = "Internal server error";
    public static final String FAILED_REASON_METHOD_NOT_ALLOWED = "Method not allowed";
    public static final String FAILED_REASON_DEVICE_NOT_SCHEDULED = "Device not scheduled";
    public static final String FAILED_REASON_PARAMETER_MISSING = "Parameter missing";
    public static final String FAILED_REASON_INVALID_STB = "Invalid stb or authentication failed";
    public static final String FAILED_REASON_INVALID_DATA = "Invalid data";
    public static final String FAILED_REASON_DEVICE_BLACKLISTED = "Device is blacklisted";
    public static final String FAILED_REASON_INVALID_DOWNLOAD_ID = "Download ID  is invalid";
    public static final String FAILED_REASON_NULL_DOWNLOAD_ID = "Download ID  is null";
    public static final String FAILED_REASON_RESPONSE_NULL = "Update response is null";
    public static final String FAILED_REASON_DOWNLOAD_CANCELLED_BY_USER = "Download cancelled by user";
    public static final String FAILED_REASON_NO_UPDATE_AVAILABLE = "NO update available";
    public static final String FAILED_REASON_DEVICE_NOT_FOUND = "External storage device not found";
    public static final String FAILED_REASON_DOWNLOAD_IN_PROGRESS = "Download in progress";
    public static final String FAILED_REASON_UNZIPPING_FAILED = "Unzipping failed";

    /**
     * TIME_STAMP_KEY is the key behind UpdatePref.getTimeStamp and setTimeStamp.
     */
    public static final String TIME_STAMP_KEY = "timeStampkey";
    public static final String DOWNLOAD_IDS = "downloadIds";

    /**
     * Key for the core type
     */
    public static final String CORE_TYPE = "core_type";
    /**
     * Key for the list of iFUs
     * */
    public static final String IFU_LIST = "ifu_list";
    //This key will be used to fetch the SessionId of the Current Session
    public static final String KEY_PACKAGE_INSTALLER_SESSION_ID = "session_id";
    //Default session id used when the requested session id is not present
    public static final int KEY_DEFAULT_SESSION_ID = -1;
    public static final String KEY_INSTALLED_VERSION = "installed_version";
    public static final String SESSION_APK_NAME = "session_apk_name";


    public static final String ACTION_APP_INSTALLED = "com.tv.core.APP_UPDATE_INSTALLED";
    public static final String ICX_PACKAGE = "com.tataelxsi.icx";
    public static final String APPUPDATE_PACKAGE = "com.apps.updater";
    public static final String APPLICATION_UPDATE_RECEIVE_ACTION = "com.tataelxsi.icx.upgradeApplication";
    /**
     * Built by concatenation from ICX_PACKAGE, as the next one is from APPUPDATE_PACKAGE, so
     * renaming a package constant changes these too.
     */
    public static final String ICX_COMPONENT_ACTION_INSTALL = ICX_PACKAGE + ".receiver.ICXInstalledReceiver";
    public static final String APPLICATION_UPDATE_ACTION_INSTALL = APPUPDATE_PACKAGE +".appUpdateStatus";
    public static final String APPLICATION_UPDATE_ACTION = "com.tataelxsi.icx.upgradeStatus";
    /**
     * SERVER_IP_KEY and CALLED_BY_NOTIFICATION are the keys UpdatePref uses for saveServerIP and
     * the called-by-notification flag.
     */
    public static final String SERVER_IP_KEY ="serverIP";
    public static final String PUSH_NOTIFICATION_LOCAL_ACTION = "push_notification_local_action";
    public static final String CALLED_BY_NOTIFICATION = "called_by_notification";
    public static final String AfterInstallReciver = "afterInstallReciver";

    public static final int DOWNLOAD_PROGRESS_INTERVAL = 1000;
    /**
     * Analytics codes are strings, not ints, numbered "1" to "4" here and continued from "5" to
     * "16" below, so a new code should take "17" to stay unique.
     */
    public static final String ANALYTICS_DOWNLOAD_STARTED = "1";
    public static final String ANALYTICS_DOWNLOADING_COMPLETE = "2";
    public static final String ANALYTICS_SUCCUSSFULL_INSTALLATION = "3";
    public static final String ANALYTICS_DOWNLOAD_CANCELLED_MANUALLY_BY_USER = "4";


    /**
     * A key name placed among the numbered codes; it is not part of that sequence.
     */
    public static final String DOWNLOAD_VERSION = "downloadVersion";
    public static final String DOWNLOAD_COMPLETED_UNZIPPING_FAILED = "5";
    public static final String DOWNLOAD_FAILED_NO_EXTERNAL_STORAGE = "6";
    public static final String DOWNLOAD_FAILED_FILE_ALREADY_EXISTS = "7";
    public static final String DOWNLOAD_FAILED_HTTP_DATA_ERROR = "8";
    public static final String DOWNLOAD_FAILED_UNHANDLED_HTTP_CODE = "9";
    public static final String DOWNLOAD_PAUSED_QUEUED_FOR_WIFI = "10";
    public static final String DOWNLOAD_FAILED_UNKNOWN_REASONS = "11";
    public static final String PAUSED_WAITING_FOR_NETWORK = "12";
    public static final String FAILED_INVALID_URL = "13";
    public static final String INSTALLATION_FAILED_LOWER_VERSION = "14";
    public static final String INSTALLATION_FAILED_INSUFFICIENT_MEMORY_IN_STB = "15";
    public static final String INSTALLATION_FAILED_UNKNOWN_REASONS = "16";


    /**
     * Key name for the pull frequency, usable with UpdatePref.setPeriodicPullFreq and
     * getPeriodicPullFreq, which take the key as a parameter.
     */
    public static final String periodicPullFreq = "periodicPullFreq";
    /**
     * UI states are negative (-22, -23, -24, -26; no constant has -25), so they cannot collide
     * with the listener error codes -1 to -12 and -99 or with the positive server codes.
     */
    public static final int NORMAL_STATE = -22;
    public static final int CHECKING_STATE = -23;
    public static final int TO_BE_DOWNLOADED_STATE = -24;
    public static final int INSTALLING_STATE = -26;
    public static final int NORMAL_CHECK_UPDATE_FLAG=0;

}
