package au.com.melmeren.point.net.engine;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Commands act only while the SDK is enabled. Every path returns START_NOT_STICKY, so the service
 * is never recreated after being killed.
 */
public class BluedotLocationService extends Service {

    /**
     * Resumes location updates or checks for starvation, depending on the location service code in the intent.
     *
     * @param intent intent
     * @param flags  flags
     * @param startId startId
     * @return the flag indicating how to deal with the service if it is killed
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (BlueDotPointWorker.sdkEnabled) {
                String log;
                // A missing code reads as 0; any code other than these two returns without
                // logging.
                if (intent.getIntExtra("location_service_code", 0) == LocationServiceCodes.RESUME_UPDATES) {
                    PointService.getInstance(getApplicationContext()).resumeLocationUpdates();
                    log = "JobIntentService: Resume Update ";
                } else if (intent.getIntExtra("location_service_code", 0) == LocationServiceCodes.CHECK_STARVATION) {
                    PointService.getInstance(getApplicationContext()).checkMotionState();
                    log = "JobIntentService: Check starvation";
                }else {
                    return START_NOT_STICKY;
                }
                DebugLogger.log(log, this, true, true);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }
}
