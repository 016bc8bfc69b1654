/*
 * Moves favorites data as bytes between this app and other apps or documents through Android
 * intents. Incoming VIEW or SEND intents and document-picker results are reduced to a content URI
 * and read fully by readUri. Outgoing data is either staged in a private "favorites" directory and
 * shared through a FileProvider chooser, or written by writeBackupToSelectedPath into the document
 * the user chose after requestFavoritesBackup.
 */
package com.jalnerex.libcommon;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.google.api.client.util.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class SharingHelper {
    private SharingHelper() {

    }

    /**
     * Returns null for a missing intent or action and for any action other than VIEW or SEND; VIEW
     * reads the data URI, SEND reads the EXTRA_STREAM extra.
     */
    public static byte[] getSharedContent(Context context, Intent intent) throws Exception {
        if (intent == null) {
            return null;
        }

        String action = intent.getAction();
        if (action == null) {
            return null;
        }

        if (Intent.ACTION_VIEW.equals(action)) {
            return readUri(context.getContentResolver(), intent.getData());
        }

        if (Intent.ACTION_SEND.equals(action)) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // The extra is cast to Uri, so a stream extra of another type throws
                // ClassCastException here.
                return readUri(context.getContentResolver(), (Uri) extras.get(Intent.EXTRA_STREAM));
            }
        }

        return null;
    }

    /**
     * Reads the URI returned by the open-document picker that requestFavoritesImport starts.
     */
    public static byte[] getOpenedContent(Context context, Intent intent) throws Exception {
        if (intent == null) {
            return null;
        }

        Uri uri = intent.getData();
        if (uri == null) {
            return null;
        }

        return readUri(context.getContentResolver(), uri);
    }

    /**
     * Null comes back only when the resolver gives no stream; I/O errors propagate, and the whole
     * content is buffered in memory.
     */
    public static byte[] readUri(ContentResolver resolver, Uri uri) throws Exception {
        try (InputStream content = resolver.openInputStream(uri)) {
            if (content == null) {
                return null;
            }

            try (ByteArrayOutputStream result = new ByteArrayOutputStream()) {
                ByteStreams.copy(content, result);
                return result.toByteArray();
            }
        }
    }

    /**
     * The authority must name a FileProvider configured to expose this files-dir path; if the
     * directory cannot be created the method returns without sharing anything.
     */
    public static void requestFavoritesExport(Context context, String providerAuthority, byte[] content, String filename) throws Exception {
        File dstDir = new File(context.getFilesDir().toString() + "/favorites");
        if (!dstDir.exists()) {
            if (!dstDir.mkdirs()) {
                return;
            }
        }

        File file = new File(dstDir, filename);
        // A failed delete is only logged; FileOutputStream truncates an existing file anyway, so
        // old contents are still replaced.
        if (file.exists()) {
            if (!file.delete()) {
                Log.w("SharingHelper", "Failed to delete an existing temporary favorites file");
            }
        }

        try (InputStream stream = new ByteArrayInputStream(content);
             OutputStream output = new FileOutputStream(file)) {
            ByteStreams.copy(stream, output);
        }

        Uri uri = FileProvider.getUriForFile(context, providerAuthority, file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("text/csv");
        // setFlags replaces every flag with the read grant, letting the receiving app open the
        // content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * The chosen destination arrives in onActivityResult under requestCode; that result intent is
     * what writeBackupToSelectedPath expects.
     */
    public static void requestFavoritesBackup(Activity activity, int requestCode, String filename) throws Exception {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_TITLE, filename);
        intent.setType("text/csv");
        activity.startActivityForResult(intent, requestCode);
    }

    public static void requestFavoritesImport(Activity activity, int requestCode) throws Exception {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * data must be a successful result carrying a URI, which is opened for writing.
     */
    public static void writeBackupToSelectedPath(Context context, Intent data, byte[] content) throws Exception {
        try (OutputStream output = context.getContentResolver().openOutputStream(data.getData());
             InputStream input = new ByteArrayInputStream(content)) {
            ByteStreams.copy(input, output);
        }
    }
}
