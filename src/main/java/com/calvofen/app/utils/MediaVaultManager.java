/*
 * Keeps files in a vault folder in app-private storage, each byte XORed with a fixed key.
 * saveToVault writes a transformed copy into the folder, decryptFromVault writes the reverse into
 * a temp file in the cache directory, and getVaultFile resolves names in the same folder. Because
 * XOR with the same key undoes itself, one routine serves both directions. Failures are logged and
 * returned as null rather than thrown.
 */
package com.calvofen.app.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaVaultManager {
    private static final String TAG = "MediaVaultManager";
    /**
     * A different folder from the media_vault that MediaDownloader writes to.
     */
    private static final String VAULT_FOLDER = "vault";

    public static File saveToVault(Context context, File sourceFile, String fileName) {
        File vaultDir = new File(context.getFilesDir(), VAULT_FOLDER);
        if (!vaultDir.exists()) {
            // The result of mkdirs is ignored; if it fails, createNewFile throws and is only
            // logged, and the save then fails at the output stream and returns null.
            vaultDir.mkdirs();
            try {
                File nomedia = new File(vaultDir, ".nomedia");
                // .nomedia is made only together with the folder, so a folder created elsewhere
                // gets none.
                nomedia.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, "Failed to create .nomedia file");
            }
        }

        // A vault file with the same name is overwritten.
        File destFile = new File(vaultDir, fileName);
        try {
            processFileWithXor(sourceFile, destFile);
            Log.d(TAG, "File encrypted and saved to vault: " + destFile.getAbsolutePath());
            return destFile;
        } catch (IOException e) {
            Log.e(TAG, "Failed to encrypt and save to vault: " + e.getMessage());
            return null;
        }
    }

    public static File decryptFromVault(Context context, String encryptedFileName) {
        File vaultFile = getVaultFile(context, encryptedFileName);
        // A missing vault file gives null before any temp file is created.
        if (!vaultFile.exists()) return null;

        try {
            // createTempFile picks a unique name, so each call leaves a new decrypted copy in the
            // cache, and nothing here deletes it.
            File tempFile = File.createTempFile("decrypted_", ".tmp", context.getCacheDir());
            processFileWithXor(vaultFile, tempFile);
            return tempFile;
        } catch (IOException e) {
            Log.e(TAG, "Failed to decrypt: " + e.getMessage());
            return null;
        }
    }

    /**
     * Only builds the path; it neither checks for nor creates the file.
     */
    public static File getVaultFile(Context context, String fileName) {
        File vaultDir = new File(context.getFilesDir(), VAULT_FOLDER);
        return new File(vaultDir, fileName);
    }

    private static void processFileWithXor(File sourceFile, File destFile) throws IOException {
        byte[] key = "VAULT_KEY_PLACEHOLDER".getBytes();
        try (FileInputStream fis = new FileInputStream(sourceFile);
             FileOutputStream fos = new FileOutputStream(destFile)) {

            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                for (int i = 0; i < bytesRead; i++) {
                    // Byte i of the current chunk is XORed with key[i % key.length]; with a 4-byte
                    // key, for example, chunk bytes 0, 4 and 8 share key[0].
                    buffer[i] = (byte) (buffer[i] ^ key[i % key.length]);
                }
                fos.write(buffer, 0, bytesRead);
            }
        }
    }
}
