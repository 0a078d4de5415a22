package au.com.melmeren.point.net.engine;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

/**
 * The geotriggering service (foreground from Android O on). A start begins the session; the
 * action "STOP" ends it.
 */
public class BlueDotPointService extends Service {
    public static final String TAG = "BlueDotPointService";
    private static boolean running;

    static void setRunning(boolean running) {
        BlueDotPointService.running = running;
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        if (intent != null && "STOP".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        SessionManager.setServiceEnabled(intent == null || intent.getBooleanExtra("background_mode", true));
        if (!running) {
            running = true;
            SessionManager.getInstance(this).onServiceStart(this);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        SessionManager.getInstance(this).onServiceDestroy(this);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
