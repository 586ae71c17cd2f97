/*
 * Holds the status fields that the update server's answers share; CheckUpdatePojo and
 * RegistrationResponse extend it and read the protected fields in their own toString.
 */
package com.apps.updater.server.model;

/**
 * The common body of the update server's answers.
 */
public class BaseResponse {
    protected int responseCode;
    protected String status;
    protected String msg;

    public int getResponseCode() {
        return responseCode;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return "BaseResponse{" +
                "responseCode=" + responseCode +
                ", status='" + status + '\'' +
                ", msg='" + msg + '\'' +
                '}';
    }
}
