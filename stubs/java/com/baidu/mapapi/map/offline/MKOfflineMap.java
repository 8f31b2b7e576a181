// Stand-in for the map SDK's MKOfflineMap: offline maps for a fixed list of cities, whose downloads advance by themselves; not the real SDK.
package com.baidu.mapapi.map.offline;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class MKOfflineMap {
    public static final int TYPE_DOWNLOAD_UPDATE = 0;

    /**
     * The city lists come only from these twelve fixed names, and the hot list is the first four
     * of them, whereas the SDK's lists hold every city it has offline maps for.
     */
    private static final String[] CITIES = { "北京市", "上海市", "广州市", "深圳市", "天津市", "重庆市",
            "杭州市", "南京市", "成都市", "武汉市", "西安市", "苏州市" };
    private static final int HOT_CITIES = 4;
    private static final int STEP_PERCENT = 10;
    private static final long STEP_MILLIS = 500;

    private final LinkedHashMap<Integer, MKOLUpdateElement> updates = new LinkedHashMap<Integer, MKOLUpdateElement>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MKOfflineMapListener listener;

    // The download records stand for the map files on the phone, so every MKOfflineMap reads and writes them.
    private static File records() {
        return new File(Environment.getExternalStorageDirectory(), "offline-maps.txt");
    }

    public MKOfflineMap() {
        try (BufferedReader in = new BufferedReader(new FileReader(records()))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split(" ");
                int cityID = Integer.parseInt(f[0]);
                MKOLUpdateElement e = new MKOLUpdateElement(cityID, CITIES[cityID - 1]);
                e.ratio = Integer.parseInt(f[1]);
                // No step runs for a download that an earlier object left running: it is suspended.
                int status = Integer.parseInt(f[2]);
                e.status = status == MKOLUpdateElement.DOWNLOADING ? MKOLUpdateElement.SUSPENDED : status;
                updates.put(e.cityID, e);
            }
        } catch (IOException none) {
            // No downloads yet.
        }
    }

    private void save() {
        try (PrintWriter out = new PrintWriter(new FileWriter(records()))) {
            for (MKOLUpdateElement e : updates.values()) {
                out.println(e.cityID + " " + e.ratio + " " + e.status);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean init(MKOfflineMapListener listener) {
        this.listener = listener;
        return true;
    }

    public ArrayList<MKOLSearchRecord> getHotCityList() {
        return records(null, HOT_CITIES);
    }

    public ArrayList<MKOLSearchRecord> getOfflineCityList() {
        return records(null, CITIES.length);
    }

    public ArrayList<MKOLSearchRecord> searchCity(String name) {
        return records(name, CITIES.length);
    }

    // City ids are the positions in CITIES, from 1.
    private ArrayList<MKOLSearchRecord> records(String name, int count) {
        ArrayList<MKOLSearchRecord> list = new ArrayList<MKOLSearchRecord>();
        for (int i = 0; i < count; i++) {
            if (name == null || CITIES[i].contains(name)) {
                list.add(new MKOLSearchRecord(i + 1, CITIES[i]));
            }
        }
        return list;
    }

    public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
        return new ArrayList<MKOLUpdateElement>(updates.values());
    }

    public MKOLUpdateElement getUpdateInfo(int cityID) {
        return updates.get(cityID);
    }

    public boolean start(int cityID) {
        if (cityID < 1 || cityID > CITIES.length) {
            return false;
        }
        MKOLUpdateElement e = updates.get(cityID);
        if (e == null) {
            e = new MKOLUpdateElement(cityID, CITIES[cityID - 1]);
            updates.put(cityID, e);
        }
        if (e.status != MKOLUpdateElement.DOWNLOADING && e.status != MKOLUpdateElement.FINISHED) {
            e.status = MKOLUpdateElement.DOWNLOADING;
            // Progress here comes from a timer, not from map data. Each Step adds 10 percent every
            // 500 ms on the main looper, so a download that starts at ratio 0 finishes after ten
            // steps, about 5 seconds. The SDK instead reports the progress of an actual download.
            handler.postDelayed(new Step(e), e, STEP_MILLIS);
        }
        save();
        return true;
    }

    public boolean pause(int cityID) {
        MKOLUpdateElement e = updates.get(cityID);
        if (e == null || e.status != MKOLUpdateElement.DOWNLOADING) {
            return false;
        }
        e.status = MKOLUpdateElement.SUSPENDED;
        handler.removeCallbacksAndMessages(e);
        save();
        return true;
    }

    public boolean remove(int cityID) {
        MKOLUpdateElement e = updates.remove(cityID);
        if (e == null) {
            return false;
        }
        handler.removeCallbacksAndMessages(e);
        save();
        return true;
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }

    // One download step; pause and remove cancel the next one.
    private class Step implements Runnable {
        private final MKOLUpdateElement e;

        Step(MKOLUpdateElement e) {
            this.e = e;
        }

        @Override
        public void run() {
            e.ratio = Math.min(100, e.ratio + STEP_PERCENT);
            if (e.ratio == 100) {
                e.status = MKOLUpdateElement.FINISHED;
            } else {
                handler.postDelayed(this, e, STEP_MILLIS);
            }
            save();
            if (listener != null) {
                listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, e.cityID);
            }
        }
    }
}
