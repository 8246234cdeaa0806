/*
 * Stand-in for the old AMap location SDK's LocationManagerProxy, which isn't served: hands the
 * requests on to android.location.LocationManager and each fix back as an AMapLocation.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {
    private static LocationManagerProxy sInstance;
    private final Context mContext;
    private final LocationManager mLocationManager;
    private final Map<AMapLocationListener, LocationListener> mListeners = new HashMap<>();
    private AMapLocationListener mLastListener;
    private long mMinTime;
    private float mMinDistance;

    private LocationManagerProxy(Context context) {
        mContext = context.getApplicationContext();
        mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** One proxy for the app, as the SDK keeps one. */
    public static synchronized LocationManagerProxy getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new LocationManagerProxy(context);
        }
        return sInstance;
    }

    /** "lbs" asks for network fixes; setGpsEnable(true) adds satellite fixes. */
    public void requestLocationData(String provider, long minTime, float minDistance, AMapLocationListener listener) {
        mLastListener = listener;
        mMinTime = minTime;
        mMinDistance = minDistance;
        request("lbs".equals(provider) ? LocationManager.NETWORK_PROVIDER : provider, listener);
    }

    public void setGpsEnable(boolean enable) {
        if (enable && mLastListener != null) {
            request(LocationManager.GPS_PROVIDER, mLastListener);
        }
    }

    private void request(String provider, final AMapLocationListener listener) {
        LocationListener forward = mListeners.get(listener);
        if (forward == null) {
            forward = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Each fix from Android's LocationManager is passed on with error code 0, so
                    // in this stub a listener never sees a failed fix; the AMap SDK reports a
                    // failed fix with a non-zero error code.
                    listener.onLocationChanged(new AMapLocation(location, 0));
                }
            };
            mListeners.put(listener, forward);
        }
        mLocationManager.requestLocationUpdates(provider, mMinTime, mMinDistance, forward, Looper.getMainLooper());
    }

    public void removeUpdates(AMapLocationListener listener) {
        LocationListener forward = mListeners.remove(listener);
        if (forward != null) {
            mLocationManager.removeUpdates(forward);
        }
    }

    public void destory() {
        for (LocationListener forward : mListeners.values()) {
            mLocationManager.removeUpdates(forward);
        }
        mListeners.clear();
        sInstance = null;
    }
}
