/*
 * Converts song preference maps, keyed by an int song number, to and from JSON and a CSV text
 * whose first row carries a format version and a timestamp. It also reconciles such maps.
 * deserialize decodes bytes as UTF-8 and tries the CSV reader first, falling back to JSON, which
 * yields no timestamp. combineFavorites keeps the newest entry per key across several maps.
 * getMergeResult and getReplaceResult reconcile a local map with an imported one, working on
 * copies of the entries so the input maps' objects keep their values.
 */
package com.jalnerex.libcommon.models;

import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.carrotsearch.hppc.IntObjectHashMap;
import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.cursors.IntObjectCursor;
import com.google.android.gms.tasks.Task;
import com.google.common.base.Optional;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Utils {
    private Utils() {
    }

    static Executor getTasksExecutor() {
        // Returns the process-wide AsyncTask pool, so callers share its threads rather than
        // creating their own.
        return AsyncTask.THREAD_POOL_EXECUTOR;
    }

    static @Nullable
    <T> T resultOf(@NonNull Task<T> task, String labelTag, String taskName) {
        // A task that failed or has not finished is not successful. In that case the exception is
        // logged under labelTag, and null is returned instead of throwing.
        if (task.isSuccessful()) {
            return task.getResult();
        }
        Log.w(labelTag, "An execution of \"" + taskName + "\" task was unsuccessful",
                task.getException());
        return null;
    }

    static IntObjectMap<SongPreferences> loadFromJson(@NonNull String src)
            throws Exception {
        final Gson gson = new GsonBuilder().create();
        final Type mapType = new TypeToken<Map<Integer, SongPreferences>>() {
        }.getType();
        final IntObjectHashMap<SongPreferences> result = new IntObjectHashMap<>();
        // Gson builds each SongPreferences from the JSON object fields named after the class's
        // fields. The Integer keys are then unboxed into the primitive hppc map.
        Map<Integer, SongPreferences> intermediate = gson.fromJson(src, mapType);
        result.ensureCapacity(intermediate.size());
        for (Map.Entry<Integer, SongPreferences> currPair : intermediate.entrySet()) {
            result.put(currPair.getKey(), currPair.getValue());
        }
        return result;
    }

    static @NonNull
    String saveToJson(@NonNull IntObjectMap<SongPreferences> value) {
        final Gson gson = new GsonBuilder().create();
        final Map<Integer, SongPreferences> intermediate = new HashMap<>();
        // The hppc map is copied into a boxed HashMap so that Gson can serialize it as a plain
        // JSON object keyed by the song number.
        for (IntObjectCursor<SongPreferences> currPair : value) {
            intermediate.put(currPair.key, currPair.value);
        }
        return gson.toJson(intermediate);
    }

    static private class CsvWriter {
        private final StringBuilder mBuilder;
        private final char mSeparator;
        private boolean mHadValue;

        /**
         * mHadValue starts false, so the first add on a line writes no leading separator.
         */
        public CsvWriter(@NonNull StringBuilder builder, char separator) {
            mBuilder = builder;
            mSeparator = separator;
        }

        /**
         * Values go in through their string form with no quoting. Every add after the first on a
         * line is preceded by the separator.
         */
        public CsvWriter add(@NonNull Object obj) {
            if (mHadValue) {
                mBuilder.append(mSeparator);
            }
            mHadValue = true;
            mBuilder.append(obj);
            return this;
        }

        public CsvWriter flushLine() {
            // Ends the row and resets mHadValue, so the next row's first cell again has no
            // separator in front of it.
            mBuilder.append("\r\n");
            mHadValue = false;
            return this;
        }
    }

    static @NonNull
    String saveToCsv(@NonNull IntObjectMap<SongPreferences> value) {
        // preallocate about 40 characters per line
        final StringBuilder result = new StringBuilder();
        // The extra line is for the header row. For example, 10 entries reserve 40 × 11 = 440
        // characters.
        result.ensureCapacity(40 * (value.size() + 1));
        final CsvWriter writer = new CsvWriter(result, CSV_SEPARATOR);

        // The header has six cells, matching the six cells of each data row: a leading empty cell,
        // then the number, tone, tempo, action and modTime. deserializeCsv relies on this count
        // and reads the first cell back with METADATA_REGEX.
        writer.add("AST V1 " + System.currentTimeMillis())
                .add("Num").add("Key").add("Tempo").add("Action").add("ModifiedAt").flushLine();
        for (IntObjectCursor<SongPreferences> currPair : value) {
            final SongPreferences currData = currPair.value;
            final int currKey = currPair.key;
            writer.add("")
                    .add(currKey)
                    .add(currData.preferredTone)
                    .add(currData.preferredTemp)
                    .add(currData.action)
                    .add(currData.modTime)
                    .flushLine();
        }
        return result.toString();
    }

    private static final char CSV_SEPARATOR = ',';
    /**
     * Accepts text such as "ast v2 12345" in any case with flexible spacing. Group 1 is the
     * version and group 2 is the millisecond timestamp.
     */
    private static final Pattern METADATA_REGEX = Pattern.compile("^\\s*AST\\s+V(\\d+)\\s+(\\d+)\\s*$", Pattern.CASE_INSENSITIVE);

    static private class CsvReader implements AutoCloseable {
        private final String mSeparator;
        private final StringReader mStringReader;
        private final BufferedReader mBufferedReader;

        CsvReader(@NonNull String src, char separator) throws Exception {
            // String.split treats its argument as a regular expression. The ',' separator has no
            // special meaning there, so it splits literally.
            mSeparator = String.valueOf(separator);
            mStringReader = new StringReader(src);
            try {
                mBufferedReader = new BufferedReader(mStringReader);
            } catch (Exception ex) {
                mStringReader.close();
                throw new IOException(ex);
            }
        }

        @Override
        public void close() throws Exception {
            mStringReader.close();
            mBufferedReader.close();
        }

        public @Nullable
        String[] nextRow() throws Exception {
            final String currLine = mBufferedReader.readLine();
            if (currLine == null) {
                return null;
            } else {
                // The limit of -1 keeps trailing empty cells. An empty line therefore gives [""]
                // of length 1, and "a,," gives three cells rather than one.
                return currLine.split(mSeparator, -1);
            }
        }
    }

    static long parseMetadataCell(@NonNull String metaData) throws Exception {
        final Matcher metaDataParseResult = METADATA_REGEX.matcher(metaData);
        // The version must parse to a positive number. For example, "AST V0 5" throws, while "AST
        // V1 5" returns 5.
        if (metaDataParseResult.matches() && metaDataParseResult.groupCount() == 2
                && Integer.parseInt(metaDataParseResult.group(1)) > 0) {
            return Long.parseLong(metaDataParseResult.group(2));
        } else {
            throw new Exception("The metadata cell is missing or invalid");
        }
    }

    static int parseCheckingRange(@NonNull String value, @NonNull String name, int min, int max)
            throws Exception {
        final int result = Integer.parseInt(value);
        // Both bounds are inclusive. Text that is not a number fails earlier, inside
        // Integer.parseInt.
        if (result >= min && result <= max) {
            return result;
        } else {
            throw new Exception("The value of " + name + " is out of range");
        }
    }

    static Pair<IntObjectMap<SongPreferences>, Optional<Date>> deserializeCsv(@NonNull String src) throws Exception {
        Long metadataTime = null;
        final IntObjectMap<SongPreferences> result = new IntObjectHashMap<>();
        try (CsvReader reader = new CsvReader(src, CSV_SEPARATOR)) {
            String[] currRow;
            while ((currRow = reader.nextRow()) != null) {
                // Only a fully empty line is skipped, and only after the header has been read. An
                // empty first line therefore reaches the length check and throws.
                if (currRow.length == 1 && currRow[0].isEmpty() && metadataTime != null) {
                    // skip empty rows once the metadata has been read
                    continue;
                }

                // The header row must also have at least six cells. Extra cells on any row are
                // ignored.
                if (currRow.length < 6) {
                    throw new Exception("Malformed row (too few parts)");
                } else if (metadataTime == null) {
                    // the first row holds the metadata cell
                    metadataTime = parseMetadataCell(currRow[0]);
                } else {
                    // Column order matches saveToCsv: num, then tone (written under "Key"), then
                    // tempo. tempo and key are passed to the constructor in that order, so
                    // preferredTone receives key.
                    final int fileId = parseCheckingRange(currRow[1], "num", 1, 199999);
                    final int key = parseCheckingRange(currRow[2], "key", -6, 6);
                    final int tempo = parseCheckingRange(currRow[3], "tempo", -7, 7);
                    final int action = parseCheckingRange(currRow[4], "action", 0, 1);
                    final long modTime = Long.parseLong(currRow[5]);

                    // A repeated number overwrites the earlier row, so the last row for a song
                    // wins.
                    result.put(fileId, new SongPreferences(tempo, key, action, modTime));
                }
            }
        }
        // Reached when the text has no rows at all, for example an empty string.
        if (metadataTime == null) {
            throw new Exception("Missing the mandatory metadata");
        }
        return Pair.create(result, Optional.of(new Date(metadataTime)));
    }

    static Pair<IntObjectMap<SongPreferences>, Optional<Date>> deserializeJson(@NonNull String src) throws Exception {
        // JSON carries no timestamp, so the date is always absent on this path.
        return Pair.create(loadFromJson(src), Optional.<Date>absent());
    }

    static @NonNull
    Pair<IntObjectMap<SongPreferences>, Optional<Date>> deserialize(@NonNull byte[] rawData) throws Exception {
        final String decodedData = new String(rawData, StandardCharsets.UTF_8);
        // CSV is tried first because its header row makes failure quick on JSON input. If both
        // parsers fail, both messages are kept in one exception.
        try {
            return deserializeCsv(decodedData);
        } catch (Exception ex) {
            try {
                return deserializeJson(decodedData);
            } catch (Exception ex2) {
                throw new Exception("Failed to import from data as CSV with `"
                        + ex.getMessage() + "` and as JSON with `" + ex2.getMessage() + "`");
            }
        }
    }

    /**
     * Perform the merge of several datasets favourites
     *
     * @param datasets a collection of dataset stores. For each key the entry with the newest
     *                  modification time wins; on a tie the earlier element is kept.
     */
    static @NonNull
    IntObjectMap<SongPreferences> combineFavorites(@NonNull List<IntObjectMap<SongPreferences>> datasets) {
        if (datasets.isEmpty()) {
            return new IntObjectHashMap<>();
        } else if (datasets.size() == 1) {
            // The single input map is returned as it is, not copied, so the caller and the result
            // share one instance.
            return datasets.get(0);
        } else {
            final IntObjectHashMap<SongPreferences> result = new IntObjectHashMap<>();
            int expectedSize = 0;
            for (IntObjectMap<SongPreferences> currCollection : datasets) {
                expectedSize += currCollection.size();
            }
            // The sum of the sizes is an upper bound on the number of distinct keys, which avoids
            // rehashing while the maps are merged.
            result.ensureCapacity(expectedSize);

            for (IntObjectMap<SongPreferences> currCollection : datasets) {
                for (IntObjectCursor<SongPreferences> currPair : currCollection) {
                    final int currKey = currPair.key;
                    final SongPreferences currNewValue = currPair.value;
                    final SongPreferences currOldValue = result.get(currKey);
                    if (currOldValue == null) {
                        result.put(currKey, currNewValue);
                    } else if (currOldValue.modTime < currNewValue.modTime) {
                        result.put(currKey, currNewValue);
                    }
                }
            }
            return result;
        }
    }

    /**
     * Merges the old favorites and the favorites loaded from a file.
     * <p>
     * On conflict with the same action the newer entry wins; otherwise an addition wins over
     * a deletion. All added entries get the merge time as modification time.
     */
    static @NonNull
    IntObjectMap<SongPreferences> getMergeResult(@NonNull IntObjectMap<SongPreferences> local,
                                                 @NonNull IntObjectMap<SongPreferences> external) {

        final IntObjectMap<SongPreferences> result = new IntObjectHashMap<>();
        for (IntObjectCursor<SongPreferences> currEntry  : local) {
            // Copies are stored because the modTime of additions is overwritten below, and the
            // caller's objects must stay as they were.
            result.put(currEntry.key, new SongPreferences(currEntry.value));
        }

        // a deletion from the file never overrides a local addition
        for (IntObjectCursor<SongPreferences> currEntry  : external) {
            final int currKey = currEntry.key;
            final SongPreferences currCurrVal = result.get(currKey);
            final SongPreferences currFileVal = currEntry.value;
            if (currCurrVal == null) {
                // brand new entry
                result.put(currKey, new SongPreferences(currFileVal));
            } else if (currCurrVal.isAdded() == currFileVal.isAdded()) {
                // same action on both sides: the newer one is chosen
                if (currCurrVal.modTime < currFileVal.modTime) {
                    result.put(currKey, new SongPreferences(currFileVal));
                }
            } else if (currFileVal.isAdded()) {
                // local deletion vs. addition from the file: the addition wins
                result.put(currKey, new SongPreferences(currFileVal));
            }
        }

        // For example, a local deletion at 500 and a file addition at 100 for the same key keep
        // the addition, which is then stamped with this time. Deletions keep their own modTime.
        final long mergeTime = System.currentTimeMillis();
        for (IntObjectCursor<SongPreferences> currEntry : result) {
            if (currEntry.value.isAdded()) {
                // The cursor's value is the copy held in result, so this assignment updates the
                // stored entry directly.
                currEntry.value.modTime = mergeTime;
            }
        }
        return result;
    }

    /**
     * Replaces the old favorites by the favorites loaded from a file.
     * <p>
     * All local additions are marked as deleted, then the external entries are put on top.
     */
    static @NonNull
    IntObjectMap<SongPreferences> getReplaceResult(@NonNull IntObjectMap<SongPreferences> local,
                                                   @NonNull IntObjectMap<SongPreferences> external) {
        final IntObjectMap<SongPreferences> result = new IntObjectHashMap<>();

        // A single timestamp is taken so that every local deletion below is ordered just before
        // every imported addition.
        final long mergeTime = System.currentTimeMillis();

        for (IntObjectCursor<SongPreferences> currEntry : local) {
            final SongPreferences currCurrVal = new SongPreferences(currEntry.value);
            if (currCurrVal.isAdded()) {
                currCurrVal.action = SongPreferences.ACTION_DEL;
                // For example, with mergeTime 1000 a local addition becomes a deletion at 999.
                // Local entries missing from the file stay in the result as these deletions.
                currCurrVal.modTime = mergeTime - 1;  // just before the merge time
            }
            result.put(currEntry.key, currCurrVal);
        }

        for (IntObjectCursor<SongPreferences> currEntry : external) {
            final SongPreferences entryValue = new SongPreferences(currEntry.value);
            if (entryValue.isAdded()) {
                // additions get the merge time
                entryValue.modTime = mergeTime;
            } else {
                // deletions keep the newest of both modification times
                final SongPreferences oldEntry = result.get(currEntry.key);
                if (oldEntry != null) {
                    // For example, a file deletion at 300 over a local entry stamped 999 keeps
                    // modTime 999, so the deletion is never dated older than what it replaces.
                    entryValue.modTime = Math.max(entryValue.modTime, oldEntry.modTime);
                }
            }

            // Imported entries overwrite local ones for the same key, so the file's action always
            // decides for every song it lists.
            result.put(currEntry.key, entryValue);
        }
        return result;
    }
}
