/*
 * Wraps Firebase Realtime Database and Auth for a chat app: messages, delivery status, presence,
 * typing flags, friend requests, contacts, blocks and a connection check. One lazily created
 * instance holds the database root and the current user's key, and setCurrentUser must fill that
 * key before most path-building methods run. Emails used in paths go through normalizeEmail so
 * writer and reader meet at one node; for example, a sender writes chats/receiver/sender while the
 * receiver listens on chats/receiver. Most writes answer through MessageCallback, and several
 * listeners delete what they deliver so each item is handled once.
 */
package com.calvofen.app.utils;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class FirebaseManager {

    /**
     * Holds the single instance, created on the first getInstance call and kept in this static
     * field from then on.
     */
    private static FirebaseManager instance;
    private final DatabaseReference databaseReference;
    private final DatabaseReference userDirectoryReference;
    private final FirebaseAuth mAuth;
    /**
     * Stays null until setCurrentUser runs; the senders and listeners below splice it straight
     * into paths, so it must be set after sign-in and before they are used.
     */
    private String currentUserKey;  // Sanitized email key (with . replaced by _) for database operations
    private String currentUserRawEmail;  // Original email address as given
    private String currentUserUid;  // Firebase Auth UID - persists across email changes

    private FirebaseManager() {
        mAuth = FirebaseAuth.getInstance();
        // Initialize Firebase Database with default instance
        FirebaseDatabase firebaseDatabase;
        // Tries the default database first and falls back to an explicit URL only if that throws;
        // if both throw, the constructor throws too.
        try {
            Log.d("FirebaseManager", "Attempting to initialize Firebase Database...");
            firebaseDatabase = FirebaseDatabase.getInstance();
            Log.d("FirebaseManager", "Firebase Database initialized successfully with default instance");
        } catch (Exception e) {
            Log.e("FirebaseManager", "Error initializing Firebase Database with default instance: " + e.getMessage(), e);
            // Try explicit initialization with database URL
            try {
                Log.d("FirebaseManager", "Trying explicit database URL...");
                firebaseDatabase = FirebaseDatabase.getInstance("https://YOUR_PROJECT_ID-default-rtdb.firebaseio.com/");
                Log.d("FirebaseManager", "Firebase Database initialized with explicit URL");
            } catch (Exception e2) {
                Log.e("FirebaseManager", "Failed to initialize with explicit URL: " + e2.getMessage(), e2);
                Log.e("FirebaseManager", "IMPORTANT: You need to enable Realtime Database in Firebase Console!");
                throw new RuntimeException("Firebase Database initialization failed. Please enable Realtime Database in Firebase Console for project YOUR_PROJECT_ID", e2);
            }
        }
        // Root reference that every path in this class is built from.
        databaseReference = firebaseDatabase.getReference();
        userDirectoryReference = databaseReference.child("user_directory");
        Log.d("FirebaseManager", "Database reference obtained: " + databaseReference.toString());
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. If the constructor
     * throws, the exception reaches the caller and instance stays null, so the next call tries to
     * build it again.
     */
    public static synchronized FirebaseManager getInstance() {
        if (instance == null) {
            instance = new FirebaseManager();
        }
        return instance;
    }

    private String normalizeEmail(String email) {
        if (email == null) {
            return null;
        }
        return email.trim().toLowerCase().replace(".", "_");
    }

    /**
     * Must run after sign-in. It records the raw email for friend requests, the normalized key for
     * every path and the Auth UID. If no Firebase user is signed in, both email fields are still
     * replaced but the UID keeps its previous value.
     */
    public void setCurrentUser(String userEmail) {
        this.currentUserRawEmail = userEmail;  // Store original email
        this.currentUserKey = normalizeEmail(userEmail);  // Store sanitized for database keys
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser != null) {
            this.currentUserUid = currentUser.getUid(); // Store UID - immutable identifier
            Log.d("FirebaseManager", "Current user UID set to: " + currentUserUid);
        } else {
            Log.w("FirebaseManager", "setCurrentUser called but FirebaseAuth user is null");
        }
        Log.d("FirebaseManager", "Current user key set to: " + currentUserKey + " (from: " + userEmail + ")");
    }

    /**
     * Checks only the FirebaseAuth session and not whether setCurrentUser has run, so
     * currentUserKey may still be null when this returns true.
     */
    public boolean isAuthenticated() {
        boolean authenticated = mAuth.getCurrentUser() != null;
        Log.d("FirebaseManager", "Authentication check: " + authenticated + 
            (authenticated ? " (User: " + mAuth.getCurrentUser().getEmail() + ")" : " (No user logged in)"));
        return authenticated;
    }

    private String getCurrentUserId() {
        return mAuth.getCurrentUser() != null ? mAuth.getCurrentUser().getUid() : null;
    }

    /**
     * Writes the message to chats/<receiverKey>/<currentUserKey>/<messageId>, so reusing a
     * messageId overwrites that message. The content is stored under both encryptedContent and
     * message, and the media type under both mediaType and type.
     */
    public void sendMessage(String receiverEmail, String messageId, String encryptedContent, String mediaUrl, String mediaType, MessageCallback callback) {
        if (!isAuthenticated()) {
            callback.onFailure("User not authenticated");
            return;
        }

        String receiverKey = normalizeEmail(receiverEmail);
        Map<String, Object> message = new HashMap<>();
        message.put("messageId", messageId);
        message.put("senderId", currentUserKey);
        message.put("receiverId", receiverKey);
        message.put("encryptedContent", encryptedContent);
        message.put("message", encryptedContent); // Same content stored under a second key
        message.put("mediaUrl", mediaUrl);
        message.put("mediaType", mediaType);
        message.put("type", mediaType); // Store type field as well
        // Timestamp comes from the device clock, not the server.
        message.put("timestamp", System.currentTimeMillis());
        // Status 0 stays on this message; updateMessageStatus later writes its integers under the
        // separate status tree, not into this node.
        message.put("status", 0); // Initial status

        // Store message in Firebase under /chats/receiver/sender structure
        databaseReference.child("chats").child(receiverKey).child(currentUserKey).child(messageId)
                .setValue(message)
                .addOnSuccessListener(aVoid -> {
                    // Runs only after the message write succeeds. The trigger is pushed under a
                    // generated unique key and its write is not awaited, so callback.onSuccess
                    // fires right away whether or not the trigger lands.
                    Map<String, Object> notificationTrigger = new HashMap<>();
                    notificationTrigger.put("to", receiverKey);
                    notificationTrigger.put("from", currentUserKey);
                    notificationTrigger.put("title", "Notex");
                    notificationTrigger.put("body", "Update now");

                    databaseReference.child("notification_triggers")
                            .push()
                            .setValue(notificationTrigger);

                    callback.onSuccess();
                })
                .addOnFailureListener(e -> callback.onFailure(e.getMessage()));
    }

    /**
     * Each event delivers the whole inbox at chats/<currentUserKey>, grouped by sender key and
     * then by message id. Each message map is passed to the listener and then deleted from the
     * database.
     */
    public void listenForMessages(MessageListener listener) {
        if (!isAuthenticated()) {
            listener.onError("User not authenticated");
            return;
        }

        // Listen for messages in this user's inbox, /chats/receiver/sender, where sendMessage stores them
        databaseReference.child("chats").child(currentUserKey)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Outer loop walks sender keys; inner loop walks the message ids under
                        // each sender.
                        for (DataSnapshot senderSnapshot : snapshot.getChildren())
                        for (DataSnapshot messageSnapshot : senderSnapshot.getChildren()) {
                            Map<String, Object> message = (Map<String, Object>) messageSnapshot.getValue();
                            if (message != null) {
                                // Deleting after delivery changes this node, which raises another
                                // onDataChange carrying only what remains, so delivered messages
                                // drop out of later events.
                                listener.onMessageReceived(message);
                                // Remove the message after processing
                                messageSnapshot.getRef().removeValue();
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        listener.onError(error.getMessage());
                    }
                });
    }

    /**
     * Writes the integer to status/<receiverKey>/<messageId>/status, the node that
     * listenForStatusUpdates reads on the receiver's side. Does nothing when no one is signed in.
     */
    public void updateMessageStatus(String receiverEmail, String messageId, int status) {
        if (!isAuthenticated()) return;

        String receiverKey = normalizeEmail(receiverEmail);
        databaseReference.child("status")
                .child(receiverKey)
                .child(messageId)
                .child("status")
                .setValue(status);
    }

    /**
     * Listens on status/<currentUserKey>. Each entry that has a key and an integer status is
     * reported and then deleted, so every update is consumed once and the deletion fires the
     * listener again with what is left. Entries without an integer status stay in place, and
     * errors are dropped.
     */
    public void listenForStatusUpdates(StatusUpdateListener listener) {
        if (!isAuthenticated()) return;

        databaseReference.child("status").child(currentUserKey)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        for (DataSnapshot statusSnapshot : snapshot.getChildren()) {
                            String messageId = statusSnapshot.getKey();
                            Integer status = statusSnapshot.child("status").getValue(Integer.class);
                            if (messageId != null && status != null) {
                                listener.onStatusUpdate(messageId, status);
                                statusSnapshot.getRef().removeValue();
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {}
                });
    }

    /**
     * updateChildren merges only online and lastSeen into users/<currentUserKey>, leaving the rest
     * of the profile written by registerUser in place; lastSeen is device time in milliseconds.
     */
    public void updateOnlineStatus(boolean isOnline) {
        if (!isAuthenticated()) return;

        Map<String, Object> status = new HashMap<>();
        status.put("online", isOnline);
        status.put("lastSeen", System.currentTimeMillis());

        databaseReference.child("users").child(currentUserKey)
                .updateChildren(status);
    }

    /**
     * Returns the attached listener, or null when not signed in, so the caller can hand it to
     * removeUserStatusListener with the same email. A missing online flag reads as false and a
     * missing lastSeen as 0.
     */
    public ValueEventListener listenToUserStatus(String userEmail, OnlineStatusListener listener) {
        if (!isAuthenticated()) return null;

        String userKey = normalizeEmail(userEmail);
        return databaseReference.child("users").child(userKey)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        Boolean isOnline = snapshot.child("online").getValue(Boolean.class);
                        Long lastSeen = snapshot.child("lastSeen").getValue(Long.class);
                        listener.onStatusChange(isOnline != null && isOnline,
                                lastSeen != null ? lastSeen : 0);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {}
                });
    }

    /**
     * Needs the same email that was used to attach, because removal works on the users/<key>
     * reference the listener sits on. A null listener is ignored.
     */
    public void removeUserStatusListener(String userEmail, ValueEventListener listener) {
        if (listener != null) {
            databaseReference.child("users").child(normalizeEmail(userEmail)).removeEventListener(listener);
        }
    }

    /**
     * Writes the flag at typing/<receiverKey>/<currentUserKey>, the mirror of the path
     * listenForTypingStatus reads. For example, a typing to b writes typing/b/a, which b reads by
     * listening for sender a.
     */
    public void updateTypingStatus(String receiverEmail, boolean isTyping) {
        if (!isAuthenticated()) return;

        String receiverKey = normalizeEmail(receiverEmail);
        databaseReference.child("typing")
                .child(receiverKey)
                .child(currentUserKey)
                .setValue(isTyping);
    }

    /**
     * A missing value reads as not typing. Returns the listener, or null when not signed in, for
     * removeTypingStatusListener.
     */
    public ValueEventListener listenForTypingStatus(String senderEmail, TypingStatusListener listener) {
        if (!isAuthenticated()) return null;

        String senderKey = normalizeEmail(senderEmail);
        return databaseReference.child("typing")
                .child(currentUserKey)
                .child(senderKey)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        Boolean isTyping = snapshot.getValue(Boolean.class);
                        listener.onTypingStatusChange(isTyping != null && isTyping);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {}
                });
    }

    /**
     * Removes the listener from the same typing/<currentUserKey>/<senderKey> reference it was
     * attached to. Skipped when the listener or the current key is null.
     */
    public void removeTypingStatusListener(String senderEmail, ValueEventListener listener) {
        if (listener != null && currentUserKey != null) {
            databaseReference.child("typing").child(currentUserKey).child(normalizeEmail(senderEmail))
                    .removeEventListener(listener);
        }
    }

    /**
     * Needs both a signed-in user and a prior setCurrentUser call. setValue replaces the whole
     * users/<key> node, so online and lastSeen from updateOnlineStatus are replaced by whatever
     * userData holds.
     */
    public void registerUser(Map<String, Object> userData, MessageCallback callback) {
        if (!isAuthenticated()) {
            Log.e("FirebaseManager", "Cannot register: User not authenticated");
            callback.onFailure("User not authenticated");
            return;
        }

        if (currentUserKey == null || currentUserKey.isEmpty()) {
            Log.e("FirebaseManager", "Cannot register: currentUserKey is null");
            callback.onFailure("User not set");
            return;
        }

        // currentUserKey is already normalized, so this gives the same key that checkUserExists
        // builds from the same email.
        String userKey = currentUserKey.replace(".", "_");
        Log.d("FirebaseManager", "Registering user: " + currentUserKey);
        Log.d("FirebaseManager", "User data: " + userData.toString());
        
        // Save the user data under the user's email key
        databaseReference.child("users").child(userKey)
                .setValue(userData)
                .addOnSuccessListener(aVoid -> {
                    Log.d("FirebaseManager", "User registered successfully: " + currentUserKey);
                    callback.onSuccess();
                })
                .addOnFailureListener(e -> {
                    Log.e("FirebaseManager", "Failed to register user: " + e.getMessage());
                    callback.onFailure(e.getMessage());
                });
    }

    /**
     * Reports false alike for no sign-in, a null or empty email, a read error and a missing node,
     * so false alone doesn't say which case happened. Reads once and does not keep listening.
     */
    public void checkUserExists(String userEmail, UserExistsCallback callback) {
        if (!isAuthenticated()) {
            Log.e("FirebaseManager", "Cannot check user: User not authenticated");
            callback.onResult(false);
            return;
        }

        if (userEmail == null || userEmail.isEmpty()) {
            Log.e("FirebaseManager", "Email is null or empty");
            callback.onResult(false);
            return;
        }

        // Convert email to database key format (trimmed, lowercased, . replaced with _), as registered
        String userKey = normalizeEmail(userEmail);
        Log.d("FirebaseManager", "Checking user exists: " + userEmail + " (converted to: " + userKey + ")");

        // Check if user exists in Firebase Database
        databaseReference.child("users").child(userKey)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        boolean exists = snapshot.exists();
                        Log.d("FirebaseManager", "✅ User exists result: " + exists + " for " + userKey);
                        callback.onResult(exists);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        Log.e("FirebaseManager", "❌ Error checking user: " + error.getMessage());
                        callback.onResult(false);
                    }
                });
    }

    /**
     * Stores the request at friend_requests/<receiverKey>/<requestId>, where the receiver's
     * listenForFriendRequests sees it, and the same requestId overwrites. receiverEmail is stored
     * as given, and the sender's email comes from the raw email kept by setCurrentUser.
     */
    public void sendFriendRequest(String receiverEmail, String requestId, String senderName, String senderPhoto, MessageCallback callback) {
        if (!isAuthenticated()) {
            callback.onFailure("User not authenticated");
            return;
        }

        String receiverKey = normalizeEmail(receiverEmail);
        Map<String, Object> request = new HashMap<>();
        request.put("requestId", requestId);
        // Store original raw email, falling back to the key with _ turned back into .
        String senderRawEmail = currentUserRawEmail != null ? currentUserRawEmail : currentUserKey.replace("_", ".");
        request.put("senderEmail", senderRawEmail);
        request.put("senderName", senderName);
        request.put("senderPhoto", senderPhoto);
        request.put("receiverEmail", receiverEmail);
        request.put("status", "pending");
        request.put("timestamp", System.currentTimeMillis());

        databaseReference.child("friend_requests")
                .child(receiverKey)
                .child(requestId)
                .setValue(request)
                .addOnSuccessListener(aVoid -> callback.onSuccess())
                .addOnFailureListener(e -> callback.onFailure(e.getMessage()));
    }

    /**
     * Each change to the inbox re-delivers every request still marked pending, so a caller may see
     * the same request several times until updateFriendRequestStatus deletes it. Returns the
     * listener, or null when not signed in, for removeFriendRequestsListener.
     */
    public ValueEventListener listenForFriendRequests(FriendRequestListener listener) {
        if (!isAuthenticated()) return null;

        ValueEventListener eventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot requestSnapshot : snapshot.getChildren()) {
                    Map<String, Object> request = (Map<String, Object>) requestSnapshot.getValue();
                    if (request != null && "pending".equals(request.get("status"))) {
                        listener.onFriendRequestReceived(request);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        };

        databaseReference.child("friend_requests")
                .child(currentUserKey)
                .addValueEventListener(eventListener);

        return eventListener;
    }

    /**
     * Detaches from friend_requests/<currentUserKey>. Ignored when the listener or the current key
     * is null.
     */
    public void removeFriendRequestsListener(ValueEventListener listener) {
        if (listener != null && currentUserKey != null) {
            databaseReference.child("friend_requests").child(currentUserKey).removeEventListener(listener);
        }
    }

    /**
     * receiverEmail names the inbox the request sits in. The status write goes first; once it
     * succeeds, the whole request is deleted without waiting and onSuccess fires at once.
     * listenForFriendRequests never passes the new status on, because it forwards pending requests
     * only.
     */
    public void updateFriendRequestStatus(String receiverEmail, String requestId, String status, MessageCallback callback) {
        if (!isAuthenticated()) {
            callback.onFailure("User not authenticated");
            return;
        }

        String receiverKey = normalizeEmail(receiverEmail);
        databaseReference.child("friend_requests")
                .child(receiverKey)
                .child(requestId)
                .child("status")
                .setValue(status)
                .addOnSuccessListener(aVoid -> {
                    // Remove the request after status update
                    databaseReference.child("friend_requests")
                            .child(receiverKey)
                            .child(requestId)
                            .removeValue();
                    callback.onSuccess();
                })
                .addOnFailureListener(e -> callback.onFailure(e.getMessage()));
    }

    /**
     * Writes one entry at contacts/<currentUserKey>/<contactKey>. Adding the same email again
     * replaces the entry with the new name, photo and timestamp. The email field keeps the raw
     * form; only the key is normalized.
     */
    public void addToContacts(String contactEmail, String contactName, String contactPhoto, MessageCallback callback) {
        if (!isAuthenticated()) {
            callback.onFailure("User not authenticated");
            return;
        }

        String contactKey = normalizeEmail(contactEmail);
        if (currentUserKey == null || currentUserKey.isEmpty()) {
            callback.onFailure("Current user email not set");
            return;
        }

        Map<String, Object> contact = new HashMap<>();
        contact.put("email", contactEmail);
        contact.put("name", contactName);
        contact.put("photoUrl", contactPhoto);
        contact.put("timestamp", System.currentTimeMillis());

        // Save to the current user's contact list only
        databaseReference.child("contacts")
                .child(currentUserKey)
                .child(contactKey)
                .setValue(contact)
                .addOnSuccessListener(aVoid -> callback.onSuccess())
                .addOnFailureListener(e -> callback.onFailure(e.getMessage()));
    }

    /**
     * Requires setCurrentUser to have run. onChildAdded fires once for each existing contact when
     * attached and then for each new one. Changes are routed to onContactAdded as well, and
     * removals are ignored.
     */
    public void listenForContactUpdates(ContactListener listener) {
        if (!isAuthenticated()) return;
        // Gives currentUserKey unchanged, since normalizeEmail already removed the dots, so this
        // is the node addToContacts writes to.
        String myKey = currentUserKey.replace(".", "_");

        databaseReference.child("contacts").child(myKey).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                Map<String, Object> contact = (Map<String, Object>) snapshot.getValue();
                if (contact != null) {
                    Log.d("FirebaseManager", "Contact added: " + contact.get("email"));
                    listener.onContactAdded(contact);
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                 Map<String, Object> contact = (Map<String, Object>) snapshot.getValue();
                if (contact != null) {
                    Log.d("FirebaseManager", "Contact changed: " + contact.get("email"));
                    listener.onContactAdded(contact); // Updates should also be handled
                }
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {}

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {}

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e("FirebaseManager", "Failed to listen for contacts: " + error.getMessage());
            }
        });
    }

    /**
     * Writes only the friend into contacts/<myKey>/<friendKey>; the reverse entry is left to the
     * friend's device, which picks up the signal in listenForContactSignals. Both keys come from
     * the email arguments, not from currentUserKey.
     */
    public void addMutualContacts(String myEmail, String myName, String myPhoto, 
                                  String friendEmail, String friendName, String friendPhoto, 
                                  MessageCallback callback) {
        if (!isAuthenticated()) {
            callback.onFailure("User not authenticated");
            return;
        }

        String myKey = normalizeEmail(myEmail);
        String friendKey = normalizeEmail(friendEmail);

        Map<String, Object> myContact = new HashMap<>();
        myContact.put("email", myEmail);
        myContact.put("name", myName);
        myContact.put("photoUrl", myPhoto);
        myContact.put("timestamp", System.currentTimeMillis());

        Map<String, Object> friendContact = new HashMap<>();
        friendContact.put("email", friendEmail);
        friendContact.put("name", friendName);
        friendContact.put("photoUrl", friendPhoto);
        friendContact.put("timestamp", System.currentTimeMillis());

        // Add friend to my list directly. Friend adds me to their list when they receive the signal.
        databaseReference.child("contacts").child(myKey).child(friendKey).setValue(friendContact)
            .addOnCompleteListener(task -> {
                // The signal goes to signals/<friendKey>/contact_accepted/<myKey>, so repeated
                // accepts from the same user overwrite a single signal rather than piling up.
                if (task.isSuccessful()) {
                    // Send a "contact_accepted" signal to the friend
                    Map<String, Object> signal = new HashMap<>();
                    signal.put("fromEmail", myEmail);
                    signal.put("fromName", myName);
                    signal.put("fromPhoto", myPhoto);
                    signal.put("type", "contact_accepted");
                    signal.put("timestamp", System.currentTimeMillis());
                    
                    databaseReference.child("signals").child(friendKey).child("contact_accepted").child(myKey).setValue(signal)
                        .addOnCompleteListener(t -> callback.onSuccess()); // Even if signal fails, contact was added to me
                } else {
                    // Reaching this branch means my own contact entry was not written, and no
                    // signal is sent.
                    callback.onFailure("Failed to add contact: " + task.getException().getMessage());
                }
            });
    }

    /**
     * Handles signals left by addMutualContacts on the other device. onChildAdded also fires for
     * signals already waiting when this attaches, so signals sent while the app was closed still
     * get processed. A signal is deleted only after addToContacts succeeds; a failed one stays and
     * is tried again the next time this listener attaches.
     */
    public void listenForContactSignals(ContactListener listener) {
        if (!isAuthenticated() || currentUserKey == null) return;

        databaseReference.child("signals").child(currentUserKey).child("contact_accepted")
            .addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                    Map<String, Object> signal = (Map<String, Object>) snapshot.getValue();
                    if (signal != null) {
                        String fromEmail = (String) signal.get("fromEmail");
                        String fromName = (String) signal.get("fromName");
                        String fromPhoto = (String) signal.get("fromPhoto");

                        // Writes the sender into this user's contacts with the signal's name and
                        // photo. The listener then gets the same three fields, without the
                        // timestamp.
                        addToContacts(fromEmail, fromName, fromPhoto, new MessageCallback() {
                            @Override
                            public void onSuccess() {
                                snapshot.getRef().removeValue(); // Cleanup signal
                                Map<String, Object> contactMap = new HashMap<>();
                                contactMap.put("email", fromEmail);
                                contactMap.put("name", fromName);
                                contactMap.put("photoUrl", fromPhoto);
                                listener.onContactAdded(contactMap);
                            }
                            @Override
                            public void onFailure(String error) {}
                        });
                    }
                }
                @Override public void onChildChanged(@NonNull DataSnapshot s, @Nullable String p) {}
                @Override public void onChildRemoved(@NonNull DataSnapshot s) {}
                @Override public void onChildMoved(@NonNull DataSnapshot s, @Nullable String p) {}
                @Override public void onCancelled(@NonNull DatabaseError e) {}
            });
    }

    /**
     * Serves both listenForContactUpdates, for added and changed entries, and
     * listenForContactSignals, for contacts created from signals.
     */
    public interface ContactListener {
        void onContactAdded(Map<String, Object> contactData);
    }

    public void registerAndMigrateUser(Map<String, Object> userData, MessageCallback callback) {
        // Delegates to the standard registration
        registerUser(userData, callback);
    }

    public void migrateExistingUsers(MessageCallback callback) {
        // No-op; always reports success
        callback.onSuccess();
    }

    /**
     * Resolves in up to three steps. Without a signed-in user it fails at once. A true value at
     * .info/connected counts as success. Anything else falls through to testAlternativeConnection,
     * which checks connectivity with a real write and read.
     */
    public void testConnection(ConnectionTestCallback callback) {
        Log.d("FirebaseManager", "Starting connection test...");
        Log.d("FirebaseManager", "Database Reference: " + databaseReference.toString());
        Log.d("FirebaseManager", "User authenticated: " + isAuthenticated());
        
        // Test if user is authenticated first
        if (!isAuthenticated()) {
            callback.onConnectionStatus(false, "❌ User not authenticated. Please login first.");
            return;
        }
        
        // Try using .info/connected reference explicitly
        DatabaseReference connectedRef = databaseReference.child(".info/connected");
        
        connectedRef.addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Boolean connected = snapshot.getValue(Boolean.class);
                Log.d("FirebaseManager", "Connection snapshot value: " + connected);
                Log.d("FirebaseManager", "Snapshot exists: " + snapshot.exists());
                
                if (connected != null && connected) {
                    callback.onConnectionStatus(true, "✅ Firebase connected successfully!");
                } else {
                    // Try alternative: attempt a simple write/read test
                    testAlternativeConnection(callback);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e("FirebaseManager", "Connection test cancelled: " + error.getMessage());
                Log.e("FirebaseManager", "Error code: " + error.getCode());
                Log.e("FirebaseManager", "Error details: " + error.getDetails());
                callback.onConnectionStatus(false, "❌ Connection error: " + error.getMessage());
            }
        });
    }
    
    /**
     * Picks the test node under users/, preferring currentUserKey and otherwise the normalized
     * Auth email, so the write lands under the signed-in user's own node.
     */
    private void testAlternativeConnection(ConnectionTestCallback callback) {
        Log.d("FirebaseManager", "Trying alternative connection test...");
        if (!isAuthenticated()) {
            callback.onConnectionStatus(false, "❌ Firebase disconnected: User not authenticated for test path");
            return;
        }
        String testUserId;
        if (currentUserKey != null && !currentUserKey.isEmpty()) {
            testUserId = currentUserKey; // Use normalized email key
        } else if (mAuth.getCurrentUser() != null && mAuth.getCurrentUser().getEmail() != null) {
            testUserId = normalizeEmail(mAuth.getCurrentUser().getEmail());
        } else {
            callback.onConnectionStatus(false, "❌ Firebase disconnected: Could not determine test user node");
            return;
        }
        // The millisecond suffix gives each run its own child, such as
        // users/<key>/connection_test_<millis>.
        final String testPath = "users/" + testUserId + "/connection_test_" + System.currentTimeMillis();
        DatabaseReference testRef = databaseReference.child(testPath);
        
        // Try to write and read a test value
        testRef.setValue("test")
            .addOnSuccessListener(aVoid -> {
                testRef.addListenerForSingleValueEvent(new ValueEventListener() {

                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Success needs both the write and a read that returns exactly "test", and
                        // only this branch deletes the test node.
                        if (snapshot.exists() && "test".equals(snapshot.getValue(String.class))) {
                            testRef.removeValue(); // Clean up
                            Log.d("FirebaseManager", "Alternative test successful, actual database connectivity verified");
                            callback.onConnectionStatus(true, "✅ Firebase connected (verified via actual database operation)");
                        } else {
                            Log.e("FirebaseManager", "Alternative test failed: Could not read test value");
                            callback.onConnectionStatus(false, "❌ Firebase disconnected: Could not read test value");
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        Log.e("FirebaseManager", "Alternative test failed: " + error.getMessage());
                        callback.onConnectionStatus(false, "❌ Firebase disconnected: " + error.getMessage());
                    }
                });
            })
            .addOnFailureListener(e -> {
                Log.e("FirebaseManager", "Alternative test failed: Could not write test value", e);
                callback.onConnectionStatus(false, "❌ Firebase disconnected: Could not write test value - " + e.getMessage());
            });
    }

    public interface FriendRequestListener {
        void onFriendRequestReceived(Map<String, Object> requestData);
    }

    public interface UserExistsCallback {
        void onResult(boolean exists);
    }

    public interface TypingStatusListener {
        void onTypingStatusChange(boolean isTyping);
    }

    public interface StatusUpdateListener {
        void onStatusUpdate(String messageId, int status);
    }

    public interface OnlineStatusListener {
        void onStatusChange(boolean isOnline, long lastSeen);
    }

    /**
     * onError receives either the not-signed-in text or the cancellation message from the inbox
     * listener.
     */
    public interface MessageListener {
        void onMessageReceived(Map<String, Object> message);
        void onError(String error);
    }

    /**
     * Shared by the one-shot writes; onFailure receives an exception message or a fixed text from
     * a precondition check.
     */
    public interface MessageCallback {
        void onSuccess();
        void onFailure(String error);
    }

    public interface ConnectionTestCallback {
        void onConnectionStatus(boolean connected, String message);
    }

    /**
     * Marks the target with true at blocks/<currentUserKey>/<blockedKey>. unblockUser deletes that
     * same node, and isUserBlocked tests whether it exists.
     */
    public void blockUser(String emailToBlock, MessageCallback callback) {
        if (!isAuthenticated()) {
            callback.onFailure("User not authenticated");
            return;
        }
        String blockedKey = normalizeEmail(emailToBlock);
        databaseReference.child("blocks")
                .child(currentUserKey)
                .child(blockedKey)
                .setValue(true)
                .addOnSuccessListener(aVoid -> callback.onSuccess())
                .addOnFailureListener(e -> callback.onFailure(e.getMessage()));
    }

    public void unblockUser(String emailToUnblock, MessageCallback callback) {
        if (!isAuthenticated()) {
            callback.onFailure("User not authenticated");
            return;
        }
        String blockedKey = normalizeEmail(emailToUnblock);
        databaseReference.child("blocks")
                .child(currentUserKey)
                .child(blockedKey)
                .removeValue()
                .addOnSuccessListener(aVoid -> callback.onSuccess())
                .addOnFailureListener(e -> callback.onFailure(e.getMessage()));
    }

    /**
     * Runs without a sign-in check and builds the path from myEmail rather than currentUserKey. It
     * checks one direction only, whether myEmail has blocked targetEmail. A read error counts as
     * not blocked.
     */
    public void isUserBlocked(String myEmail, String targetEmail, UserExistsCallback callback) {
        String myKey = normalizeEmail(myEmail);
        String targetKey = normalizeEmail(targetEmail);

        databaseReference.child("blocks")
                .child(myKey)
                .child(targetKey)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        callback.onResult(snapshot.exists());
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        callback.onResult(false);
                    }
                });
    }
}
