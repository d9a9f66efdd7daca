/*
 * Activity whose onCreate only calls the superclass: it sets no layout and reads no intent data.
 */
package com.calvofen.app.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class WebRTCIncomingCallActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
