/*
 * Queues URL downloads, runs up to a set number at once on background threads, and exposes their
 * state to a poller as counts, flags and a text listing. requestDownload and requestImage add a
 * request to a shared list and call scheduleDownloads, which posts start() for waiting requests to
 * the UI thread; start() spawns a thread running DownloadTask. The task writes progress, code and
 * error back into its request, then calls scheduleDownloads again so the next waiting request
 * begins. Every access to the list is synchronized on it, while per-request fields and the updated
 * flags are written by worker threads and read by callers without locks. Callers poll
 * isDownloadUpdated or getDownloads and remove ended requests with resetDownload or
 * resetAllFinished.
 */
package com.zenvira.library;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.PowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class Downloader {
    private static String TAG = "Downloader";

    /**
     * Built in the constructor as the external storage root plus a hidden ".Downloads" folder,
     * ending in a separator so a file name can be appended directly.
     */
    public String downloadDir = null;
    /**
     * Cap on requests running at once; setMaxTransfers keeps it at 1 or more.
     */
    private int mMaxTransfers = 2;
    private Activity mContext = null;
    /**
     * Outer change flag, set when the list itself changes (add, remove, auto cleanup) and consumed
     * by isDownloadUpdated; progress changes use each request's own updated flag instead.
     */
    private boolean updated = false;
    /**
     * When true, each finished task removes every ended request from the list right after
     * recording its own result.
     */
    public boolean autoCleanup = false;
    /**
     * Shared by the caller's thread, the UI thread and worker threads; iteration and changes
     * happen while synchronized on this list.
     */
    private ArrayList<DownloadRequest> downloadRequests = new ArrayList<DownloadRequest>();

    /**
     * State of one URL transfer: it is waiting until start() runs, active while running, and
     * finished once code, error or cancel is set.
     */
    private class DownloadRequest {
        private DownloadTask task = null;
        public String url;
        public String saveToFile;
        public String tempFilename;
        public String error = "";
        /**
         * Stays 0 while pending; becomes 200 on success, the server's status for a non-200 reply,
         * or 1 for any other failure.
         */
        public int code = 0;
        public long totalSize = 0;
        public long currentSize = 0;
        /**
         * Percent done: 1 once started, clamped to 1..99 during transfer, and 100 only after
         * success.
         */
        public int progress = 0;
        /**
         * Set on start, on each percent change and on completion; the outer methods read and clear
         * it so a poller sees only new changes.
         */
        public boolean updated = false;
        public boolean started = false;
        /**
         * Selects downloadImage, which decodes and re-encodes the image and may write a thumbnail,
         * instead of a raw byte copy.
         */
        public boolean fetchPhoto = false;
        public String saveToThumbnail;
        public int thumbSize = 0;
        /**
         * Set by resetDownload; the worker checks it once per read chunk.
         */
        public boolean cancel = false;

        /**
         * Runs on the UI thread through scheduleDownloads; a second call on the same request only
         * logs and returns, so it is fetched once. Progress starts at 1 so a started transfer of
         * unknown size differs from one not yet begun.
         */
        void start() {
            if (started) {
                Log.e(TAG, "Attempted re-download of "+url);
                return;
            }
            Log.d(TAG, "Starting new download of " + url);
            started = true;
            code = 0;
            progress = 1;
            task = new DownloadTask(mContext, this);

            Thread thread = new Thread(task);
            // 3 is below Thread.NORM_PRIORITY (5), so transfers yield to UI work.
            thread.setPriority(3);
            thread.start();
            updated = true;
        }

        /**
         * A request stops counting toward mMaxTransfers as soon as it reaches 100, gets any code
         * or error, or is cancelled.
         */
        boolean active() {
            return started && progress < 100 && code == 0 && error.length() == 0 && !cancel;
        }

        boolean waiting() {
            return !started && code == 0 && error.length() == 0 && !cancel;
        }

        /**
         * Every outcome counts, including HTTP failures and cancellation, so resetAllFinished
         * clears them all while running and waiting requests are kept.
         */
        boolean finished() {
            return code != 0 || error.length() > 0 || cancel;
        }
    }

    /**
     * An Activity is needed because scheduleDownloads posts each start through its runOnUiThread.
     */
    public Downloader(Activity context) {
        mContext = context;
        downloadDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + ".Downloads" + File.separatorChar;
    }

    /**
     * True as soon as one request is active; waiting requests alone give false.
     */
    public boolean isDownloading() {
        boolean isDownloading = false;
        Log.d(TAG, "Java::isDownloading");
        synchronized (downloadRequests) {
            Iterator<DownloadRequest> itr = downloadRequests.iterator();
            while (itr.hasNext()) {
                DownloadRequest request = itr.next();
                if (request.active()) {
                    isDownloading = true;
                    break;
                }
            }
        }
        return isDownloading;
    }

    public void setMaxTransfers(int max) {
        // Zero or negative values become 1, so at least one transfer can always run.
        mMaxTransfers = max > 0 ? max : 1;
    }

    /**
     * Fills free slots in list order. Example: max 2, one active, three waiting: only the first
     * waiting request is posted, because 1 + 1 reaches 2 and the loop stops. Posted requests still
     * count as waiting until the UI thread runs start(); start() ignores a repeat post.
     */
    public void scheduleDownloads() {
        int active = getTotalActiveDownloads();
        int pending = getTotalWaitingDownloads();
        if (active >= mMaxTransfers) {
            Log.d(TAG, "Waiting for active downloads to finish (Active: " + active + " Max: " + mMaxTransfers + " Waiting: " + pending +")");
            return;
        }
        Log.d(TAG, "Scheduling next batch of downloads (Active: " + active + " Max: " + mMaxTransfers + " Waiting: " + pending +")");
        int started = 0;
        synchronized (downloadRequests) {
            Iterator<DownloadRequest> itr = downloadRequests.iterator();
            while (itr.hasNext()) {
                final DownloadRequest request = itr.next();
                if (!request.waiting()) {
                    continue;
                }
                Log.d(TAG, "Start new async request for " + request.url);
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            request.start();
                        }
                        catch (Exception e) {
                            Log.e(TAG, "Java::Exception DownloadTask: " + e.getMessage());
                            // A start failure keeps a server status already recorded but turns 0
                            // or 200 into 1, so the code never reads as success for a request that
                            // did not run.
                            if (request.code == 0 || request.code == HttpURLConnection.HTTP_OK) {
                                request.code = 1;
                            }
                            request.error = e.getMessage();
                            request.task = null;
                        }
                    }
                });

                started++;
                if (active + started >= mMaxTransfers) {
                    break;
                }
            }
        }
        Log.d(TAG, "Started " + started + " download(s)");
    }

    public int getTotalActiveDownloads() {
        int total = 0;
        synchronized (downloadRequests) {
            Iterator<DownloadRequest> itr = downloadRequests.iterator();
            while (itr.hasNext()) {
                DownloadRequest request = itr.next();
                if (request.active()) { total++; }
            }
        }
        return total;
    }

    public int getTotalWaitingDownloads() {
        int total = 0;
        synchronized (downloadRequests) {
            Iterator<DownloadRequest> itr = downloadRequests.iterator();
            while (itr.hasNext()) {
                DownloadRequest request = itr.next();
                if (request.waiting()) { total++; }
            }
        }
        return total;
    }

    /**
     * Reading consumes the outer flag, but per-request flags stay set until clearDownloadUpdated
     * or getDownloads clears them, so repeated calls keep returning true while any request has
     * unseen changes.
     */
    public boolean isDownloadUpdated() {
        if (updated){
            updated = false;
            return true;
        }
        synchronized (downloadRequests) {
            Iterator<DownloadRequest> itr = downloadRequests.iterator();
            while (itr.hasNext()) {
                DownloadRequest request = itr.next();
                if (request.updated) {
                    Log.d(TAG, "Java::isDownloadUpdated - YES");
                    return true;
                }
            }
        }

        return false;
    }

    public void clearDownloadUpdated() {
        Log.d(TAG, "Java::clearDownloadUpdated");
        updated = false;
        synchronized (downloadRequests) {
            Iterator<DownloadRequest> itr = downloadRequests.iterator();
            while (itr.hasNext()) {
                DownloadRequest request = itr.next();
                if (request.updated) {
                    request.updated = false;
                }
            }
        }
    }

    /**
     * Builds one line per request as code,progress,updated,url; a request done with 200 and unseen
     * changes gives 200,100,1 followed by its URL. Reading clears every per-request flag, so each
     * change is reported once; the outer flag is left untouched.
     */
    public String getDownloads() {
        Log.d(TAG, "Java::getDownloads");

        String str = "";
        synchronized (downloadRequests) {
            Iterator<DownloadRequest> itr = downloadRequests.iterator();
            while (itr.hasNext()) {
                DownloadRequest request = itr.next();
                str += request.code + "," + request.progress + "," + (request.updated?1:0) + "," + request.url + "\n";
                request.updated = false;
            }
        }
        Log.d(TAG, "Java::getDownloads done - " + str);
        return str;
    }

    /**
     * Linear search for the first exact URL match; url must not be null since equals is called on
     * it.
     */
    public DownloadRequest getDownload(String url) {
        synchronized (downloadRequests) {
            Iterator<DownloadRequest> itr = downloadRequests.iterator();
            while (itr.hasNext()) {
                DownloadRequest request = itr.next();
                if (url.equals(request.url)) {
                    return request;
                }
            }
        }

        return null;
    }

    /**
     * A URL already in the list, in any state, is ignored, so a finished or failed URL must be
     * removed with resetDownload or resetAllFinished before it can be fetched again.
     */
    public void requestDownload(String url, String filename) {
        DownloadRequest req = getDownload(url);
        if (req != null) {
            Log.d(TAG, "Java::requestDownload already issued");
            return;
        }
        Log.d(TAG, "Java::requestDownload " + url + " to " + filename);

        req = new DownloadRequest();
        req.url = url;
        req.saveToFile = filename;
        synchronized (downloadRequests) {
            downloadRequests.add(req);
        }
        // Starts it at once when a slot is free; otherwise a finishing task's own
        // scheduleDownloads call picks it up later.
        scheduleDownloads();
        updated = true;
    }

    public void resetDownload(String url) {
        Log.d(TAG, "Java::resetDownload removing download " + url);
        synchronized (downloadRequests) {
            // getDownload locks the same list again, which Java's reentrant monitors allow while
            // this thread already holds it.
            DownloadRequest request = getDownload(url);
            if (request == null) {
                Log.w(TAG, "Java::resetDownload failed to find request for " + url);
                return;
            }
            // A task exists only after start(), so only started transfers are flagged; the worker
            // keeps its own reference to the request and sees the flag at its next chunk even
            // after removal.
            if (request.task != null) {
                request.cancel = true;
                Log.d(TAG, "Java::resetDownload marked as cancelled for " + url);
            }
            downloadRequests.remove(request);
        }
        updated = true;
    }

    public void resetAllFinished() {
        Log.d(TAG, "Java::resetAllFinished resetting finished downloads");
        int count = 0, total = 0;
        synchronized (downloadRequests) {
            total = downloadRequests.size();
            Iterator<DownloadRequest> itr = downloadRequests.iterator();
            while (itr.hasNext()) {
                DownloadRequest request = itr.next();
                if (request.finished()) {
                    count++;
                    // Iterator removal lets ended requests be dropped during iteration without a
                    // ConcurrentModificationException.
                    itr.remove();
                }
            }
        }
        Log.d(TAG, "Java::resetAllFinished reset " + count + " downloads leaving " + (total - count));
    }

    /**
     * Same duplicate rule as requestDownload; a null or empty thumbnail path or a thumbnailSize of
     * 0 or less skips the thumbnail.
     */
    public void requestImage(String url, String filename, String thumbnail, int thumbnailSize) {
        DownloadRequest req = getDownload(url);
        if (req != null) {
            Log.d(TAG, "Java::requestImage already issued");
            return;
        }
        Log.d(TAG, "Java::requestImage " + url + " to " + filename);

        req = new DownloadRequest();
        req.url = url;
        req.saveToFile = filename;
        req.fetchPhoto = true;
        req.saveToThumbnail = thumbnail;
        req.thumbSize = thumbnailSize;
        synchronized (downloadRequests) {
            downloadRequests.add(req);
        }
        scheduleDownloads();
    }

    /**
     * Body of one worker thread: it does the network and file I/O for one request and reports back
     * only through that request's fields.
     */
    private class DownloadTask implements Runnable {
        private Context context;
        private DownloadRequest request;

        public DownloadTask(Context context, DownloadRequest request) {
            this.context = context;
            this.request = request;
        }

        /**
         * Returns null on success and a message on failure; request.code is set here only for a
         * non-200 reply, leaving run to turn other failures into code 1.
         */
        private String downloadFile() {
            InputStream input = null;
            String error = null;
            OutputStream output = null;
            HttpURLConnection connection = null;

            PowerManager.WakeLock wakeLock = null;
            // The partial wake lock keeps the CPU running while the screen is off, but is taken
            // only when the app holds the permission; otherwise the download runs without it.
            int permissionCheck = context.checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
                wakeLock.acquire();
            }

            try {
                URL url = new URL(request.url);
                connection = (HttpURLConnection)url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // For a 404 the code stays 404 because run only replaces 0 or 200, so callers
                    // can tell server replies from local failures.
                    request.code = connection.getResponseCode();
                    error = "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                    return error;
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                request.totalSize = connection.getContentLength();

                // download the file to a temp name first, then rename it
                File outputFile = new File(request.saveToFile.concat(".temp"));

                // download the file
                input = connection.getInputStream();
                // Writing to saveToFile plus ".temp" means the final name appears only after the
                // whole body has arrived.
                output = new FileOutputStream(outputFile);

                Log.d(TAG, "Created temp file " + outputFile.getPath() + " for download of content length: " + request.totalSize);

                byte data[] = new byte[4096];

                // Progress stays at 1 from start() until the first chunk of a body with a known
                // length.
                request.currentSize = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling
                    if (request.cancel) {
                        // The stream is closed before the file is deleted, and nulling it stops
                        // finally from closing it twice.
                        output.close();
                        output = null;

                        boolean deleted = outputFile.delete();
                        Log.i(TAG, "User cancelled download. Deleting temp file = " + deleted);
                        return "User cancelled";
                    }
                    request.currentSize += count;

                    // calculate download progress
                    if (request.totalSize > 0) {
                        // Example: 2048 of 4096 bytes gives 50; multiplying by 100L keeps the
                        // product in long. Clamping to 1..99 leaves 100 for run, after the rename.
                        // With no reported length (-1) this block is skipped and progress stays at
                        // 1.
                        int progress = (int) (request.currentSize * 100L / request.totalSize);
                        if (progress < 1) {
                            progress = 1;
                        }
                        if (progress > 99) {
                            progress = 99;
                        }

                        // only update if percentage has changed
                        if (request.progress != progress) {
                            request.progress = progress;
                            request.updated = true;
                        }
                    }
                    output.write(data, 0, count);
                }

                // Closed before the length check and rename so all written bytes are in the file.
                if (output != null) { output.close(); output = null; }

                // A mismatch is only logged; the rename still happens.
                if (request.currentSize != outputFile.length()) {
                    Log.w(TAG, "Downloaded file appears corrupt "+request.currentSize + " != " + outputFile.length());
                }

                // rename the temporary file to the original name
                // drop the ".temp" from the end
                String newname = outputFile.getPath();
                // lastIndexOf strips only the trailing suffix even if ".temp" also appears earlier
                // in the path.
                newname = newname.substring(0, newname.lastIndexOf(".temp"));

                Log.d(TAG, "Renaming temp file " + outputFile.getPath() + " to " + newname);
                // A failed rename sets the error but leaves the temp file in place.
                if (!outputFile.renameTo(new File(newname))) {
                    error = "Failed to rename temp file to " + newname;
                    Log.e(TAG, error);
                }
                else {
                    Log.d(TAG, "Download of file successful. Filename: " + newname + " Size: " + request.currentSize);
                }
            } catch (Exception e) {
                // Any exception, such as a bad URL or an I/O failure, becomes the error text;
                // finally still closes the streams, disconnects and releases the wake lock.
                return e.toString();
            } finally {
                try {
                    if (output != null) { output.close(); }
                    if (input != null) { input.close(); }
                    if (connection != null) { connection.disconnect(); }
                } catch (IOException ignored) {
                }
                if (wakeLock != null) {
                    wakeLock.release();
                }
            }

            return error;
        }

        /**
         * Buffers the whole response in memory, decodes it as a bitmap and re-encodes it as PNG,
         * so the saved file is PNG whatever format the server sent. Returns request.error, which
         * stays the empty string on success.
         */
        private String downloadImage() {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpGet httpget = new HttpGet(request.url);

                HttpResponse res = httpclient.execute(httpget);
                HttpEntity entity = res.getEntity();
                BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);

                request.totalSize = bufHttpEntity.getContentLength();
                Log.d(TAG, "Received response for photo with content length: "+ request.totalSize);

                // A body of length 0, or one with no reported length, fails here before decoding.
                if (request.totalSize > 0) {
                    InputStream is = bufHttpEntity.getContent();
                    // decodeStream returns null for data it cannot read as an image.
                    Bitmap photoBitmap = BitmapFactory.decodeStream(is);
                    if (photoBitmap != null) {
                        File photoFile = new File(request.saveToFile);
                        FileOutputStream fos = new FileOutputStream(photoFile);
                        photoBitmap.compress(Bitmap.CompressFormat.PNG, 60, fos);
                        fos.close();
                        Log.d(TAG, "Saved photo to: " + photoFile.getAbsolutePath());

                        if (request.saveToThumbnail != null && request.saveToThumbnail.length() > 0 && request.thumbSize> 0) {
                            // Scales to an exact thumbSize by thumbSize square, so non-square
                            // photos are stretched.
                            Bitmap photoResized = Bitmap.createScaledBitmap(photoBitmap, request.thumbSize, request.thumbSize, true);
                            if (photoResized != null) {
                                File thumbFile = new File(request.saveToThumbnail);
                                fos = new FileOutputStream(thumbFile);
                                photoResized.compress(Bitmap.CompressFormat.PNG, 60, fos);
                                fos.close();
                                Log.d(TAG, "Saved thumbnail "+request.thumbSize+"x"+request.thumbSize+" to: " + thumbFile.getAbsolutePath());
                            }
                            else {
                                request.error = "Failed to create thumbnail photo.";
                            }
                        }
                    }
                    else {
                        request.error = "Failed to retrieve photo.";
                    }
                    is.close();
                }
                else {
                    request.error = "Failed to download image.";
                }
            }
            catch (ClientProtocolException e) {
                request.error = "Error fetching user photo: " + e.getMessage();
            }
            catch (IOException e) {
                request.error = "Error fetching user photo: " + e.getMessage();
            }
            catch (Exception e) {
                request.error = "Error fetching user photo: " + e.getMessage();
            }
            finally {
                // Shutting down the connection manager frees the client's connections on every
                // path.
                httpclient.getConnectionManager().shutdown();
            }
            if (request.error != null) {
                Log.e(TAG, request.error);
            }
            return request.error;
        }

        /**
         * A null or empty result means success: progress becomes 100 and code 200. Otherwise the
         * error is stored and code becomes 1 unless a server status is already there. Either way
         * updated is set, and the closing scheduleDownloads starts the next waiting request in the
         * slot this one frees.
         */
        @Override
        public void run() {
            String result = "";

            if (!request.fetchPhoto) {
                result = downloadFile();
            }
            else {
                result = downloadImage();
            }

            if (result == null || result.length() == 0) {
                request.progress = 100;
                request.code = HttpURLConnection.HTTP_OK;
                Log.d(TAG, "onPostExecute: Success");
            }
            else {
                request.error = result;
                if (request.code == 0 || request.code == HttpURLConnection.HTTP_OK) {
                    request.code = 1;
                }
                Log.e(TAG, "onPostExecute: Error: " + request.code);
            }
            request.updated = true;

            // Removes every finished request, this one included, and sets the outer flag so
            // pollers notice the list changed.
            if (autoCleanup) {
                resetAllFinished();
                updated = true;
            }

            scheduleDownloads();
        }
    }
};
