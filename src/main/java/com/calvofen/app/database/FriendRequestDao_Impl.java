/*
 * Stores and reads FriendRequest rows in the friend_requests table through a Room database. Two
 * entity adapters write whole objects matched by id, two shared statements change or delete rows
 * by requestId, and three queries map cursor rows back into FriendRequest objects. Each write runs
 * in its own transaction on the same RoomDatabase and first asserts that no suspending transaction
 * is active. The two list queries return LiveData that runs its query again whenever
 * friend_requests is invalidated, while the pair lookup runs once on the calling thread. Column
 * order and mapping are repeated in both adapters and in every cursor loop, so a schema change
 * needs matching edits in all of them.
 */
package com.calvofen.app.database;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.calvofen.app.models.FriendRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FriendRequestDao_Impl implements FriendRequestDao {
  // Every adapter, shared statement and query runs against this database, and each write opens and
  // closes its transaction on it.
  private final RoomDatabase __db;

  // Writes every column of a new row; because of OR ABORT, a key clash fails the statement instead
  // of replacing the existing row.
  private final EntityInsertionAdapter<FriendRequest> __insertionAdapterOfFriendRequest;

  private final EntityDeletionOrUpdateAdapter<FriendRequest> __updateAdapterOfFriendRequest;

  private final SharedSQLiteStatement __preparedStmtOfUpdateRequestStatus;

  private final SharedSQLiteStatement __preparedStmtOfDeleteRequest;

  public FriendRequestDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFriendRequest = new EntityInsertionAdapter<FriendRequest>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so an object whose id was never set does not
        // store a literal 0 id; any other id is inserted exactly as given.
        return "INSERT OR ABORT INTO `friend_requests` (`id`,`requestId`,`senderEmail`,`senderName`,`senderPhoto`,`receiverEmail`,`status`,`timestamp`,`isSentByMe`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, FriendRequest value) {
        // Bind positions must follow the column list in createQuery exactly: 1 is id, 2 to 7 are
        // the strings in listed order, 8 is timestamp and 9 is isSentByMe.
        statement.bindLong(1, value.getId());
        if (value.getRequestId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getRequestId());
        }
        if (value.getSenderEmail() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getSenderEmail());
        }
        if (value.getSenderName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getSenderName());
        }
        if (value.getSenderPhoto() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getSenderPhoto());
        }
        if (value.getReceiverEmail() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.getReceiverEmail());
        }
        if (value.getStatus() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, value.getStatus());
        }
        statement.bindLong(8, value.getTimestamp());
        // The boolean is stored as the integer 1 or 0; the readers below treat any nonzero value
        // as true.
        final int _tmp = value.isSentByMe() ? 1 : 0;
        statement.bindLong(9, _tmp);
      }
    };
    this.__updateAdapterOfFriendRequest = new EntityDeletionOrUpdateAdapter<FriendRequest>(__db) {
      @Override
      public String createQuery() {
        // Rewrites all nine columns of the row whose id equals the tenth bound value; if no row
        // has that id, nothing changes and no error is raised.
        return "UPDATE OR ABORT `friend_requests` SET `id` = ?,`requestId` = ?,`senderEmail` = ?,`senderName` = ?,`senderPhoto` = ?,`receiverEmail` = ?,`status` = ?,`timestamp` = ?,`isSentByMe` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, FriendRequest value) {
        statement.bindLong(1, value.getId());
        if (value.getRequestId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getRequestId());
        }
        if (value.getSenderEmail() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getSenderEmail());
        }
        if (value.getSenderName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getSenderName());
        }
        if (value.getSenderPhoto() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getSenderPhoto());
        }
        if (value.getReceiverEmail() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.getReceiverEmail());
        }
        if (value.getStatus() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, value.getStatus());
        }
        statement.bindLong(8, value.getTimestamp());
        final int _tmp = value.isSentByMe() ? 1 : 0;
        statement.bindLong(9, _tmp);
        // Position 10 is the WHERE id and takes the same value as position 1, so this path can
        // never move a row to a different id.
        statement.bindLong(10, value.getId());
      }
    };
    // Shared statements are compiled once and reused, so every acquire must be matched by a
    // release before the next caller can take the statement.
    this.__preparedStmtOfUpdateRequestStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Changes every row carrying this requestId, not a single row chosen by id.
        final String _query = "UPDATE friend_requests SET status = ? WHERE requestId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteRequest = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM friend_requests WHERE requestId = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final FriendRequest friendRequest) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
      // transaction back.
      __insertionAdapterOfFriendRequest.insert(friendRequest);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final FriendRequest friendRequest) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The count of updated rows that handle returns is discarded, so a missing row cannot be
      // told apart from a successful update.
      __updateAdapterOfFriendRequest.handle(friendRequest);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateRequestStatus(final String requestId, final String status) {
    __db.assertNotSuspendingTransaction();
    // Arguments are bound in SQL order rather than in parameter order: status goes to slot 1 and
    // requestId to slot 2.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateRequestStatus.acquire();
    int _argIndex = 1;
    if (status == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, status);
    }
    _argIndex = 2;
    // A null requestId is bound as NULL, and requestId = NULL is never true in SQL, so the
    // statement then updates no rows.
    if (requestId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, requestId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release happens in finally after endTransaction, so the statement goes back for reuse even
      // when execution throws.
      __preparedStmtOfUpdateRequestStatus.release(_stmt);
    }
  }

  @Override
  public void deleteRequest(final String requestId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRequest.acquire();
    int _argIndex = 1;
    // As with the status update, a null requestId matches no rows, so nothing is deleted.
    if (requestId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, requestId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteRequest.release(_stmt);
    }
  }

  @Override
  public LiveData<List<FriendRequest>> getPendingRequests(final String userEmail) {
    // Only rows received by userEmail whose status is exactly the literal 'pending' are returned,
    // newest first by timestamp.
    final String _sql = "SELECT * FROM friend_requests WHERE receiverEmail = ? AND status = 'pending' ORDER BY timestamp DESC";
    // The query object is not released after the first run, because the LiveData can run the same
    // bound query again on every table change.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    // Watching only friend_requests means that any insert, update or delete on that table triggers
    // a fresh query; false runs the query without a wrapping transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"friend_requests"}, false, new Callable<List<FriendRequest>>() {
      @Override
      public List<FriendRequest> call() throws Exception {
        // A new cursor is opened on every run and closed in finally, even if mapping a row throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "requestId");
          final int _cursorIndexOfSenderEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "senderEmail");
          final int _cursorIndexOfSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "senderName");
          final int _cursorIndexOfSenderPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "senderPhoto");
          final int _cursorIndexOfReceiverEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "receiverEmail");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfIsSentByMe = CursorUtil.getColumnIndexOrThrow(_cursor, "isSentByMe");
          // The list is sized to the row count, and when there are no rows it stays empty rather
          // than becoming null.
          final List<FriendRequest> _result = new ArrayList<FriendRequest>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final FriendRequest _item;
            _item = new FriendRequest();
            // id is read with getInt, so the stored value must fit in an int.
            _item.setId(_cursor.getInt(_cursorIndexOfId));
            if (_cursor.isNull(_cursorIndexOfRequestId)) {
              _item.setRequestId(null);
            } else {
              _item.setRequestId(_cursor.getString(_cursorIndexOfRequestId));
            }
            if (_cursor.isNull(_cursorIndexOfSenderEmail)) {
              _item.setSenderEmail(null);
            } else {
              _item.setSenderEmail(_cursor.getString(_cursorIndexOfSenderEmail));
            }
            if (_cursor.isNull(_cursorIndexOfSenderName)) {
              _item.setSenderName(null);
            } else {
              _item.setSenderName(_cursor.getString(_cursorIndexOfSenderName));
            }
            if (_cursor.isNull(_cursorIndexOfSenderPhoto)) {
              _item.setSenderPhoto(null);
            } else {
              _item.setSenderPhoto(_cursor.getString(_cursorIndexOfSenderPhoto));
            }
            if (_cursor.isNull(_cursorIndexOfReceiverEmail)) {
              _item.setReceiverEmail(null);
            } else {
              _item.setReceiverEmail(_cursor.getString(_cursorIndexOfReceiverEmail));
            }
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _item.setStatus(null);
            } else {
              _item.setStatus(_cursor.getString(_cursorIndexOfStatus));
            }
            _item.setTimestamp(_cursor.getLong(_cursorIndexOfTimestamp));
            final boolean _tmpIsSentByMe;
            final int _tmp;
            // Any nonzero integer becomes true, matching the 1 or 0 that the adapters write.
            _tmp = _cursor.getInt(_cursorIndexOfIsSentByMe);
            _tmpIsSentByMe = _tmp != 0;
            _item.setSentByMe(_tmpIsSentByMe);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The bound query is released only when this callable is finalized, because the LiveData
        // may call call() many times before that happens.
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<FriendRequest>> getSentRequests(final String userEmail) {
    // Unlike the pending list, this query returns sent requests of every status, newest first.
    final String _sql = "SELECT * FROM friend_requests WHERE senderEmail = ? ORDER BY timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userEmail == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userEmail);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"friend_requests"}, false, new Callable<List<FriendRequest>>() {
      @Override
      public List<FriendRequest> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "requestId");
          final int _cursorIndexOfSenderEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "senderEmail");
          final int _cursorIndexOfSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "senderName");
          final int _cursorIndexOfSenderPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "senderPhoto");
          final int _cursorIndexOfReceiverEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "receiverEmail");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfIsSentByMe = CursorUtil.getColumnIndexOrThrow(_cursor, "isSentByMe");
          final List<FriendRequest> _result = new ArrayList<FriendRequest>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final FriendRequest _item;
            _item = new FriendRequest();
            _item.setId(_cursor.getInt(_cursorIndexOfId));
            if (_cursor.isNull(_cursorIndexOfRequestId)) {
              _item.setRequestId(null);
            } else {
              _item.setRequestId(_cursor.getString(_cursorIndexOfRequestId));
            }
            if (_cursor.isNull(_cursorIndexOfSenderEmail)) {
              _item.setSenderEmail(null);
            } else {
              _item.setSenderEmail(_cursor.getString(_cursorIndexOfSenderEmail));
            }
            if (_cursor.isNull(_cursorIndexOfSenderName)) {
              _item.setSenderName(null);
            } else {
              _item.setSenderName(_cursor.getString(_cursorIndexOfSenderName));
            }
            if (_cursor.isNull(_cursorIndexOfSenderPhoto)) {
              _item.setSenderPhoto(null);
            } else {
              _item.setSenderPhoto(_cursor.getString(_cursorIndexOfSenderPhoto));
            }
            if (_cursor.isNull(_cursorIndexOfReceiverEmail)) {
              _item.setReceiverEmail(null);
            } else {
              _item.setReceiverEmail(_cursor.getString(_cursorIndexOfReceiverEmail));
            }
            if (_cursor.isNull(_cursorIndexOfStatus)) {
              _item.setStatus(null);
            } else {
              _item.setStatus(_cursor.getString(_cursorIndexOfStatus));
            }
            _item.setTimestamp(_cursor.getLong(_cursorIndexOfTimestamp));
            final boolean _tmpIsSentByMe;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsSentByMe);
            _tmpIsSentByMe = _tmp != 0;
            _item.setSentByMe(_tmpIsSentByMe);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public FriendRequest getRequestBetweenUsers(final String email1, final String email2) {
    // Matches a request in either direction. For email1 = a and email2 = b, the slots are bound as
    // a, b, b, a, so a row with sender a and receiver b, or with sender b and receiver a,
    // qualifies.
    final String _sql = "SELECT * FROM friend_requests WHERE (senderEmail = ? AND receiverEmail = ?) OR (senderEmail = ? AND receiverEmail = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    if (email1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, email1);
    }
    _argIndex = 2;
    if (email2 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, email2);
    }
    _argIndex = 3;
    if (email2 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, email2);
    }
    _argIndex = 4;
    if (email1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, email1);
    }
    // This read is not wrapped in LiveData, so it blocks the calling thread until the cursor is
    // read.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "requestId");
      final int _cursorIndexOfSenderEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "senderEmail");
      final int _cursorIndexOfSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "senderName");
      final int _cursorIndexOfSenderPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "senderPhoto");
      final int _cursorIndexOfReceiverEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "receiverEmail");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfIsSentByMe = CursorUtil.getColumnIndexOrThrow(_cursor, "isSentByMe");
      final FriendRequest _result;
      // Only the first row is mapped. With no ORDER BY, if rows exist in both directions, SQLite
      // decides which one comes back; when there is no row, null is returned.
      if (_cursor.moveToFirst()) {
        _result = new FriendRequest();
        _result.setId(_cursor.getInt(_cursorIndexOfId));
        if (_cursor.isNull(_cursorIndexOfRequestId)) {
          _result.setRequestId(null);
        } else {
          _result.setRequestId(_cursor.getString(_cursorIndexOfRequestId));
        }
        if (_cursor.isNull(_cursorIndexOfSenderEmail)) {
          _result.setSenderEmail(null);
        } else {
          _result.setSenderEmail(_cursor.getString(_cursorIndexOfSenderEmail));
        }
        if (_cursor.isNull(_cursorIndexOfSenderName)) {
          _result.setSenderName(null);
        } else {
          _result.setSenderName(_cursor.getString(_cursorIndexOfSenderName));
        }
        if (_cursor.isNull(_cursorIndexOfSenderPhoto)) {
          _result.setSenderPhoto(null);
        } else {
          _result.setSenderPhoto(_cursor.getString(_cursorIndexOfSenderPhoto));
        }
        if (_cursor.isNull(_cursorIndexOfReceiverEmail)) {
          _result.setReceiverEmail(null);
        } else {
          _result.setReceiverEmail(_cursor.getString(_cursorIndexOfReceiverEmail));
        }
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _result.setStatus(null);
        } else {
          _result.setStatus(_cursor.getString(_cursorIndexOfStatus));
        }
        _result.setTimestamp(_cursor.getLong(_cursorIndexOfTimestamp));
        final boolean _tmpIsSentByMe;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsSentByMe);
        _tmpIsSentByMe = _tmp != 0;
        _result.setSentByMe(_tmpIsSentByMe);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // A one-shot query can release its statement as soon as the cursor is closed, unlike the
      // LiveData queries above.
      _statement.release();
    }
  }

  // Returns an empty list because every column maps directly to a String, int, long or boolean
  // without a converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
