/*
 * Shows a dialog for choosing how long to suspend and sends the choice to the AppKit runtime as a
 * SuspendMessage. Three timed options always appear, and a fourth, indefinite option appears only
 * when the configuration supports it. A click maps the chosen label back to its span, sends the
 * message and dismisses the dialog.
 */
package com.taldatix.panelsync.mediarewards.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.application.MRConfiguration;
import com.taldatix.panelsync.message.SuspendMessage;

import java.util.ArrayList;
import java.util.List;

import org.quanodor.appkit.AppKitRuntime;

public class MonitoringUtil {

    @SuppressLint("RestrictedApi")
    public static void showSuspendList(Activity activity, AppKitRuntime runtime) {
        final Configuration mRewardsConfig = MRConfiguration.of(runtime.getConfiguration());

        final List<String> suspendOptions = new ArrayList<>();
        suspendOptions.add(activity.getString(R.string.picker_suspend_30m));
        suspendOptions.add(activity.getString(R.string.picker_suspend_4h));
        suspendOptions.add(activity.getString(R.string.picker_suspend_end_of_day));

        // The order of the list fixes each option's index, and the click handler below depends on
        // that order.
        if (mRewardsConfig.isSuspendIndefinitelySupported()) {
            suspendOptions.add(activity.getString(R.string.picker_suspend_indefinitely));
        }

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity,
                R.layout.list_item_suspend, suspendOptions);

        final View dialogView = activity.getLayoutInflater()
                .inflate(R.layout.dialog_suspend, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setPositiveButton(null, null)
                .setNegativeButton(activity.getString(R.string.button_cancel), (dialog, which) -> {

                }).setView(dialogView)
                .setCancelable(true);
        final Dialog dialog = dialogBuilder.create();

        final ListView listView = dialogView.findViewById(R.id.suspend_list);
        listView.setDividerHeight(0);
        listView.setAdapter(arrayAdapter);

        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            String optionName = String.valueOf(arrayAdapter.getItem(position));
            // Labels are compared as strings in list order, so if two options had identical text,
            // the earlier one would be chosen.
            if (optionName.equals(suspendOptions.get(0))) {
                // 30 minutes is 1,800,000 ms after now.
                runtime.send(new SuspendMessage(System.currentTimeMillis()
                        + (1000 * 60 * 30), true));
            } else if (optionName.equals(suspendOptions.get(1))) {
                // 4 hours is 14,400,000 ms after now.
                runtime.send(new SuspendMessage(System.currentTimeMillis()
                        + (1000 * 60 * 60 * 4), true));
            } else if (optionName.equals(suspendOptions.get(2))) {
                // Ends at the next local midnight, as computed by AppUtils.getEndOfDayInMillis.
                runtime.send(new SuspendMessage(AppUtils.getEndOfDayInMillis(), true));
            } else if (suspendOptions.size() >= 4 && optionName.equals(suspendOptions.get(3))) {
                // Passes no end time here, only the flag.
                runtime.send(new SuspendMessage(true));
            }
            dialog.dismiss();
        });

        dialog.show();
    }

}
