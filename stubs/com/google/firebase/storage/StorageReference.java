/*
 * Stand-in for Firebase Storage's reference: a path under the storage folder (see
 * FirebaseStorage). Task listeners run on the main thread.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder sb = new StringBuilder(path);
        for (String seg : pathString.split("/")) {
            if (seg.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(seg);
        }
        return new StorageReference(sb.toString());
    }

    /** Copies the bytes behind uri (file: or content:) into the storage folder. */
    public UploadTask putFile(Uri uri) {
        return new UploadTask(uri, new File(FirebaseStorage.folder, path));
    }

    /** http://127.0.0.1:port/path, or a failure if nothing was uploaded here. */
    public Task<Uri> getDownloadUrl() {
        if (!new File(FirebaseStorage.folder, path).isFile()) {
            return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + path));
        }
        try {
            return Tasks.forResult(Uri.parse("http://127.0.0.1:" + FirebaseStorage.port() + "/" + Uri.encode(path, "/")));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }
}
