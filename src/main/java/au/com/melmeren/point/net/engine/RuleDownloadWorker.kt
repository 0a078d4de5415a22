/*
 * Downloads rules in the background. It builds a request from the stored location, the API key and
 * the device state, posts it as JSON to the stored endpoint, and passes the response body to the
 * proximity engine's rules controller. doWork runs on the IO dispatcher because the HTTP call
 * blocks. A successful download returns success. HTTP failures, empty bodies and exceptions are
 * reported and return retry, so WorkManager reschedules the work. Cancellation returns success.
 */
package au.com.melmeren.point.net.engine

import android.content.Context
import android.os.Build
import android.os.PowerManager
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import au.com.melmeren.point.batteryLevel
import au.com.melmeren.point.getVersion
import au.com.melmeren.point.api.HttpClients
import au.com.melmeren.point.net.engine.lufilter.LocationUpdate
import au.com.melmeren.web.api.model.authentication.credentials.Credentials
import au.com.melmeren.web.api.model.rules.ClientContext
import au.com.melmeren.web.api.model.rules.RulesRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody

class RuleDownloadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val proximityEngine = ProximityEngine.getInstance(applicationContext)
        try {
            val settings = SdkPreferences.getInstance(applicationContext)

            val currentLocation = settings.getLocation()

            val rulesRequestContainer = buildRulesRequest(applicationContext,  currentLocation)

            val url = settings.getUrl()

            // A missing endpoint throws into the generic catch below, so it is reported through
            // the engine and the work is retried rather than failed.
            if (url == null) throw IllegalStateException("Endpoint url missing")

            val jsonString = RulesJsonSerializer().getJSONForRequest(rulesRequestContainer.request).toString()
            val mediaType = "application/json"

            val body = RequestBody.create(MediaType.parse(mediaType), jsonString)

            val request = Request.Builder()
                .url(url)
                .post(body)
                .build()

            val client = HttpClients.shared.client()
            // use closes the response whichever branch returns, which frees the connection.
            client.newCall(request).execute().use {
                BlueDotLogger.log("RulesDownload response: $it", applicationContext, true, true)
                return@withContext when (it.isSuccessful) {
                    true -> {
                        val ruleJson = it.body()?.string()
                        // A successful status with no body counts as a failed download and is
                        // retried.
                        if (ruleJson != null) {
                            proximityEngine.rulesController.updateRules(ruleJson)
                            return@withContext Result.success()
                        }
                        return@withContext Result.retry()
                    }
                    else -> {
                        // For a non-2xx status, the HTTP reason phrase goes to the engine's error
                        // reporting.
                        proximityEngine.reportError(it.message())
                        return@withContext Result.retry()
                    }
                }
            }
        } catch (e: CancellationException) {
            // This catch must stay before the Exception catch, because coroutine cancellation
            // throws this same exception type. Ending with success keeps WorkManager from retrying
            // a job that was stopped.
            BlueDotLogger.log("RuleDownload cancelled", applicationContext, true, true)
            return@withContext Result.success()
        } catch (e: Exception) {
            BlueDotLogger.log("Exception while downloading rules ${e.message}", applicationContext, true, true)
            proximityEngine.reportError(e.message)
            return@withContext Result.retry()
        }
    }

    /**
     * Assembles the request from the API key, the library version, device and power state, speed
     * and the current point, and takes the page limit from preferences.
     */
    private fun buildRulesRequest(context: Context, currentLocation: LocationUpdate): RulesRequestContainer {

        val sdkSettings = SdkPreferences.getInstance(context)
        val rulesRequest = RulesRequest()
        val credentials = Credentials().apply {
            setApiKey(sdkSettings.getApiKey())
            setPlatform("Android")
        }
        rulesRequest.setCredentials(credentials)
        rulesRequest.setVersion(getVersion())

        val clientContext = ClientContext()

        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager

        val isInteractive = powerManager.isInteractive

        val sensor = VirtualSpeedSensor.getInstance().latestReading()

        val serviceManager = ServiceManager.getInstance(context)

        clientContext.setInstallRef(serviceManager.installRef)

        clientContext.setInteractive(isInteractive.toString())

        clientContext.setBatteryLevel(batteryLevel(context).toString())
        // Device type joins the manufacturer and the model with an underscore.
        clientContext.setDeviceType("${Build.MANUFACTURER}_${Build.MODEL}")
        clientContext.setLocationProvider(currentLocation.provider)
        clientContext.setOsVersion(Build.VERSION.RELEASE.toString())

        // A null or NaN reading is sent as 0. Otherwise the value is converted, so 10 m/s, for
        // example, is sent as 36 km/h.
        if (sensor != null && !sensor.value.isNaN()) {

            // From m/s to km/h
            clientContext.setSpeed(sensor.value * 3.6f)
        } else {
            clientContext.setSpeed(0.0f)
        }

        rulesRequest.setClientContext(clientContext)
        rulesRequest.setPoint(currentLocation.point)
        rulesRequest.setMaximumPageNumber(sdkSettings.getMaximumPageNumber())
        return RulesRequestContainer(rulesRequest, 2)
    }

}
