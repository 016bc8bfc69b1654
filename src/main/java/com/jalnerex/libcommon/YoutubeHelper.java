/*
 * Looks up a YouTube video for a text query and opens it, falling back to a YouTube web search.
 * openFirstSearchResult runs the search on a worker executor and schedules a 2.5-second cancel on
 * the main thread. The worker calls the YouTube Data API through one process-wide client and posts
 * the outcome back to the main thread, which opens either the found video or the search page. The
 * shared client is built lazily and adds the app's package name and signing-certificate SHA-1 to
 * every request. The API key comes from the app's manifest meta-data.
 */
package com.jalnerex.libcommon;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.common.io.BaseEncoding;

import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

public class YoutubeHelper {

    private static final String TAG = "YoutubeHelper";

    /**
     * Lazily built YouTube client shared by every helper instance in the process; getYouTube fills
     * it once.
     */
    private static final AtomicReference<YouTube> sYoutube = new AtomicReference<>();

    /**
     * Manifest meta-data key under which getApiKey looks for the API key.
     */
    private static final String YOUTUBE_API_KEY = "YOUTUBE_API_KEY";

    private final Context context;
    private final ExecutorService executorService;
    /**
     * Bound to the main looper, so result handling, activity launches and the timeout all run on
     * the UI thread.
     */
    private final Handler handler;

    public YoutubeHelper(Context context) {
        this.context = context;
        // AsyncTask.THREAD_POOL_EXECUTOR is a ThreadPoolExecutor, which is why the cast to
        // ExecutorService succeeds; searches share that pool with other background work.
        executorService = (ExecutorService) AsyncTask.THREAD_POOL_EXECUTOR;
        handler = new Handler(Looper.getMainLooper());
    }

    public YoutubeHelper(Context context, ExecutorService executorService) {
        this.context = context;
        this.executorService = executorService;
        handler = new Handler(Looper.getMainLooper());
    }

    public void openFirstSearchResult(final String query) {
        Future future = executorService.submit(() -> performYoutubeSearchByKeyword(query));

        // If the search has not finished 2500 ms after submission, cancel(true) interrupts the
        // worker; a search that has already completed is left alone.
        handler.postDelayed(() -> {
            if (!future.isDone() && !future.isCancelled()) {
                future.cancel(true);
            }
        }, 2500);
    }

    private void performYoutubeSearchByKeyword(final String query) {
        // Runs on the executor thread and blocks on the network call.
        final String videoId = findVideoIdByKeyword(query);

        // Hands the outcome to the main thread; a null id, whether from no results or from any
        // failure, opens the search list instead.
        handler.post(() -> {
            if (videoId != null) {
                launchVideoPlaybackById(videoId);
            } else {
                openSearchList(query);
            }
        });
    }

    private String findVideoIdByKeyword(String query) {
        try {
            // Asks for at most 5 video-only results ordered by relevance, with id and snippet
            // parts; only the first result is used.
            YouTube.Search.List search = getYouTube(context.getApplicationContext())
                    .search()
                    .list("id,snippet")
                    .setKey(getApiKey())
                    .setMaxResults(5L)
                    .setQ(query)
                    .setType("video")
                    .setOrder("relevance");

            SearchListResponse response = search.execute();
            List<SearchResult> items = response.getItems();
            if (items.isEmpty()) {
                return null;
            }

            // For example, with three results this returns the first one's video id and ignores
            // the other two.
            return items.get(0).getId().getVideoId();
        } catch (Exception ex) {
            // Any exception from building or running the request is logged and mapped to null,
            // which makes the caller fall back to the search page.
            Log.w(TAG, "Failed to find a video id by keyword" + query, ex);
            return null;
        }
    }

    private static String getSha1FromPackage(Context context, String packageName)
            throws Exception {
        return getSha1FromPackageV28(context, packageName);
    }

    private static String getSha1FromPackageV28(Context context, String packageName)
            throws Exception {
        // GET_SIGNING_CERTIFICATES fills signingInfo, and getApkContentsSigners yields the
        // certificates the installed APK is signed with.
        SigningInfo signingInfo = context.getPackageManager()
                .getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo;

        return getSha1FromSignatures(signingInfo.getApkContentsSigners());
    }

    private static String getSha1FromSignatures(Signature[] signatures) throws Exception {
        if (signatures.length == 0) {
            // This should never happen
            throw new IllegalArgumentException("Signatures are empty");
        }

        // When there are several signers, only the first certificate's fingerprint is sent.
        if (signatures.length > 1) {
            Log.w(TAG, "Multiple signatures were found, proceeding with the first one");
        }
        byte[] certificate = signatures[0].toByteArray();

        // SHA-1 over the certificate bytes, hex-encoded in uppercase by Guava's base16: the 20
        // digest bytes become a 40-character string.
        MessageDigest sha1 = MessageDigest.getInstance("SHA1");
        sha1.update(certificate);
        return BaseEncoding.base16().encode(sha1.digest());
    }

    private static YouTube createYouTubeInstance(Context context) throws Exception {
        String packageName = context.getPackageName();
        // Computed once per client and captured by the initializer below, so every request carries
        // the same value.
        String cert = getSha1FromPackage(context, packageName);

        HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
        GsonFactory jsonFactory = new GsonFactory();
        // Runs on every outgoing request, so the package name and certificate fingerprint travel
        // with the API key; Google checks these headers against keys restricted to Android apps.
        HttpRequestInitializer httpRequestInitializer = httpRequest -> {
            HttpHeaders headers = httpRequest.getHeaders();
            headers.set("X-Android-Package", packageName);
            headers.set("X-Android-Cert", cert);
        };

        return new YouTube.Builder(httpTransport, jsonFactory, httpRequestInitializer)
                .setApplicationName(context.getApplicationInfo().name)
                .build();
    }

    private static YouTube getYouTube(Context context) throws Exception {
        // Fast path without locking once the client exists.
        YouTube local = sYoutube.get();
        if (local != null) {
            return local;
        }

        // Double-checked: a thread that waited on the lock re-reads the reference and reuses the
        // client built by the first thread. If creation throws, nothing is stored and the next
        // call tries again.
        synchronized (YoutubeHelper.class) {
            local = sYoutube.get();
            if (local == null) {
                local = createYouTubeInstance(context);
                sYoutube.set(local);
            }
            return local;
        }
    }

    private void launchVideoPlaybackById(String videoId) {
        // The vnd.youtube: scheme is the one the YouTube app handles.
        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("vnd.youtube:" + videoId)
        );

        PackageManager packageManager = context.getPackageManager();
        // When no activity handles that scheme, fall back to the watch-page URL, which a browser
        // can open.
        if (intent.resolveActivity(packageManager) == null) {
            intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://www.youtube.com/watch?v=" + videoId)
            );
        }

        // Needed because context may not be an Activity, and startActivity from such a context
        // requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
        } catch (Exception ex) {
            // Launch failures, such as no activity for the intent, are only logged.
            Log.w(TAG, "Failed to launch Youtube playback for id " + videoId);
        }
    }

    public void openSearchList(final String query) {
        // appendQueryParameter percent-encodes the query, so spaces and symbols reach the q
        // parameter intact.
        Uri uri = Uri.parse("http://www.youtube.com/search")
                .buildUpon()
                .appendQueryParameter("q", query)
                .build();

        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                uri
        );
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
        } catch (Exception ex) {
            Log.w(TAG, "Failed to launch Youtube search for " + query);
        }
    }

    /**
     * Reads the key from the manifest application's meta-data. It returns null when there is no
     * meta-data bundle, no such key, or the package lookup fails.
     */
    private String getApiKey() {
        try {
            Context context = this.context.getApplicationContext();
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA
            );

            if (info.metaData != null) {
                return info.metaData.getString(YOUTUBE_API_KEY);
            } else {
                // unlikely situation
                return null;
            }
        } catch (PackageManager.NameNotFoundException ex) {
            Log.w(TAG,"Failed to get the package metadata", ex);
            return null;
        }
    }
}
