/*
 * Debug screen that runs FirebaseManager's connection test when its button is pressed and shows
 * the message the test returns.
 */
package com.calvofen.app.activities;

import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calvofen.app.R;
import com.calvofen.app.utils.FirebaseManager;

// ========== Test Activity for the Firebase connection ===========
public class FirebaseTestActivity extends AppCompatActivity {
    private static final String TAG = "FirebaseTestActivity";
    private FirebaseManager firebaseManager;
    private TextView statusText;
    private Button testButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firebase_test);

        firebaseManager = FirebaseManager.getInstance();
        statusText = findViewById(R.id.statusText);
        testButton = findViewById(R.id.testButton);

        testButton.setOnClickListener(v -> testFirebaseConnection());
    }

    /**
     * The placeholder text is replaced by the test result. The update is posted with runOnUiThread
     * because the TextView must be changed on the main thread.
     */
    private void testFirebaseConnection() {
        statusText.setText("Testing Firebase connection...");
        Log.d(TAG, "Starting Firebase connection test");

        firebaseManager.testConnection((isConnected, message) -> {
            runOnUiThread(() -> {
                statusText.setText(message);
                Log.d(TAG, "Connection test result: " + message);
            });
        });
    }
}
