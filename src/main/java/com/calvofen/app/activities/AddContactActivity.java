/*
 * Lets the user look up another user by email and then either send them a friend request or share
 * an invite. onCreate points the FirebaseManager at the stored user email and creates a
 * single-thread executor for local writes. checkUser validates the input, stores it in fields and
 * asks Firebase whether the user exists. The asynchronous answer reveals exactly one of the two
 * hidden buttons. sendFriendRequest writes a pending local row, sends the request to Firebase, and
 * either finishes the screen or deletes that row again.
 */
package com.calvofen.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calvofen.app.NotexApplication;
import com.calvofen.app.R;
import com.calvofen.app.database.AppDatabase;
import com.calvofen.app.models.FriendRequest;
import com.calvofen.app.utils.FirebaseManager;
import com.calvofen.app.utils.PreferenceManager;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AddContactActivity extends AppCompatActivity {

    private EditText etGmail, etName;
    private Button btnCheckUser, btnSendRequest, btnInvite;
    private ProgressBar progressBar;
    
    private FirebaseManager firebaseManager;
    private PreferenceManager preferenceManager;
    private AppDatabase database;
    /**
     * Single-thread executor whose only task here is the local insert in sendFriendRequest; it is
     * shut down in onDestroy.
     */
    private ExecutorService executorService;
    
    private String enteredEmail;
    private String enteredName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact);

        firebaseManager = FirebaseManager.getInstance();
        preferenceManager = new PreferenceManager(this);
        database = AppDatabase.getInstance(this);
        executorService = Executors.newSingleThreadExecutor();
        
        // Ensure FirebaseManager has correct user reference
        firebaseManager.setCurrentUser(preferenceManager.getUserEmail());
        
        // TEST FIREBASE CONNECTION
        if(firebaseManager.isAuthenticated()) {
            // The connection test only reports through a log line and a toast; it changes no state
            // and does not gate the lookup.
            testFirebaseConnection();
        }

        initViews();
        setupListeners();
    }
    
    private void testFirebaseConnection() {
        Log.d("AddContactActivity", "Testing Firebase connection...");
        
        firebaseManager.testConnection((success, message) -> {
            // The callback may arrive off the main thread, and a Toast must be shown from the UI
            // thread.
            runOnUiThread(() -> {
                String logMessage = "Firebase Connection: " + 
                    (success ? "CONNECTED" : "DISCONNECTED") + " - " + message;
                Log.d("AddContactActivity", logMessage);
                
                Toast.makeText(AddContactActivity.this, logMessage, Toast.LENGTH_SHORT).show();
            });
        });
    }

    private void initViews() {
        etGmail = findViewById(R.id.etGmail);
        etName = findViewById(R.id.etName);
        btnCheckUser = findViewById(R.id.btnCheckUser);
        btnSendRequest = findViewById(R.id.btnSendRequest);
        btnInvite = findViewById(R.id.btnInvite);
        progressBar = findViewById(R.id.progressBar);
        
        // Both action buttons start hidden and only a lookup result shows one, so
        // sendFriendRequest can never run before enteredEmail has been set.
        btnSendRequest.setVisibility(View.GONE);
        btnInvite.setVisibility(View.GONE);
    }

    private void setupListeners() {
        btnCheckUser.setOnClickListener(v -> checkUser());
        btnSendRequest.setOnClickListener(v -> sendFriendRequest());
        btnInvite.setOnClickListener(v -> sendInvite());
        
        findViewById(R.id.ivBack).setOnClickListener(v -> finish());
    }

    /**
     * The email and name are stored in fields here, and sendFriendRequest reads enteredEmail from
     * them. If the field is edited after a check, sendFriendRequest checks the new address first.
     */
    private void checkUser() {
        // Normalising before validation means the self-check and the later comparison in
        // sendFriendRequest both see the same trimmed, lowercase form.
        enteredEmail = etGmail.getText().toString().trim().toLowerCase();
        enteredName = etName.getText().toString().trim();

        // Validate inputs
        if (enteredEmail.isEmpty()) {
            Toast.makeText(this, "Please enter Gmail ID", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Any syntactically valid address passes here, not only Gmail ones.
        if (!Patterns.EMAIL_ADDRESS.matcher(enteredEmail).matches()) {
            Toast.makeText(this, "Please enter a valid email address", Toast.LENGTH_SHORT).show();
            return;
        }
        
        if (enteredName.isEmpty()) {
            Toast.makeText(this, "Please enter Name", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Cannot add yourself
        if (enteredEmail.equals(preferenceManager.getUserEmail())) {
            Toast.makeText(this, "You cannot add yourself!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Show loading
        progressBar.setVisibility(View.VISIBLE);
        // Disabling the button keeps a second lookup from starting while one is pending; the
        // callback re-enables it in both outcomes.
        btnCheckUser.setEnabled(false);
        
        Log.d("AddContactActivity", "Checking user: " + enteredEmail);
        
        // Check if user exists
        firebaseManager.checkUserExists(enteredEmail, userExists -> {
            runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);
                btnCheckUser.setEnabled(true);
                
                Log.d("AddContactActivity", "User exists: " + userExists);
                
                // A found user shows the send button and hides the invite button;
                // checkAndMigrateUser does the reverse, so checking a new address always leaves
                // the right button visible.
                if (userExists) {
                    // User found
                    btnSendRequest.setVisibility(View.VISIBLE);
                    btnInvite.setVisibility(View.GONE);
                    Toast.makeText(AddContactActivity.this, "✅ User found! You can send request", 
                        Toast.LENGTH_LONG).show();
                } else {
                    // User not found: offer an invite instead
                    checkAndMigrateUser(enteredEmail);
                }
            });
        });
    }

    private void sendFriendRequest() {
        if (!enteredEmail.equals(etGmail.getText().toString().trim().toLowerCase())) {
            checkUser();
            return;
        }
        // A new UUID on every tap; the local row of a failed send is deleted again, so a retry
        // leaves one row.
        String requestId = UUID.randomUUID().toString();
        // Sender name and photo come from preferences and go both into the local row and into the
        // Firebase call, so the two copies match.
        String userName = preferenceManager.getUserName();
        String userPhoto = preferenceManager.getUserPhoto();
        
        progressBar.setVisibility(View.VISIBLE);
        // The button is re-enabled only on failure; success finishes the screen.
        btnSendRequest.setEnabled(false);
        
        // Create local pending request
        FriendRequest request = new FriendRequest();
        request.setRequestId(requestId);
        request.setSenderEmail(preferenceManager.getUserEmail());
        request.setSenderName(userName);
        request.setSenderPhoto(userPhoto);
        request.setReceiverEmail(enteredEmail);
        // Status "pending" with sentByMe true marks the row as an outgoing request awaiting an
        // answer.
        request.setStatus("pending");
        request.setTimestamp(System.currentTimeMillis());
        request.setSentByMe(true);
        
        // The local pending row is queued before the Firebase call and deleted if the send fails
        // (on Room's executor, which outlives this screen). The single-thread executor keeps Room writes off the main thread and
        // in order. shutdown in onDestroy still lets a queued insert finish.
        executorService.execute(() -> {
            database.friendRequestDao().insert(request);
        });
        
        // Send to Firebase
        firebaseManager.sendFriendRequest(enteredEmail, requestId, userName, userPhoto, 
            new FirebaseManager.MessageCallback() {
                @Override
                public void onSuccess() {
                    runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(AddContactActivity.this, 
                            "Friend request sent!", Toast.LENGTH_SHORT).show();
                        // Closing the screen on success leaves the send button disabled, so the
                        // same request cannot be sent twice from here.
                        finish();
                    });
                }
                
                @Override
                public void onFailure(String error) {
                    database.getQueryExecutor().execute(() -> database.friendRequestDao().deleteRequest(requestId));
                    runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        btnSendRequest.setEnabled(true);
                        Toast.makeText(AddContactActivity.this, 
                            "Failed: " + error, Toast.LENGTH_SHORT).show();
                    });
                }
            });
    }

    /**
     * Shares a plain-text invite through a chooser, so the user picks the app that sends it.
     */
    private void sendInvite() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Join Notex");
        intent.putExtra(Intent.EXTRA_TEXT, 
            "Hey! Join me on Notex - A secure secret chat app.\n\n" +
            "Download from Play Store: https://play.google.com/store/apps/notex\n\n" +
            "Let's chat securely!");
        
        // Mark that we're launching external intent
        NotexApplication.setLaunchingExternalIntent(true);
        
        // The external-intent flag is set before the chooser starts, so it is already in place
        // when this activity goes to the background.
        startActivity(Intent.createChooser(intent, "Invite via"));
    }

    /**
     * Called from checkUser's callback, which already runs on the UI thread, so runOnUiThread here
     * runs the block at once.
     */
    private void checkAndMigrateUser(String email) {
        // Migration is not supported; only offer an invite
        runOnUiThread(() -> {
            btnSendRequest.setVisibility(View.GONE);
            btnInvite.setVisibility(View.VISIBLE);
            Toast.makeText(AddContactActivity.this, 
                "❌ User not on Notex. Invite them! (Migration unsupported)", Toast.LENGTH_LONG).show();
        });
    }
    
    private void checkAndMigrateFromOldSystem(String email, String userId) {
        // Legacy migration is not supported; only offer an invite
        runOnUiThread(() -> {
            btnSendRequest.setVisibility(View.GONE);
            btnInvite.setVisibility(View.VISIBLE);
            Toast.makeText(AddContactActivity.this, 
                "❌ User not on Notex. Invite them! (Legacy migration unsupported)", Toast.LENGTH_LONG).show();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        executorService.shutdown();
    }
}
