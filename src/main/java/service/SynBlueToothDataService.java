package service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import cn.selnorex.pedometer.activity.SynDataActivity4;

import utils.PublicData;

/**
 * The background sync: MyPushMsgService starts it on a timer while a band is bound. It runs the
 * full sync of SynDataActivity4, which raises isInAutoSynMode while it runs and lowers it when it
 * ends; screens that talk to the band hold back while the flag is up.
 */
public class SynBlueToothDataService extends Service {
    private static final String TAG = "SynBlueToothDataService";
    public static boolean isInAutoSynMode = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand isSynningSportData=" + PublicData.isSynningSportData);
        if (!PublicData.isSynningSportData) {
            Intent sync = new Intent(this, SynDataActivity4.class);
            sync.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(sync);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
