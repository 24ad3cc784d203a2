package com.kakao.auth;

import android.content.Context;

/**
 * Stand-in for the Kakao SDK's IApplicationConfig: gives the SDK the application context.
 */
public interface IApplicationConfig {

    Context getApplicationContext();
}
