/*
 * Stand-in for the old AMap location SDK's AMapLocation, which isn't served: a position fix with
 * the SDK's error code (0 for a usable fix).
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    private final AMapLocException mException;

    public AMapLocation(Location location, int errorCode) {
        super(location);
        mException = new AMapLocException(errorCode);
    }

    public AMapLocException getAMapException() {
        return mException;
    }

    public static class AMapLocException {
        private final int mErrorCode;

        AMapLocException(int errorCode) {
            mErrorCode = errorCode;
        }

        public int getErrorCode() {
            return mErrorCode;
        }
    }
}
