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
import com.calvofen.app.models.FriendRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Pending friend requests, one row each, with accept and reject buttons that hand the row's
 * request to the listener.
 */
public class FriendRequestAdapter extends RecyclerView.Adapter<FriendRequestAdapter.RequestViewHolder> {

    private List<FriendRequest> requests = new ArrayList<>();
    private final OnRequestActionListener listener;

    public interface OnRequestActionListener {
        void onAccept(FriendRequest request);
        void onReject(FriendRequest request);
    }

    public FriendRequestAdapter(OnRequestActionListener listener) {
        this.listener = listener;
    }

    public void setRequests(List<FriendRequest> requests) {
        this.requests = requests;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RequestViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_friend_request, parent, false);
        return new RequestViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RequestViewHolder holder, int position) {
        holder.bind(requests.get(position));
    }

    @Override
    public int getItemCount() {
        return requests.size();
    }

    class RequestViewHolder extends RecyclerView.ViewHolder {
        private final ImageView ivUserPhoto;
        private final TextView tvUserName, tvUserEmail;
        private final View btnAccept, btnReject;

        RequestViewHolder(@NonNull View itemView) {
            super(itemView);
            ivUserPhoto = itemView.findViewById(R.id.ivUserPhoto);
            tvUserName = itemView.findViewById(R.id.tvUserName);
            tvUserEmail = itemView.findViewById(R.id.tvUserEmail);
            btnAccept = itemView.findViewById(R.id.btnAccept);
            btnReject = itemView.findViewById(R.id.btnReject);
        }

        void bind(FriendRequest request) {
            String name = request.getSenderName();
            if (name == null || name.isEmpty()) {
                name = request.getSenderEmail();
            }
            tvUserName.setText(name);
            tvUserEmail.setText(request.getSenderEmail());

            if (request.getSenderPhoto() != null && !request.getSenderPhoto().isEmpty()) {
                Glide.with(itemView.getContext())
                        .load(request.getSenderPhoto())
                        .circleCrop()
                        .placeholder(android.R.drawable.ic_menu_myplaces)
                        .error(android.R.drawable.ic_menu_myplaces)
                        .into(ivUserPhoto);
            } else {
                Glide.with(itemView.getContext()).clear(ivUserPhoto);
                ivUserPhoto.setImageResource(android.R.drawable.ic_menu_myplaces);
            }

            btnAccept.setOnClickListener(v -> listener.onAccept(request));
            btnReject.setOnClickListener(v -> listener.onReject(request));
        }
    }
}
