/*
 * Shows the signed-in user's pending friend requests from the local database and lets them accept
 * or reject each one. The list is driven by a LiveData query in loadRequests, so any insert,
 * status change or delete made on the background executor refreshes the RecyclerView without
 * calling the adapter directly. When Firebase reports the user as authenticated, a listener turns
 * incoming request maps into local rows. Accept and reject update the local row, push the new
 * status to Firebase and then delete the local row. All database work runs on executorService,
 * which onDestroy shuts down after detaching the Firebase listener.
 */
package com.calvofen.app.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.ValueEventListener;
import com.calvofen.app.R;
import com.calvofen.app.adapters.FriendRequestAdapter;
import com.calvofen.app.database.AppDatabase;
import com.calvofen.app.models.Contact;
import com.calvofen.app.models.FriendRequest;
import com.calvofen.app.utils.FirebaseManager;
import com.calvofen.app.utils.PreferenceManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class FriendRequestsActivity extends AppCompatActivity {
    
    private RecyclerView recyclerRequests;
    private FriendRequestAdapter requestAdapter;
    
    private AppDatabase database;
    private PreferenceManager preferenceManager;
    private FirebaseManager firebaseManager;
    
    /**
     * Handle returned by FirebaseManager.listenForFriendRequests, kept so onDestroy can pass it
     * back for removal; it stays null when the user is not authenticated.
     */
    private ValueEventListener friendRequestsListener;
    /**
     * Single worker created in onCreate, so database tasks from the listener and from accept or
     * reject run one at a time in submission order.
     */
    private ExecutorService executorService;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_requests);
        
        database = AppDatabase.getInstance(this);
        preferenceManager = new PreferenceManager(this);
        firebaseManager = FirebaseManager.getInstance();
        // Gives the Firebase helper the stored email before any listener or status update relies
        // on it.
        firebaseManager.setCurrentUser(preferenceManager.getUserEmail());
        
        executorService = Executors.newSingleThreadExecutor();
        
        // initViews must run before setupRecyclerView, which uses the recyclerRequests reference
        // it assigns, and the adapter must exist before loadRequests delivers data to it.
        initViews();
        setupRecyclerView();
        loadRequests();
        
        // Only listen for incoming requests if user is authenticated
        if (firebaseManager.isAuthenticated()) {
            listenForIncomingRequests();
        } else {
            Log.w("FriendRequestsActivity", "User not authenticated, skipping Firebase listeners");
        }
    }
    
    private void initViews() {
        recyclerRequests = findViewById(R.id.recyclerRequests);
        findViewById(R.id.ivBack).setOnClickListener(v -> finish());
    }
    
    private void setupRecyclerView() {
        // The adapter calls these from its row buttons, passing the tapped request to the handlers
        // below.
        requestAdapter = new FriendRequestAdapter(new FriendRequestAdapter.OnRequestActionListener() {
            @Override
            public void onAccept(FriendRequest request) {
                acceptRequest(request);
            }
            
            @Override
            public void onReject(FriendRequest request) {
                rejectRequest(request);
            }
        });
        
        recyclerRequests.setLayoutManager(new LinearLayoutManager(this));
        recyclerRequests.setAdapter(requestAdapter);
    }
    
    private void loadRequests() {
        // Observed with the activity as lifecycle owner, so delivery stops when it is destroyed,
        // and every later change to pending rows for this email refreshes the list.
        database.friendRequestDao().getPendingRequests(preferenceManager.getUserEmail())
                .observe(this, requests -> {
                    // A null emission leaves the current list on screen instead of clearing it.
                    if (requests != null) {
                        requestAdapter.setRequests(requests);
                    }
                });
    }
    
    private void listenForIncomingRequests() {
        // Initialize executor service if needed
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newFixedThreadPool(2);
        }
        
        friendRequestsListener = firebaseManager.listenForFriendRequests(requestData -> {
            // Check if activity is still valid
            if (isFinishing() || isDestroyed() || executorService == null || executorService.isShutdown()) {
                return;
            }
            
            // Submit to background thread
            executorService.execute(() -> {
                // Builds a local row from the Firebase map; status is forced to "pending" and
                // sentByMe to false whatever the map holds, and the "timestamp" entry must hold a
                // Long for the cast to succeed.
                FriendRequest request = new FriendRequest();
                request.setRequestId((String) requestData.get("requestId"));
                request.setSenderEmail((String) requestData.get("senderEmail"));
                request.setSenderName((String) requestData.get("senderName"));
                request.setSenderPhoto((String) requestData.get("senderPhoto"));
                request.setReceiverEmail((String) requestData.get("receiverEmail"));
                request.setStatus("pending");
                request.setTimestamp((Long) requestData.get("timestamp"));
                request.setSentByMe(false);
                // The listener hands over every pending request on each change: store each once
                try (Cursor stored = database.query("SELECT id FROM friend_requests WHERE requestId = ?", new Object[]{request.getRequestId()})) {
                    if (stored.moveToFirst()) return;
                }
                
                // The LiveData query in loadRequests picks up this insert, so the new row appears
                // in the list without touching the adapter here.
                database.friendRequestDao().insert(request);
                
                // Update UI on main thread
                if (!isFinishing() && !isDestroyed()) {
                    runOnUiThread(() -> {
                        Toast.makeText(this, "New friend request from " + request.getSenderName(), 
                                Toast.LENGTH_LONG).show();
                    });
                }
            });
        });
    }
    
    /**
     * Runs on the executor in this order: mark the local row accepted, insert the sender as a
     * Contact, start the Firebase status update, then delete the local row. The Firebase part is
     * asynchronous: mutual contacts are written only after the status update succeeds, and each
     * outcome is reported by a toast on the UI thread.
     */
    private void acceptRequest(FriendRequest request) {
        executorService.execute(() -> {
            // Update request status locally
            database.friendRequestDao().updateRequestStatus(request.getRequestId(), "accepted");
            
            // Add the person who sent the request to current user's contacts locally
            Contact newContact = new Contact();
            newContact.setEmail(request.getSenderEmail());
            newContact.setName(request.getSenderName());
            newContact.setDisplayName(request.getSenderName());
            newContact.setPhotoUrl(request.getSenderPhoto());
            newContact.setOnline(false);
            // lastSeen, addedTimestamp and lastMessageTime all take the acceptance time, and the
            // contact starts with an empty last message and zero unread messages.
            newContact.setLastSeen(System.currentTimeMillis());
            newContact.setAddedTimestamp(System.currentTimeMillis());
            newContact.setLastMessage("");
            newContact.setLastMessageTime(System.currentTimeMillis());
            newContact.setUnreadCount(0);
            database.contactDao().insert(newContact);
            
            // Update Firebase and add mutual contacts (both directions)
            firebaseManager.updateFriendRequestStatus(
                preferenceManager.getUserEmail(),
                request.getRequestId(),
                "accepted",
                new FirebaseManager.MessageCallback() {
                    @Override
                    public void onSuccess() {
                        Log.d("FriendRequestsActivity", "Friend request accepted successfully");
                        
                        // Add contacts in both directions (mutual contacts)
                        firebaseManager.addMutualContacts(
                            preferenceManager.getUserEmail(), // Current user (me)
                            preferenceManager.getUserName(),
                            preferenceManager.getUserPhoto(),
                            request.getSenderEmail(), // Request sender (them)
                            request.getSenderName(),
                            request.getSenderPhoto(),
                            new FirebaseManager.MessageCallback() {
                                @Override
                                public void onSuccess() {
                                    Log.d("FriendRequestsActivity", "Mutual contacts added successfully");
                                    runOnUiThread(() -> {
                                        Toast.makeText(FriendRequestsActivity.this, 
                                                "Request accepted! Contact added to both devices.", Toast.LENGTH_SHORT).show();
                                    });
                                }
                                
                                @Override
                                public void onFailure(String error) {
                                    Log.e("FriendRequestsActivity", "Failed to add contacts: " + error);
                                    runOnUiThread(() -> {
                                        Toast.makeText(FriendRequestsActivity.this, 
                                                "Contact sync failed: " + error, Toast.LENGTH_SHORT).show();
                                    });
                                }
                            }
                        );
                    }
                    
                    @Override
                    public void onFailure(String error) {
                        Log.e("FriendRequestsActivity", "Failed to accept request: " + error);
                        runOnUiThread(() -> {
                            Toast.makeText(FriendRequestsActivity.this, "Failed to accept: " + error, Toast.LENGTH_SHORT).show();
                        });
                    }
                }
            );
            
            // Remove from local pending requests
            database.friendRequestDao().deleteRequest(request.getRequestId());
        });
    }
    
    /**
     * Same shape as acceptRequest without the contact step: set the local status, send the
     * Firebase status with a toast for the outcome, then delete the local row.
     */
    private void rejectRequest(FriendRequest request) {
        executorService.execute(() -> {
            // Update request status locally
            database.friendRequestDao().updateRequestStatus(request.getRequestId(), "rejected");
            
            // Update Firebase
            firebaseManager.updateFriendRequestStatus(
                preferenceManager.getUserEmail(),
                request.getRequestId(),
                "rejected",
                new FirebaseManager.MessageCallback() {
                    @Override
                    public void onSuccess() {
                        runOnUiThread(() -> {
                            Toast.makeText(FriendRequestsActivity.this, 
                                    "Request rejected", Toast.LENGTH_SHORT).show();
                        });
                    }
                    
                    @Override
                    public void onFailure(String error) {
                        runOnUiThread(() -> {
                            Toast.makeText(FriendRequestsActivity.this, 
                                    "Failed to reject: " + error, Toast.LENGTH_SHORT).show();
                        });
                    }
                }
            );
            
            // Remove from local
            database.friendRequestDao().deleteRequest(request.getRequestId());
        });
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching first stops new Firebase events from reaching the listener while the executor
        // shuts down.
        if (firebaseManager != null && friendRequestsListener != null) {
            firebaseManager.removeFriendRequestsListener(friendRequestsListener);
        }
        if (executorService != null && !executorService.isShutdown()) {
            // shutdown lets queued database writes finish; the wait gives them up to one second
            // before shutdownNow interrupts what remains, and an interrupt during the wait goes
            // straight to shutdownNow.
            executorService.shutdown();
            try {
                if (!executorService.awaitTermination(1, TimeUnit.SECONDS)) {
                    executorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                executorService.shutdownNow();
            }
        }
    }
}
