/*
 * Stores favorites as JSON files on Google Drive. fetch lists the files, reads every file with the
 * new name or the old JSON name, and unions all non-empty maps into one result, or returns null
 * when the list query or a new-name file fails. update lists the files again and writes the same
 * JSON into every file with the new name, creating one when none exist. Old-name files are only
 * ever read.
 */
package com.jalnerex.libcommon.models;

import android.util.Log;

import androidx.core.util.Pair;

import com.jalnerex.libcommon.utilities.DriveServiceHelper;
import com.carrotsearch.hppc.IntObjectMap;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

class GoogleDriveStorage extends FavoritesStorage {
    private static final String TAG = "GoogleDriveStorage";
    private static final String conflictFreeGDriveFileName = "AST.favoritesV4";
    // Old JSON-format file names that may be loaded but not written.
    private static final String oldJsonGDriveFileName = "AST.favorites";
    /**
     * All Drive access, listing, reading, creating and saving, goes through this helper.
     */
    private final DriveServiceHelper mDriveHelper;

    GoogleDriveStorage(DriveServiceHelper driveHelper) {
        mDriveHelper = driveHelper;
    }

    /**
     * Any failure, whether the read fails, returns no content or holds content that cannot be
     * parsed, becomes a null result instead of a failed task, which is how callers detect it.
     */
    private Task<IntObjectMap<SongPreferences>> newFetchJsonFavoritesTask(File file) {
        return mDriveHelper.readFile(file.getId())
            .continueWith(readCompleted -> {
                Pair<String, String> result = Utils.resultOf(readCompleted, TAG, "read remote file");
                if (result == null) {
                    return null;
                }
                final String content = result.second;
                if (content == null) {
                    return null;
                }
                Log.d(TAG, "Received content is \"" + content + "\"");
                try {
                    IntObjectMap<SongPreferences> favorites = Utils.loadFromJson(content);
                    Log.i(TAG, "Read " + favorites + " (" + favorites.size() + " entries) from file" + file.getId());
                    return favorites;
                } catch (Exception e) {
                    Log.w(TAG, "Failed to deserialize a remote file content");
                    return null;
                }
            });
    }

    /**
     * The match ignores case and may return several files, since more than one file can share a
     * name.
     */
    private static List<File> findFilesByName(List<File> files, String filename) {
        List<File> results = new ArrayList<>();
        for (File f: files) {
            if (f.getName().equalsIgnoreCase(filename)) {
                Log.i(TAG, "Found file " + f);
                results.add(f);
            }
        }
        return results;
    }

    @Override
    public Task<IntObjectMap<SongPreferences>> fetch() {
        return mDriveHelper.queryFiles()
            .continueWithTask(queryCompleted -> {
                // A failed listing turns into a successful task with a null result, the same
                // signal the model reads as a failed Drive fetch.
                FileList list = Utils.resultOf(queryCompleted, TAG, "query files list at the fetch stage");
                if (list == null) {
                    return Tasks.forResult(null);
                }
                return newFindAndMergeFilesTask(list.getFiles());
            });
    }

    private Task<IntObjectMap<SongPreferences>> newFindAndMergeFilesTask(List<File> files) {
        List<Task<IntObjectMap<SongPreferences>>> loadTasks = new ArrayList<>();

        Log.i(TAG, "Searching for old-format files");
        // Old-name files are loaded but are not marked important, so a failed read of one is just
        // skipped.
        for (File f: findFilesByName(files, oldJsonGDriveFileName)) {
            loadTasks.add(newFetchJsonFavoritesTask(f));
        }

        Log.i(TAG, "Searching for new-format files");
        List<File> filesToWriteResults = findFilesByName(files, conflictFreeGDriveFileName);

        // If for some reason one of possibly many "important" files has failed to load, we shouldn't
        // attempt an update since that will lead to losing someone's favorites. Keep track of these
        // tasks for later reference.
        Set<Task<IntObjectMap<SongPreferences>>> importantRemoteLoadTasks = Sets.newIdentityHashSet();
        // Each new-name file is a file that update will overwrite, so its content must be read
        // before any write.
        for (File f: filesToWriteResults) {
            Task<IntObjectMap<SongPreferences>> task = newFetchJsonFavoritesTask(f);
            importantRemoteLoadTasks.add(task);
            loadTasks.add(task);
        }

        Log.d(TAG, loadTasks.size() + " tasks have been created");

        return Tasks.whenAllComplete(loadTasks).
                <IntObjectMap<SongPreferences>>continueWith(completed -> {
                    List<Task<?>> completedLoads = Utils.resultOf(completed, TAG, "await fetch tasks");
                    if (completedLoads == null) {
                        return null;
                    }
                    Log.d(TAG, completedLoads.size() + " have completed");

                    List<IntObjectMap<SongPreferences>> partialFavorites = new ArrayList<>();
                    for (Task<?> t: completedLoads) {
                        final Object result = Utils.resultOf(t, TAG, "fetch favorites");
                        if (result == null) {
                            // The identity set matches by reference against the task objects
                            // created above.
                            if (importantRemoteLoadTasks.contains(t)) {
                                Log.w(TAG, "Failed to execute a fetch task for an \"important\" file");
                                // The whole fetch fails if even one of them has failed.
                                return null;
                            }
                            continue;
                        }
                        IntObjectMap<SongPreferences> favorites = (IntObjectMap<SongPreferences>) result;
                        // Empty maps are dropped, since they add nothing to the union.
                        if (favorites == null || favorites.isEmpty()) {
                            continue;
                        }
                        partialFavorites.add(favorites);
                    }
                    Log.w(TAG, "About to merge partial fetch results, " + partialFavorites.size() + " total");
                    // Since we don't know which of the (probably many) files has got overridden by
                    // another instance, the best we can do is to union everything.
                    return Utils.combineFavorites(partialFavorites);

                });
    }

    @Override
    public Task<Void> update(IntObjectMap<SongPreferences> favorites) {
        Log.w(TAG, "update(): favorites size is " + favorites.size() + " entries");
        return mDriveHelper.queryFiles().
                <Void>continueWithTask(queryCompleted -> {
                    FileList files = Utils.resultOf(queryCompleted, TAG, "query files list at the update stage");
                    if (files == null) {
                        return Tasks.forResult(null);
                    }
                    // New data goes to every new-name file, so duplicate files end up with equal
                    // content.
                    List<File> filesToWriteResults = findFilesByName(files.getFiles(), conflictFreeGDriveFileName);
                    if (!filesToWriteResults.isEmpty()) {
                        Log.w(TAG, "Found (an) existing favorite (file)s, " + filesToWriteResults.size() + " total");
                        // Once files exist, no new file is created.
                        return writeToFilesTask(filesToWriteResults, favorites);
                    }

                    // Only new-format files will need to be created.
                    Log.i(TAG, "About to create a new favorites file");
                    // A failed creation leads to a successful task with a null result, and nothing
                    // is written.
                    return mDriveHelper.createFile(conflictFreeGDriveFileName).
                            <Void>continueWithTask(createCompleted -> {
                                File file = Utils.resultOf(createCompleted, TAG, "create new favorites file");
                                if (file == null) {
                                    return Tasks.forResult(null);
                                }
                                Log.i(TAG, "A new favorites file " + file + " has been created");
                                return writeToFilesTask(Collections.singletonList(file), favorites);
                            });
                });
    }

    /**
     * The JSON is built once and shared by all writes.
     */
    private Task<Void> writeToFilesTask(List<File> resultFiles, IntObjectMap<SongPreferences> favorites) {
        final String json = Utils.saveToJson(favorites);
        List<Task<Void>> saveTasks = new ArrayList<>();
        for (File f: resultFiles) {
            Log.i(TAG, "About to write favorites contents to " + f);
            saveTasks.add(mDriveHelper.saveFile(f.getId(), conflictFreeGDriveFileName, json)
                .addOnFailureListener(e -> Log.w(TAG, "Failed to write favorites contents to " + f.getId(), e))
                .addOnSuccessListener(aVoid -> Log.i(TAG, "Wrote favorites contents to " + f.getId() + " successfully")));
        }
        // The combined task always succeeds even when a save fails; failures appear only in the
        // log.
        return Tasks.whenAllComplete(saveTasks).continueWith(c -> null);
    }
}
