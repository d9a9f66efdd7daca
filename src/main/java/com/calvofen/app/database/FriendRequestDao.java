package com.calvofen.app.database;

import androidx.lifecycle.LiveData;

import com.calvofen.app.models.FriendRequest;

import java.util.List;

/**
 * Implemented by the given FriendRequestDao_Impl (no @Dao: Room must not generate its own).
 */
public interface FriendRequestDao {

    void insert(FriendRequest friendRequest);

    void update(FriendRequest friendRequest);

    void updateRequestStatus(String requestId, String status);

    void deleteRequest(String requestId);

    LiveData<List<FriendRequest>> getPendingRequests(String userEmail);

    LiveData<List<FriendRequest>> getSentRequests(String userEmail);

    FriendRequest getRequestBetweenUsers(String email1, String email2);
}
