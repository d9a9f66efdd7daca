/*
 * Main screen of the app: it shows the user's non-blocked contacts from the local database and
 * keeps that list in step with Firebase. It receives new and changed contacts, per-contact online
 * status and incoming call signals, and offers block, delete, new-chat and menu navigation.
 * onCreate must call initViews first, because every later step uses the database, preference
 * manager, Firebase manager and executor it assigns. Database work runs on one single-thread
 * executor, and each result is posted back with runOnUiThread before touching views. onDestroy
 * removes the Firebase listeners this screen attached and marks the user offline.
 */
package com.calvofen.app.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.calvofen.app.R;
import com.calvofen.app.adapters.ChatListAdapter;
import com.calvofen.app.database.AppDatabase;
import com.calvofen.app.models.CallLog;
import com.calvofen.app.models.Contact;
import com.calvofen.app.services.MessageListenerService;
import com.calvofen.app.utils.FirebaseManager;
import com.calvofen.app.utils.JitsiCallManager;
import com.calvofen.app.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChatListActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private RecyclerView recyclerChats;
    private FloatingActionButton fabNewChat;
    private FloatingActionButton fabFriendRequests;

    private AppDatabase database;
    private PreferenceManager preferenceManager;
    private ChatListAdapter chatAdapter;
    /**
     * Single thread, so database tasks run one at a time in the order they were submitted. This
     * makes the read-then-insert checks in createNewContact and listenForContactUpdates unable to
     * interleave with each other.
     */
    private ExecutorService executorService;
    private FirebaseManager firebaseManager;
    
    // Status listeners set up so far, by contact email; removed when this screen is destroyed
    private final Map<String, ValueEventListener> statusListeners = new HashMap<>();

    /**
     * Both the listener and its reference stay null when setupCallSignalListener returns early for
     * a missing email. For that reason onDestroy checks both before removing.
     */
    private ValueEventListener callSignalListener;
    private DatabaseReference callSignalRef;
    private String currentUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_list);

        // Must come first: firebaseManager is assigned here, and the null check below reads it.
        initViews();
        
        // Check if Firebase is initialized
        if (firebaseManager == null) {
            Log.e("ChatListActivity", "FirebaseManager is null, redirecting to login");
            Toast.makeText(this, "App error: Please login again", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return;
        }

        testFirebaseConnection();
        setupRecyclerView();
        setupClickListeners();

        // Initialize Firebase with current user
        firebaseManager.setCurrentUser(preferenceManager.getUserEmail());

        registerUserInFirebase();
        
        // Save FCM token
        saveFcmToken();
        
        // Start background service
        startBackgroundService();

        // Load contacts first
        loadContacts();

        // Setup real-time listener for calls
        setupCallSignalListener();

        // Also listen for contact updates
        listenForContactUpdates();

        // Listen for contact signals from Firebase (e.g., new contact added)
        firebaseManager.listenForContactSignals(data -> {
            runOnUiThread(() -> {
                Toast.makeText(this, "New contact added: " + data.get("email"), Toast.LENGTH_SHORT).show();
                // Refresh contacts list to show the new contact
                loadContacts();
            });
        });
    }

    private void initViews() {
        database = AppDatabase.getInstance(this);
        preferenceManager = new PreferenceManager(this);
        firebaseManager = FirebaseManager.getInstance();
        executorService = Executors.newSingleThreadExecutor();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        recyclerChats = findViewById(R.id.recyclerChats);
        fabNewChat = findViewById(R.id.fabNewChat);
        fabFriendRequests = findViewById(R.id.fabFriendRequests);
    }

    private void setupRecyclerView() {
        // The first callback opens the chat for a contact, and the second shows the block/delete
        // menu for it.
        chatAdapter = new ChatListAdapter(this::openChat, this::showContactOptions);
        recyclerChats.setLayoutManager(new LinearLayoutManager(this));
        recyclerChats.setAdapter(chatAdapter);
    }

    private void showContactOptions(Contact contact) {
        String[] options = {"Block User", "Delete Contact"};
        new AlertDialog.Builder(this)
                .setTitle(contact.getDisplayName())
                .setItems(options, (dialog, which) -> {
                    if (which == 0) {
                        showBlockConfirmation(contact);
                    } else if (which == 1) {
                        showDeleteConfirmation(contact);
                    }
                })
                .show();
    }
    
    private void showBlockConfirmation(Contact contact) {
        new AlertDialog.Builder(this)
                .setTitle("Block " + contact.getDisplayName() + "?")
                .setMessage("Blocked users will not be able to call you or send messages.")
                .setPositiveButton("Block", (dialog, which) -> {
                    blockUser(contact);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
    
    private void showDeleteConfirmation(Contact contact) {
        new AlertDialog.Builder(this)
                .setTitle("Delete " + contact.getDisplayName() + "?")
                .setMessage("This will delete the contact and all associated chat history locally.")
                .setPositiveButton("Delete", (dialog, which) -> {
                    deleteContactLocal(contact);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
    
    /**
     * The remote block is done first, and the local blocked flag is set only after Firebase
     * reports success, so a failure leaves the local data unchanged. Once the flag is set,
     * getNonBlockedContacts no longer returns the contact and it drops out of the list.
     */
    private void blockUser(Contact contact) {
        Toast.makeText(this, "Blocking...", Toast.LENGTH_SHORT).show();
        firebaseManager.blockUser(contact.getEmail(), new FirebaseManager.MessageCallback() {
            @Override
            public void onSuccess() {
                executorService.execute(() -> {
                    database.contactDao().updateBlockStatus(contact.getEmail(), true);
                    runOnUiThread(() -> {
                        Toast.makeText(ChatListActivity.this, "User blocked", Toast.LENGTH_SHORT).show();
                        loadContacts(); // Refresh list
                    });
                });
            }
            
            @Override
            public void onFailure(String error) {
                runOnUiThread(() -> Toast.makeText(ChatListActivity.this, "Failed: " + error, Toast.LENGTH_SHORT).show());
            }
        });
    }
    
    /**
     * Removes the contact only from local storage; nothing is changed in Firebase. Chat rows are
     * keyed by both users' underscore keys, so both emails get the same '.'-to-'_' conversion used
     * elsewhere. Messages are deleted before the contact row.
     */
    private void deleteContactLocal(Contact contact) {
        executorService.execute(() -> {
            String userKey = preferenceManager.getUserEmail().replace(".", "_");
            String contactKey = contact.getEmail().replace(".", "_");
            
            // Delete chat history
            database.messageDao().deleteChat(userKey, contactKey);
            
            // Delete contact
            database.contactDao().deleteByEmail(contact.getEmail());
            
            runOnUiThread(() -> {
                Toast.makeText(this, "Contact deleted", Toast.LENGTH_SHORT).show();
                loadContacts();
            });
        });
    }

    private void setupClickListeners() {
        fabNewChat.setOnClickListener(v -> showAddContactOptions());
        fabFriendRequests.setOnClickListener(v -> openFriendRequests());
    }

    /**
     * Sends the stored email, name, photo URL and current time to Firebase. The register call and
     * the migration call below are started one after the other without waiting, so neither relies
     * on the other having finished. Results are only logged.
     */
    private void registerUserInFirebase() {
        Map<String, Object> user = new HashMap<>();
        user.put("email", preferenceManager.getUserEmail());
        user.put("name", preferenceManager.getUserName());
        user.put("photoUrl", preferenceManager.getUserPhoto());
        user.put("registeredAt", System.currentTimeMillis());

        firebaseManager.registerAndMigrateUser(user, new FirebaseManager.MessageCallback() {
            @Override
            public void onSuccess() {
                Log.d("ChatListActivity", "User registered in Firebase successfully");
            }

            @Override
            public void onFailure(String error) {
                Log.e("ChatListActivity", "Failed to register user: " + error);
            }
        });

        // Migrate existing users
        firebaseManager.migrateExistingUsers(new FirebaseManager.MessageCallback() {
            @Override
            public void onSuccess() {
                Log.d("ChatListActivity", "Existing user migration completed successfully");
            }

            @Override
            public void onFailure(String error) {
                Log.e("ChatListActivity", "Failed to migrate existing user: " + error);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item IDs 1 to 4 are the values onOptionsItemSelected compares against, so the two
        // methods must change together.
        menu.add(0, 1, 0, "Friend Requests");
        menu.add(0, 2, 0, "Call History");
        menu.add(0, 3, 0, "Blocked Users");
        menu.add(0, 4, 0, "Logout");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == 1) { // Friend Requests
            startActivity(new Intent(this, FriendRequestsActivity.class));
            return true;
        }
        if (item.getItemId() == 2) { // Call History
            startActivity(new Intent(this, CallHistoryActivity.class));
            return true;
        }
        if (item.getItemId() == 3) { // Blocked Users
             startActivity(new Intent(this, BlockedUsersActivity.class));
             return true;
        }
        if (item.getItemId() == 4) { // Logout
            logout();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void logout() {
        new AlertDialog.Builder(this)
                .setTitle("Logout")
                .setMessage("Are you sure you want to logout?")
                .setPositiveButton("Yes", (dialog, which) -> {
                    // Preferences are cleared and the user is marked offline before leaving.
                    // finishAffinity then closes every activity in this task, so back does not
                    // return to the logged-in screens.
                    preferenceManager.clearAll();
                    // Clear online status
                    firebaseManager.updateOnlineStatus(false);
                    startActivity(new Intent(this, LoginActivity.class));
                    finishAffinity();
                })
                .setNegativeButton("No", null)
                .show();
    }

    private void openFriendRequests() {
        startActivity(new Intent(this, FriendRequestsActivity.class));
    }

    /**
     * Inserts or updates a local contact for each update Firebase delivers, matched by email. The
     * work runs on the executor because the DAO calls block.
     */
    private void listenForContactUpdates() {
        firebaseManager.listenForContactUpdates(data -> {
            executorService.execute(() -> {
                String email = (String) data.get("email");
                String name = (String) data.get("name");
                String photoUrl = (String) data.get("photoUrl");

                // Check if contact already exists
                Contact existingContact = database.contactDao().getContactByEmail(email);
                if (existingContact == null) {
                    // Create new contact
                    Contact contact = new Contact();
                    contact.setEmail(email);
                    contact.setName(name);
                    contact.setDisplayName(name != null ? name : email.split("@")[0]);
                    contact.setPhotoUrl(photoUrl);
                    contact.setOnline(false);
                    contact.setTyping(false);
                    contact.setLastSeen(System.currentTimeMillis());
                    contact.setAddedTimestamp(System.currentTimeMillis());
                    contact.setLastMessage("");
                    contact.setLastMessageTime(System.currentTimeMillis());
                    contact.setUnreadCount(0);
                    contact.setBlocked(false);

                    database.contactDao().insert(contact);

                    Log.d("ChatListActivity", "New contact added from Firebase: " + email);
                } else {
                    // Update existing contact info
                    database.contactDao().updateContactInfo(email, name, photoUrl);
                    Log.d("ChatListActivity", "Contact updated from Firebase: " + email);
                }
            });
        });
    }

    private void showAddContactOptions() {
        String[] options = {"Add Contact", "Start Chat (Quick)"};

        new AlertDialog.Builder(this)
                .setTitle("New Chat")
                .setItems(options, (dialog, which) -> {
                    if (which == 0) {
                        startActivity(new Intent(this, AddContactActivity.class));
                    } else {
                        showNewChatDialog();
                    }
                })
                .show();
    }

    /**
     * The observer fires on every emission of the non-blocked contacts query. An empty or null
     * list clears the adapter and attaches no status listeners.
     */
    private void loadContacts() {
        database.contactDao().getNonBlockedContacts().observe(this, contacts -> {
            if (contacts == null || contacts.isEmpty()) {
                Log.d("ChatListActivity", "No contacts found");
                chatAdapter.setContacts(new ArrayList<>());
                return;
            }

            Log.d("ChatListActivity", "Contacts loaded: " + contacts.size());
            chatAdapter.setContacts(contacts);
            
            // Setup real-time Firebase status listeners ONCE per contact, for contacts added later too
            // Each contact's online status will update automatically when Firebase changes
            for (Contact contact : contacts) {
                // Skipping emails already in the map keeps one Firebase status listener per
                // contact, across repeated emissions and repeated loadContacts calls. This matters
                // because the listener's own database write triggers the observer again. Listeners
                // for contacts that later leave the list stay attached until onDestroy.
                if (statusListeners.containsKey(contact.getEmail())) continue;
                Log.d("ChatListActivity", "Initializing Firebase status listener for " + contact.getEmail());
                statusListeners.put(contact.getEmail(), firebaseManager.listenToUserStatus(contact.getEmail(), (isOnline, lastSeen) -> {
                    // This callback fires every time Firebase status changes
                    executorService.execute(() -> {
                        database.contactDao().updateOnlineStatus(contact.getEmail(), isOnline);
                        // Note: LiveData observer will auto-update the UI
                    });
                }));
            }
        });
    }

    /**
     * Ask for an email address and start a chat with it
     */
    private void showNewChatDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Start New Chat");

        final EditText input = new EditText(this);
        input.setHint("Enter contact email");
        input.setPadding(50, 40, 50, 10);
        builder.setView(input);

        builder.setPositiveButton("Start", (dialog, which) -> {
            String email = input.getText().toString().trim();
            if (!email.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                createNewContact(email);
            } else {
                Toast.makeText(this, "Invalid email", Toast.LENGTH_SHORT).show();
            }
        });

        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Create a new contact in local DB
     */
    private void createNewContact(String email) {
        executorService.execute(() -> {
            // Check if already exists
            Contact existing = database.contactDao().getContactByEmail(email);
            if (existing == null) {
                Contact contact = new Contact();
                contact.setEmail(email);
                contact.setDisplayName(email.split("@")[0]); // Default name from email
                contact.setLastMessage("");
                contact.setLastMessageTime(System.currentTimeMillis());
                contact.setUnreadCount(0);
                database.contactDao().insert(contact);

                runOnUiThread(() -> {
                    Toast.makeText(this, "Contact added", Toast.LENGTH_SHORT).show();
                    openChat(contact);
                });
            } else {
                runOnUiThread(() -> openChat(existing));
            }
        });
    }

    private void openChat(Contact contact) {
        Log.d("ChatListActivity", "========================================");
        Log.d("ChatListActivity", "Opening chat for contact: " + contact.getEmail());
        Log.d("ChatListActivity", "Contact Name: " + contact.getName());
        Log.d("ChatListActivity", "Contact Display Name: " + contact.getDisplayName());
        Log.d("ChatListActivity", "Contact Photo: " + contact.getPhotoUrl());
        Log.d("ChatListActivity", "========================================");

        // Use display name (editable name) first, then fall back to name, then email
        String displayName = contact.getDisplayName();
        if (displayName == null || displayName.isEmpty()) {
            displayName = contact.getName();
        }
        if (displayName == null || displayName.isEmpty()) {
            displayName = contact.getEmail().split("@")[0];
        }

        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("contact_email", contact.getEmail());
        intent.putExtra("contact_name", displayName);
        intent.putExtra("contact_photo", contact.getPhotoUrl());

        try {
            startActivity(intent);
            Log.d("ChatListActivity", "ChatActivity started successfully");
        } catch (Exception e) {
            Log.e("ChatListActivity", "Failed to start ChatActivity: " + e.getMessage());
            Toast.makeText(this, "Failed to open chat: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Detaches the call-signal listener and every status listener registered in loadContacts, then
     * marks the user offline. The keys are emails, matching what listenToUserStatus was given.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop listening for call signals once this activity is gone
        if (callSignalRef != null && callSignalListener != null) {
            callSignalRef.removeEventListener(callSignalListener);
        }
        for (Map.Entry<String, ValueEventListener> entry : statusListeners.entrySet()) {
            firebaseManager.removeUserStatusListener(entry.getKey(), entry.getValue());
        }
        firebaseManager.updateOnlineStatus(false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs on every launch of this screen and shows the result as a long toast.
     */
    private void testFirebaseConnection() {
        firebaseManager.testConnection((isConnected, message) -> {
            runOnUiThread(() -> {
                String statusMessage = "Firebase Connection: " + (isConnected ? "CONNECTED" : "DISCONNECTED") + " - " + message;
                Log.d("ChatListActivity", statusMessage);
                Toast.makeText(this, statusMessage, Toast.LENGTH_LONG).show();
            });
        });
    }

    private void startBackgroundService() {
        Intent serviceIntent = new Intent(this, MessageListenerService.class);
        // From API level O onward the service is started with startForegroundService, which
        // obliges it to call startForeground shortly after starting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
    }

    /**
     * The token is written under users/<currentUserId>/fcmToken only if currentUserId is non-null
     * when the task completes. currentUserId is read at completion, not at the time of this call,
     * and it is set later in onCreate by setupCallSignalListener. If it is still null then, the
     * token is only logged.
     */
    private void saveFcmToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("ChatListActivity", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        // Log and save
                        Log.d("ChatListActivity", "FCM Token: " + token);
                        if (currentUserId != null) {
                            FirebaseDatabase.getInstance().getReference("users")
                                    .child(currentUserId)
                                    .child("fcmToken")
                                    .setValue(token);
                        }
                    }
                });
    }

    /**
     * Watches signals/<userKey>/call. A value listener fires once with the current value when
     * attached and again on every change.
     */
    private void setupCallSignalListener() {
        if (preferenceManager.getUserEmail() == null) return;
        currentUserId = preferenceManager.getUserEmail().replace(".", "_");
        
        callSignalRef = FirebaseDatabase.getInstance()
                .getReference("signals").child(currentUserId).child("call");
                
        callSignalListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    Map<String, Object> data = (Map<String, Object>) snapshot.getValue();
                    if (data != null) {
                        String callerId = (String) data.get("callerId");
                        // Signals whose callerId equals this user's own key are ignored, so a call
                        // this user placed does not ring back on their own device.
                        if (callerId != null && !callerId.equals(currentUserId)) {
                             String callType = (String) data.get("type"); // "video" or "audio"
                             String roomName = (String) data.get("roomName");
                             String callerName = (String) data.get("callerName");
                             
                             showIncomingCallDialog(callerName != null ? callerName : callerId, callType, roomName);
                             
                             // Clear signal after reading
                             snapshot.getRef().removeValue();
                        }
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        };
        
        callSignalRef.addValueEventListener(callSignalListener);
    }

    /**
     * The blocked check looks up a contact whose email equals the passed caller string. A matching
     * contact marked blocked drops the call silently; any other case shows the dialog. It is not
     * cancelable, so the user must tap Accept or Reject. Accept logs the call and opens a video
     * call only when the type is exactly "video"; any other type starts without video. Reject
     * closes the dialog without any further action.
     */
    private void showIncomingCallDialog(String callerName, String callType, String roomName) {
        executorService.execute(() -> {
            // Check if caller is blocked
            Contact caller = database.contactDao().getContactByEmail(callerName);
            if (caller != null && caller.isBlocked()) {
                Log.d("ChatListActivity", "Ignoring call from blocked user: " + callerName);
                return;
            }
            
            runOnUiThread(() -> {
                new AlertDialog.Builder(ChatListActivity.this)
                    .setTitle("Incoming " + callType + " Call")
                    .setMessage(callerName + " is calling you...")
                    .setPositiveButton("Accept", (dialog, which) -> {
                        logCall(callerName, callType, "incoming");
                        JitsiCallManager.startCall(this, roomName, "video".equals(callType));
                    })
                    .setNegativeButton("Reject", null)
                    .setCancelable(false)
                    .show();
            });
        });
    }
    
    /**
     * Each accepted call gets a random UUID as its ID, a duration of 0 and the status "completed".
     * When the email matches no contact, the name comes from the email's local part and the photo
     * stays null.
     */
    private void logCall(String email, String callType, String direction) {
        executorService.execute(() -> {
            Contact contact = database.contactDao().getContactByEmail(email);
            String name = contact != null ? contact.getDisplayName() : email.split("@")[0];
            String photo = contact != null ? contact.getPhotoUrl() : null;
            
            CallLog log = new CallLog();
            log.setCallId(UUID.randomUUID().toString());
            log.setContactEmail(email);
            log.setContactName(name);
            log.setContactPhoto(photo);
            log.setCallType(callType);
            log.setCallDirection(direction);
            log.setTimestamp(System.currentTimeMillis());
            log.setDuration(0);
            log.setStatus("completed");
            
            database.callLogDao().insert(log);
        });
    }
}
