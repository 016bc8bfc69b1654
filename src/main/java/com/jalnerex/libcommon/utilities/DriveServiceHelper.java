/*
 * Wraps blocking Drive v3 file calls in Play services Tasks that run on one private single-thread
 * executor. Requests from one helper therefore run one after another in call order. A file id
 * obtained from a listing or from creation is then used to read the file or overwrite its name and
 * content. An exception thrown by a Drive call fails the returned Task rather than reaching the
 * caller directly.
 */
package com.jalnerex.libcommon.utilities;

import androidx.core.util.Pair;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs the Drive v3 requests for the favorites file off the main thread. The file lives in the
 * app-data folder, which the app has access to through the DRIVE_APPDATA scope.
 */
public class DriveServiceHelper {
    private static final String APP_DATA_FOLDER = "appDataFolder";
    private static final String MIME_TYPE = "text/plain";

    /**
     * With a single thread, a save issued after a read starts only once the read has finished, so
     * the two never overlap on one helper.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Drive mDriveService;

    public DriveServiceHelper(Drive driveService) {
        mDriveService = driveService;
    }

    public Task<FileList> queryFiles() {
        // The fields mask limits each returned File to id and name, so the other metadata on the
        // results stays null.
        return Tasks.call(mExecutor, () -> mDriveService.files().list()
                .setSpaces(APP_DATA_FOLDER)
                .setFields("files(id, name)")
                .execute());
    }

    /**
     * Gives the file's name and its whole content as text.
     */
    public Task<Pair<String, String>> readFile(String fileId) {
        return Tasks.call(mExecutor, () -> {
            // Two requests are made: the metadata call supplies the name and the media download
            // supplies the bytes.
            File metadata = mDriveService.files().get(fileId).execute();
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            mDriveService.files().get(fileId).executeMediaAndDownloadTo(content);
            // The bytes are decoded as UTF-8, which is the encoding ByteArrayContent.fromString
            // uses when saveFile uploads.
            return Pair.create(metadata.getName(), content.toString(StandardCharsets.UTF_8.name()));
        });
    }

    public Task<File> createFile(String name) {
        // Only metadata is sent, so the new file has no content until saveFile writes to it using
        // the returned file's id.
        return Tasks.call(mExecutor, () -> mDriveService.files()
                .create(new File()
                        .setParents(Collections.singletonList(APP_DATA_FOLDER))
                        .setMimeType(MIME_TYPE)
                        .setName(name))
                .execute());
    }

    public Task<Void> saveFile(String fileId, String name, String content) {
        return Tasks.call(mExecutor, () -> {
            // Metadata and media travel in one request. A File carrying only a name changes only
            // the name among the metadata fields.
            mDriveService.files()
                    .update(fileId, new File().setName(name), ByteArrayContent.fromString(MIME_TYPE, content))
                    .execute();
            return null;
        });
    }
}
