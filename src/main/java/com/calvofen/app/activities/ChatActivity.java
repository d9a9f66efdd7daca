/*
 * Runs the one-to-one chat screen between the signed-in user and a contact whose email, name and
 * photo come from intent extras. Messages are kept in the local Room database, with text encrypted
 * under the user's secret password, and shown from a LiveData query; outgoing messages are written
 * to the contact's inbox at chats/contact/me, and incoming ones are read from chats/me/contact,
 * stored locally, then removed from the server. Delivery and read ticks, edits, deletes and call
 * invitations travel as small records under signals/<recipient>, and the receiving side consumes
 * and removes each one. Media is uploaded to Firebase Storage first, and a message carrying its
 * download URL follows. onCreate must derive both user IDs before building references and
 * attaching listeners, and onDestroy detaches them and shuts down the single-thread executor.
 */
package com.calvofen.app.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.calvofen.app.NotexApplication;
import com.calvofen.app.R;
import com.calvofen.app.adapters.ChatMessageAdapter;
import com.calvofen.app.database.AppDatabase;
import com.calvofen.app.models.CallLog;
import com.calvofen.app.models.ChatMessage;
import com.calvofen.app.models.Contact;
import com.calvofen.app.models.Message;
import com.calvofen.app.utils.CompressionUtils;
import com.calvofen.app.utils.EncryptionUtils;
import com.calvofen.app.utils.FirebaseManager;
import com.calvofen.app.utils.JitsiCallManager;
import com.calvofen.app.utils.KeyboardUtils;
import com.calvofen.app.utils.MediaDownloader;
import com.calvofen.app.utils.PreferenceManager;
import com.calvofen.app.utils.UsageManager;
import com.calvofen.app.views.GifSupportEditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Screen state is shared between main-thread UI callbacks, Firebase listeners and one background
 * executor; Room writes made on the executor reach the list only through the LiveData observer set
 * up in loadMessages.
 */
public class ChatActivity extends AppCompatActivity {

    private RecyclerView recyclerMessages;
    private GifSupportEditText etMessage;
    private ImageView ivContactPhoto, ivBack, ivSend, ivAttach, ivMoreOptions, ivVideoCall, ivAudioCall;
    private TextView tvContactName, tvOnlineStatus, tvTypingDots, tvLastSeen, tvReplyToSender, tvReplyToMessage;
    private View tvTypingIndicator;
    private ImageView ivCloseReply;
    
    // Reply UI
    private CardView layoutReplyContainer;
    
    // Block functionality
    private boolean isContactBlocked = false;
    /**
     * True when a node exists at blocks/contact/me, meaning the contact has blocked this user;
     * together with isContactBlocked it gates sending, calls and the input bar.
     */
    private boolean isMeBlocked = false;
    
    private ImageView ivGifNotification;
    
    /**
     * Kept as fields so onDestroy can detach the matching listeners from the same paths they were
     * attached to.
     */
    private DatabaseReference blockRef, callSignalRef;
    private ValueEventListener blockListener, callSignalListener;
    /**
     * Tracks per-contact daily upload usage; photos and videos are checked before upload and
     * recorded only after a successful upload.
     */
    private UsageManager usageManager;
    
    private ActivityResultLauncher<Intent> imagePickerLauncher;
    private ActivityResultLauncher<Intent> videoPickerLauncher;
    private ActivityResultLauncher<Intent> cameraLauncher;
    private ActivityResultLauncher<Intent> documentPickerLauncher;
    /**
     * Set by openCamera before the camera is launched; the camera result callback reads this field
     * rather than the result intent, because the photo is written straight to this URI.
     */
    private Uri cameraPhotoUri;
    
    private PreferenceManager preferenceManager;
    private FirebaseManager firebaseManager;
    private AppDatabase database;
    /**
     * A single-thread executor runs background tasks one at a time in submission order, so a local
     * insert always finishes before any later status update for the same message.
     */
    private ExecutorService executorService;
    
    /**
     * chatRef is the root "chats" node; myChatsRef and contactChatsRef are the two inbox
     * directions, and usersRef holds presence and typing fields per user ID.
     */
    private DatabaseReference chatRef, myChatsRef, contactChatsRef, usersRef;
    private ChildEventListener messageListener, tickListener, actionSignalListener;
    private DatabaseReference tickRef, actionSignalRef;
    private ValueEventListener onlineStatusListener;
    private ValueEventListener typingListener;
    private Handler typingHandler = new Handler();
    private Runnable stopTypingRunnable;
    private BottomSheetDialog optionsDialog;
    
    private ChatMessageAdapter chatMessageAdapter;
    /**
     * Reassigned to the same list passed to the adapter on every LiveData emission, so the
     * mark-as-delivered and mark-as-read helpers can index it with an adapter position.
     */
    private List<ChatMessage> chatMessagesList = new ArrayList<>();
    
    /**
     * Non-null only while the reply bar is showing; sendMessage copies it into the outgoing
     * message and hideReplyUI clears it.
     */
    private ChatMessage replyToMessage = null;
    
    private String contactEmail, contactName, contactPhoto;
    /**
     * User IDs are emails with every '.' replaced by '_', because Firebase Realtime Database keys
     * may not contain dots; secretPassword keys the local text encryption.
     */
    private String currentUserEmail, currentUserId, contactUserId, secretPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // Launchers are registered at the very start of onCreate because the Activity Result API
        // requires registration before the activity reaches the STARTED state.
        usageManager = new UsageManager(this);

        imagePickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                if (result.getData().getClipData() != null) {
                    int count = result.getData().getClipData().getItemCount();
                    // At most five picked images are kept; for example, 8 selected items give 5
                    // preview dialogs, one per image, plus the toast below.
                    int max = Math.min(count, 5);
                    for (int i = 0; i < max; i++) {
                        Uri imageUri = result.getData().getClipData().getItemAt(i).getUri();
                        showMediaPreview(imageUri, "image");
                    }
                    if (count > 5) {
                        Toast.makeText(this, "Only first 5 images selected", Toast.LENGTH_SHORT).show();
                    }
                } else if (result.getData().getData() != null) {
                    showMediaPreview(result.getData().getData(), "image");
                }
            }
        });

        videoPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                Uri videoUri = result.getData().getData();
                if (videoUri != null) showMediaPreview(videoUri, "video");
            }
        });

        cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // The result intent is not used; the photo was already written to cameraPhotoUri, so
            // only the result code and that field are checked.
            if (result.getResultCode() == RESULT_OK && cameraPhotoUri != null) {
                showMediaPreview(cameraPhotoUri, "image");
            }
        });

        documentPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                Uri docUri = result.getData().getData();
                if (docUri != null) {
                    // Documents skip the preview dialog and upload as soon as they are picked.
                    uploadDocument(docUri);
                }
            }
        });

        // Initialize database first
        database = AppDatabase.getInstance(this);
        preferenceManager = new PreferenceManager(this);
        firebaseManager = FirebaseManager.getInstance();
        executorService = Executors.newSingleThreadExecutor();

        // Reads the extras; on a missing contact email it calls finish(), which the next check
        // catches.
        getIntentData();

        // If getIntentData failed and called finish(), we should stop here
        if (isFinishing()) return;

        // Read after the intent check so an invalid launch stops before any preference or Firebase
        // access.
        currentUserEmail = preferenceManager.getUserEmail();
        secretPassword = preferenceManager.getSecretPassword();
        
        // Critical check
        if (currentUserEmail == null) {
            finish();
            return;
        }
        
        currentUserId = currentUserEmail.replace(".", "_");

        if (contactEmail != null) {
            contactUserId = contactEmail.replace(".", "_");
        }

        // Views must exist before listeners touch them, and the IDs must be set before
        // setupFirebaseReferences builds paths from them.
        initializeComponents();
        setupFirebaseReferences();
        // setupFirebaseReferences calls finish() inside runOnUiThread, which runs at once on the
        // main thread, so isFinishing is already true here when authentication or an ID is
        // missing.
        if (isFinishing()) return;
        setupUI();
        setupListeners();
        setupKeyboardGifSupport();
        // Local history is observed before the Firebase listeners attach, so messages they store
        // show up through the same LiveData stream.
        loadMessages();
        setupFirebaseRealtimeChat();
        // Also called from setupFirebaseRealtimeChat; the null check on onlineStatusListener
        // inside it keeps a second listener from attaching.
        setupOnlineStatusListener();
        setupTypingIndicator();
        setupTickListener();
        setupActionSignalListener();
        listenToBlockStatus();
        setupCallSignalListener();
        checkPermissions();
        
        Log.d("ChatActivity", "=== CHAT ACTIVITY DEBUG ===");
        Log.d("ChatActivity", "Current User ID: " + currentUserId);
        Log.d("ChatActivity", "Contact User ID: " + contactUserId);
        Log.d("ChatActivity", "========================");
        
        // Mark user as online
        setUserOnlineStatus(true);
    }
    
    /**
     * Requests camera, microphone and media permissions together when any one of them is missing,
     * using request code 100.
     */
    private void checkPermissions() {
        String[] permissions;
        // Android 13 (API 33) replaced broad storage reads with per-media permissions, so the set
        // changes with the SDK level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO
            };
        } else {
            permissions = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }
        
        // The loop stops at the first permission not granted; a single missing one is enough to
        // ask again for the whole set.
        boolean allGranted = true;
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        
        if (!allGranted) {
            ActivityCompat.requestPermissions(this, permissions, 100);
        }
    }
    
    /**
     * Watches the contact's whole user node and redraws the header whenever the online or lastSeen
     * fields change.
     */
    private void setupOnlineStatusListener() {
        if (usersRef != null && contactUserId != null && onlineStatusListener == null) {
            onlineStatusListener = usersRef.child(contactUserId).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    Boolean isOnline = snapshot.child("online").getValue(Boolean.class);
                    Long lastSeen = snapshot.child("lastSeen").getValue(Long.class);
                    
                    runOnUiThread(() -> {
                        if (tvOnlineStatus != null) {
                            // A missing or false online flag counts as offline; the last-seen line
                            // appears only when a lastSeen value exists.
                            if (isOnline != null && isOnline) {
                                tvOnlineStatus.setText("online");
                                tvOnlineStatus.setTextColor(0xFF25D366);
                                if (tvLastSeen != null) tvLastSeen.setVisibility(View.GONE);
                            } else {
                                tvOnlineStatus.setText("offline");
                                tvOnlineStatus.setTextColor(0xFF999999);
                                
                                if (tvLastSeen != null && lastSeen != null) {
                                    tvLastSeen.setVisibility(View.VISIBLE);
                                    tvLastSeen.setText("Last seen: " + formatLastSeen(lastSeen));
                                }
                            }
                        }
                    });
                }
                
                @Override
                public void onCancelled(@NonNull DatabaseError error) {}
            });
        }
    }

    /**
     * Picks one of three label forms by comparing calendar day, month and year with today and with
     * yesterday.
     */
    private String formatLastSeen(long timestamp) {
        Calendar now = Calendar.getInstance();
        Calendar lastSeenCal = Calendar.getInstance();
        lastSeenCal.setTimeInMillis(timestamp);

        // The time part uses a 12-hour clock with an AM/PM marker in the default locale, for
        // example "09:05 PM".
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        String timeStr = timeFormat.format(new Date(timestamp));

        // Today
        if (now.get(Calendar.DAY_OF_MONTH) == lastSeenCal.get(Calendar.DAY_OF_MONTH) &&
            now.get(Calendar.MONTH) == lastSeenCal.get(Calendar.MONTH) &&
            now.get(Calendar.YEAR) == lastSeenCal.get(Calendar.YEAR)) {
            return "Today at " + timeStr;
        }

        // Yesterday
        now.add(Calendar.DAY_OF_MONTH, -1);
        // add() rolls month and year back as needed, so on the first day of a month "yesterday"
        // matches the previous month's last day.
        if (now.get(Calendar.DAY_OF_MONTH) == lastSeenCal.get(Calendar.DAY_OF_MONTH) &&
            now.get(Calendar.MONTH) == lastSeenCal.get(Calendar.MONTH) &&
            now.get(Calendar.YEAR) == lastSeenCal.get(Calendar.YEAR)) {
            return "Yesterday at " + timeStr;
        }

        // Older
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy 'at' hh:mm a", Locale.getDefault());
        // Anything older than yesterday gets the full short date plus time, in the
        // day/month/two-digit-year order of the pattern.
        return dateFormat.format(new Date(timestamp));
    }
    
    /**
     * Keyboard-inserted content is routed by MIME type: anything containing "gif" is uploaded
     * untouched, and all other images go through the compressed photo path.
     */
    private void setupKeyboardGifSupport() {
        if (etMessage != null) {
            KeyboardUtils.addGifSupport(etMessage, (uri, mimeType) -> {
                // Determine if it's GIF or Image
                if (mimeType.contains("gif")) {
                    uploadGif(uri);
                } else {
                    uploadImage(uri);
                }
            });
        }
    }

    /**
     * Uploads the GIF as is to images/<id>.gif, then sends a "gif" message with its download URL
     * and stores the same message locally. Unlike uploadImage, there is no compression and no
     * usage check.
     */
    private void uploadGif(Uri gifUri) {
        Toast.makeText(this, "Uploading GIF...", Toast.LENGTH_SHORT).show();
        String messageId = UUID.randomUUID().toString();
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference().child("images/" + messageId + ".gif");
        
        UploadTask uploadTask = storageRef.putFile(gifUri);
        uploadTask.addOnProgressListener(snapshot -> {
            // Toasts only when the truncated percentage lands exactly on a multiple of 20; for
            // example, 40.7% truncates to 40 and shows, while 41.2% does not, so some steps may
            // never appear.
            double progress = (100.0 * snapshot.getBytesTransferred()) / snapshot.getTotalByteCount();
            int percent = (int) progress;
            if (percent % 20 == 0) {
                runOnUiThread(() -> Toast.makeText(this, "Uploading GIF: " + percent + "%", Toast.LENGTH_SHORT).show());
            }
        }).addOnSuccessListener(taskSnapshot -> {
            storageRef.getDownloadUrl().addOnSuccessListener(uri -> {
                String downloadUrl = uri.toString();
                // The download URL is only available after the upload succeeds, so the message is
                // built and sent inside this nested callback.
                sendMediaMessage(messageId, downloadUrl, "gif");
                ChatMessage chatMessage = new ChatMessage(messageId, currentUserId, contactUserId, downloadUrl, "gif", System.currentTimeMillis());
                saveMessageToLocalDB(chatMessage);
            });
        }).addOnFailureListener(e -> {
            Toast.makeText(this, "GIF Upload failed", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Shows one confirmation dialog per picked item; "image" gives a Glide preview, and any other
     * type is treated as video and starts playing at once.
     */
    private void showMediaPreview(Uri uri, String type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_media_preview, null);
        ImageView ivPreview = view.findViewById(R.id.ivPreview);
        VideoView vvPreview = view.findViewById(R.id.vvPreview);

        if ("image".equals(type)) {
            ivPreview.setVisibility(View.VISIBLE);
            vvPreview.setVisibility(View.GONE);
            Glide.with(this).load(uri).into(ivPreview);
        } else {
            ivPreview.setVisibility(View.GONE);
            vvPreview.setVisibility(View.VISIBLE);
            vvPreview.setVideoURI(uri);
            vvPreview.start();
        }

        builder.setView(view)
               .setPositiveButton("Send", (dialog, which) -> {
                   // Only the Send button starts the upload, so a cancelled preview leaves nothing
                   // on the server or in the local database.
                   if ("image".equals(type)) uploadImage(uri);
                   else uploadVideo(uri);
               })
               .setNegativeButton("Cancel", null)
               .show();
    }

    /**
     * Looks up every view and attaches the call and reply-close handlers; each lookup is
     * null-checked so a layout without a given view still opens.
     */
    private void initializeComponents() {
        Log.d("ChatActivity", "Initializing components");
        
        recyclerMessages = findViewById(R.id.recyclerMessages);
        Log.d("ChatActivity", "recyclerMessages: " + (recyclerMessages != null));
        
        etMessage = findViewById(R.id.etMessage);
        Log.d("ChatActivity", "etMessage: " + (etMessage != null));
        
        ivContactPhoto = findViewById(R.id.ivContactPhoto);
        ivBack = findViewById(R.id.ivBack);
        ivSend = findViewById(R.id.ivSend);
        ivAttach = findViewById(R.id.ivAttach);
        ivGifNotification = findViewById(R.id.ivGifNotification);
        ivAudioCall = findViewById(R.id.ivAudioCall);
        ivVideoCall = findViewById(R.id.ivVideoCall);
        ivMoreOptions = findViewById(R.id.ivMoreOptions);
        tvLastSeen = findViewById(R.id.tvLastSeen);
        tvContactName = findViewById(R.id.tvContactName);
        tvOnlineStatus = findViewById(R.id.tvOnlineStatus);
        tvTypingIndicator = findViewById(R.id.tvTypingIndicator);
        tvTypingDots = findViewById(R.id.tvTypingDots);
        
        // Reply components
        layoutReplyContainer = findViewById(R.id.layoutReplyContainer);
        tvReplyToSender = findViewById(R.id.tvReplyToSender);
        tvReplyToMessage = findViewById(R.id.tvReplyToMessage);
        ivCloseReply = findViewById(R.id.ivCloseReply);

        if (tvContactName != null) {
            tvContactName.setText(contactName);
        }
        
        if (ivAudioCall != null) {
            ivAudioCall.setOnClickListener(v -> startVoiceCall());
        }
        
        if (ivVideoCall != null) {
            ivVideoCall.setOnClickListener(v -> startVideoCall());
        }
        
        if (ivCloseReply != null) {
            ivCloseReply.setOnClickListener(v -> cancelReply());
        }

        // Check if contact is blocked
        checkBlockStatus();

        if (contactPhoto != null && !contactPhoto.isEmpty() && ivContactPhoto != null) {
            Glide.with(this).load(contactPhoto).into(ivContactPhoto);
        }
        
        Log.d("ChatActivity", "Finished initializing components");
    }

    /**
     * Refuses when either side has blocked the other; otherwise it signals the contact, logs an
     * outgoing call locally and joins the shared room without video.
     */
    private void startVoiceCall() {
        if (isContactBlocked || isMeBlocked) {
            Toast.makeText(this, "Cannot call a blocked contact", Toast.LENGTH_SHORT).show();
            return;
        }
        // The signal is written before the call starts so the contact's listener can show its
        // dialog while this side is joining.
        String room = getCallRoomName();
        sendCallSignal("audio", room);
        logCall("audio", "outgoing");
        JitsiCallManager.startCall(this, room, false);
    }

    private void startVideoCall() {
        if (isContactBlocked || isMeBlocked) {
            Toast.makeText(this, "Cannot call a blocked contact", Toast.LENGTH_SHORT).show();
            return;
        }
        String room = getCallRoomName();
        sendCallSignal("video", room);
        logCall("video", "outgoing");
        JitsiCallManager.startCall(this, room, true);
    }

    /**
     * Orders the two IDs by string comparison so both users derive the same room name; for
     * example, IDs "a_mail_com" and "b_mail_com" give the prefix plus "a_mail_com_b_mail_com" from
     * either phone.
     */
    private String getCallRoomName() {
        if (currentUserId.compareTo(contactUserId) < 0) {
            return "notex_call_" + currentUserId + "_" + contactUserId;
        } else {
            return "notex_call_" + contactUserId + "_" + currentUserId;
        }
    }
    
    /**
     * Writes to a single "call" slot under the contact's signals node, so a newer call overwrites
     * any invitation not yet taken; callerName carries the caller's email.
     */
    private void sendCallSignal(String type, String room) {
        Map<String, Object> signal = new HashMap<>();
        signal.put("callerId", currentUserId);
        signal.put("callerName", preferenceManager.getUserEmail());
        signal.put("type", type);
        signal.put("roomName", room);
        signal.put("timestamp", System.currentTimeMillis());
        
        FirebaseDatabase.getInstance().getReference("signals")
                .child(contactUserId).child("call").setValue(signal);
    }
    
    /**
     * Watches this user's own call slot; a matching invitation opens the dialog and is deleted at
     * once so it triggers only one prompt.
     */
    private void setupCallSignalListener() {
        callSignalRef = FirebaseDatabase.getInstance().getReference("signals")
                .child(currentUserId).child("call");
        
        callSignalListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    // The stored value is a map of the fields written by sendCallSignal, so it is
                    // read back by the same keys.
                    Map<String, Object> data = (Map<String, Object>) snapshot.getValue();
                    if (data != null) {
                        String callerId = (String) data.get("callerId");
                        // Only the open contact's call is answered here; the chat list takes the others
                        if (callerId != null && callerId.equals(contactUserId)) {
                            String type = (String) data.get("type");
                            String room = (String) data.get("roomName");
                            showIncomingCallDialog(callerId, type, room);
                            // Removing the node fires onDataChange again with no data, which the
                            // exists() check above ignores.
                            snapshot.getRef().removeValue();
                        }
                    }
                }
            }
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        };
        callSignalRef.addValueEventListener(callSignalListener);
    }
    
    /**
     * Only isContactBlocked is checked here; accepting logs an incoming call and joins the room,
     * using video only when the type is "video".
     */
    private void showIncomingCallDialog(String callerId, String type, String roomName) {
        if (isContactBlocked) {
            Log.d("ChatActivity", "Ignoring call from blocked user: " + callerId);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Incoming " + type + " Call")
                .setMessage(contactName + " is calling you...")
                .setPositiveButton("Accept", (dialog, which) -> {
                    logCall(type, "incoming");
                    JitsiCallManager.startCall(this, roomName, "video".equals(type));
                })
                .setNegativeButton("Reject", (dialog, which) -> {
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Reads the three contact extras; only the email is required, since every path and ID derives
     * from it, while name and photo may be null.
     */
    private void getIntentData() {
        try {
            contactEmail = getIntent().getStringExtra("contact_email");
            contactName = getIntent().getStringExtra("contact_name");
            contactPhoto = getIntent().getStringExtra("contact_photo");
            
            Log.d("ChatActivity", "=== INTENT DATA ===");
            Log.d("ChatActivity", "Contact Email: " + contactEmail);
            Log.d("ChatActivity", "Contact Name: " + contactName);
            Log.d("ChatActivity", "Contact Photo: " + contactPhoto);
            Log.d("ChatActivity", "===================");
            
            // Only finish if we really don't have data
            if (contactEmail == null || contactEmail.isEmpty()) {
                Log.e("ChatActivity", "ERROR: Contact email is null or empty!");
                Toast.makeText(this, "Invalid contact information", Toast.LENGTH_SHORT).show();
                // onCreate checks isFinishing right after this call and stops before any further
                // setup.
                finish();
                return;
            }
        } catch (Exception e) {
            Log.e("ChatActivity", "Error getting intent data: " + e.getMessage(), e);
            Toast.makeText(this, "Error loading chat: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Registers the current user with FirebaseManager before asking whether it is authenticated,
     * then builds both inbox references and the users root.
     */
    private void setupFirebaseReferences() {
        // Set current user in FirebaseManager
        firebaseManager.setCurrentUser(currentUserEmail);
        
        // Check if user is authenticated
        if (!firebaseManager.isAuthenticated() || currentUserId == null || contactUserId == null) {
            Log.w("ChatActivity", "User not authenticated, skipping Firebase initialization");
            runOnUiThread(() -> {
                Toast.makeText(this, "Authentication required", Toast.LENGTH_SHORT).show();
                finish();
            });
            return;
        }
        
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        chatRef = firebaseDatabase.getReference("chats");
        
        // My inbox: messages the contact sends to me
        myChatsRef = chatRef.child(currentUserId).child(contactUserId);
        
        // The contact's inbox, where messages to the receiver are delivered
        contactChatsRef = chatRef.child(contactUserId).child(currentUserId);
        
        usersRef = firebaseDatabase.getReference("users");
    }

    private void setupUI() {
        // Wires adapter callbacks: long-press opens message options, image and video taps open
        // viewers, and a reply tap shows the reply bar; plain taps do nothing.
        chatMessageAdapter = new ChatMessageAdapter(currentUserId, new ChatMessageAdapter.OnMessageActionListener() {
            @Override
            public void onMessageLongClick(ChatMessage message, int position) {
                showMessageOptions(message, position);
            }

            @Override
            public void onMessageClick(ChatMessage message, int position) {
            }

            @Override
            public void onImageClick(ChatMessage message) {
                openImageViewer(message.getMessage(), message.getMessageId());
            }

            @Override
            public void onVideoClick(ChatMessage message) {
                openVideoPlayer(message.getMessage(), message.getMessageId());
            }

            @Override
            public void onReplyClick(ChatMessage message, int position) {
                showReplyUI(message);
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps a short chat pinned to the bottom, next to the input bar.
        layoutManager.setStackFromEnd(true);
        recyclerMessages.setLayoutManager(layoutManager);
        recyclerMessages.setAdapter(chatMessageAdapter);

        chatMessageAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                // Ensure we scroll to the bottom when new messages are added
                if (chatMessageAdapter.getItemCount() > 0) {
                    // Posting lets the RecyclerView finish laying out the new rows first; the
                    // count is checked again because the list may have been replaced in the
                    // meantime.
                    recyclerMessages.post(() -> {
                        if (chatMessageAdapter.getItemCount() > 0) {
                            recyclerMessages.smoothScrollToPosition(chatMessageAdapter.getItemCount() - 1);
                        }
                    });
                }
            }
        });
    }

    private void loadMessages() {
        // Room's LiveData emits again after every change to the messages table, so each insert,
        // status update or delete, from this screen or a background listener, rebuilds the whole
        // displayed list.
        database.messageDao().getChatMessages(currentUserId, contactUserId).observe(this, messages -> {
            if (messages != null) {
                List<ChatMessage> displayMessages = new ArrayList<>();
                for (Message msg : messages) {
                    String content = msg.getEncryptedContent();
                    // Only text is stored encrypted; media content is a plain download URL and
                    // passes through unchanged.
                    if ("text".equals(msg.getMediaType())) {
                        content = EncryptionUtils.decrypt(content, secretPassword);
                        // A failed decryption, such as a wrong or changed password, shows a
                        // placeholder instead of ciphertext.
                        if (content == null) content = "[Encrypted]";
                    }
                    
                    ChatMessage chatMessage = new ChatMessage(
                        msg.getMessageId(),
                        msg.getSenderId(),
                        msg.getReceiverId(),
                        content,
                        msg.getMediaType(),
                        msg.getTimestamp()
                    );
                    chatMessage.setStatus(msg.getStatus());
                    
                    // Load reply information if present
                    if (msg.isReply()) {
                        chatMessage.setReply(true);
                        chatMessage.setRepliedToMessageId(msg.getRepliedToMessageId());
                        chatMessage.setRepliedToMessage(msg.getRepliedToMessage());
                        chatMessage.setRepliedToSender(msg.getRepliedToSender());
                    }
                    
                    displayMessages.add(chatMessage);
                }
                
                // Update internal list and adapter
                this.chatMessagesList = displayMessages;
                chatMessageAdapter.setMessages(displayMessages);
                
                if (!displayMessages.isEmpty()) {
                    recyclerMessages.post(() -> {
                        int count = chatMessageAdapter.getItemCount();
                        if (count > 0) {
                            recyclerMessages.scrollToPosition(count - 1);
                        }
                    });
                }

                // After loading messages, mark messages as read
                markMessagesAsRead(messages);
            }
        });
    }

    /**
     * Status codes used here: 1 means delivered and 2 means read. Each incoming message below 2
     * gets its own executor task that sets the local status to 2 and sends a read tick to its
     * sender.
     */
    private void markMessagesAsRead(List<Message> messages) {
        if (messages == null || currentUserId == null) return;

        for (Message msg : messages) {
            // If message is from contact and status is not READ (2), mark it as READ (2)
            if (!msg.isSentByMe() && msg.getStatus() < 2) {
                executorService.execute(() -> {
                    database.messageDao().updateMessageStatus(msg.getMessageId(), 2);
                    // Send ACK to sender that it's read
                    sendTickSignal(msg.getSenderId(), msg.getMessageId(), 2);
                });
            }
        }
    }

    private void setupFirebaseRealtimeChat() {
        Log.d("ChatActivity", "Setting up Firebase realtime chat");
        
        // Handles each message in my inbox: skips deleted or duplicate ones, stores new ones
        // locally, fetches their media, sends a delivered tick and then deletes the server copy,
        // so the server only holds messages not yet received.
        messageListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, String previousChildName) {
                ChatMessage message = snapshot.getValue(ChatMessage.class);
                // onChildAdded also fires once for every child already present when the listener
                // attaches, so messages sent while this screen was closed arrive through this same
                // path.
                if (message != null && !isMessageDeleted(message)) {
                    // Manual block check as extra safety
                    if (isContactBlocked) {
                        Log.d("ChatActivity", "Ignoring message from blocked user");
                        // Messages from a contact this user has blocked are deleted from the
                        // server without being stored or acknowledged.
                        snapshot.getRef().removeValue(); // Delete from server
                        return;
                    }

                    Log.d("ChatActivity", "New message received: " + message.getMessage() + 
                          " from: " + message.getSenderId() + " to: " + message.getReceiverId() +
                          " in path: " + snapshot.getKey());
                    
                    // Deduplication check
                    if (chatMessageAdapter.findMessagePosition(message.getMessageId()) != -1) {
                        Log.d("ChatActivity", "Message already exists in UI, skipping: " + message.getMessageId());
                        return;
                    }
                    
                    // Save to local database
                    saveMessageToLocalDB(message);
                    
                    // Download media if it's an image or video
                    if ("image".equals(message.getType()) || "video".equals(message.getType())) {
                        handleIncomingMedia(message);
                    }
                    
                    // Only messages from the contact are acknowledged and removed; a message whose
                    // sender is this user stays on the server.
                    if (message.getSenderId() != null && currentUserId != null && 
                        !message.getSenderId().equals(currentUserId)) {
                        
                        // 1. Send "Delivered" tick to sender
                        sendTickSignal(message.getSenderId(), message.getMessageId(), 1); // 1 = DELIVERED
                        
                        // 2. DELETE from server immediately after receiving
                        snapshot.getRef().removeValue().addOnSuccessListener(aVoid -> {
                            Log.d("ChatActivity", "✅ Message deleted from server after delivery");
                        });
                    }
                }
            }

            private void handleIncomingMedia(ChatMessage message) {
                // Only "image" and "video" reach here; the extension follows the type, and the
                // message ID becomes the file name in the vault.
                String extension = "image".equals(message.getType()) ? ".jpg" : ".mp4";
                String fileName = message.getMessageId() + extension;
                // Rejects IDs that would change the path: for example, "../x" gives "../x.jpg",
                // whose getName() is "x.jpg", so the names differ and the download is skipped.
                if (message.getMessageId() == null || !new File(fileName).getName().equals(fileName)) {
                    Log.e("ChatActivity", "Invalid media file name, skipping download: " + fileName);
                    return;
                }
                
                MediaDownloader.downloadToVault(ChatActivity.this, message.getMessage(), fileName, new MediaDownloader.DownloadCallback() {
                    @Override
                    public void onSuccess(File localFile) {
                        Log.d("ChatActivity", "Media downloaded and vaulted: " + localFile.getAbsolutePath());
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.e("ChatActivity", "Media download failed: " + e.getMessage());
                    }
                });
            }

            // Applied on the executor: a change that marks the message deleted for this side
            // removes the local row; otherwise only the status is copied into an existing local
            // row.
            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, String previousChildName) {
                // Handle message updates (e.g., status changes)
                ChatMessage message = snapshot.getValue(ChatMessage.class);
                if (message != null) {
                    Log.d("ChatActivity", "Message updated: " + message.getMessageId());
                    
                    executeOnBackground(() -> {
                        if (isMessageDeleted(message)) {
                            database.messageDao().deleteByMessageId(message.getMessageId());
                            return;
                        }
                        
                        Message localMessage = database.messageDao().getMessageById(message.getMessageId());
                        if (localMessage != null) {
                            // Only the status is taken from Firebase
                            localMessage.setStatus(message.getStatus());
                            database.messageDao().update(localMessage);
                        }
                    });
                }
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {}
            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, String previousChildName) {}
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e("ChatActivity", "Firebase error: " + error.getMessage());
                Toast.makeText(ChatActivity.this, "Connection error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        };

        // Listen for anything in my inbox (sent by contact)
        myChatsRef.orderByChild("timestamp").addChildEventListener(messageListener);
        
        // Setup typing and online status
        setupTypingListener();
        setupOnlineStatusListener();
    }

    /**
     * A message counts as deleted if it is deleted globally or deleted by this user's role in it:
     * sender-side deletion applies when this user sent it, receiver-side deletion when the contact
     * did. With a null sender or user ID only the global flag counts.
     */
    private boolean isMessageDeleted(ChatMessage message) {
        if (message == null) return false;
        if (message.isDeleted()) return true;
        
        String senderId = message.getSenderId();
        if (senderId == null || currentUserId == null) return false;
        
        if (senderId.equals(currentUserId)) {
            return message.isDeletedBySender();
        } else {
            return message.isDeletedByReceiver();
        }
    }

    /**
     * The contact's "typing" field holds the ID of the user they are typing to, so the indicator
     * shows only when that ID equals this user's; typing to someone else, or a missing field,
     * hides it.
     */
    private void setupTypingListener() {
        if (usersRef != null && contactUserId != null) {
            typingListener = usersRef.child(contactUserId).child("typing").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    String typingWith = snapshot.getValue(String.class);
                    // Check if contact is typing TO ME
                    boolean contactTyping = currentUserId.equals(typingWith);
                    runOnUiThread(() -> {
                        if (tvTypingIndicator != null) {
                            tvTypingIndicator.setVisibility(contactTyping ? View.VISIBLE : View.GONE);
                            if (contactTyping) {
                                animateTypingDots();
                            }
                        }
                    });
                }
                @Override
                public void onCancelled(@NonNull DatabaseError error) {}
            });
        }
    }

    /**
     * Cycles the dots text through four states every 500 ms, for example "" then "." then ".."
     * then "...", and stops rescheduling itself once the typing indicator is hidden; each call
     * starts its own loop.
     */
    private void animateTypingDots() {
        if (tvTypingDots == null) return;
        final String[] dots = {"", ".", "..", "..."};
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            int i = 0;
            @Override
            public void run() {
                if (tvTypingIndicator != null && tvTypingIndicator.getVisibility() == View.VISIBLE) {
                    tvTypingDots.setText(dots[i++ % dots.length]);
                    handler.postDelayed(this, 500);
                }
            }
        };
        handler.post(r);
    }

    private void setupTypingIndicator() {}
    private void setupFirebaseListeners() {}
    private void saveIncomingMessage(Map<String, Object> data) {}

    /**
     * Binds header and input actions, and sends typing status on every text change, so clearing
     * the field (including after a send) reports not typing.
     */
    private void setupListeners() {
        if (ivBack != null) ivBack.setOnClickListener(v -> finish());
        if (ivSend != null) ivSend.setOnClickListener(v -> sendMessage());
        if (ivAttach != null) ivAttach.setOnClickListener(v -> showAttachmentOptions());
        if (ivGifNotification != null) ivGifNotification.setOnClickListener(v -> sendNotificationGif());
        if (ivMoreOptions != null) ivMoreOptions.setOnClickListener(v -> showMoreOptions());

        if (etMessage != null) {
            etMessage.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    updateTypingStatus(s.length() > 0);
                }
                @Override
                public void afterTextChanged(Editable s) {}
            });
            
            etMessage.setOnEditorActionListener((v, actionId, event) -> {
                // The keyboard's Send action goes through the same sendMessage path as the send
                // button.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessage();
                    return true;
                }
                return false;
            });
        }
    }

    /**
     * Sends a text message: checks blocks and empty input, builds the message with any reply data,
     * stores it locally, clears the input, then writes it to the contact's inbox. The sender's
     * copy lives only in the local database.
     */
    private void sendMessage() {
        if (isContactBlocked || isMeBlocked) {
            Toast.makeText(this, "Cannot send message to a blocked contact", Toast.LENGTH_SHORT).show();
            return;
        }

        String messageText = etMessage.getText().toString().trim();
        // Text is trimmed first, so input made only of whitespace sends nothing.
        if (messageText.isEmpty()) return;

        String messageId = UUID.randomUUID().toString();
        long timestamp = System.currentTimeMillis();
        
        // Create ChatMessage for Firebase and Local DB
        ChatMessage chatMessage = new ChatMessage(messageId, currentUserId, contactUserId, messageText, "text", timestamp);
        
        // Add reply information if replying to a message
        if (replyToMessage != null) {
            chatMessage.setReply(true);
            chatMessage.setRepliedToMessageId(replyToMessage.getMessageId());
            chatMessage.setRepliedToMessage(replyToMessage.getMessage());
            // The stored sender label is "You" for the user's own message and the contact's
            // display name otherwise.
            chatMessage.setRepliedToSender(replyToMessage.getSenderId().equals(currentUserId) ? "You" : contactName);
            hideReplyUI();
        }

        if (myChatsRef == null || contactChatsRef == null) {
            Log.e("ChatActivity", "❌ Firebase references are null! Cannot send message.");
            Toast.makeText(this, "Error: Firebase not initialized. Please restart the app.", Toast.LENGTH_LONG).show();
            return;
        }
        
        // Check if user is authenticated
        if (!firebaseManager.isAuthenticated()) {
            Log.e("ChatActivity", "❌ User not authenticated! Cannot send message.");
            Toast.makeText(this, "Error: Not authenticated. Please login again.", Toast.LENGTH_LONG).show();
            return;
        }
        
        // Send to RECEIVER'S inbox under SENDER'S ID
        // Path: chats/RECEIVER_ID/SENDER_ID/MESSAGE_ID
        // This way, receiver listens to their own inbox
        Log.d("ChatActivity", "📤 Sending message to path: chats/" + currentUserId + "/" + contactUserId);
        Log.d("ChatActivity", "Message ID: " + messageId);
        Log.d("ChatActivity", "Message text: " + messageText);

        // Local UI update and DB save
        saveMessageToLocalDB(chatMessage);
        etMessage.setText("");

        // Sync with Firebase immediately for realtime delivery
        contactChatsRef.child(messageId).setValue(chatMessage).addOnSuccessListener(aVoid -> {
            Log.d("ChatActivity", "✅ Message delivered to server for receiver");
            
            // The "Delivered" tick is sent back by the receiver
            // from the messageListener in setupFirebaseRealtimeChat
        }).addOnFailureListener(e -> {
            Log.e("ChatActivity", "❌ Failed to deliver message: " + e.getMessage());
            runOnUiThread(() -> Toast.makeText(this, "Failed to send: " + e.getMessage(), Toast.LENGTH_SHORT).show());
        });
    }

    /**
     * Drops a task silently once the executor has been shut down in onDestroy, and logs instead of
     * crashing if shutdown races with execute.
     */
    private void executeOnBackground(Runnable task) {
        if (executorService == null || executorService.isShutdown()) {
            return;
        }
        try {
            executorService.execute(task);
        } catch (RejectedExecutionException e) {
            Log.e("ChatActivity", "Task execution rejected", e);
        }
    }

    /**
     * Maps a ChatMessage to a Room row on the executor and updates the contact's last-message
     * preview; both writes run in one task, in this order.
     */
    private void saveMessageToLocalDB(ChatMessage chatMessage) {
        executeOnBackground(() -> {
            Message localMessage = new Message();
            localMessage.setMessageId(chatMessage.getMessageId());
            localMessage.setSenderId(chatMessage.getSenderId());
            localMessage.setReceiverId(chatMessage.getReceiverId());

            String finalMessage = chatMessage.getMessage();

            // Text is encrypted only when a password exists; if encryption returns null the plain
            // text is stored instead, and media URLs are always stored as is.
            if ("text".equals(chatMessage.getType()) && secretPassword != null) {
                String enc = EncryptionUtils.encrypt(finalMessage, secretPassword);
                if (enc != null) finalMessage = enc;
            }

            localMessage.setEncryptedContent(finalMessage);

            localMessage.setMediaType(chatMessage.getType());
            localMessage.setTimestamp(chatMessage.getTimestamp());
            localMessage.setStatus(chatMessage.getStatus());
            // Ownership is derived from the sender ID rather than passed in, so incoming and
            // outgoing messages share this one method.
            localMessage.setSentByMe(chatMessage.getSenderId().equals(currentUserId));
            
            // Save reply information if present
            if (chatMessage.isReply()) {
                localMessage.setReply(true);
                localMessage.setRepliedToMessageId(chatMessage.getRepliedToMessageId());
                localMessage.setRepliedToMessage(chatMessage.getRepliedToMessage());
                localMessage.setRepliedToSender(chatMessage.getRepliedToSender());
            }

            database.messageDao().insert(localMessage);

            // The preview receives the original message text or media URL, not the encrypted form.
            database.contactDao().updateLastMessage(
                    contactEmail,
                    chatMessage.getMessage(),
                    chatMessage.getTimestamp()
            );
        });
    }

    /**
     * Writes this user's typing field as the contact's ID while typing and null otherwise; for
     * example, typing to "b_mail_com" sets typing="b_mail_com", and in updateChildren a null value
     * removes the key.
     */
    private void updateTypingStatus(boolean isTyping) {
        if (usersRef != null && currentUserId != null) {
            Map<String, Object> typingMap = new HashMap<>();
            typingMap.put("typing", isTyping ? contactUserId : null);
            usersRef.child(currentUserId).updateChildren(typingMap);
        }
    }

    /**
     * Stores status under signals/<recipient>/ticks/<messageId>; a later tick for the same message
     * overwrites an earlier one not yet consumed.
     */
    private void sendTickSignal(String contactId, String msgId, int status) {
        // We send the tick update to the contact's signals node
        FirebaseDatabase.getInstance().getReference("signals")
                .child(contactId).child("ticks").child(msgId).setValue(status);
    }

    private void setupTickListener() {
        // Tick listener:
        // 1. This method sets up the listener that waits for status updates (Delivered/Read)
        // 2. When the contact changes a status, the update lands here
        // 3. The local Room database is updated so the UI ticks update in real-time
        if (currentUserId == null) return;

        // This node collects ticks for every chat of this user, and updates are matched by message
        // ID alone.
        tickRef = FirebaseDatabase.getInstance().getReference("signals")
                .child(currentUserId).child("ticks");

        tickListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, String previousChildName) {
                String msgId = snapshot.getKey();
                Integer status = snapshot.getValue(Integer.class);
                if (msgId != null && status != null) {
                    executeOnBackground(() -> {
                        database.messageDao().updateMessageStatus(msgId, status);
                        // Removed only after the local update, inside the same task, so each tick
                        // is applied once; ticks left on the server replay at the next attach.
                        snapshot.getRef().removeValue(); // Clean up the signal
                    });
                }
            }
            @Override public void onChildChanged(@NonNull DataSnapshot snapshot, String previousChildName) {}
            @Override public void onChildRemoved(@NonNull DataSnapshot snapshot) {}
            @Override public void onChildMoved(@NonNull DataSnapshot snapshot, String previousChildName) {}
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        };

        tickRef.addChildEventListener(tickListener);
    }
    
    /**
     * Consumes edit and delete requests the contact sent for shared messages, keyed by message ID,
     * and removes each request after handling it.
     */
    private void setupActionSignalListener() {
        if (currentUserId == null) return;
        
        actionSignalRef = FirebaseDatabase.getInstance().getReference("signals")
                .child(currentUserId).child("actions");
                
        actionSignalListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, String previousChildName) {
                String msgId = snapshot.getKey();
                Map<String, String> data = (Map<String, String>) snapshot.getValue();
                
                if (msgId != null && data != null) {
                    String action = data.get("action");
                    executeOnBackground(() -> {
                        if ("delete".equals(action)) {
                            database.messageDao().deleteByMessageId(msgId);
                        } else if ("edit".equals(action)) {
                            String newContent = data.get("content");
                            // Edits are applied only when a password exists; the new text is
                            // encrypted the same way saveMessageToLocalDB encrypts text, falling
                            // back to plain text if encryption returns null.
                            if (newContent != null && secretPassword != null) {
                                String encrypted = EncryptionUtils.encrypt(newContent, secretPassword);
                                database.messageDao().updateMessageContent(msgId, encrypted != null ? encrypted : newContent);
                            }
                        }
                        // Unrecognised actions are still removed, so a bad request does not replay
                        // at every attach.
                        snapshot.getRef().removeValue();
                    });
                }
            }
            @Override public void onChildChanged(@NonNull DataSnapshot snapshot, String previousChildName) {}
            @Override public void onChildRemoved(@NonNull DataSnapshot snapshot) {}
            @Override public void onChildMoved(@NonNull DataSnapshot snapshot, String previousChildName) {}
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        };
        
        actionSignalRef.addChildEventListener(actionSignalListener);
    }
    
    /**
     * Edit content travels as plain text inside the signal; only the local copy is encrypted.
     */
    private void sendActionSignal(String contactId, String msgId, String action, String content) {
        Map<String, String> data = new HashMap<>();
        data.put("action", action);
        if (content != null) data.put("content", content);
        
        FirebaseDatabase.getInstance().getReference("signals")
                .child(contactId).child("actions").child(msgId).setValue(data);
    }

    /**
     * lastSeen is written on both online and offline updates, so after going offline it records
     * the moment the user left.
     */
    private void setUserOnlineStatus(boolean isOnline) {
        Map<String, Object> statusMap = new HashMap<>();
        statusMap.put("online", isOnline);
        statusMap.put("lastSeen", System.currentTimeMillis());
        if (usersRef != null) usersRef.child(currentUserId).updateChildren(statusMap);
    }

    /**
     * Writes status 1 to both inbox copies, then updates the visible row; this relies on
     * chatMessagesList lining up with adapter positions.
     */
    private void markMessageAsDelivered(String messageId) {
        // Update status to 1 (Delivered) in sender's node
        myChatsRef.child(messageId).child("status").setValue(1);
        // Also update the other person's view
        contactChatsRef.child(messageId).child("status").setValue(1);
        
        // Local UI update
        runOnUiThread(() -> {
            int pos = chatMessageAdapter.findMessagePosition(messageId);
            if (pos != -1) {
                ChatMessage msg = chatMessagesList.get(pos);
                if (msg != null) {
                    msg.setStatus(1);
                    chatMessageAdapter.updateMessage(pos, msg);
                }
            }
        });
    }

    /**
     * Same as the delivered helper but with status 2, the value the tick listener and
     * markMessagesAsRead also use for read.
     */
    private void markMessageAsRead(String messageId) {
        // Update status to 2 (Read) in sender's node
        myChatsRef.child(messageId).child("status").setValue(2);
        // Update status to 2 (Read) in receiver's node
        contactChatsRef.child(messageId).child("status").setValue(2);
        
        // Instant local update
        runOnUiThread(() -> {
            int pos = chatMessageAdapter.findMessagePosition(messageId);
            if (pos != -1) {
                ChatMessage msg = chatMessagesList.get(pos);
                if (msg != null) {
                    msg.setStatus(2);
                    chatMessageAdapter.updateMessage(pos, msg);
                }
            }
        });
    }

    /**
     * The item index means different things per sender: for the user's own message 1 edits, 2
     * deletes locally and 3 deletes for both; for the contact's message 1 deletes locally. For
     * example, the contact's message with index 1 calls deleteForMe.
     */
    private void showMessageOptions(ChatMessage message, int position) {
        boolean isSentByMe = message.getSenderId().equals(currentUserId);
        String[] options = isSentByMe ? 
                new String[]{"Reply", "Edit", "Delete for Me", "Delete for Everyone"} : 
                new String[]{"Reply", "Delete for Me"};

        new AlertDialog.Builder(this)
                .setTitle("Message Options")
                .setItems(options, (dialog, which) -> {
                    switch (which) {
                        case 0: // Reply
                            handleReplyToMessage(message);
                            break;
                        case 1: // Edit / Delete for Me
                            if (isSentByMe) showEditDialog(message);
                            else deleteForMe(message, position);
                            break;
                        case 2: // Delete for Me
                            if (isSentByMe) deleteForMe(message, position);
                            else deleteForMe(message, position);
                            break;
                        case 3: // Delete for Everyone
                            if (isSentByMe) deleteForEveryone(message, position);
                            break;
                    }
                })
                .show();
    }

    /**
     * Removes only the local row; the LiveData observer then drops it from the list. The position
     * argument is not used.
     */
    private void deleteForMe(ChatMessage message, int position) {
        Log.d("ChatActivity", "Delete for me: " + message.getMessageId());
        executeOnBackground(() -> database.messageDao().deleteByMessageId(message.getMessageId()));
    }

    /**
     * The local delete is queued before the signal; the contact's action listener deletes its own
     * copy by the same message ID.
     */
    private void deleteForEveryone(ChatMessage message, int position) {
        Log.d("ChatActivity", "Delete for everyone: " + message.getMessageId());
        // 1. Delete for me first
        deleteForMe(message, position);
        // 2. Send action signal to contact
        sendActionSignal(contactUserId, message.getMessageId(), "delete", null);
        Toast.makeText(this, "Message deleted for everyone", Toast.LENGTH_SHORT).show();
    }

    /**
     * Saving is skipped for empty text or unchanged text, so no needless edit signal goes out.
     */
    private void showEditDialog(ChatMessage message) {
        final EditText input = new EditText(this);
        input.setText(message.getMessage());
        input.setPadding(50, 20, 50, 20);
        
        new AlertDialog.Builder(this)
                .setTitle("Edit Message")
                .setView(input)
                .setPositiveButton("Save", (dialog, which) -> {
                    String newContent = input.getText().toString().trim();
                    if (!newContent.isEmpty() && !newContent.equals(message.getMessage())) {
                        editMessage(message, newContent);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Stores the encrypted new text locally, then sends the plain text to the contact, all in one
     * executor task.
     */
    private void editMessage(ChatMessage message, String newContent) {
        executorService.execute(() -> {
            String encrypted = EncryptionUtils.encrypt(newContent, secretPassword);
            database.messageDao().updateMessageContent(message.getMessageId(), encrypted != null ? encrypted : newContent);
            sendActionSignal(contactUserId, message.getMessageId(), "edit", newContent);
            runOnUiThread(() -> Toast.makeText(this, "Message edited", Toast.LENGTH_SHORT).show());
        });
    }

    private void sendTextMessage() { sendMessage(); }
    private void markMessagesAsRead() { executorService.execute(() -> { }); }

    /**
     * Index 0 picks images and any other index picks a video.
     */
    private void showMediaPicker() {
        String[] options = {"Image", "Video"};
        new AlertDialog.Builder(this)
                .setTitle("Choose Media")
                .setItems(options, (dialog, which) -> {
                    if (which == 0) pickImage();
                    else pickVideo();
                })
                .show();
    }

    private void pickVideo() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        // The application-wide flag is set just before leaving the app for an external picker.
        NotexApplication.setLaunchingExternalIntent(true);
        videoPickerLauncher.launch(Intent.createChooser(intent, "Select Video"));
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // EXTRA_ALLOW_MULTIPLE lets the picker return several images in ClipData, which the image
        // launcher caps at five.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        NotexApplication.setLaunchingExternalIntent(true);
        imagePickerLauncher.launch(Intent.createChooser(intent, "Select up to 5 images"));
    }

    /**
     * Compresses the image, checks the per-contact daily quota against the compressed size,
     * uploads it to images/<id>.jpg, then sends a message, copies the file to the vault and stores
     * the message locally.
     */
    private void uploadImage(Uri imageUri) {
        File compressedFile = CompressionUtils.compressImage(this, imageUri);
        if (compressedFile == null) {
            Toast.makeText(this, "Compression failed", Toast.LENGTH_SHORT).show();
            return;
        }

        // Daily photo limit check per contact
        if (!usageManager.canUploadPhoto(contactUserId, compressedFile.length())) {
            Toast.makeText(this, "Daily photo limit (15MB) for this contact reached!", Toast.LENGTH_LONG).show();
            compressedFile.delete();
            return;
        }

        String messageId = UUID.randomUUID().toString();
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference().child("images/" + messageId + ".jpg");

        Toast.makeText(this, "Uploading photo...", Toast.LENGTH_SHORT).show();

        UploadTask uploadTask = storageRef.putFile(Uri.fromFile(compressedFile));

        uploadTask.addOnProgressListener(snapshot -> {
            double progress = (100.0 * snapshot.getBytesTransferred()) / snapshot.getTotalByteCount();
            int percent = (int) progress;
            if (percent % 20 == 0) {
                runOnUiThread(() -> Toast.makeText(this, "Uploading photo: " + percent + "%", Toast.LENGTH_SHORT).show());
            }
        }).addOnSuccessListener(taskSnapshot -> {
            // Usage is recorded only after the upload succeeds, so failed uploads do not consume
            // quota.
            usageManager.addPhotoUsage(contactUserId, compressedFile.length());
            storageRef.getDownloadUrl().addOnSuccessListener(uri -> {
                String downloadUrl = uri.toString();
                sendMediaMessage(messageId, downloadUrl, "image");
                
                // Save to vault
                saveFileToVault(compressedFile, messageId + ".jpg");
                
                // Also save locally immediately so we see it
                ChatMessage msg = new ChatMessage(messageId, currentUserId, contactUserId, downloadUrl, "image", System.currentTimeMillis());
                saveMessageToLocalDB(msg);
                
                compressedFile.delete();
            });
        }).addOnFailureListener(e -> {
            Toast.makeText(this, "Upload failed", Toast.LENGTH_SHORT).show();
            compressedFile.delete();
        });
    }

    /**
     * Rejects videos over 20 × 1024 × 1024 = 20,971,520 bytes before compressing; for example, a
     * 25 MB file stops here. If the size can't be read, the check is skipped and compression goes
     * ahead.
     */
    private void uploadVideo(Uri videoUri) {
        // Check size (Max 20MB)
        long size = 0;
        try {
            AssetFileDescriptor fd = getContentResolver().openAssetFileDescriptor(videoUri, "r");
            if (fd != null) {
                // getLength() returns UNKNOWN_LENGTH (-1) when the provider can't tell, and that
                // value passes the size check.
                size = fd.getLength();
                fd.close();
                if (size > 20 * 1024 * 1024) {
                    Toast.makeText(this, "Video is too long! Max 20MB allowed.", Toast.LENGTH_LONG).show();
                    return;
                }
            }
        } catch (Exception e) {}

        Toast.makeText(this, "Compressing video...", Toast.LENGTH_SHORT).show();

        CompressionUtils.compressVideo(this, videoUri, new CompressionUtils.VideoCompressionCallback() {
            @Override
            public void onProgress(float progressPercentage) {
            }

            @Override
            public void onSuccess(File compressedVideo) {
                // Check limit BEFORE uploading (After compression)
                if (!usageManager.canUploadVideo(contactUserId, compressedVideo.length())) {
                    runOnUiThread(() -> Toast.makeText(ChatActivity.this, "Daily video limit (20MB) for this contact reached!", Toast.LENGTH_LONG).show());
                    compressedVideo.delete();
                    return;
                }

                runOnUiThread(() -> {
                    // Integer division rounds down, so 3.9 MB shows as 3MB.
                    Toast.makeText(ChatActivity.this, "Compression done (" + (compressedVideo.length()/(1024*1024)) + "MB). Uploading...", Toast.LENGTH_SHORT).show();
                    startVideoUpload(compressedVideo);
                });
            }

            @Override
            public void onFailure(String error) {
                runOnUiThread(() -> Toast.makeText(ChatActivity.this, "Compression failed: " + error, Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Uploads to videos/<id>.mp4, records usage on success, then sends the URL message, copies to
     * the vault and stores locally before deleting the temporary file.
     */
    private void startVideoUpload(File compressedVideo) {
        String messageId = UUID.randomUUID().toString();
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference().child("videos/" + messageId + ".mp4");

        Toast.makeText(this, "Uploading video...", Toast.LENGTH_SHORT).show();

        UploadTask uploadTask = storageRef.putFile(Uri.fromFile(compressedVideo));
        uploadTask.addOnProgressListener(snapshot -> {
            double progress = (100.0 * snapshot.getBytesTransferred()) / snapshot.getTotalByteCount();
            int percent = (int) progress;
            if (percent % 20 == 0) {
                runOnUiThread(() -> Toast.makeText(this, "Uploading Video: " + percent + "%", Toast.LENGTH_SHORT).show());
            }
        }).addOnSuccessListener(taskSnapshot -> {
            // Update actual usage after successful upload
            usageManager.addVideoUsage(contactUserId, compressedVideo.length());
            storageRef.getDownloadUrl().addOnSuccessListener(uri -> {
                String downloadUrl = uri.toString();
                sendMediaMessage(messageId, downloadUrl, "video");
                
                // Save to vault
                saveFileToVault(compressedVideo, messageId + ".mp4");
                
                // Also save locally immediately so we see it
                ChatMessage msg = new ChatMessage(messageId, currentUserId, contactUserId, downloadUrl, "video", System.currentTimeMillis());
                saveMessageToLocalDB(msg);
                
                compressedVideo.delete();
            });
        }).addOnFailureListener(e -> {
            Toast.makeText(this, "Upload failed", Toast.LENGTH_SHORT).show();
            compressedVideo.delete();
        });
    }

    /**
     * Writes the media message into the contact's inbox; only after that succeeds does it push an
     * entry under notification_triggers, whose push() key is unique. Callers store the local copy
     * themselves.
     */
    private void sendMediaMessage(String messageId, String mediaUrl, String mediaType) {
        ChatMessage chatMessage = new ChatMessage(messageId, currentUserId, contactUserId, mediaUrl, mediaType, System.currentTimeMillis());
        contactChatsRef.child(messageId).setValue(chatMessage)
            .addOnSuccessListener(aVoid -> {
                Map<String, Object> trigger = new HashMap<>();
                trigger.put("to", contactUserId);
                trigger.put("from", currentUserId);
                trigger.put("title", "Notex");
                trigger.put("body", "Update now");
                FirebaseDatabase.getInstance().getReference("notification_triggers")
                        .push().setValue(trigger);
                Log.d("ChatActivity", "Media message sent successfully");
            })
            .addOnFailureListener(e -> Log.e("ChatActivity", "Failed to send media message: " + e.getMessage()));
    }

    /**
     * Sends a fixed, already-hosted GIF URL as a "gif" message without any upload; the local copy
     * is saved before the network write.
     */
    private void sendNotificationGif() {
        if (isContactBlocked || isMeBlocked) {
            Toast.makeText(this, "Cannot send notification to a blocked contact", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, "Sending Notification...", Toast.LENGTH_SHORT).show();
        String gifUrl = "https://media.example/images/hi.gif";
        String messageId = UUID.randomUUID().toString();
        
        ChatMessage msg = new ChatMessage(messageId, currentUserId, contactUserId, gifUrl, "gif", System.currentTimeMillis());
        saveMessageToLocalDB(msg);
        sendMediaMessage(messageId, gifUrl, "gif");
    }

    /**
     * Inserts a local call-log row on the executor; duration is always 0 and status always
     * "completed", since the call itself is not tracked here.
     */
    private void logCall(String type, String direction) {
        executorService.execute(() -> {
            CallLog callLog = new CallLog();
            callLog.setCallId(UUID.randomUUID().toString());
            callLog.setContactEmail(contactEmail);
            callLog.setContactName(contactName);
            callLog.setContactPhoto(contactPhoto);
            callLog.setCallType(type);
            callLog.setCallDirection(direction);
            callLog.setTimestamp(System.currentTimeMillis());
            callLog.setDuration(0L);
            callLog.setStatus("completed");
            database.callLogDao().insert(callLog);
            Log.d("ChatActivity", "Call logged: " + type + " " + direction);
        });
    }

    /**
     * Builds a gallery from every image and gif message in the current list and opens it at the
     * tapped one; for example, [text, image A, gif B, image C] with C tapped gives URLs [A, B, C]
     * and position 2.
     */
    private void openImageViewer(String imageUrl, String messageId) {
        ArrayList<String> imageUrls = new ArrayList<>();
        ArrayList<String> messageIds = new ArrayList<>();
        int position = 0;

        if (chatMessagesList != null) {
            for (ChatMessage msg : chatMessagesList) {
                if ("image".equals(msg.getType()) || "gif".equals(msg.getType())) {
                    imageUrls.add(msg.getMessage());
                    messageIds.add(msg.getMessageId());
                    if (msg.getMessageId().equals(messageId)) {
                        // If the tapped ID is not found, position stays 0 and the viewer opens at
                        // the first image.
                        position = imageUrls.size() - 1;
                    }
                }
            }
        }

        // With no image messages in the list, the viewer still opens on the tapped item alone.
        if (imageUrls.isEmpty()) {
            imageUrls.add(imageUrl);
            messageIds.add(messageId);
        }

        Intent intent = new Intent(this, ImageViewerActivity.class);
        intent.putStringArrayListExtra("image_urls", imageUrls);
        intent.putStringArrayListExtra("message_ids", messageIds);
        intent.putExtra("current_position", position);
        startActivity(intent);
    }

    /**
     * Passes the remote URL and message ID; playback is handled by the player activity.
     */
    private void openVideoPlayer(String videoUrl, String messageId) {
        Intent intent = new Intent(this, VideoPlayerActivity.class);
        intent.putExtra("video_url", videoUrl);
        intent.putExtra("message_id", messageId);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setUserOnlineStatus(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing reports offline and clears the typing field, so leaving the screen never leaves
        // "typing" shown to the contact.
        setUserOnlineStatus(false);
        updateTypingStatus(false);
    }

    /**
     * Marks the user offline and detaches every Firebase listener whose field is set; listeners
     * that were never attached because setup stopped early are skipped by the null checks.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Mark user offline when activity destroyed
        setUserOnlineStatus(false);
        
        if (messageListener != null && myChatsRef != null) {
            myChatsRef.removeEventListener(messageListener);
            contactChatsRef.removeEventListener(messageListener);
        }
        
        if (typingListener != null && usersRef != null) {
            usersRef.child(contactUserId).child("typing").removeEventListener(typingListener);
        }
        
        if (onlineStatusListener != null && usersRef != null) {
            // The listener is attached to the contact's user node
            usersRef.child(contactUserId).removeEventListener(onlineStatusListener);
        }
        
        if (tickListener != null && tickRef != null) {
            tickRef.removeEventListener(tickListener);
        }

        if (actionSignalListener != null && actionSignalRef != null) {
            actionSignalRef.removeEventListener(actionSignalListener);
        }

        if (blockListener != null && blockRef != null) {
            blockRef.removeEventListener(blockListener);
        }
        
        if (callSignalListener != null && callSignalRef != null) {
            callSignalRef.removeEventListener(callSignalListener);
        }
        
        // shutdown() still runs tasks already queued, while executeOnBackground drops any new
        // ones.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
    }

    /**
     * Reads the local Contact's block flag first for a quick answer, then asks FirebaseManager
     * and, if the answers differ, takes the Firebase result, writes it back locally and refreshes
     * the UI.
     */
    private void checkBlockStatus() {
        executeOnBackground(() -> {
            Contact contact = database.contactDao().getContactByEmail(contactEmail);
            if (contact != null) {
                isContactBlocked = contact.isBlocked();
                updateUIForBlockStatus();
            }
            
            // Also check Firebase to be sure
            firebaseManager.isUserBlocked(currentUserEmail, contactEmail, blocked -> {
                // Only a change triggers a local write and a redraw, so a matching answer does
                // nothing.
                if (blocked != isContactBlocked) {
                    isContactBlocked = blocked;
                    executeOnBackground(() -> database.contactDao().updateBlockStatus(contactEmail, blocked));
                    updateUIForBlockStatus();
                }
            });
        });
    }

    /**
     * Blocks are stored as blocks/<blocker>/<blocked>; watching blocks/contact/me tells whether
     * the contact has blocked this user, and the node's existence alone decides it.
     */
    private void listenToBlockStatus() {
        blockRef = FirebaseDatabase.getInstance().getReference("blocks").child(contactUserId).child(currentUserId);
        blockListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                isMeBlocked = snapshot.exists();
                updateUIForBlockStatus();
            }
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        };
        blockRef.addValueEventListener(blockListener);
    }

    /**
     * Your own block of the contact takes precedence over the contact's block of you; when neither
     * applies, the header status text is left for the online listener to overwrite at its next
     * update.
     */
    private void updateUIForBlockStatus() {
        runOnUiThread(() -> {
            if (isContactBlocked) {
                etMessage.setEnabled(false);
                ivSend.setEnabled(false);
                ivAttach.setEnabled(false);
                etMessage.setHint("You blocked this contact");
                tvOnlineStatus.setText("Blocked");
            } else if (isMeBlocked) {
                etMessage.setEnabled(false);
                ivSend.setEnabled(false);
                ivAttach.setEnabled(false);
                etMessage.setHint("You cannot send messages");
                tvOnlineStatus.setText("Unavailable");
            } else {
                etMessage.setEnabled(true);
                ivSend.setEnabled(true);
                ivAttach.setEnabled(true);
                etMessage.setHint("Type a message...");
                // Online status listener will update it
            }
        });
    }

    /**
     * The first option's label and action swap with the current block state, while index 1 always
     * deletes the contact.
     */
    private void showContactOptions() {
        String blockAction = isContactBlocked ? "Unblock Contact" : "Block Contact";
        String[] options = {blockAction, "Delete Contact"};
        
        new AlertDialog.Builder(this)
            .setTitle(contactName)
            .setItems(options, (dialog, which) -> {
                if (isContactBlocked) {
                    // If blocked, 0 = Unblock, 1 = Delete
                    if (which == 0) showUnblockConfirmation();
                    else if (which == 1) showDeleteConfirmation();
                } else {
                    // If not blocked, 0 = Block, 1 = Delete
                    if (which == 0) showBlockConfirmation();
                    else if (which == 1) showDeleteConfirmation();
                }
            })
            .show();
    }

    private void showBlockConfirmation() {
        new AlertDialog.Builder(this)
            .setTitle("Block " + contactName + "?")
            .setMessage("Blocked contacts will no longer be able to send you messages.")
            .setPositiveButton("Block", (dialog, which) -> blockContact())
            .setNegativeButton("Cancel", null)
            .show();
    }

    private void showUnblockConfirmation() {
        new AlertDialog.Builder(this)
            .setTitle("Unblock " + contactName + "?")
            .setMessage("You will be able to send and receive messages from this contact.")
            .setPositiveButton("Unblock", (dialog, which) -> unblockContact())
            .setNegativeButton("Cancel", null)
            .show();
    }

    private void showDeleteConfirmation() {
        new AlertDialog.Builder(this)
            .setTitle("Delete " + contactName + "?")
            .setMessage("This will delete the contact and all messages. This action cannot be undone.")
            .setPositiveButton("Delete", (dialog, which) -> deleteContact())
            .setNegativeButton("Cancel", null)
            .show();
    }

    /**
     * Changes the block on Firebase first; only on success are the local flag, the field and the
     * UI updated, on the executor.
     */
    private void blockContact() {
        Toast.makeText(this, "Blocking...", Toast.LENGTH_SHORT).show();
        firebaseManager.blockUser(contactEmail, new FirebaseManager.MessageCallback() {
            @Override
            public void onSuccess() {
                executeOnBackground(() -> {
                    database.contactDao().updateBlockStatus(contactEmail, true);
                    isContactBlocked = true;
                    updateUIForBlockStatus();
                    runOnUiThread(() -> Toast.makeText(ChatActivity.this, contactName + " blocked", Toast.LENGTH_SHORT).show());
                });
            }
            @Override
            public void onFailure(String error) {
                Toast.makeText(ChatActivity.this, "Failed to block: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Mirror of blockContact: Firebase is updated first, and the local row and input bar follow
     * only on success.
     */
    private void unblockContact() {
        Toast.makeText(this, "Unblocking...", Toast.LENGTH_SHORT).show();
        firebaseManager.unblockUser(contactEmail, new FirebaseManager.MessageCallback() {
            @Override
            public void onSuccess() {
                executeOnBackground(() -> {
                    database.contactDao().updateBlockStatus(contactEmail, false);
                    isContactBlocked = false;
                    updateUIForBlockStatus();
                    runOnUiThread(() -> Toast.makeText(ChatActivity.this, contactName + " unblocked", Toast.LENGTH_SHORT).show());
                });
            }
            @Override
            public void onFailure(String error) {
                Toast.makeText(ChatActivity.this, "Failed to unblock: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Deletes the local messages and then the contact row, and closes the screen; nothing on
     * Firebase is touched.
     */
    private void deleteContact() {
        executorService.execute(() -> {
            database.messageDao().deleteChat(currentUserId, contactUserId);
            database.contactDao().deleteByEmail(contactEmail);
            runOnUiThread(() -> {
                Toast.makeText(this, contactName + " deleted", Toast.LENGTH_SHORT).show();
                finish();
            });
        });
    }

    /**
     * Tells the adapter which message is being answered, shows the reply bar, then scrolls to the
     * last row so the bar and the latest messages are visible together.
     */
    private void handleReplyToMessage(ChatMessage message) {
        // Set the message for adapter
        chatMessageAdapter.setReplyToMessage(message);
        
        // Show reply UI
        showReplyUI(message);
        
        // Scroll to bottom to show reply UI
        recyclerMessages.post(() -> 
            recyclerMessages.smoothScrollToPosition(chatMessageAdapter.getItemCount() - 1)
        );
    }
    
    private void showReplyUI(ChatMessage message) {
        // The field is set even if the reply views are missing, so the next send still carries the
        // reply.
        replyToMessage = message;
        
        if (layoutReplyContainer != null && tvReplyToSender != null && tvReplyToMessage != null) {
            layoutReplyContainer.setVisibility(View.VISIBLE);
            // The label says "yourself" for the user's own message and uses the contact's name
            // otherwise.
            tvReplyToSender.setText("Replying to " + 
                (message.getSenderId().equals(currentUserId) ? "yourself" : contactName));
            tvReplyToMessage.setText(message.getMessage());
            
            // Focus on message input
            if (etMessage != null) {
                etMessage.requestFocus();
            }
        }
    }
    
    /**
     * Clearing the field is what stops the next sendMessage from attaching reply data.
     */
    private void hideReplyUI() {
        replyToMessage = null;
        
        if (layoutReplyContainer != null) {
            layoutReplyContainer.setVisibility(View.GONE);
        }
        if (tvReplyToSender != null) {
            tvReplyToSender.setText("");
        }
        if (tvReplyToMessage != null) {
            tvReplyToMessage.setText("");
        }
    }
    
    private void cancelReply() {
        hideReplyUI();
    }

    /**
     * Menu index order must match the switch below: 0 images, 1 video, 2 camera, 3 document.
     */
    private void showAttachmentOptions() {
        String[] options = {"Gallery (Images)", "Videos", "Camera", "Document"};
        
        new AlertDialog.Builder(this)
            .setTitle("Select Media Type")
            .setItems(options, (dialog, which) -> {
                switch (which) {
                    case 0:
                        // Select multiple images only (up to 5)
                        pickImage();
                        break;
                    case 1:
                        // Select video file
                        pickVideo();
                        break;
                    case 2:
                        // Open camera
                        openCamera();
                        break;
                    case 3:
                        // Open document picker
                        openDocumentPicker();
                        break;
                }
            })
            .show();
    }
    
    /**
     * Creates an empty temporary JPEG in the external cache and shares it with the camera through
     * a FileProvider URI; the authority must match the provider declared in the manifest.
     */
    private void openCamera() {
        try {
            File photoFile = File.createTempFile(
                "IMG_" + System.currentTimeMillis(),
                ".jpg",
                getExternalCacheDir()
            );
            cameraPhotoUri = FileProvider.getUriForFile(this, 
                getPackageName() + ".fileprovider", photoFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri);
            NotexApplication.setLaunchingExternalIntent(true);
            cameraLauncher.launch(intent);
        } catch (IOException e) {
            Log.e("ChatActivity", "Failed to create camera file", e);
            Toast.makeText(this, "Camera error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    private void openDocumentPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // The wildcard type combined with EXTRA_MIME_TYPES limits the picker to PDF, Word, Excel
        // and plain-text files.
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
            "application/pdf",
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "text/plain"
        });
        // CATEGORY_OPENABLE restricts results to URIs that can be opened as a stream, which
        // putFile needs.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        NotexApplication.setLaunchingExternalIntent(true);
        documentPickerLauncher.launch(intent);
    }
    
    /**
     * Takes the display name from the content provider, falling back to a time-based name, then
     * uploads to documents/<id>_<name> with no size check, compression or quota.
     */
    private void uploadDocument(Uri docUri) {
        // Get file name
        String fileName = "document_" + System.currentTimeMillis();
        Cursor cursor = getContentResolver().query(docUri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (nameIndex >= 0) {
                fileName = cursor.getString(nameIndex);
            }
        }
        // The cursor is closed whether or not a row or name column was found.
        if (cursor != null) cursor.close();
        
        Toast.makeText(this, "Uploading " + fileName + "...", Toast.LENGTH_SHORT).show();
        
        String messageId = UUID.randomUUID().toString();
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference().child("documents/" + messageId + "_" + fileName);
        
        storageRef.putFile(docUri)
            .addOnSuccessListener(taskSnapshot -> {
                storageRef.getDownloadUrl().addOnSuccessListener(uri -> {
                    String downloadUrl = uri.toString();
                    sendMediaMessage(messageId, downloadUrl, "document");
                    
                    // Also save locally immediately so we see it
                    ChatMessage msg = new ChatMessage(messageId, currentUserId, contactUserId, downloadUrl, "document", System.currentTimeMillis());
                    saveMessageToLocalDB(msg);
                });
            })
            .addOnFailureListener(e -> {
                Toast.makeText(this, "Upload failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            });
    }

    /**
     * Builds the bottom sheet each time, so the block option's label, icon and colour reflect the
     * current state; each option closes the sheet before acting.
     */
    private void showMoreOptions() {
        optionsDialog = new BottomSheetDialog(this, R.style.BottomSheetDialogTheme);
        View view = getLayoutInflater().inflate(R.layout.layout_chat_options, null);

        TextView tvBlockText = view.findViewById(R.id.tvBlockText);
        ImageView ivBlockIcon = view.findViewById(R.id.ivBlockIcon);

        if (isContactBlocked) {
            tvBlockText.setText("Unblock User");
            ivBlockIcon.setImageResource(android.R.drawable.ic_menu_revert);
            ivBlockIcon.setImageTintList(ColorStateList.valueOf(0xFF4CAF50)); // Green for unblock
            tvBlockText.setTextColor(0xFF4CAF50);
        } else {
            tvBlockText.setText("Block User");
            ivBlockIcon.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
            ivBlockIcon.setImageTintList(ColorStateList.valueOf(0xFFFF5252)); // Red for block
            tvBlockText.setTextColor(0xFFFF5252);
        }

        View optionBlock = view.findViewById(R.id.optionBlock);
        optionBlock.setOnClickListener(v -> {
            optionsDialog.dismiss();
            if (isContactBlocked) {
                unblockContact();
            } else {
                blockContact();
            }
        });

        View optionClearChat = view.findViewById(R.id.optionClearChat);
        optionClearChat.setOnClickListener(v -> {
            optionsDialog.dismiss();
            clearChatHistory();
        });

        View optionSearch = view.findViewById(R.id.optionSearch);
        optionSearch.setOnClickListener(v -> {
            optionsDialog.dismiss();
            Toast.makeText(this, "Search coming soon", Toast.LENGTH_SHORT).show();
        });

        optionsDialog.setContentView(view);
        optionsDialog.show();
    }

    private void toggleBlockUser() {
        Toast.makeText(this, "Block user not implemented yet", Toast.LENGTH_SHORT).show();
    }

    /**
     * Clears only the local messages of this chat after confirmation and resets the contact's
     * preview to an empty text with timestamp 0.
     */
    private void clearChatHistory() {
        new AlertDialog.Builder(this)
            .setTitle("Clear Chat?")
            .setMessage("Are you sure you want to clear all messages in this chat? This action cannot be undone.")
            .setPositiveButton("Clear", (dialog, which) -> {
                executorService.execute(() -> {
                    database.messageDao().deleteChat(currentUserId, contactUserId);
                    // Update last message in chat list
                    database.contactDao().updateLastMessage(contactEmail, "", 0L);
                    runOnUiThread(() -> Toast.makeText(this, "Chat cleared", Toast.LENGTH_SHORT).show());
                });
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    private void exportChat() {
        Toast.makeText(this, "Export chat not implemented yet", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Copies a file into the app's private media_vault folder under the given name, replacing any
     * file with that name; failures are only logged, so the send path goes on either way.
     */
    private void saveFileToVault(File sourceFile, String fileName) {
        try {
            File vaultDir = new File(getFilesDir(), "media_vault");
            if (!vaultDir.exists()) {
                vaultDir.mkdirs();
            }
            
            File destFile = new File(vaultDir, fileName);
            try (FileInputStream in = new FileInputStream(sourceFile);
                 FileOutputStream out = new FileOutputStream(destFile)) {
                byte[] buffer = new byte[8192];
                int read;
                // read() returns -1 at end of file, which ends the loop; each pass copies up to 8
                // KB.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                Log.d("ChatActivity", "File saved to vault: " + destFile.getAbsolutePath());
            }
        } catch (IOException e) {
            Log.e("ChatActivity", "Failed to save file to vault", e);
        }
    }
}
