/*
 * Runs queued network requests off the main thread: onHandleWork reads a serialized RequestData
 * and a ResultReceiver from the intent, then either sends an HTTPS GET or POSTs a JSON body built
 * from the payload. Both paths share the receiver field, which is set per intent. They report back
 * either through processResult with RESULT_OK and a JSONResponse string, or through
 * processNetworkError with RESULT_CANCELED and a NetworkError message. A partial wake lock created
 * in onCreate is held for the length of each request. When the network is down, a JobScheduler job
 * whose ID is the request type is registered so DataJobScheduler can retry once connectivity
 * returns.
 */
package au.com.melmeren.point.net.engine;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import au.com.melmeren.point.net.engine.ssl.TlsSocketFactory;
import au.com.melmeren.point.net.engine.telemetry.EventLogger;
import au.com.melmeren.point.net.engine.telemetry.EventType;
import au.com.melmeren.point.net.engine.telemetry.LogCategory;
import au.com.melmeren.point.net.engine.telemetry.LogEntryFactory;
import au.com.melmeren.point.net.engine.telemetry.LogEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class DataJobIntentService extends JobIntentService {

    /**
     * Connect timeout in milliseconds; it is also the base of READ_TIMEOUT, so changing it changes
     * both.
     */
    private static final int CONNECTION_TIMEOUT = 60 * 1000;
    /**
     * The POST read timeout is 60 000 + 60 000 = 120 000 ms. The GET path uses the same timeouts.
     */
    private static final int READ_TIMEOUT = CONNECTION_TIMEOUT + 60 * 1000;
    /**
     * Created once in onCreate, acquired at the start of each send method and released in that
     * method's finally block.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Application context captured in onCreate and used for every system service lookup and log
     * call.
     */
    Context context;
    /**
     * Set anew from each intent in onHandleWork; every result or error for that intent is sent
     * here, so it must be set before either send method runs.
     */
    ResultReceiver receiver;

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = getApplicationContext();
        PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may be off, so a request in
        // progress is not suspended.
        wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DataJobIntentService wakelock");
    }

    /**
     * Unique job ID for this service.
     */
    static final int JOB_ID = 1000;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    static void enqueueWork(Context context, Intent work) {
        // Every enqueue uses the same JOB_ID, so all work shares one JobIntentService queue and
        // intents are handled one at a time.
        enqueueWork(context, DataJobIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        try {
            RequestData dataRequest = (RequestData) intent.getSerializableExtra("RequestData");
            receiver = intent.getParcelableExtra("receiver");
            // Intents whose action is DataLogger skip this connectivity check; for any other
            // action with no connected network, no request is attempted.
            if (!(intent.getAction().equals("DataLogger")) && !isNetworkAvailable()) {
                // The JobScheduler retry is registered only on API 23 and up; on older versions
                // the caller just gets the error.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The request type doubles as the job ID, so an offline GET (type 1) becomes
                    // job 1, which DataJobScheduler maps to a GET retry.
                    scheduleJob(dataRequest.getRequestType());
                }
                processNetworkError("Network is not available");
                return;
            }
            // Request type 1 is a GET, everything else is posted
            if (dataRequest.getRequestType() == 1) {
                sendGet(intent);
            } else {
                sendPost(intent, dataRequest);
            }
        } catch (Exception e) {
            // Any exception reaching this catch, such as one from reading the extras, is only
            // logged; nothing is sent to the receiver.
            DebugLog.log("Exception occured :  intent" + intent
                    + " " + e.getMessage(), context, true, true);
        }
    }

    /**
     * WakeLock.release throws a RuntimeException when the lock is not held; it is logged and
     * swallowed so finally blocks and cancel can call this unconditionally.
     */
    private void releaseWakeLock() {
        try {
            wakeLock.release();
        } catch (Exception e) {
            Log.e("DataJobIntentService", "releaseWakeLock(): " + e.getClass().getSimpleName() + (e.getMessage() != null ? e.getMessage() : ""));
        }
    }

    private void acquireWakeLock() {
        try {
            wakeLock.acquire();
        } catch (Exception e) {
            Log.e("DataJobIntentService", "acquireWakeLock(): " + e.getClass().getSimpleName() + (e.getMessage() != null ? e.getMessage() : ""));
        }
    }

    /**
     * Failure path: the message goes under NetworkError with RESULT_CANCELED to the receiver of
     * the intent being handled.
     */
    private void processNetworkError(String err) {
        Bundle bundle = new Bundle();
        bundle.putString("NetworkError", err);
        receiver.send(Activity.RESULT_CANCELED, bundle);
    }

    /**
     * Success path: the whole response body goes under JSONResponse with RESULT_OK.
     */
    private void processResult(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("JSONResponse", result);
        receiver.send(Activity.RESULT_OK, bundle);
    }

    private String getEndpointUrl() {
        ServerUrlProvider aup = new ServerUrlProvider();
        String endpointUrl = aup.getBaseUrl();
        return endpointUrl;
    }

    /**
     * Drops the wake lock from outside a request; calling it when the lock is not held only logs
     * an error.
     */
    void cancel() {
        releaseWakeLock();
    }

    @TargetApi(21)
    private void scheduleJob(int reqType) {
        // Scheduling with an ID that is already pending would replace that job, so an existing one
        // for this request type is left as it is.
        if (isJobServiceOn(reqType)) {
            // Already scheduled, do nothing.
            return;
        }
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        //Schedule job
        ComponentName serviceName = new ComponentName(context, DataJobScheduler.class);
        JobInfo.Builder builder = new JobInfo.Builder(reqType, serviceName);
        // NETWORK_TYPE_ANY makes the job wait until any network is connected; no other constraint
        // is set.
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        jobScheduler.schedule(builder.build());
        DebugLog.log("DS run() Adding Job ID:  " + reqType, context, true, true);
        try {
            // Telemetry is best effort: any failure building or logging the event is ignored so it
            // cannot undo the scheduling above.
            LogEvent le = new LogEvent(EventType.log,
                    LogEntryFactory.create(LogCategory.info, "Adding Job ID:  " + reqType, null,
                            "DataJobIntentService", null, "scheduleJob()", 208));
            EventLogger.getInstance(this.context).log(le);
        } catch (Exception e) {
            // Do nothing
        }
    }

    @TargetApi(21)
    private boolean isJobServiceOn(int reqType) {
        boolean hasBeenScheduled = false;
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Scans this app's pending jobs and stops at the first ID match; an empty list yields
        // false.
        for (JobInfo jobInfo : scheduler.getAllPendingJobs()) {
            if (jobInfo.getId() == reqType) {
                hasBeenScheduled = true;
                break;
            }
        }
        return hasBeenScheduled;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        // A null active network and one that is present but not connected both count as
        // unavailable.
        if (netInfo == null || !netInfo.isConnected())
            return false;
        return true;
    }

    private void sendGet(Intent intent) {
        // Checked again so a GET reached through the DataLogger action still fails fast; returning
        // before acquireWakeLock means nothing needs releasing.
        if (!isNetworkAvailable()) {
            processNetworkError("Network is not available");
            return;
        }
        acquireWakeLock();
        String endpointUrl = "";
        HttpsURLConnection conn = null;
        StringBuffer jsonString = null;
        InputStream in = null;
        RequestJsonBuilder rjb = new RequestJsonBuilder();
        EndpointConfig endpointConfig = EndpointConfig.getInstance(context);
        // A configured GET URL wins; otherwise the URL is the base URL, then the API key, then
        // .json, e.g. base B and key K give B + K + .json.
        if (endpointConfig.getGetUrl() != null) {
            endpointUrl = endpointConfig.getGetUrl();
        } else {
            endpointUrl = getEndpointUrl() + endpointConfig.getApiKey() + ".json";
        }
        try {
            URL url = new URL(endpointUrl);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setSSLSocketFactory(new TlsSocketFactory());
            // getResponseCode sends the request and waits for the status, so the connect and read
            // timeouts apply from here.
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                jsonString = new StringBuffer();
                String line = "";
                // readLine drops line terminators, so a multi-line body is joined with no
                // newlines, e.g. lines {a and } become {a}.
                while ((line = reader.readLine()) != null) {
                    jsonString.append(line);
                }
                reader.close();
                in = conn.getInputStream();
                in.close();
            }
            // jsonString stays null for every non-200 status, which routes the call to the error
            // branch; a 200 with an empty body still succeeds with an empty string.
            if (jsonString != null) {
                processResult(jsonString.toString());
                DebugLog.log("DJS sendGet() Success:  ", context, true, true);
            } else {
                // 404 and 403 get their own messages. Any other non-200 code gets a generic one.
                if (responseCode == HttpsURLConnection.HTTP_NOT_FOUND) {
                    processNetworkError("API Key Not Found");
                } else if (responseCode == HttpsURLConnection.HTTP_FORBIDDEN) {
                    processNetworkError("Access Denied");
                } else {
                    processNetworkError("Zero response from backend");
                }

                DebugLog.log("DJS sendGet() Fail:  ", context, true, true);
            }
        } catch (OutOfMemoryError e) {
            processNetworkError("Out of Memory");
        } catch (SocketTimeoutException e) {
            processNetworkError("Http socket Time out");
        } catch (SecurityException e) {
            processNetworkError("Exception: " + e.getMessage());
        } catch (IOException e) {
            processNetworkError("IOError: " + e.getClass().getSimpleName() + " in communication with backend");
            Log.e(BlueDotPointService.TAG, "Exception: " + e.getClass().getSimpleName() + (e.getMessage() != null ? e.getMessage() : ""));
        } catch (Exception e) {
            processNetworkError("Exception: " + e.getClass().getSimpleName());
            Log.e(BlueDotPointService.TAG, "Exception: " + e.getClass().getSimpleName() + (e.getMessage() != null ? e.getMessage() : ""));
        } finally {
            // Runs after success and after every caught failure, so the wake lock taken above is
            // released and the connection closed in each case.
            releaseWakeLock();
            if (conn != null) {
                conn.disconnect();
            }
        }

    }

    private void sendPost(Intent intent, RequestData dataRequest) {
        acquireWakeLock();
        String endpointUrl = "";
        HttpsURLConnection conn = null;
        String payload = "";
        InputStream is = null;
        StringBuffer jsonString = null;
        OutputStream outputStream = null;

        //Generating the request json from payload
        RequestJsonBuilder rjb = new RequestJsonBuilder();
        EndpointConfig endpointConfig = EndpointConfig.getInstance(context);
        // Unlike GET, the fallback POST URL is the bare base URL with nothing appended.
        if (endpointConfig.getPostUrl() != null) {
            endpointUrl = endpointConfig.getPostUrl();
        } else {
            endpointUrl = getEndpointUrl();
        }
        try {
            payload = rjb.build(dataRequest.getPayload()).toString();
            // Bytes use the platform default charset, and the declared length below is this byte
            // count, not the character count, so a character such as é can count as 2.
            byte[] outputInBytes = payload.getBytes();
            URL url = new URL(endpointUrl);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setDoOutput(true);
            // Fixed-length streaming sends the body without buffering it all and requires exactly
            // this many bytes to be written.
            conn.setFixedLengthStreamingMode(outputInBytes.length);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setSSLSocketFactory(new TlsSocketFactory());
            // The whole body is written and the stream closed before getResponseCode, which
            // completes the upload and reads the status.
            outputStream = conn.getOutputStream();
            outputStream.write(outputInBytes);
            if (outputStream != null) {
                outputStream.close();
            }
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                jsonString = new StringBuffer();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    jsonString.append(line);
                }
                reader.close();
                if (is != null) {
                    is.close();
                }
            }
            if (jsonString != null) {
                processResult(jsonString.toString());
                DebugLog.log("DJS sendPost() Sucess:  ", context, true, true);
            } else {
                // Unlike sendGet, every non-200 status, 404 and 403 included, gets this same
                // message.
                processNetworkError("Zero response from backend");
                DebugLog.log("DJS sendPost() Fail:  ", context, true, true);
            }
        } catch (OutOfMemoryError e) {
            processNetworkError("Out of Memory");
        } catch (SocketTimeoutException e) {
            processNetworkError("Http socket Time out");
        } catch (SecurityException e) {
            processNetworkError("Exception: " + e.getMessage());
        } catch (IOException e) {
            processNetworkError("IOError: " + e.getClass().getSimpleName() + " in communication with backend");
            Log.e(BlueDotPointService.TAG, "Exception: " + e.getClass().getSimpleName() + (e.getMessage() != null ? e.getMessage() : ""));
        } catch (Exception e) {
            processNetworkError("Exception: " + e.getClass().getSimpleName());
            Log.e(BlueDotPointService.TAG, "Exception: " + e.getClass().getSimpleName() + (e.getMessage() != null ? e.getMessage() : ""));
        } finally {
            releaseWakeLock();
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
