/*
 * Fetches the FCM device token, keeps it on the app object, and saves an encrypted copy in the
 * "cmPrefs" preferences under "deviceToken". getToken blocks, so this is meant to run off the main
 * thread.
 */
package com.pelnobex.campusm.startup;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.helper.EncryptionHelper;

import java.io.IOException;

/**
 * Firebase setup runnable
 * Fetches the Firebase device token and stores it encrypted in shared preferences.
 */
class FirebaseSetupRunnable implements Runnable {
    /**
     * main supplies the shared preferences, and app receives the token.
     */
    final Main main;
    final cmApp app;

    FirebaseSetupRunnable(Main aMain, cmApp aApp) {
        main = aMain;
        app = aApp;

    }

    @Override
    public void run() {
        try {
            //Get current device token for FCM
            app.deviceToken = FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID", "FCM");

            // By this point app.deviceToken is already set, so the in-memory token is usable even
            // if saving it fails below.
            Dbg.i("Main : setupAndRegisterToFirebase : ", "Device token received");

            //Store it on shared preferences
            SharedPreferences sp = main.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            try {
                // If encryption throws, nothing is put, and the apply below commits an empty edit,
                // leaving any earlier stored value.
                ed.putString("deviceToken", EncryptionHelper.encryptText(app.deviceToken));
            } catch (Exception e) {
                Dbg.e("Main : setupAndRegisterToFirebase : Error when saving token : ",e.getMessage(),e);
            }
            ed.apply();

        } catch (IOException e) {
            // A failed token fetch skips storing altogether, so the saved preference keeps its
            // earlier value.
            Dbg.e("Main : setupAndRegisterToFirebase : Firebase getToken() : ", e.getMessage(), e);
        }
    }
}
