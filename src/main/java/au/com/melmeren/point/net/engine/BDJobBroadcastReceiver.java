/*
 * Receives broadcasts, such as the START alarm that BDJobRegistryService sets, and passes each one
 * with the application context to one delegate that the receiver owns.
 */
package au.com.melmeren.point.net.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

public final class BDJobBroadcastReceiver extends BroadcastReceiver {

	private final BroadcastDelegate broadCastReceiverDelegate = new BroadcastDelegate();

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
	@Override
	public void onReceive(final Context context, final Intent intent) {

        broadCastReceiverDelegate.handleReceive(context.getApplicationContext(), intent);
	}
}
