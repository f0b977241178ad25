package com.melvitix.model;

public final class ClientParamsBean {

    /**
     * All three fields are write-only in this class; no getters are defined.
     */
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

}
