/*
 * Shows the locally stored call logs, lets the user delete them all after confirming, and opens a
 * chat with the contact of a tapped entry. The observed call-log list controls the visibility of
 * the list, the empty-state view and the Clear All action. Deletion runs on a single-thread
 * executor that is shut down with the activity.
 */
package com.calvofen.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvofen.app.R;
import com.calvofen.app.adapters.CallHistoryAdapter;
import com.calvofen.app.database.AppDatabase;
import com.calvofen.app.models.CallLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CallHistoryActivity extends AppCompatActivity {

    private RecyclerView recyclerCallHistory;
    private View layoutEmptyState;
    private TextView tvClearAll;
    private CallHistoryAdapter callHistoryAdapter;
    private AppDatabase database;
    private ExecutorService executorService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_history);

        database = AppDatabase.getInstance(this);
        executorService = Executors.newSingleThreadExecutor();

        initViews();
        setupRecyclerView();
        loadCallHistory();
    }

    private void initViews() {
        recyclerCallHistory = findViewById(R.id.recyclerCallHistory);
        layoutEmptyState = findViewById(R.id.layoutEmptyState);
        tvClearAll = findViewById(R.id.tvClearAll);
        
        findViewById(R.id.ivBack).setOnClickListener(v -> finish());
        tvClearAll.setOnClickListener(v -> showClearHistoryDialog());
    }

    private void setupRecyclerView() {
        // Row taps are routed to onCallClick with the tapped CallLog.
        callHistoryAdapter = new CallHistoryAdapter(this::onCallClick);
        recyclerCallHistory.setLayoutManager(new LinearLayoutManager(this));
        recyclerCallHistory.setAdapter(callHistoryAdapter);
    }

    private void loadCallHistory() {
        database.callLogDao().getAllCallLogs().observe(this, callLogs -> {
            // For a null or empty list the adapter is not updated; hiding the RecyclerView is
            // enough to hide any earlier rows.
            if (callLogs == null || callLogs.isEmpty()) {
                recyclerCallHistory.setVisibility(View.GONE);
                layoutEmptyState.setVisibility(View.VISIBLE);
                // Clear All is hidden whenever there is nothing to clear and shown again as soon
                // as logs exist.
                tvClearAll.setVisibility(View.GONE);
            } else {
                callHistoryAdapter.setCallLogs(callLogs);
                recyclerCallHistory.setVisibility(View.VISIBLE);
                layoutEmptyState.setVisibility(View.GONE);
                tvClearAll.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showClearHistoryDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Clear Call History")
                .setMessage("Delete all call history? This cannot be undone.")
                .setPositiveButton("Clear All", (d, w) -> clearAllHistory())
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void clearAllHistory() {
        // The delete runs on the background executor because Room writes cannot run on the main
        // thread.
        executorService.execute(() -> {
            database.callLogDao().deleteAllCallLogs();
            // The toast is posted back to the UI thread because this code runs on the executor's
            // thread.
            runOnUiThread(() -> Toast.makeText(this, "Call history cleared", Toast.LENGTH_SHORT).show());
        });
    }

    private void onCallClick(CallLog callLog) {
        // Open chat with this contact
        Intent intent = new Intent(this, ChatActivity.class);
        // The contact's email, name and photo are passed under these extra keys, so the chat opens
        // for the contact of this call.
        intent.putExtra("contact_email", callLog.getContactEmail());
        intent.putExtra("contact_name", callLog.getContactName());
        intent.putExtra("contact_photo", callLog.getContactPhoto());
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (executorService != null) {
            // shutdown still lets an already queued delete finish but accepts no new tasks.
            executorService.shutdown();
        }
    }
}
