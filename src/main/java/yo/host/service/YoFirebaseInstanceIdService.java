package yo.host.service;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import rs.lib.Logger;

/**
 * Only logs the refreshed token; the token is not stored or sent anywhere here.
 */
public class YoFirebaseInstanceIdService extends FirebaseInstanceIdService {

    /** * The Application's current Instance ID token is no longer valid and thus a new one must be requested. */
    @Override
    public void onTokenRefresh() {
        // The token may be null if it has not been generated yet; it is only logged.
        String token = FirebaseInstanceId.getInstance().getToken();
        if (Logger.debugEnabled) {
            Logger.log("YoFirebaseInstanceIdService.onTokenRefresh(), token=" + token);
        }
    }
}
