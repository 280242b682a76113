/*
 * Builds the app's call notifications: an incoming-call alert with answer and reject buttons, a
 * missed-call notice, the notification for the background service, and an in-call notice for
 * auto-answered calls. On Android O and later, each method creates its own channel, and the
 * Chamada channel group, before posting, so the channel exists when notify runs. Channel ids are
 * the PortSipService class name plus a suffix for each kind. The posted notifications use fixed
 * ids: 1 for incoming, 2 for missed and 9 for auto answer.
 */
package com.zenvono.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.zenvono.R;
import com.zenvono.activity.CallActivity;
import com.zenvono.activity.IncomingCallActivity;
import com.zenvono.activity.MainActivity;
import com.zenvono.manager.RingManager;

public class NotificationService extends Service {

    /**
     * Base for every channel id: the background notification uses it as it is, and the other kinds
     * append their method name, such as notifyIncomingCall.
     */
    private static final String CHANNEL_ID = PortSipService.class.getCanonicalName();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Starts ringing and opens the incoming-call screen at once, then posts a heads-up
     * notification that reopens that screen and offers answer and reject buttons, which
     * HeadsUpNotificationActionReceiver handles.
     */
    public void notifyIncomingCall(String title, Context context) {

        // Exceptions from any step are printed and not rethrown; steps that already ran, such as
        // starting the ring or the activity, are not undone.
        try {

            RingManager.getInstance(this).startIncomingRing(this);

            // CLEAR_TOP with SINGLE_TOP lets a call screen already on top receive the intent
            // instead of opening a second copy; NEW_TASK is required because the context may not
            // be an activity.
            Intent it = IncomingCallActivity.getStartIntent(context);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(it);


            // With request code 0 and FLAG_UPDATE_CURRENT, an existing PendingIntent for an equal
            // intent is reused and its extras are replaced.
            PendingIntent intentA = PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);

            // This action is added only through the wearable extender below, so it appears on a
            // wearable and not in the phone's button row.
            NotificationCompat.Action.Builder builder =
                    new NotificationCompat.Action.Builder(
                            R.drawable.icon_call_in,
                            "Chamada de voz de " + title, intentA);

            NotificationCompat.Action actionResponder = builder
                    .build();

            // The two buttons differ in action and request code, which the receiver's switch maps
            // to answer or hang up.
            PendingIntent answer = PendingIntent.getService(context, HeadsUpNotificationActionReceiver.CALL_RECEIVE_ACTION,
                    new Intent(context, HeadsUpNotificationActionReceiver.class).setAction("RECEIVE_CALL"), PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent reject = PendingIntent.getService(context, HeadsUpNotificationActionReceiver.CALL_REJECT_ACTION,
                    new Intent(context, HeadsUpNotificationActionReceiver.class).setAction("CANCEL_CALL"), PendingIntent.FLAG_UPDATE_CURRENT);

            // The channel id here must equal the one created below; on Android O and later, a
            // notification posted to a channel that does not exist is not shown.
            Notification incomingCallNotification = new NotificationCompat.Builder(context, CHANNEL_ID + "notifyIncomingCall")
                    .setColor(Color.GREEN)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(title)
                    .setContentText("Toque para atender")
                    .addAction(R.drawable.icon_call_in, context.getString(R.string.button_answer), answer)
                    .addAction(R.drawable.icon_call_in_red, context.getString(R.string.button_reject), reject)
                    .setFullScreenIntent(intentA, true)
                    .setTicker("Call_STATUS")
                    .setPriority(4)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setAutoCancel(true)
                    .setGroup("Chamadas")
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentIntent(PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .extend(new NotificationCompat.WearableExtender().addAction(actionResponder))
                    .setCategory(Notification.CATEGORY_CALL)
                    .build();

            // Like the other system calls here except the ring, the manager comes from the passed
            // context and not from this service.
            final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Channels and groups exist only from Android O on; creating a channel that already
            // exists keeps it, so this step runs on every call.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                createNotificationGroup(mNotificationManager);
                NotificationChannel mChannel = new NotificationChannel(
                        CHANNEL_ID + "notifyIncomingCall", "Notificações de chamadas",
                        NotificationManager.IMPORTANCE_HIGH);
                // Joins the channel group made by createNotificationGroup; the notification's own
                // setGroup value above is a bundling key, separate from this group id.
                mChannel.setGroup("Chamada");
                mNotificationManager.createNotificationChannel(mChannel);
            }

            // stopIncomingNotification cancels this id, and posting again with the same id
            // replaces the alert instead of adding a second one.
            int mNotificationId = 1;

            //Send the notification.
            mNotificationManager.notify(mNotificationId, incomingCallNotification);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Removes the incoming-call alert (1) and the auto-answer notice (9); the missed-call notice
     * (2) stays.
     */
    public void stopIncomingNotification(Context context){

        final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.cancel(9);
        mNotificationManager.cancel(1);
    }

    /**
     * Posts a notice that opens MainActivity, built with 2 as its second argument; unlike the
     * incoming alert, it neither rings nor starts an activity itself.
     */
    public void missedCallNotification(String title, Context context) {

        try {

            Intent it = MainActivity.getStartIntent(context, 2, null);

            PendingIntent intentA = PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Action.Builder builder =
                    new NotificationCompat.Action.Builder(
                            R.drawable.icon_call_in,
                            "Chamada de voz perdida de " + title, intentA);

            NotificationCompat.Action actionResponder = builder
                    .build();

            Notification missedCallNotification = new NotificationCompat.Builder(context, CHANNEL_ID + "missedCallNotification")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setColor(Color.RED)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText("Chamada de voz perdida de " + title)
                    .setTicker("Call_STATUS")
                    .setGroup("Chamada")
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentIntent(PendingIntent.getActivity(context, 0, it, 0))
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .extend(new NotificationCompat.WearableExtender().addAction(actionResponder))
                    .setCategory(Notification.CATEGORY_CALL)
                    .build();

            final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Same channel setup as the incoming alert, under this kind's own channel id and name.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                createNotificationGroup(mNotificationManager);
                NotificationChannel mChannel = new NotificationChannel(
                        CHANNEL_ID + "missedCallNotification", "Notificacão de chamada perdida",
                        NotificationManager.IMPORTANCE_HIGH);
                mChannel.setGroup("Chamada");
                mNotificationManager.createNotificationChannel(mChannel);
            }

            // A fixed id means a newer missed call replaces the older notice instead of stacking.
            int mNotificationId = 2;
            mNotificationManager.notify(mNotificationId, missedCallNotification);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds, but does not post, the notification for the background service and leaves showing it
     * to the caller; returns null if building throws.
     */
    public Notification createNotification(String contentText, Context appContext) {
        try {

            Intent it = MainActivity.getStartIntent(appContext, -1, null);
            // setFlags replaces any flags set by getStartIntent, leaving only NEW_TASK and
            // SINGLE_TOP.
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pIntent = PendingIntent.getActivity(appContext, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification;
            // On Android O and later, the title carries the service mark and contentText is the
            // body; on older releases the title is the app name alone, and the body is the app
            // name with the service mark.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationManager mNotificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationChannel mChannel = new NotificationChannel(
                        CHANNEL_ID, "L5 Networks background",
                        NotificationManager.IMPORTANCE_HIGH);

                // Configure the notification channel.
                mChannel.enableLights(true);
                // This channel shows no launcher badge, and it is not put in the Chamada group.
                mChannel.setShowBadge(false);

                createNotificationGroup(mNotificationManager);
                mNotificationManager.createNotificationChannel(mChannel);

                notification = new NotificationCompat.Builder(appContext,
                        CHANNEL_ID)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), R.mipmap.ic_launcher))
                        .setContentTitle(appContext.getString(R.string.app_name) + " " + appContext.getString(R.string.notification_mark_service))
                        .setContentText(contentText)
                        .setWhen(0)
                        .setAutoCancel(false)
                        .setContentIntent(pIntent)
                        .setNumber(0)
                        .build();

            } else {
                Notification.Builder builder = new Notification.Builder(appContext);
                builder
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(appContext.getString(R.string.app_name))
                        .setContentText(appContext.getString(R.string.app_name) + " " + appContext.getString(R.string.notification_mark_service))
                        .setContentIntent(pIntent);
                // The platform builder on older releases needs no channel.
                notification = builder.build();
            }
            return notification;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Opens the call screen at once and posts an in-call notice with id 9 that reopens it;
     * setAutoCancel(false) keeps the notice after a tap.
     */
    public void notifyAutoAnswer(String title, Context context) {

        try {
            // Built once and used for both the builder and the channel, so the two ids cannot
            // differ.
            String channelId = CHANNEL_ID + "notifyAutoAnswer" ;

            Intent it = CallActivity.getStartIntent(context);

            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(it);


            PendingIntent intentA = PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Action.Builder builder =
                    new NotificationCompat.Action.Builder(
                            R.drawable.icon_call_in,
                            "Em chamada com " + title, intentA);

            NotificationCompat.Action actionResponder = builder
                    .build();

            Notification autoAnswerNotification = new NotificationCompat.Builder(context, channelId)
                    .setColor(Color.GREEN)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setContentTitle("Em chamada com " + title)
                    .setContentText("Toque para ver")
                    .setFullScreenIntent(intentA, true)
                    .setTicker("Call_STATUS")
                    .setPriority(4)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setAutoCancel(false)
                    .setGroup("Chamadas")
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentIntent(PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .extend(new NotificationCompat.WearableExtender().addAction(actionResponder))
                    .setCategory(Notification.CATEGORY_CALL)
                    .build();

            final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                createNotificationGroup(mNotificationManager);

                NotificationChannel mChannel = new NotificationChannel(channelId , "Notificações de Autoatendimento",
                        NotificationManager.IMPORTANCE_HIGH);
                mChannel.setGroup("Chamada");
                mNotificationManager.createNotificationChannel(mChannel);
            }

            // Shares its cancellation with the incoming alert through stopIncomingNotification.
            int mNotificationId = 9;
            mNotificationManager.notify(mNotificationId, autoAnswerNotification);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Group id and name are both Chamada; the incoming, missed and auto-answer channels join it.
     */
    private void createNotificationGroup(NotificationManager nm) {
        nm.createNotificationChannelGroup(new NotificationChannelGroup("Chamada", "Chamada"));
    }
}
