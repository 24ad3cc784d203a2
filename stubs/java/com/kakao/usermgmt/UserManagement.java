/*
 * Unlike the Kakao SDK, which asks Kakao's servers, this stub answers me from StandInAccount
 * without a request, so onFailure is never called, and requestLogout closes the session before its
 * callback runs.
 */
package com.kakao.usermgmt;

import android.os.Handler;
import android.os.Looper;

import com.kakao.auth.Session;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.kakao.usermgmt.callback.MeV2ResponseCallback;
import com.kakao.usermgmt.response.MeV2Response;
import com.kakao.usermgmt.response.model.Profile;
import com.kakao.usermgmt.response.model.UserAccount;

/**
 * Stand-in for the Kakao SDK's UserManagement: me answers with the account set in StandInAccount
 * while the session is not closed; requestLogout closes the session. Callbacks arrive on the
 * main thread.
 */
public class UserManagement {

    private static final UserManagement instance = new UserManagement();

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static UserManagement getInstance() {
        return instance;
    }

    public void me(final MeV2ResponseCallback callback) {
        final MeV2Response response = Session.getCurrentSession().isClosed() ? null
                : new MeV2Response(StandInAccount.id, new UserAccount(
                        new Profile(StandInAccount.nickname, StandInAccount.profileImageUrl)));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (response == null) {
                    callback.onSessionClosed(new ErrorResult(-401, "session is closed"));
                } else {
                    callback.onSuccess(response);
                }
            }
        });
    }

    public void requestLogout(final LogoutResponseCallback callback) {
        Session.getCurrentSession().close();
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleteLogout();
            }
        });
    }
}
