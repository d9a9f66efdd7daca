/*
 * Entry screen that signs the user in with a Google account and exchanges it for a Firebase Auth
 * session. A returning user whose preferences say logged in goes straight to navigateToNext;
 * otherwise the Google button launches the sign-in intent, whose result flows through
 * signInLauncher, handleSignInResult and firebaseAuthWithGoogle. On success the account details
 * are stored in PreferenceManager and FirebaseManager is given the email before navigation.
 * navigateToNext starts a WebRTC incoming-call listener and routes to the notes screen or to
 * password setup, depending on whether a password was set.
 */
package com.calvofen.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.calvofen.app.R;
import com.calvofen.app.utils.FirebaseManager;
import com.calvofen.app.utils.PreferenceManager;
import com.calvofen.app.utils.SHA1Checker;
import com.calvofen.app.webrtc.WebRTCCall;
import com.calvofen.app.webrtc.WebRTCManager;

public class LoginActivity extends AppCompatActivity {

    private FirebaseAuth mAuth;
    private GoogleSignInClient mGoogleSignInClient;
    private PreferenceManager preferenceManager;
    private View btnGoogleSignIn;

    // Handles the result of the Google Sign-In intent
    private final ActivityResultLauncher<Intent> signInLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                Log.d("LoginActivity", "Sign-in result code: " + result.getResultCode());
                // RESULT_OK with null data matches neither of the first two branches and ends in
                // the last one, showing "Sign-in failed. Result code: -1".
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
                    handleSignInResult(task);
                } else if (result.getResultCode() == RESULT_CANCELED) {
                    Log.e("LoginActivity", "❌ Google Sign-In was cancelled by user or failed");
                    Log.e("LoginActivity", "Possible causes:");
                    Log.e("LoginActivity", "1. SHA-1 fingerprint mismatch - Check Firebase Console");
                    Log.e("LoginActivity", "2. Release keystore SHA-1 not added to Firebase");
                    Log.e("LoginActivity", "3. google-services.json not updated after adding SHA-1");
                    Toast.makeText(this, "Sign-in cancelled. Check SHA-1 fingerprint in Firebase Console", Toast.LENGTH_LONG).show();
                } else {
                    Log.e("LoginActivity", "❌ Sign-in failed with result code: " + result.getResultCode());
                    Toast.makeText(this, "Sign-in failed. Result code: " + result.getResultCode(), Toast.LENGTH_SHORT).show();
                }
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mAuth = FirebaseAuth.getInstance();
        preferenceManager = new PreferenceManager(this);

        // Restore session if Firebase Auth has a user
        if (mAuth.getCurrentUser() != null) {
            // If we are logged in but UID is missing from prefs, save it now
            if (preferenceManager.getUserUid() == null || preferenceManager.getUserUid().isEmpty()) {
                preferenceManager.setUserUid(mAuth.getCurrentUser().getUid());
                if (mAuth.getCurrentUser().getEmail() != null) {
                    FirebaseManager.getInstance().setCurrentUser(mAuth.getCurrentUser().getEmail());
                }
            }
        }

        // The login flag in preferences, not the Firebase user, decides whether to skip this
        // screen, so a Firebase user with the flag unset still sees the sign-in button.
        if (preferenceManager.isLoggedIn()) {
            navigateToNext();
            return;
        }

        // Get and log app SHA-1 for debugging
        String sha1 = SHA1Checker.getSHA1Fingerprint(this);
        if (sha1 != null) {
            Log.d("LoginActivity", "=== APP SHA-1 FINGERPRINT ===");
            Log.d("LoginActivity", "SHA-1: " + sha1);
            Log.d("LoginActivity", "SHA-1 (lowercase): " + sha1.toLowerCase());
            Log.d("LoginActivity", "Expected SHA-1: b43c7d875964488d1cb8a01680e6e437e650d31a");
            Log.d("LoginActivity", "===============================");
        } else {
            Log.e("LoginActivity", "❌ Could not get SHA-1 fingerprint");
        }

        // Test Firebase connection on startup (only if authenticated)
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            testFirebaseConnection();
        }

        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        btnGoogleSignIn = findViewById(R.id.btnGoogleSignIn);
        btnGoogleSignIn.setOnClickListener(v -> signInWithGoogle());
    }

    private void testFirebaseConnection() {
        Log.d("LoginActivity", "=== FIREBASE CONNECTION TEST START ===");
        Log.d("LoginActivity", "User email: " + preferenceManager.getUserEmail());
        Log.d("LoginActivity", "Firebase Auth current user: " + (FirebaseAuth.getInstance().getCurrentUser() != null ? "present" : "null"));

        // The UI work is wrapped in runOnUiThread so the toast and logs run on the main thread
        // whichever thread the callback uses.
        FirebaseManager.getInstance().testConnection((isConnected, message) -> {
            runOnUiThread(() -> {
                String status = isConnected ? "✅ Server Connected: " + message : "❌ Server Disconnected: " + message;
                Log.d("LoginActivity", "Connection Result: " + status);
                Toast.makeText(this, status, Toast.LENGTH_LONG).show();

                if (!isConnected) {
                    Log.e("LoginActivity", "TROUBLESHOOTING TIPS:");
                    Log.e("LoginActivity", "1. Check internet connection");
                    Log.e("LoginActivity", "2. Verify Firebase project ID in google-services.json");
                    Log.e("LoginActivity", "3. Check Firebase Console > Realtime Database");
                    Log.e("LoginActivity", "4. Verify google-services.json is in app/ folder");
                    Log.e("LoginActivity", "5. Check if user is authenticated: " + (FirebaseAuth.getInstance().getCurrentUser() != null));
                }
            });
        });
    }

    private void signInWithGoogle() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        signInLauncher.launch(signInIntent);
    }

    /**
     * getResult throws ApiException when sign-in failed, and its status code picks the message;
     * e.g. code 10 shows the SHA-1 mismatch text, while an unlisted code such as 8 shows "Login
     * failed: Error code 8".
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            if (account != null) {
                Log.d("LoginActivity", "✅ Google Sign-In successful, email: " + account.getEmail());
                firebaseAuthWithGoogle(account);
            } else {
                Log.e("LoginActivity", "❌ Google Sign-In account is null");
                Toast.makeText(this, "Sign-in failed: Account is null", Toast.LENGTH_SHORT).show();
            }
        } catch (ApiException e) {
            String message;
            int errorCode = e.getStatusCode();
            switch (errorCode) {
                case CommonStatusCodes.NETWORK_ERROR:
                    message = "Network error. Please check your internet.";
                    break;
                case CommonStatusCodes.DEVELOPER_ERROR:
                    message = "Login Error: SHA-1 mismatch. Please add your SHA-1 to Firebase.";
                    break;
                case 12501: // SIGN_IN_CANCELLED
                    message = "Sign-in cancelled.";
                    break;
                default:
                    message = "Login failed: Error code " + e.getStatusCode();
                    break;
            }
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            Log.e("LoginActivity", "Login Failed: " + e.getMessage() + " (Code: " + errorCode + ")");
        }
    }

    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        if (acct == null) return;
        // Only the Google ID token is passed; the access token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        // Preferences and the FirebaseManager email are set before navigateToNext,
                        // which reads the email from preferences to start WebRTC.
                        preferenceManager.setLoggedIn(true);
                        preferenceManager.setUserEmail(acct.getEmail());
                        preferenceManager.setUserName(acct.getDisplayName());
                        if (acct.getPhotoUrl() != null) {
                            preferenceManager.setUserPhoto(acct.getPhotoUrl().toString());
                        }
                        // Save UID for immediate use by FirebaseManager
                        preferenceManager.setUserUid(mAuth.getCurrentUser() != null ? mAuth.getCurrentUser().getUid() : "");
                        
                        // Set user email immediately so FirebaseManager knows who we are
                        FirebaseManager.getInstance().setCurrentUser(acct.getEmail());
                        
                        navigateToNext();
                    } else {
                        Toast.makeText(this, "Authentication failed: " + task.getException().getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void navigateToNext() {
        // Initialize WebRTC with current user
        if (preferenceManager.getUserEmail() != null) {
            WebRTCManager.getInstance(this).setCurrentUser(preferenceManager.getUserEmail());
            
            // Listen for incoming calls globally
            WebRTCManager.getInstance(this).listenForIncomingCalls(new WebRTCManager.IncomingCallListener() {
                @Override
                public void onIncomingCall(WebRTCCall call) {
                    // Open incoming call screen when call is received
                    Intent intent = new Intent(LoginActivity.this, WebRTCIncomingCallActivity.class);
                    intent.putExtra("caller_name", call.getCallerName());
                    intent.putExtra("caller_photo", "");
                    // True only when the call type is exactly "video"; any other type, or null,
                    // gives false.
                    intent.putExtra("is_video_call", "video".equals(call.getCallType()));
                    intent.putExtra("call_id", call.getCallId());
                    // NEW_TASK and CLEAR_TOP are set because a call can arrive after this activity
                    // has already called finish.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                
                @Override
                public void onCallAccepted(WebRTCCall call) {
                }
                
                @Override
                public void onCallRejected(WebRTCCall call) {
                }
                
                @Override
                public void onCallEnded(WebRTCCall call) {
                }
            });
        }
        
        Intent intent;
        // Users without a password go to PasswordSetupActivity first, and finish removes the login
        // screen from the back stack.
        if (preferenceManager.isPasswordSet()) {
            intent = new Intent(this, NotesActivity.class);
        } else {
            intent = new Intent(this, PasswordSetupActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
