/*
 * Lists call log entries in a RecyclerView and reports a tapped entry to an OnCallClickListener.
 * setCallLogs swaps in a new list and redraws every row. Each CallViewHolder attaches its click
 * handler once, when it is created. On each bind it fills in the contact name and photo, the call
 * type and direction icons, the call time, and either the duration or the status text.
 */
package com.calvofen.app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.calvofen.app.R;
import com.calvofen.app.models.CallLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CallHistoryAdapter extends RecyclerView.Adapter<CallHistoryAdapter.CallViewHolder> {
    
    /**
     * Empty until setCallLogs is called; replaced wholesale and held by reference, not copied.
     */
    private List<CallLog> callLogs = new ArrayList<>();
    private final OnCallClickListener listener;
    
    public interface OnCallClickListener {
        void onCallClick(CallLog callLog);
    }
    
    public CallHistoryAdapter(OnCallClickListener listener) {
        this.listener = listener;
    }
    
    public void setCallLogs(List<CallLog> callLogs) {
        // Every row is rebound; no per-item change notifications are used.
        this.callLogs = callLogs;
        notifyDataSetChanged();
    }
    
    @NonNull
    @Override
    public CallViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is inflated against the parent for layout params but not attached, since the
        // RecyclerView attaches it.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_call_history, parent, false);
        return new CallViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull CallViewHolder holder, int position) {
        CallLog callLog = callLogs.get(position);
        holder.bind(callLog);
    }
    
    @Override
    public int getItemCount() {
        return callLogs.size();
    }
    
    class CallViewHolder extends RecyclerView.ViewHolder {
        private final ImageView ivContactPhoto;
        private final ImageView ivCallType;
        private final ImageView ivCallDirection;
        private final TextView tvContactName;
        private final TextView tvCallTime;
        private final TextView tvCallDuration;
        
        public CallViewHolder(@NonNull View itemView) {
            super(itemView);
            ivContactPhoto = itemView.findViewById(R.id.ivContactPhoto);
            ivCallType = itemView.findViewById(R.id.ivCallType);
            ivCallDirection = itemView.findViewById(R.id.ivCallDirection);
            tvContactName = itemView.findViewById(R.id.tvContactName);
            tvCallTime = itemView.findViewById(R.id.tvCallTime);
            tvCallDuration = itemView.findViewById(R.id.tvCallDuration);
            
            // Attached once per holder, the handler looks the entry up by the holder's current
            // adapter position, so it stays correct after the holder is rebound to other rows.
            // Taps while the position is NO_POSITION are dropped.
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onCallClick(callLogs.get(position));
                }
            });
        }
        
        public void bind(CallLog callLog) {
            // Set contact name
            tvContactName.setText(callLog.getContactName());
            
            // Load contact photo
            if (callLog.getContactPhoto() != null && !callLog.getContactPhoto().isEmpty()) {
                // circleCrop renders a round avatar; an empty or missing photo URL falls through
                // to a stock system icon.
                Glide.with(itemView.getContext())
                        .load(callLog.getContactPhoto())
                        .circleCrop()
                        .into(ivContactPhoto);
            } else {
                ivContactPhoto.setImageResource(android.R.drawable.ic_menu_myplaces);
            }
            
            // Set call type icon (voice or video)
            if ("video".equals(callLog.getCallType())) {
                // Only the exact string "video" selects the video icon; any other type, including
                // null, shows the phone icon.
                ivCallType.setImageResource(android.R.drawable.presence_video_online);
            } else {
                ivCallType.setImageResource(android.R.drawable.stat_sys_phone_call);
            }
            
            // Set call direction indicator
            if ("outgoing".equals(callLog.getCallDirection())) {
                // Both directions use the same icon and differ only in rotation: 45 degrees for
                // "outgoing", -135 for any other value, including null.
                ivCallDirection.setImageResource(android.R.drawable.ic_menu_call);
                ivCallDirection.setRotation(45); // Point outward
            } else {
                ivCallDirection.setImageResource(android.R.drawable.ic_menu_call);
                ivCallDirection.setRotation(-135); // Point inward
            }
            
            // Set time
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, hh:mm a", Locale.getDefault());
            // Abbreviated month, day and 12-hour clock with AM/PM in the device locale; the
            // formatter is rebuilt on each bind.
            tvCallTime.setText(sdf.format(new Date(callLog.getTimestamp())));
            
            // Set duration
            if (callLog.getDuration() > 0) {
                // Duration is treated as seconds and split into minutes and zero-padded seconds:
                // 125 gives 2:05 and 3600 gives 60:00, since minutes are never folded into hours.
                long minutes = callLog.getDuration() / 60;
                long seconds = callLog.getDuration() % 60;
                tvCallDuration.setText(String.format(Locale.getDefault(), "%d:%02d", minutes, seconds));
            } else {
                // A zero or negative duration shows the status string in place of a time.
                tvCallDuration.setText(callLog.getStatus());
            }
        }
    }
}
