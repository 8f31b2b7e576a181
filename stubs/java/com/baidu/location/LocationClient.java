// Stand-in for the location SDK's LocationClient: a device that reports its fixes on the main looper; not the real SDK.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Posts fixes on the main looper: one at start, then one per scan span of 1000 ms or more, plus
 * one per requestLocation call, until stop.
 */
public class LocationClient {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BDLocationListener listener;
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        this.listener = listener;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    // A fix on start, then one every scan span until stopped.
    public void start() {
        if (!started) {
            started = true;
            handler.post(scan);
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(scan);
        handler.removeCallbacks(once);
    }

    public boolean isStarted() {
        return started;
    }

    public void requestLocation() {
        if (started) {
            handler.post(once);
        }
    }

    private final Runnable once = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onReceiveLocation(new BDLocation());
            }
        }
    };

    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            once.run();
            if (option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };
}
