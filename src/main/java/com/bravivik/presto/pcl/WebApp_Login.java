/*
 * Lets the web page report a completed login, which is passed on as a local event with empty data.
 */
package com.bravivik.presto.pcl;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class WebApp_Login extends WebApp {
    public static final String LOGIN_SUCCESS = "loggedIn";

    public WebApp_Login(Context context){
        super(context);
    }

    @JavascriptInterface
    public void loginSuccessful(){
        Log.d("PrestoTag.CL", "login success");
        sendLocalEvent(LOGIN_SUCCESS);
    }
}
