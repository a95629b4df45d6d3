package com.quaberix.flexcoder2.gcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.quaberix.flexcoder2.activities.DynamicActivity;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    /**
     * Runs when Firebase issues a new token. The token is passed on only while an activity
     * instance exists.
     */
    @Override
    public void onTokenRefresh() {

        //Getting registration token

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // without a running activity the token is fetched when the activity starts
        if (DynamicActivity.instance != null)
            DynamicActivity.instance.storeToken(refreshedToken);
    }
}
