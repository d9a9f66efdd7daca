package com.calvofen.app.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvofen.app.R;
import com.calvofen.app.adapters.BlockedUsersAdapter;
import com.calvofen.app.database.AppDatabase;
import com.calvofen.app.models.Contact;
import com.calvofen.app.utils.FirebaseManager;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BlockedUsersActivity extends AppCompatActivity {

    private RecyclerView recyclerBlockedUsers;
    private View layoutEmptyState;
    private BlockedUsersAdapter adapter;
    
    private AppDatabase database;
    private FirebaseManager firebaseManager;
    private ExecutorService executorService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_users);
        
        database = AppDatabase.getInstance(this);
        firebaseManager = FirebaseManager.getInstance();
        executorService = Executors.newSingleThreadExecutor();
        
        initViews();
        setupRecyclerView();
        loadBlockedUsers();
    }
    
    private void initViews() {
        recyclerBlockedUsers = findViewById(R.id.recyclerBlockedUsers);
        layoutEmptyState = findViewById(R.id.layoutEmptyState);
        
        findViewById(R.id.ivBack).setOnClickListener(v -> finish());
    }
    
    private void setupRecyclerView() {
        // Tapping a row hands its Contact to showUnblockDialog; the adapter holds no other
        // callback.
        adapter = new BlockedUsersAdapter(this::showUnblockDialog);
        recyclerBlockedUsers.setLayoutManager(new LinearLayoutManager(this));
        recyclerBlockedUsers.setAdapter(adapter);
    }
    
    private void loadBlockedUsers() {
        // Observing with the activity as lifecycle owner re-renders the list on each emission
        // while the screen is active and drops the observer when it is destroyed.
        database.contactDao().getBlockedContacts().observe(this, contacts -> {
            if (contacts == null || contacts.isEmpty()) {
                // An empty list is still pushed to the adapter, so no stale rows remain behind the
                // hidden RecyclerView.
                adapter.setContacts(new ArrayList<>());
                recyclerBlockedUsers.setVisibility(View.GONE);
                layoutEmptyState.setVisibility(View.VISIBLE);
            } else {
                adapter.setContacts(contacts);
                recyclerBlockedUsers.setVisibility(View.VISIBLE);
                layoutEmptyState.setVisibility(View.GONE);
            }
        });
    }
    
    private void showUnblockDialog(Contact contact) {
        // Falls back from display name to name to email, treating null and empty alike. With a
        // display name of "" and a null name, the dialog shows the email.
        String name = contact.getDisplayName();
        if (name == null || name.isEmpty()) {
            name = contact.getName();
        }
        if (name == null || name.isEmpty()) {
            name = contact.getEmail();
        }
        
        new AlertDialog.Builder(this)
            .setTitle("Unblock " + name + "?")
            .setMessage("They will be able to call you and send you messages again.")
            .setPositiveButton("Unblock", (d, w) -> unblockUser(contact))
            .setNegativeButton("Cancel", null)
            .show();
    }
    
    private void unblockUser(Contact contact) {
        Toast.makeText(this, "Unblocking...", Toast.LENGTH_SHORT).show();
        
        // Update Firebase
        firebaseManager.unblockUser(contact.getEmail(), new FirebaseManager.MessageCallback() {
            @Override
            public void onSuccess() {
                // Update local database
                database.getQueryExecutor().execute(() -> {
                    // Room writes cannot run on the main thread; Room's own executor also outlives
                    // this screen, whose executor is shut down when it is destroyed.
                    database.contactDao().updateBlockStatus(contact.getEmail(), false);
                    // The success toast is posted back to the UI thread after the local update has
                    // run on Room's executor.
                    runOnUiThread(() -> {
                        Toast.makeText(BlockedUsersActivity.this, "User unblocked", Toast.LENGTH_SHORT).show();
                    });
                });
            }
            
            @Override
            public void onFailure(String error) {
                // On failure only a toast is shown; the local block flag is left untouched.
                runOnUiThread(() -> {
                    Toast.makeText(BlockedUsersActivity.this, 
                        "Failed: " + error, 
                        Toast.LENGTH_SHORT).show();
                });
            }
        });
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check guards shutdown in case the executor was never assigned.
        if (executorService != null) {
            executorService.shutdown();
        }
    }
}
