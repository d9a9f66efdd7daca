package com.calvofen.app.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.calvofen.app.utils.PreferenceManager;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashSet;
import java.util.Set;

/**
 * Foreground service that watches the user's inbox (chats/<own key>/<sender key>/<message id>)
 * and posts a neutral "Notex" / "Update now" notification for each new message from someone else.
 */
public class MessageListenerService extends Service {
    private static final String TAG = "MessageListenerService";
    public static final String SERVICE_CHANNEL_ID = "notex_service";
    public static final String MESSAGE_CHANNEL_ID = "notex_updates";
    public static final int SERVICE_NOTIFICATION_ID = 1001;
    public static final int MESSAGE_NOTIFICATION_ID = 1002;

    private DatabaseReference inboxRef;
    private ValueEventListener inboxListener;
    // Messages present at the last look; null until the first snapshot arrives
    private Set<String> knownMessages;

    @Override
    public void onCreate() {
        super.onCreate();
        createChannels();
        startForeground(SERVICE_NOTIFICATION_ID, new NotificationCompat.Builder(this, SERVICE_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle("Notex")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .build());

        String email = new PreferenceManager(this).getUserEmail();
        if (email == null || email.isEmpty()) {
            Log.w(TAG, "No signed-in user, stopping");
            stopSelf();
            return;
        }
        startListening(email.replace(".", "_"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    private void startListening(String myKey) {
        inboxRef = FirebaseDatabase.getInstance().getReference("chats").child(myKey);
        inboxListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Set<String> current = new HashSet<>();
                boolean hasNew = false;
                for (DataSnapshot senderSnapshot : snapshot.getChildren()) {
                    String senderKey = senderSnapshot.getKey();
                    for (DataSnapshot messageSnapshot : senderSnapshot.getChildren()) {
                        String id = senderKey + "/" + messageSnapshot.getKey();
                        current.add(id);
                        if (knownMessages != null && !knownMessages.contains(id)
                                && !myKey.equalsIgnoreCase(senderKey)) {
                            hasNew = true;
                        }
                    }
                }
                knownMessages = current;
                if (hasNew) {
                    showMessageNotification();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e(TAG, "Inbox listener cancelled: " + error.getMessage());
            }
        };
        inboxRef.addValueEventListener(inboxListener);
    }

    private void showMessageNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(MESSAGE_NOTIFICATION_ID, new NotificationCompat.Builder(this, MESSAGE_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle("Notex")
                .setContentText("Update now")
                .setAutoCancel(true)
                .build());
    }

    private void createChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(
                    SERVICE_CHANNEL_ID, "Notex", NotificationManager.IMPORTANCE_LOW));
            manager.createNotificationChannel(new NotificationChannel(
                    MESSAGE_CHANNEL_ID, "Updates", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    @Override
    public void onDestroy() {
        if (inboxRef != null && inboxListener != null) {
            inboxRef.removeEventListener(inboxListener);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
