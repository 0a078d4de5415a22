/*
 * Runs START and STOP commands for the BlueDotPointWorker singleton. They arrive either as queued
 * JobIntentService work or through onStartCommand. START starts the worker, saves the
 * background-mode extra in a static flag, and makes the worker sticky when that flag is set. STOP
 * stops the worker and then the service. onCreate fetches the worker, so both paths depend on it.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

/**
 * Job service that handles START and STOP commands for the {@link BlueDotPointWorker} singleton.
 */
public final class BlueDotPointJobService extends JobIntentService {

    /**
     * Intent extra read on START. BDJobRegistryService fills it from its restartMode job extra.
     */
    public static final String EXTRA_BACKGROUND_MODE = "background_mode";

    /**
     * Unique job ID for this service.
     */
    static final int JOB_ID = 1001;

	public static final String TAG = BlueDotPointJobService.class.getSimpleName();

    /**
     * Static, so the last START seen by any instance sets it. Both onHandleWork and onStartCommand
     * overwrite it.
     */
    private static boolean backgroundMode = false;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    static void enqueueWork(Context context, Intent work) {
        // All work uses JOB_ID 1001, so intents wait in one queue and onHandleWork handles them
        // one at a time on a background thread.
        enqueueWork(context, BlueDotPointJobService.class, JOB_ID, work);
    }

    public static boolean isBackgroundMode() {
        return backgroundMode;
    }

    public static void setBackgroundMode(boolean backgroundMode) {
        BlueDotPointJobService.backgroundMode = backgroundMode;
    }

    private BlueDotPointWorker blueDotPointWorker;

    @Override
    public void onCreate() {
        super.onCreate();
        this.blueDotPointWorker = BlueDotPointWorker.getInstance(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLogger.log("BDPS onDestroy() -- Service destroyed " + DebugLogger.getCallerName(10), this, true, true);
    }

	@Override
	protected void onHandleWork(@NonNull Intent intent) {

		// Actions other than START and STOP fall through and do nothing.
		if(intent.getAction().equals("START")){
            blueDotPointWorker.start();
            String log = "BlueDot service started as ";
            // Defaults to false, so a START without the extra leaves the worker not sticky.
            backgroundMode = intent.getBooleanExtra(BlueDotPointJobService.EXTRA_BACKGROUND_MODE, false);
            if (backgroundMode) {
                BlueDotPointWorker.setSticky(true);
                log += "STICKY";
            } else {
                BlueDotPointWorker.setSticky(false);
                log += "NOT_STICKY";
            }

            DebugLogger.log(log, this, true, true);
		} else if(intent.getAction().equals("STOP")){
		    DebugLogger.log("-- Stopping the SDK 2", this, true, true);
            blueDotPointWorker.stop();
			stopSelf();
		}
	}

    /**
     * Handles START and STOP commands sent with {@link android.content.Context#startService(Intent)}.
     * @param intent intent
     * @param flags flags
     * @param startId startId
     * @return the flag indicating how to deal with the service if it is killed
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String log;


        if (intent != null) {
            if ("STOP".equals(intent.getAction())) {
                DebugLogger.log("BlueDot service created. -- Stop SDK and stopSelf Called 1", this, true, true);
                blueDotPointWorker.stop();
                stopSelf();
                return START_NOT_STICKY;
            } else if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && NotificationSettings.getInstance(this).getChannelId()==null) {
                // Disabling all operations until channel is configured
                return super.onStartCommand(intent, flags, startId);
            }
            // Any action other than STOP starts the worker here. From Android O this happens only
            // once a notification channel id is set.
            blueDotPointWorker.start();

            if (intent.getBooleanExtra(EXTRA_BACKGROUND_MODE, false)) {
                setBackgroundMode(true);
                BlueDotPointWorker.setSticky(true);
                log = "BlueDot service started as STICKY onStartCommand";
            } else {
                setBackgroundMode(false);
                BlueDotPointWorker.setSticky(false);
                log = "BlueDot service started as NOT_STICKY";
                DebugLogger.log(log +" onStartCommand", this, true, true);
                // A foreground-mode start returns not sticky, so the system does not restart it
                // after the process is killed.
                return START_NOT_STICKY;
            }

        } else {
            // The system restarts a START_STICKY service with a null intent, so the worker stays
            // sticky here, though start() is not called again.
            BlueDotPointWorker.setSticky(true);
            log = "BlueDot service started as STICKY intent is null";
        }

        DebugLogger.log(log, this, true, true);

        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        DebugLogger.log("-- onTaskRemoved service", this, true, true);
    }
}
