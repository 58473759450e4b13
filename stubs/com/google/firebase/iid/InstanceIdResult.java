// Stand-in for Firebase Instance ID (a push server that can't be had here): only what the app calls.
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
