/*
 * Reads the app's signing certificates through the API that fits the OS level, takes the first
 * one, and returns its SHA-1 as 40 uppercase hex characters. A missing certificate list or any
 * lookup failure gives null.
 */
package com.calvofen.app.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import java.security.MessageDigest;

public class SHA1Checker {
    private static final String TAG = "SHA1Checker";

    /** SHA-1 of the app's signing certificate as uppercase hex without separators; null when there is none. */
    public static String getSHA1Fingerprint(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            Signature[] signatures;
            // From Android P, signatures come from signingInfo; earlier versions use the older
            // signatures field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                signatures = info.signingInfo != null ? info.signingInfo.getApkContentsSigners() : null;
            } else {
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                signatures = info.signatures;
            }
            if (signatures == null || signatures.length == 0) return null;

            // Only the first signer is hashed, even if several are present.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "Could not read signing certificate", e);
            return null;
        }
    }
}
