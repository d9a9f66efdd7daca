/*
 * Lets the user choose the secret password during setup. onCreate points FirebaseManager at the
 * stored email when one exists. Pressing the button trims and validates the input (non-empty, at
 * least 4 characters, matching the confirmation), saves it and marks the password as set. It then
 * sends a profile map to FirebaseManager.registerAndMigrateUser and moves on to NotesActivity. The
 * registration callback only logs, so navigation does not depend on whether registration succeeds.
 * Back is ignored on this screen.
 */
package com.calvofen.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.calvofen.app.R;
import com.calvofen.app.utils.FirebaseManager;
import com.calvofen.app.utils.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

public class PasswordSetupActivity extends AppCompatActivity {

    private TextInputEditText etPassword, etConfirmPassword;
    private Button btnSetPassword;
    private PreferenceManager preferenceManager;
    private FirebaseManager firebaseManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A failure anywhere in this block is logged and shown as a toast instead of crashing, and
        // the steps after the failing line are skipped.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_password_setup);

            // Initialize PreferenceManager
            preferenceManager = new PreferenceManager(this);
            firebaseManager = FirebaseManager.getInstance();

            // Set the current Firebase user if an email is available
            String userEmail = preferenceManager.getUserEmail();
            // setCurrentUser is called only with a non-empty email; without one, FirebaseManager
            // is left as getInstance returned it.
            if (userEmail != null && !userEmail.isEmpty()) {
                firebaseManager.setCurrentUser(userEmail);
            }

            etPassword = findViewById(R.id.etPassword);
            etConfirmPassword = findViewById(R.id.etConfirmPassword);
            btnSetPassword = findViewById(R.id.btnSetPassword);

            btnSetPassword.setOnClickListener(v -> setupPassword());
        } catch (Exception e) {
            Log.e("PasswordSetupActivity", "Error in onCreate", e);
            Toast.makeText(this, "App error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void setupPassword() {
        try {
            // Both fields are trimmed before comparing, so "abcd " and "abcd" count as the same
            // password.
            String password = etPassword.getText().toString().trim();
            String confirmPassword = etConfirmPassword.getText().toString().trim();

            // Checks run in this order and stop at the first failure; for example "abc" typed
            // twice fails the length check even though both fields match.
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(this, "Please enter a password", Toast.LENGTH_SHORT).show();
                return;
            }

            if (password.length() < 4) {
                Toast.makeText(this, "Password must be at least 4 characters", Toast.LENGTH_SHORT).show();
                return;
            }

            if (!password.equals(confirmPassword)) {
                Toast.makeText(this, "Passwords don't match", Toast.LENGTH_SHORT).show();
                return;
            }

            // Save password
            preferenceManager.setSecretPassword(password);
            // The password and flag are saved before registration, so a registration failure
            // leaves them in place.
            preferenceManager.setPasswordSet(true);

            // Register user in Firebase
            registerUserInFirebase();

            Toast.makeText(this, "Password set successfully!", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, NotesActivity.class));
            // finish removes this screen so Back from NotesActivity does not return here.
            finish();
        } catch (Exception e) {
            Log.e("PasswordSetupActivity", "Failed to setup password", e);
            Toast.makeText(this, "Failed to setup password: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing without a stored email; a missing name becomes "User" and a missing photo
     * becomes an empty string, so the map holds no nulls, and registeredAt is the current time in
     * epoch milliseconds.
     */
    private void registerUserInFirebase() {
        try {
            String userEmail = preferenceManager.getUserEmail();
            String userName = preferenceManager.getUserName();
            String userPhoto = preferenceManager.getUserPhoto();

            if (userEmail != null && !userEmail.isEmpty()) {
                // Register the user with their profile data
                Map<String, Object> userData = new HashMap<>();
                userData.put("email", userEmail);
                userData.put("name", userName != null ? userName : "User");
                userData.put("photoUrl", userPhoto != null ? userPhoto : "");
                userData.put("registeredAt", System.currentTimeMillis());

                // Both outcomes are only logged; the user is not told whether registration
                // succeeded.
                firebaseManager.registerAndMigrateUser(userData, new FirebaseManager.MessageCallback() {
                    @Override
                    public void onSuccess() {
                        Log.d("PasswordSetupActivity", "User registered successfully: " + userEmail);
                    }

                    @Override
                    public void onFailure(String error) {
                        Log.e("PasswordSetupActivity", "Failed to register user: " + error);
                    }
                });
            }
        } catch (Exception e) {
            Log.e("PasswordSetupActivity", "Error in registerUserInFirebase", e);
        }
    }

    /**
     * The empty override swallows Back, so this screen can only be left through a successful
     * setupPassword.
     */
    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }
}
