package com.google.firebase.iid;

/**
 * Stand-in for Firebase Instance ID's InstanceIdResult: the result of getInstanceId, holding the token.
 */
public interface InstanceIdResult {

    String getToken();
}
