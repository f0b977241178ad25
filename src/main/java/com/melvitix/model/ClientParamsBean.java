/*
 * Holds a client id, token and device type set by callers; only the token can be read back,
 * through toString.
 */
package com.melvitix.model;

public final class ClientParamsBean {

    private String clientId;
    private String token;
    private String deviceType;

    public final void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public final void setToken(String token) {
        this.token = token;
    }
    
    public final void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /** The city name, as a list row shows it. */
    @Override
    public final String toString() {
        // Returns the token field, or null if it was never set.
        return token;
    }

}
