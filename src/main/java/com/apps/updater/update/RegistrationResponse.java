/*
 * Adds no fields to the common answer; only its toString names its own class, so a registration
 * answer can be told apart in logs.
 */
package com.apps.updater.update;

import com.apps.updater.server.model.BaseResponse;

/**
 * The body of the server's answer to "register".
 */
public class RegistrationResponse extends BaseResponse {

    @Override
    public String toString() {
        return "RegistrationResponse{" +
                "responseCode=" + responseCode +
                ", status='" + status + '\'' +
                ", msg='" + msg + '\'' +
                '}';
    }
}
