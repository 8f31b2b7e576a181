/*
 * Shows messages through one reused Toast that a delayed runnable cancels. A toast therefore stays
 * up for a chosen period (2000 ms by default), and a new message replaces the current one instead
 * of queuing.
 */
package com.baidu.weipai.widget;

import android.os.Handler;
import android.widget.Toast;

import com.baidu.weipai.AppContext;

public final class WeipaiToast {
    private static Toast toast;
    private static Handler handler = new Handler();

    public static void showToast(String text) {
        showToast(text, 2000);
    }
    
    public static void showToast(String text, int period) {
        // Drops the cancel still pending from the previous call, so a second message shown 1500 ms
        // after the first still gets its full period.
        handler.removeCallbacks(toastRunnable);
        if (toast == null) {
            toast = Toast.makeText(AppContext.getAppContext(), text, Toast.LENGTH_LONG);
        } else {
            toast.setText(text);
        }
        handler.postDelayed(toastRunnable, period);
        toast.show();
    }

    private static Runnable toastRunnable = new Runnable() {

        @Override
        public void run() {
            if (toast != null) {
                toast.cancel();
            }
        }
    };
}
