/*
 * Renders the chat list, one row per Contact, showing the name, the last message or a typing
 * indicator, a relative time, the photo, an online dot and an unread badge. The owner passes click
 * and long-click listeners at construction and calls setContacts to replace the data and redraw
 * every row. All row state, including fresh click handlers, is set in onBindViewHolder. Every
 * visibility is set in both branches, so a recycled row never keeps another contact's indicators.
 */
package com.calvofen.app.adapters;

import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.calvofen.app.R;
import com.calvofen.app.models.Contact;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ChatViewHolder> {

    private List<Contact> contacts = new ArrayList<>();
    private final OnChatClickListener listener;
    /**
     * May be null; a long press is then left unconsumed.
     */
    private final OnChatLongClickListener longClickListener;

    public ChatListAdapter(OnChatClickListener listener, OnChatLongClickListener longClickListener) {
        this.listener = listener;
        this.longClickListener = longClickListener;
    }

    @NonNull
    @Override
    public ChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Not attached to the parent here; the RecyclerView adds the row when it lays it out.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat, parent, false);
        return new ChatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChatViewHolder holder, int position) {
        Contact contact = contacts.get(position);

        // Set contact name (use displayName or name or formatted email)
        String displayName = contact.getDisplayName();
        // Name falls back from display name to name to the part of the email before the first '@';
        // an email with no '@' is shown whole.
        if (displayName == null || displayName.isEmpty()) {
            displayName = contact.getName();
        }
        if (displayName == null || displayName.isEmpty()) {
            displayName = contact.getEmail().split("@")[0];
        }
        holder.tvName.setText(displayName);

        // Set last message
        holder.tvLastMessage.setText(contact.getLastMessage());

        // Set time
        holder.tvTime.setText(formatTime(contact.getLastMessageTime()));

        // Load contact photo
        if (contact.getPhotoUrl() != null && !contact.getPhotoUrl().isEmpty()) {
            // The placeholder icon shows while the photo loads.
            Glide.with(holder.itemView.getContext())
                    .load(contact.getPhotoUrl())
                    .placeholder(android.R.drawable.ic_menu_myplaces)
                    .into(holder.ivProfile);
        } else {
            // A reused row must not keep the previous contact's photo or its pending load
            Glide.with(holder.itemView.getContext()).clear(holder.ivProfile);
            holder.ivProfile.setImageResource(android.R.drawable.ic_menu_myplaces);
        }

        // Online status indicator - set visibility based on online status
        if (contact.isOnline()) {
            // GONE rather than INVISIBLE, so the indicator takes no space when the contact is
            // offline.
            holder.viewOnlineIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.viewOnlineIndicator.setVisibility(View.GONE);
        }

        // Show typing indicator instead of last message if the contact is typing
        if (contact.isTyping()) {
            // Typing text and last message share the spot: exactly one of the two is visible.
            holder.tvTyping.setVisibility(View.VISIBLE);
            holder.tvLastMessage.setVisibility(View.GONE);
        } else {
            holder.tvTyping.setVisibility(View.GONE);
            holder.tvLastMessage.setVisibility(View.VISIBLE);
        }

        // Unread badge
        if (contact.getUnreadCount() > 0) {
            // The badge shows the raw count, e.g. 12 shows "12", and is hidden entirely at zero or
            // below.
            holder.tvUnreadCount.setVisibility(View.VISIBLE);
            holder.tvUnreadCount.setText(String.valueOf(contact.getUnreadCount()));
        } else {
            holder.tvUnreadCount.setVisibility(View.GONE);
        }

        // Click
        holder.itemView.setOnClickListener(v -> {
            // The handler captures this bind's position and contact; it is replaced each time the
            // row is rebound.
            Log.d("ChatListAdapter", "========================================");
            Log.d("ChatListAdapter", "Contact clicked at position: " + position);
            Log.d("ChatListAdapter", "Contact email: " + contact.getEmail());
            Log.d("ChatListAdapter", "Listener null? " + (listener == null));
            Log.d("ChatListAdapter", "========================================");

            // With no listener the tap is only logged as an error.
            if (listener != null) {
                listener.onChatClick(contact);
            } else {
                Log.e("ChatListAdapter", "ERROR: Listener is NULL - cannot open chat!");
            }
        });

        // Long click
        holder.itemView.setOnLongClickListener(v -> {
            // Returning true consumes the long press only when a listener handled it; otherwise
            // the row's default handling continues.
            if (longClickListener != null) {
                longClickListener.onChatLongClick(contact);
                return true;
            }
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
        // Rebinds every row, so typing, online and unread changes all go through a full refresh.
        notifyDataSetChanged();
    }

    /**
     * Picks a format by the age of the timestamp: under a day shows the clock time, under a week
     * the weekday, and anything older a short date.
     */
    private String formatTime(long timestamp) {
        long currentTime = System.currentTimeMillis();
        long diff = currentTime - timestamp;

        // Thresholds are elapsed milliseconds, not calendar days: a message from 23:00 yesterday
        // seen at 09:00 is 10 hours old and shows only its clock time. A future timestamp gives a
        // negative diff and also lands here.
        if (diff < DateUtils.DAY_IN_MILLIS) { // Less than a day
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
            return sdf.format(new Date(timestamp));
        } else if (diff < DateUtils.WEEK_IN_MILLIS) { // Less than a week
            // EEE is the abbreviated weekday name in the device locale, for a message between one
            // and seven days old.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE", Locale.getDefault());
            return sdf.format(new Date(timestamp));
        } else {
            // Seven days or older shows day, month and two-digit year.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
            return sdf.format(new Date(timestamp));
        }
    }

    public interface OnChatClickListener {
        void onChatClick(Contact contact);
    }

    public interface OnChatLongClickListener {
        void onChatLongClick(Contact contact);
    }

    /**
     * Static and with package-visible fields, so onBindViewHolder writes the views directly.
     */
    static class ChatViewHolder extends RecyclerView.ViewHolder {
        ImageView ivProfile;
        TextView tvName, tvLastMessage, tvTime, tvUnreadCount, tvTyping;
        View viewOnlineIndicator;

        ChatViewHolder(@NonNull View itemView) {
            super(itemView);
            ivProfile = itemView.findViewById(R.id.ivProfile);
            tvName = itemView.findViewById(R.id.tvName);
            tvLastMessage = itemView.findViewById(R.id.tvLastMessage);
            tvTime = itemView.findViewById(R.id.tvTime);
            tvUnreadCount = itemView.findViewById(R.id.tvUnreadCount);
            tvTyping = itemView.findViewById(R.id.tvTyping);
            viewOnlineIndicator = itemView.findViewById(R.id.viewOnlineIndicator);
        }
    }
}
