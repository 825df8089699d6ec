/*
 * Lazily created singleton presenter for the main screen. It reports push-message receipt and
 * processing to a remote push service and shows alert dialogs on the attached activity's UI
 * thread. It also posts a persistent notification and checks for Google Play services. The
 * activity is shared state set through setActivity; the dialog and Play services methods call it
 * directly, so it must be attached first. Both push reports set the shared endpoint URL before
 * issuing their request.
 */
package com.quasara.crowdsense.presenter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import cat.gencat.mobi.coberturamobil.R;

import com.quasara.crowdsense.activities.MainActivity;
import com.quasara.crowdsense.application.CrowdSenseApplication;
import com.quasara.crowdsense.common.Constants;
import com.quasara.crowdsense.http.RetrofitConfiguration;
import com.quasara.crowdsense.http.RetrofitConfigurationExt;
import com.quasara.crowdsense.http.ServiceCallback;
import com.quasara.crowdsense.model.retrofit.RfMessageReceived;
import com.quasara.crowdsense.model.retrofit.RfRespMessageReceived;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class MainActivityPresenter {

    /**
     * 7 days × 86,400,000 ms per day = 604,800,000 ms.
     */
    public static final long TIME_TO_LAUNCH_TOKEN_REFRESH = 604800000;// one week
    /**
     * Created on the first getInstance call. getINSTANCE returns the field without creating it, so
     * it yields null before then.
     */
    private static MainActivityPresenter INSTANCE = null;
    public static final String messageIdentifier = "messageIdentifier";
    public static final String messageIdIdentifier = "messageIdIdentifier";
    public static final String notificationIdentifier = "notification";
    private MainActivity activity;

    private MainActivityPresenter() {
    }

    public static MainActivityPresenter getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new MainActivityPresenter();
        }
        return INSTANCE;
    }

    public MainActivity getActivity() {
        return activity;
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Builds the receipt report from the push constants plus the given message id. The callback
     * adds nothing to ServiceCallback's own success and failure handling, so the result is not
     * used here.
     */
    public void setMessageReceived(final String messageId) {
        final RfMessageReceived messageReceived = new RfMessageReceived();
        messageReceived.setApplicationCode(Constants.PUSH_APPLICATION_CODE);
        messageReceived.setDeviceType(Constants.PUSH_DEVICE_TYPE);
        messageReceived.setVersion(Constants.PUSH_VERSION);
        messageReceived.setMessageId(messageId);
        ServiceCallback<RfRespMessageReceived> callback = new ServiceCallback<RfRespMessageReceived>() {
            @Override
            public void success(RfRespMessageReceived result, Response response) {
                super.success(result, response);
            }

            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
            }
        };
        // Points the shared final endpoint at the push server just before the service call.
        RetrofitConfiguration.getInstance().getFinalEndPoint().setUrl("https://pushserver.example/mobi_push/AppJava/rest/pushserver");
        RetrofitConfigurationExt.getInstance().getCoberturaServices().notifiMessageRecived(messageReceived, callback);
    }

    /**
     * Same request body as setMessageProcessed's sibling, but sent to the processed-notification
     * call.
     */
    public void setMessageProcessed(final String messageId) {
        final RfMessageReceived messageReceived = new RfMessageReceived();
        messageReceived.setApplicationCode(Constants.PUSH_APPLICATION_CODE);
        messageReceived.setDeviceType(Constants.PUSH_DEVICE_TYPE);
        messageReceived.setVersion(Constants.PUSH_VERSION);
        messageReceived.setMessageId(messageId);
        ServiceCallback<RfRespMessageReceived> callback = new ServiceCallback<RfRespMessageReceived>() {
            @Override
            public void success(RfRespMessageReceived result, Response response) {
                super.success(result, response);
            }

            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
            }
        };
        RetrofitConfiguration.getInstance().getFinalEndPoint().setUrl("https://pushserver.example/mobi_push/AppJava/rest/pushserver");
        RetrofitConfigurationExt.getInstance().getCoberturaServices().notifiMessageProcessed(messageReceived, callback);
    }

    public static MainActivityPresenter getINSTANCE() {
        return INSTANCE;
    }

    /**
     * Posts to the UI thread, so it can be called from a background thread. The dialog cannot be
     * cancelled by back or outside touch; its OK button only closes it.
     */
    public void launchDialogSctivity(final String message){
        activity.runOnUiThread(new Runnable(){
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.setTitle(R.string.app_name).setIcon(R.drawable.ic_launcher);
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Like launchDialogSctivity, but OK opens the app's store listing through an ACTION_VIEW
     * intent.
     */
    public void launchDialogNewVersion(final String message){
        activity.runOnUiThread(new Runnable(){
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=cat.gencat.mobi.coberturamobil"));
                                activity.startActivity(browserIntent);
                            }
                        });
                builder.setTitle(R.string.new_update).setIcon(R.drawable.ic_launcher);
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    @SuppressWarnings("deprecation")
    public void startNotification(){
        // Uses the application context, so the notification can be posted whether or not an
        // activity is attached.
        Context context = CrowdSenseApplication.getApplication().getApplicationContext();
        // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new one.
        // NEW_TASK is needed when starting from a non-activity context.
        Intent i = new Intent()
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Request code 0 and no flags, so repeated calls resolve to the same PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, 0);

        Notification.Builder builder = new Notification.Builder(context);
        builder.setAutoCancel(false);
        builder.setTicker(context.getString(R.string.app_name));
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(context.getString(R.string.geo_located_sensor_recording));
        builder.setSmallIcon(R.drawable.ico_actionbar);
        builder.setContentIntent(contentIntent);
        builder.setOngoing(true);
        builder.setWhen(System.currentTimeMillis());
        Notification notification = builder.build();
        // Assigning flags replaces whatever the builder set with FLAG_ONGOING_EVENT alone.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        NotificationManager notificationManger = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed id 1, so each call replaces the same notification instead of adding another.
        notificationManger.notify(1, notification);
    }
    public void checkGooglePlayServicesAvailable() {
        // Check that Google Play services is available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        // Any result other than SUCCESS leads to the activity being finished, either immediately
        // or when the error dialog is cancelled.
        if (ConnectionResult.SUCCESS != resultCode) {
            // Google Play services was not available for some reason
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // The error dialog lets the user resolve the problem; request code 0 is passed to
                // the activity's result.
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                        resultCode, activity, 0);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        activity.finish();
                    }
                });
                dialog.show();
            } else {
                // An unrecoverable result shows a long toast and closes the activity straight
                // away.
                Toast.makeText(activity, R.string.no_supported_device, Toast.LENGTH_LONG).show();
                activity.finish();
            }

        }
    }

}
