/*
 * Turns each queued intent into one HTTPS request to a backend and reports the outcome through a
 * ResultReceiver carried in that intent. onHandleIntent reads a serialized RequestData and the
 * receiver, then sends request type 1 through sendGet and any other type through sendPost. If no
 * network is connected and the action isn't "DataLogger", it instead reports a network error and,
 * on Android M or later, schedules a JobScheduler job keyed by the request type. Both send methods
 * hold the partial wake lock created in onCreate while they run, use the same timeouts and TLS
 * socket factory, and reply either with "JSONResponse" and RESULT_OK or with "NetworkError" and
 * RESULT_CANCELED.
 */
package au.com.melmeren.point.net.engine;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.IntentService;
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

import au.com.melmeren.point.net.engine.logging.EventLogger;
import au.com.melmeren.point.net.engine.logging.EventType;
import au.com.melmeren.point.net.engine.logging.LogCategory;
import au.com.melmeren.point.net.engine.logging.LogEntryFactory;
import au.com.melmeren.point.net.engine.logging.LogEvent;
import au.com.melmeren.point.net.engine.tls.TlsSocketFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class DataIntentService extends IntentService {

    /**
     * Overwritten for every intent in onHandleIntent, so processResult and processNetworkError
     * send to whichever receiver arrived with the intent being handled and can only be called
     * after it is set.
     */
    ResultReceiver receiver;
    /**
     * Created once in onCreate. Each send method acquires it before its request and releases it in
     * a finally block, so the CPU stays awake during the network call. A failed acquire or release
     * is logged rather than thrown.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Connect timeout of 60 s and read timeout of 120 s, both in milliseconds. Both sendGet and
     * sendPost apply them.
     */
    private static final int CONNECTION_TIMEOUT = 60000;
    private static final int READ_TIMEOUT = 120000;
    /**
     * The application context, set in onCreate. It is used for system services, endpoint
     * configuration and logging.
     */
    Context context;

    public DataIntentService() {
        // IntentService uses this name for the worker thread that runs onHandleIntent one intent
        // at a time.
        super("data-service");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DataService::wakelock");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        try {
            // A missing RequestData or action makes a later line throw. The outer catch then only
            // logs, so the receiver gets no reply for that intent.
            RequestData requestData = (RequestData) intent.getSerializableExtra("RequestData");
            receiver = intent.getParcelableExtra("receiver");

            // The "DataLogger" action skips this connectivity check. sendGet still checks the
            // network itself, but sendPost does not, so a DataLogger POST is attempted even when
            // offline.
            if (intent.getAction().equals("DataLogger") || isNetworkAvailable()) {
                // request type 1 is a GET, anything else is sent as a POST
                if (requestData.getType() == 1) {
                    sendGet(intent);
                } else {
                    sendPost(intent, requestData);
                }
            } else {
                // Below Android M nothing is scheduled, and only the error reply is sent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int reqType = requestData.getType();
                    scheduleJob(reqType);
                }
                processNetworkError("Network is not available");
            }
        } catch (Exception e){
            String message = "Exception occured :  intent" + intent + " " + e.getMessage();
            // Any exception from routing or sending ends here, and the receiver gets no reply from
            // this path.
            DebugLog.log(message, context, true, true);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void scheduleJob(int type){

        // The job id equals the request type, so at most one pending job exists per type, and
        // repeated offline intents of the same type don't add more.
        if (isJobServiceOn(type)) {
           return;
        }
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        ComponentName serviceName = new ComponentName(context,
                DataJobScheduler.class);
        // For example, request type 2 becomes job id 2. The job targets DataJobScheduler and may
        // run once any network is available.
        JobInfo.Builder builder = new JobInfo.Builder(type, serviceName);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        jobScheduler.schedule(builder.build());

        String message = "DS run() Adding Job ID:  "+type;
        DebugLog.log(message, context, true, true);

        // Failures in event logging are swallowed so they can't affect the job that was already
        // scheduled.
        try {
            String className = "DataIntentService";
            String methodName = "scheduleJob()";
            String text = "Adding Job ID:  "+type;
            int lineNo = 208;
            EventLogger.getInstance(context).log(new LogEvent(EventType.log, LogEntryFactory.create(LogCategory.info, text, null, className, null, methodName, lineNo)));
        } catch (Exception e){}
    }

    /**
     * Check if a job with the given id is already scheduled
     * @param type job id
     * @return true if scheduled
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean isJobServiceOn( int type) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);

        boolean isJobOn = false;
        for (JobInfo jobInfo : scheduler.getAllPendingJobs()) {
            if (jobInfo.getId() == type) {
                isJobOn = true;
                break;
            }
        }

        return isJobOn;
    }

    private void processResult(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("JSONResponse", result);
        // The reply carries the raw response body under "JSONResponse" with RESULT_OK.
        receiver.send(Activity.RESULT_OK, bundle);
    }

    private void processNetworkError(String errorType) {
        Bundle bundle = new Bundle();
        bundle.putString("NetworkError", errorType);
        // Every failure path reports only a text message under "NetworkError" with
        // RESULT_CANCELED.
        receiver.send(Activity.RESULT_CANCELED, bundle);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    private void acquireWakeLock() {
        try {
            wakeLock.acquire();
        }
        catch (Exception e){
            Log.e("DataIntentService", "acquireWakeLock(): " + e.getClass().getSimpleName() + (e.getMessage() != null ? e.getMessage() : ""));
        }
    }
    /**
     * Releasing a wake lock that isn't held throws, so this catch keeps that from ending the
     * request.
     */
    private void releaseWakeLock() {
        try {
            wakeLock.release();
        }
        catch(Exception e){
            Log.e("DataIntentService", "releaseWakeLock(): " + e.getClass().getSimpleName() + (e.getMessage() != null ? e.getMessage() : ""));
        }
    }

    void cancel() {
        // Releases the wake lock without closing any open connection.
        releaseWakeLock();
    }

    private void sendGet(Intent intent) {
        HttpsURLConnection urlConnection = null;
        StringBuffer response;

        // The check comes before the wake lock is acquired, so this early return needs no release.
        if (!isNetworkAvailable()) {
            processNetworkError("Network is not available");
            return;
        }
        acquireWakeLock();
        RequestJsonBuilder requestJsonBuilder = new RequestJsonBuilder();
        EndpointConfig endpointConfig = EndpointConfig.getInstance(DataIntentService.this.context);
        String spec;

        if (endpointConfig.getGetUrl() != null) {
            spec = endpointConfig.getGetUrl();
        } else {

            spec = getEndpointUrl() + endpointConfig.getApiKey() + ".json";
        }
        try {
            URL url = new URL(spec);

            // The cast requires an https URL. Any other connection type throws ClassCastException,
            // which the generic catch reports as "Exception: ClassCastException".
            urlConnection = (HttpsURLConnection) url.openConnection();

            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
            urlConnection.setReadTimeout(READ_TIMEOUT);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/json");

            urlConnection.setSSLSocketFactory(new TlsSocketFactory());

            // getResponseCode sends the request and blocks until the status arrives or a timeout
            // fires.
            int statusCode = urlConnection.getResponseCode();
            response = null;
            // Only 200 counts as success, and any other 2xx falls to the error branch. readLine
            // strips line terminators, so the lines are joined with no separator.
            if (statusCode == 200){ // OK
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String inputLine;
                response = new StringBuffer();
                while ((inputLine = reader.readLine()) != null) {
                    response.append(inputLine);
                }
                reader.close();
                urlConnection.getInputStream().close();
            }
            if (response != null) {
                processResult(response.toString());
                String message = "DS sendGet() Success:  ";
                DebugLog.log(message, this.context, true, true);
            } else {
                // 404 and 403 get their own messages. Any other status gets a general one.
                if (statusCode == 404) {
                    processNetworkError("API Key Not Found");
                } else if (statusCode == 403) {
                    processNetworkError("Access Denied");
                } else {
                    processNetworkError("Zero respond from backend");
                }
                String message = "DS sendGet() Fail:  ";
                DebugLog.log(message, this.context, true, true);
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
            // Runs on every path after acquireWakeLock, including the error paths, so the lock is
            // always given back once per acquire.
            releaseWakeLock();
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }


    private void sendPost(Intent intent, RequestData requestData) {
        HttpsURLConnection urlConnection = null;
        StringBuffer response;
        // Unlike sendGet, there is no connectivity check. The wake lock is taken before the body
        // is built, and the finally block still releases it if building fails.
        acquireWakeLock();
        RequestJsonBuilder requestJsonBuilder = new RequestJsonBuilder();
        EndpointConfig endpointConfig = EndpointConfig.getInstance(DataIntentService.this.context);
        String spec;

        if (endpointConfig.getPostUrl() != null)
            spec = endpointConfig.getPostUrl();
        else
            spec = getEndpointUrl();
        try {
            byte[] postData;
            URL url;

            // getBytes uses the platform default charset. The resulting byte count is what the
            // fixed-length mode below announces.
            postData = requestJsonBuilder.build(
                    requestData.getRequestObject()).toString().getBytes();

            url = new URL(spec);
            urlConnection = (HttpsURLConnection) url.openConnection();
            int statusCode;

            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
            urlConnection.setReadTimeout(READ_TIMEOUT);
            // Enabling output makes HttpURLConnection send the request as a POST, so no method is
            // set explicitly.
            urlConnection.setDoOutput(true);
            // Exactly postData.length bytes must be written, or the stream write fails with an
            // IOException.
            urlConnection.setFixedLengthStreamingMode(postData.length);
            urlConnection.setRequestProperty("Content-Type", "application/json");

            urlConnection.setSSLSocketFactory(new TlsSocketFactory());

            // Opening the output stream connects to the server, so the timeouts and socket factory
            // must already be set at this point.
            OutputStream os = urlConnection.getOutputStream();
            os.write(postData);
            if (os != null) {
                os.close();
            }
            statusCode = urlConnection.getResponseCode();
            response = null;
            if (statusCode == 200){ //was successful
                InputStream iStream = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(iStream));
                String inputLine;
                response = new StringBuffer();
                while ((inputLine = reader.readLine()) != null) {
                    response.append(inputLine);
                }
                reader.close();
                if (iStream != null) {
                    iStream.close();
                }
            }
            if (response != null) {
                processResult(response.toString());
                String message = "DS sendPost() Sucess:  ";
                DebugLog.log(message, this.context, true, true);
            } else {
                // Every non-200 status gets the same message here, unlike sendGet, which separates
                // 404 and 403.
                processNetworkError("Zero respond from backend");
                String message = "DS sendPost() Fail:  ";
                DebugLog.log(message, this.context, true, true);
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
            // Releases the lock taken at the top of sendPost on every exit path, then closes the
            // connection if one was opened.
            releaseWakeLock();
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private String getEndpointUrl(){
        // A new provider is created on each call. Callers use this URL only when the endpoint
        // configuration has no explicit URL.
        ServerUrlProvider serverUrlProvider = new ServerUrlProvider();
        return  serverUrlProvider.getUrl();
    }

}
