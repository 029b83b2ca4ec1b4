// Stand-in for the ad SDK. There is no ad service here, so a splash ad can't be shown: the call
// throws, and the caller's own fallback opens the game screen.
package ndhcr.work.com.admodel;

import android.app.Activity;

public class AdModel {
    public static void doKaipingAD(String adId, Activity activity) {
        throw new UnsupportedOperationException("no ad service for splash ad " + adId);
    }
}
