/*
 * Plain holder for one update: its version, description, mandatory flag, local download path,
 * download id, server URL, unzipped path, and int status and reason. All nine fields are set
 * together through the only constructor and then read or replaced through getters and setters; no
 * field is checked or derived from another.
 */
package com.apps.updater.update;

public class UpdatePojo {

    private String version;
    private String description;
    /**
     * Kept as an int, not a boolean; OPTIONAL below is 0, matching FCMConstants.MANDATORY_FALSE,
     * while FCMConstants.MANDATORY_TRUE is 1.
     */
    private int isMandatory;
    private String fileDownLoadedPath;
    private long downloadID;
    private String serverDownloadURL;
    private String unZippedPath;
    private int status;
    private int reason;

    @Override
    public String toString() {
        return "UpdatePojoOta [version=" + version + ", description="
                + description + ", isMandatory=" + isMandatory
                + ", fileDownLoadedPath=" + fileDownLoadedPath + ", downloadID="
                + downloadID + ", serverDownloadURL=" + serverDownloadURL
                + ", unZippedPath=" + unZippedPath + ", status=" + status
                + ", reason=" + reason + "]";
    }

    /**
     * Sentinel values, both -1: INVALID for the int fields and INVALID_DOWNLOAD_ID for the long
     * downloadID. Nothing in this class applies them, so a caller must pass them explicitly.
     */
    public static final int INVALID = -1;
    public static final long INVALID_DOWNLOAD_ID = -1;
    public static final int OPTIONAL = 0;

    public long getDownloadID() {
        return downloadID;
    }

    public void setDownloadID(long downloadID) {
        this.downloadID = downloadID;
    }

    public String getServerDownloadURL() {
        return serverDownloadURL;
    }

    public void setServerDownloadURL(String serverDownloadURL) {
        this.serverDownloadURL = serverDownloadURL;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getReason() {
        return reason;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getIsMandatory() {
        return isMandatory;
    }

    public void setIsMandatory(int isMandatory) {
        this.isMandatory = isMandatory;
    }

    public String getFileDownLoadedPath() {
        return fileDownLoadedPath;
    }

    public void setFileDownLoadedPath(String fileDownLoadedPath) {
        this.fileDownLoadedPath = fileDownLoadedPath;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }

    public String getUnZippedPath() {
        return unZippedPath;
    }

    public void setUnZippedPath(String unZippedPath) {
        this.unZippedPath = unZippedPath;
    }

    /**
     * Stores the arguments as given, with no null or range checks; there is no no-argument
     * constructor, so every instance needs all nine values up front.
     */
    public UpdatePojo(String version, String description, int isMandatory,
                      String fileDownLoadedPath, long downloadID,
                      String serverDownloadURL, String unZippedPath, int status,
                      int reason

    ) {

        this.version = version;
        this.description = description;
        this.isMandatory = isMandatory;
        this.fileDownLoadedPath = fileDownLoadedPath;
        this.downloadID = downloadID;
        this.serverDownloadURL = serverDownloadURL;
        this.unZippedPath = unZippedPath;
        this.status = status;
        this.reason = reason;


    }

}
