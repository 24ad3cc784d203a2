package com.kakao.usermgmt.callback;

import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.response.MeV2Response;

/**
 * Stand-in for the Kakao SDK's MeV2ResponseCallback: the answer to UserManagement.me.
 */
public abstract class MeV2ResponseCallback {

    public abstract void onFailure(ErrorResult errorResult);

    public abstract void onSessionClosed(ErrorResult errorResult);

    public abstract void onSuccess(MeV2Response response);
}
