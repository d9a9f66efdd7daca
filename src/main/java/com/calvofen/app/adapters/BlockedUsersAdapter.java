/*
 * Shows blocked contacts in a RecyclerView, one row per Contact, each with an unblock button that
 * hands that contact back to the caller. The caller supplies an OnUnblockClickListener at
 * construction and pushes data through setContacts, which redraws every row. Each
 * BlockedUserViewHolder fills in the name, email, photo and blocked date when it is bound. It
 * looks its contact up again by position when the button is tapped.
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
import com.calvofen.app.models.Contact;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BlockedUsersAdapter extends RecyclerView.Adapter<BlockedUsersAdapter.BlockedUserViewHolder> {
    
    /**
     * Starts empty so getItemCount returns 0 before setContacts is first called; afterwards it is
     * the caller's list, held by reference rather than copied.
     */
    private List<Contact> contacts = new ArrayList<>();
    /**
     * Called without a null check when the button is tapped, so a listener must be supplied.
     */
    private final OnUnblockClickListener listener;
    
    public interface OnUnblockClickListener {
        void onUnblockClick(Contact contact);
    }
    
    public BlockedUsersAdapter(OnUnblockClickListener listener) {
        this.listener = listener;
    }
    
    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
        // Full refresh with no diffing: every visible row is rebound even if only one contact
        // changed.
        notifyDataSetChanged();
    }
    
    @NonNull
    @Override
    public BlockedUserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is still
        // passed so the layout's params resolve against it.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_blocked_user, parent, false);
        return new BlockedUserViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull BlockedUserViewHolder holder, int position) {
        Contact contact = contacts.get(position);
        holder.bind(contact);
    }
    
    @Override
    public int getItemCount() {
        return contacts.size();
    }
    
    class BlockedUserViewHolder extends RecyclerView.ViewHolder {
        private final ImageView ivContactPhoto;
        private final TextView tvContactName;
        private final TextView tvContactEmail;
        private final TextView tvBlockedSince;
        private final TextView btnUnblock;
        
        public BlockedUserViewHolder(@NonNull View itemView) {
            super(itemView);
            ivContactPhoto = itemView.findViewById(R.id.ivContactPhoto);
            tvContactName = itemView.findViewById(R.id.tvContactName);
            tvContactEmail = itemView.findViewById(R.id.tvContactEmail);
            tvBlockedSince = itemView.findViewById(R.id.tvBlockedSince);
            btnUnblock = itemView.findViewById(R.id.btnUnblock);
        }
        
        public void bind(Contact contact) {
            // Set contact name
            String displayName = contact.getDisplayName();
            // Name falls back from display name to name to the full email, moving on whenever a
            // value is null or empty.
            if (displayName == null || displayName.isEmpty()) {
                displayName = contact.getName();
            }
            if (displayName == null || displayName.isEmpty()) {
                displayName = contact.getEmail();
            }
            tvContactName.setText(displayName);
            
            // Set email
            tvContactEmail.setText(contact.getEmail());
            
            // Load photo
            if (contact.getPhotoUrl() != null && !contact.getPhotoUrl().isEmpty()) {
                // circleCrop draws the photo as a circle; rows without a URL get a stock system
                // icon instead, which also replaces whatever image a recycled row showed.
                Glide.with(itemView.getContext())
                        .load(contact.getPhotoUrl())
                        .circleCrop()
                        .into(ivContactPhoto);
            } else {
                ivContactPhoto.setImageResource(android.R.drawable.ic_menu_myplaces);
            }
            
            // Set blocked date (added timestamp, falling back to last seen)
            long blockedTimestamp = contact.getAddedTimestamp() > 0 ? 
                contact.getAddedTimestamp() : contact.getLastSeen();
                
            // The added time wins when positive, otherwise last seen is used. For example, added 0
            // and a positive last seen gives "Blocked on" plus the last-seen date; if neither is
            // positive the label carries no date.
            if (blockedTimestamp > 0) {
                // Abbreviated month, two-digit day and four-digit year in the device locale; a new
                // formatter is built on every bind.
                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
                String blockedDate = sdf.format(new Date(blockedTimestamp));
                tvBlockedSince.setText("Blocked on " + blockedDate);
            } else {
                tvBlockedSince.setText("Blocked");
            }
            
            // Set unblock button click listener
            btnUnblock.setOnClickListener(v -> {
                // Position is read at tap time rather than captured at bind, so the contact
                // reported is whichever one now sits in this row; NO_POSITION, as during a data
                // refresh, is ignored.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onUnblockClick(contacts.get(position));
                }
            });
        }
    }
}
