package io.lastcrash.sdk;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Class responsible for handling the upload of crashes and events to the LastCrash server
 */

class LastCrashUpload {
    /**
     * The timestamp of the last time events were sent to the server
     */
    private static long lastSend=0;

    /**
     * Upload a binary crash file: creates the crash first, then uploads the file to the returned upload URL
     * @param file the lastcrash.zip file
     * @throws InterruptedException if interrupted while waiting for the upload thread
     */
    public static void upload(final File file) throws InterruptedException {
        final String  createCrashUrl = LastCrash.sharedInstance().getCreateCrashUrl();
        final String apiKey = LastCrash.sharedInstance().getApiKey();
        final String device_uuid = LastCrash.sharedInstance().getDeviceUUID();
        if(createCrashUrl != null && apiKey != null) {

            // Android does not allow network calls on the main thread, so the work runs on its own
            // thread. The join below still makes this call blocking for the caller.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                InputStream in=null;
                try{
                    FileInputStream fileInputStream = new FileInputStream(file);
                    // The whole file is held in memory before any request, so it can be sent in a
                    // single write.
                    byte[] fileContent = new byte[(int)file.length()];
                    fileInputStream.read(fileContent);
                    fileInputStream.close();

                    URL url = new URL(createCrashUrl);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    // Before Lollipop TLSv1.2 is set up manually
                    SSLContext sslContext = null;
                    // Below API 21 the connection uses a TLSv1.2 context. If it cannot be built,
                    // sslContext stays null and the platform default socket factory is kept. The
                    // same context is reused for the PUT.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            sslContext = SSLContext.getInstance("TLSv1.2");
                            sslContext.init(null, null, null);
                        } catch (NoSuchAlgorithmException | KeyManagementException e) {
                            Log.e("LastCrash", "Couldn't create TLSv1.2 SSL Context");
                        }
                    }
                    if(sslContext != null && urlConnection instanceof HttpsURLConnection) {
                        Tls12SocketFactory factory = new Tls12SocketFactory(sslContext.getSocketFactory());
                        ((HttpsURLConnection) urlConnection).setSSLSocketFactory(factory);
                    }
                    urlConnection.setRequestProperty(LastCrash.LASTCRASH_API_HEADER_NAME, apiKey);
                    urlConnection.setRequestProperty(LastCrash.LASTCRASH_DEVICE_HEADER_NAME, device_uuid);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setConnectTimeout(30000);
                    urlConnection.setUseCaches(false);
                    // The create call sends no body, only the API key and device headers.
                    urlConnection.connect();

                    int statusCode = urlConnection.getResponseCode();
                    if(statusCode == HttpsURLConnection.HTTP_OK){
                        in = new BufferedInputStream(urlConnection.getInputStream());
                        String createCrashJson = LastCrash.readStream(in);
                        in.close();
                        JSONObject jObject  = new JSONObject(createCrashJson);
                        // The value is not used, but getString throws when the key is missing. A
                        // response without it ends the upload and keeps the file.
                        jObject.getString("uuid");
                        final String upload_url = jObject.getString("upload_url");
                        final JSONObject headers = jObject.getJSONObject("headers");

                        URL remote_url = new URL(upload_url);
                        HttpURLConnection connection = (HttpURLConnection) remote_url.openConnection();
                        if(sslContext != null && connection instanceof HttpsURLConnection) {
                            Tls12SocketFactory factory = new Tls12SocketFactory(sslContext.getSocketFactory());
                            ((HttpsURLConnection) connection).setSSLSocketFactory(factory);
                        }
                        connection.setRequestMethod("PUT");
                        connection.setDoOutput(true);
                        // The headers returned by the create call are copied as they are onto the
                        // PUT.
                        Iterator i = headers.keys();
                        while(i.hasNext()) {
                            String key = (String) i.next();
                            String value = headers.getString(key);
                            connection.setRequestProperty(key,value);
                        }
                        // The file upload gets three minutes to connect, against 30 seconds for
                        // the create call. No read timeout is set on either.
                        connection.setConnectTimeout(180000);
                        connection.setUseCaches(false);
                        connection.getOutputStream().write(fileContent);
                        connection.getOutputStream().close();
                        statusCode = connection.getResponseCode();
                        if(statusCode==HttpsURLConnection.HTTP_OK) {
                            // Uploading file succeeded, removing from cache
                            Log.v("LastCrash", "Uploaded crash.");
                            // The file is deleted only after a 200 from the PUT. On any other
                            // status or exception it stays in the cache for the next uploadCrashes
                            // pass.
                            file.delete();
                        } else {
                            // Uploading file failed, log failure message and do nothing
                            Log.e("LastCrash", "Could not upload because upload failed.");
                        }
                    } else {
                        // Creating crash failed, log failure message and do nothing
                        Log.e("LastCrash", "Could not upload because create crash failed.");
                    }

                } catch(Throwable e) {
                    Log.e("LastCrash", "Could not upload because: " +e.getMessage());
                }
                }
            });
            // Block until the process ends one way or the other
            thread.start();
            thread.join();
        }
    }
    /**
     * writes a crash file to the cache directory
     * @param context the app context
     * @param uuid the uuid of the crash to be written
     * @param uncompressed the contents of the crash file
     */
    public static void write(Context context, String uuid, byte[] uncompressed) {
        if(context == null) {
            return;
        }
        // The crash event is recorded before the file is written, so it is logged even if the
        // write fails.
        LastCrash.event("crash", uuid);
        String name = uuid + ".lastcrash.zip";
        try {
            // createTempFile puts random digits and ".tmp" after the prefix, so the name contains
            // ".lastcrash.zip" without ending in it. This is why the cache scans match with
            // contains.
            File outputFile = File.createTempFile(name, null, context.getCacheDir());
            FileOutputStream fos = new FileOutputStream(outputFile);
            fos.write(uncompressed);
            fos.flush();
            fos.close();
        } catch(IOException e) {
            Log.e("LastCrash", "Could not write crash file.");
        }
    }

    /**
     * iterates the cache directory of the app and checks if the directory has cached lastcrash files
     * @param context the app context
     * @return true if the cache directory has files whose name contains ".lastcrash.zip", false if it doesn't
     */
    public static boolean hasCrashes(Context context) {
        if(context == null) {
            return false;
        }
        File cacheDirectory = context.getCacheDir();
        if (cacheDirectory.exists()) {
            File[] files = cacheDirectory.listFiles();
            for (File file : files) {
                if(file.isFile() && file.getName().contains(".lastcrash.zip")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * iterates the cache directory of the app and uploads each lastcrash file it finds
     * @param context the app context
     */
    public static void uploadCrashes(Context context) {
        if(context == null) {
            return;
        }
        File cacheDirectory = context.getCacheDir();
        if (cacheDirectory.exists()) {
            File[] files = cacheDirectory.listFiles();
            // Files are uploaded one at a time, each call blocking until its requests finish. An
            // interrupt for one file is logged and the loop moves on.
            for (File file : files) {
                try {
                    if (file.isFile() && file.getName().contains(".lastcrash.zip")) {
                        upload(file);
                    }
                } catch(InterruptedException e) {
                    Log.e("LastCrash", "Could not upload crash because: " + e.getMessage());
                }
            }
        }
    }

    /**
     * iterates the cache directory of the app and deletes all lastcrash files it can find
     * @param context the app context
     */
    public static void deleteCrashes(Context context) {
        if(context == null) {
            return;
        }
        File cacheDirectory = context.getCacheDir();
        if (cacheDirectory.exists()) {
            File[] files = cacheDirectory.listFiles();
            for (File file : files) {
                if(file.isFile() && file.getName().contains(".lastcrash.zip")) {
                    file.delete();
                }
            }
        }
    }

    /**
     * checks for the existence of a lastcrash events file or pending events
     * @param context the app context
     * @param events the events list from the current session
     * @return true if a lastcrash events file was found or the events list isn't empty, false otherwise
     */
    public static boolean hasEvents(Context context, List<LastCrashEvent> events) {
        if(context == null) {
            return false;
        }
        File  cacheDirectory = context.getCacheDir();
        File input = new File(cacheDirectory, LastCrash.LASTCRASH_EVENTS_FILENAME);
        // Returns true when a cache file from an earlier run exists, even with no events in this
        // session.
        return input.exists() || !events.isEmpty();
    }

    /**
     * uploads the events if there are any
     * @param context the app context
     * @param sessionid the session id written with each event
     * @param events the events array from the current session
     * @param force whether to send even if events were recently sent
     * @param eventsInterval the events interval in ms
     */
    public static void sendEvents(Context context, String sessionid, List<LastCrashEvent> events, boolean force, long eventsInterval) {
        if(!LastCrashUpload.hasEvents(context, events)) {
            return;
        }
        LastCrashUpload.uploadEvents(context, sessionid, events, force, eventsInterval);
    }

    /**
     * combines the cached events file with the current events and uploads them
     * @param context the app context
     * @param sessionid the session id written with each event
     * @param events the events list from the current session to append to the cache
     * @param force whether to upload even if recently uploaded, to force certain events
     * @param eventsInterval the time interval in milliseconds between automatic submissions
     */
    public static void uploadEvents(Context context, String sessionid, List<LastCrashEvent> events, boolean force, final long eventsInterval) {
        if(context == null) {
            return;
        }
        StringBuffer b = new StringBuffer();

        List<LastCrashEvent> tmp = LastCrashUpload.filterEvents(events);

        /**
         * We have to filter the file from repeated "active" events, otherwise this file will quickly spiral out of control
         */
        boolean filterEventOnAppendingToNewEvents = false;

        for(LastCrashEvent evt : tmp) {
            if(evt.name.equalsIgnoreCase("active")) {
                filterEventOnAppendingToNewEvents = true;
            }
        }

        File input = new File(context.getCacheDir(), LastCrash.LASTCRASH_EVENTS_FILENAME);
        if(input.exists()) {
            FileInputStream is = null;
            try {
                is = new FileInputStream(input);
                byte[] buffer = new byte[(int)input.length()];
                is.read(buffer);
                is.close();

                // The file is always written as UTF-8, so it is decoded the same way here.
                String content = new String(buffer, "UTF-8");
                if(!content.isEmpty()) {
                    // Clean up events so we don't retry the last "active" event ad nauseam
                    if(filterEventOnAppendingToNewEvents) {
                        // split drops trailing empty strings, so the last element is the last
                        // non-empty line even though the content ends with a newline.
                        String[] lines = content.split("\n");
                        int linesToAppend = lines.length;
                        if(lines.length > 0) {
                            String lastLine = lines[lines.length - 1];
                            String[] subcomponent = lastLine.split(",");
                            // Note that a valid event has 4 components
                            if (subcomponent.length == 4) {
                                if (subcomponent[2].equalsIgnoreCase("active")) {
                                    linesToAppend--;
                                }
                            }
                        }
                        for (int i = 0; i < linesToAppend; i++)
                            b.append(lines[i]).append("\n");
                    } else {
                        b.append(content);
                    }
                }
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Filtered events are appended after the cached lines, newest first.
        for(LastCrashEvent event : tmp) {
            b.append(eventToString(sessionid,event));
        }

        String content = b.toString();

        try {
            byte[] bytes = content.getBytes("UTF-8");
            // This counts characters, not bytes; anything of two or more characters qualifies.
            long filesizeInTotal = content.length();
            long timeDiff = System.currentTimeMillis() - lastSend;
            // With force false and no send yet in this process (lastSend 0), nothing is uploaded.
            // After a send, an upload happens once more than eventsInterval ms have passed.
            // Example: with an interval of 60000, a last send 45000 ms ago keeps the events local.
            if(!force && lastSend > 0)
                force = timeDiff > eventsInterval;
            if(filesizeInTotal > 1 && force) {
                LastCrashUpload.uploadEventsFile(sessionid, context, input, events, bytes);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the events body as CSV and blocks until the request finishes. Does nothing without a
     * create-events URL or API key.
     */
    public static void uploadEventsFile(final String sessionid, final Context context, final File file, final List<LastCrashEvent> events, final byte[] fileContent) throws InterruptedException {
        if(context == null) {
            return;
        }
        final String createEventsUrl = LastCrash.sharedInstance().getCreateEventsUrl();
        final String apiKey = LastCrash.sharedInstance().getApiKey();
        final String device_uuid = LastCrash.sharedInstance().getDeviceUUID();
        if(createEventsUrl != null && apiKey != null) {

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL url = new URL(createEventsUrl);
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        // Before Lollipop TLSv1.2 is set up manually
                        SSLContext sslContext = null;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            try {
                                sslContext = SSLContext.getInstance("TLSv1.2");
                                sslContext.init(null, null, null);
                            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                                Log.e("LastCrash", "Couldn't create TLSv1.2 SSL Context");
                            }
                        }
                        if (sslContext != null && urlConnection instanceof HttpsURLConnection) {
                            Tls12SocketFactory factory = new Tls12SocketFactory(sslContext.getSocketFactory());
                            ((HttpsURLConnection) urlConnection).setSSLSocketFactory(factory);
                        }
                        urlConnection.setRequestProperty("Content-Type", "text/csv");
                        urlConnection.setRequestProperty(LastCrash.LASTCRASH_API_HEADER_NAME, apiKey);
                        urlConnection.setRequestProperty(LastCrash.LASTCRASH_DEVICE_HEADER_NAME, device_uuid);
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setDoOutput(true);
                        urlConnection.setConnectTimeout(30000);
                        urlConnection.setUseCaches(false);

                        // getOutputStream opens the connection itself, so the body goes out here
                        // and the later connect() has no further effect.
                        urlConnection.getOutputStream().write(fileContent);
                        urlConnection.getOutputStream().flush();
                        urlConnection.getOutputStream().close();
                        urlConnection.connect();


                        int statusCode = urlConnection.getResponseCode();
                        if (statusCode == HttpsURLConnection.HTTP_OK) {
                            // On success both the in-memory events and the cache file are
                            // discarded, since the uploaded body already held the cached lines
                            // plus these events.
                            events.clear();
                            LastCrashUpload.lastSend = System.currentTimeMillis();

                            if(file != null && file.exists())
                                file.delete();
                        } else {
                            // On failure only the current session's events are appended to the
                            // cache file; lines already cached stay untouched.
                            LastCrashUpload.writeEvents(sessionid, events, context);
                            events.clear();

                            // Uploading events failed, log failure message and keep them cached
                            Log.e("LastCrash", "Could not upload because create crash failed.");
                        }

                    } catch (Throwable e) {
                        Log.e("LastCrash", "Could not upload because: " + e.getMessage());
                    }
                }
            });
            // Block until the process ends one way or the other
            thread.start();
            thread.join();
        }
    }

    /**
     * Builds one CSV line in the form time,sessionid,name,"value". A null value becomes empty
     * quotes, for example 1000,s1,active,"".
     */
    private static String eventToString(final String sessionid, LastCrashEvent event) {
        StringBuffer b = new StringBuffer();
        String val = "";
        if(event.value != null) {
            val = event.value;
        }
        b.append(String.format("%d",event.time)); b.append(","); b.append(sessionid); b.append(","); b.append(event.name); b.append(",\""); b.append(val); b.append("\"\n");
        return b.toString();
    }

    private static List<LastCrashEvent> filterEvents(List<LastCrashEvent> events) {
        List<LastCrashEvent> tmp = new ArrayList<>();

        LastCrashEvent last = null;

        // Walks the list backwards and drops consecutive repeated "active" events
        for(int i = events.size(); i-- > 0;) {
            final LastCrashEvent e = events.get(i);
            if(!e.name.equalsIgnoreCase("active") || last == null || !last.name.equalsIgnoreCase("active")) {
                tmp.add(e);
            }
            last = e;
        }
        return tmp;
    }
    public static void writeEvents(final String sessionid, final List<LastCrashEvent> events, Context context) {
        // An empty list returns before any file is touched.
        if(events.isEmpty()) {
            return;
        }
        if(context == null) {
            return;
        }
        StringBuffer b = new StringBuffer();

        List<LastCrashEvent> tmp = LastCrashUpload.filterEvents(events);

        boolean filterEventOnAppendingToNewEvents = false;

        for(LastCrashEvent event : tmp) {
            b.append(eventToString(sessionid,event));
        }

        String w = b.toString();
        File f = new File(context.getCacheDir(), LastCrash.LASTCRASH_EVENTS_FILENAME);
        if(f.exists()) {
            try {
                // With filter false, the returned file is positioned at its end, so the new lines
                // are appended.
                RandomAccessFile raf = getRandomAccessFile(f, filterEventOnAppendingToNewEvents);

                raf.write(w.getBytes("utf-8"));
                raf.close();
                // Events are cleared only after the write succeeds; on an I/O error they stay in
                // the list.
                events.clear();
            }  catch (FileNotFoundException e) {
                Log.e("LASTCRASH",e.getMessage());
            } catch (IOException e) {
                Log.e("LASTCRASH",e.getMessage());
            }
        } else {
            try {
                FileOutputStream fos = new FileOutputStream(f);
                fos.write(w.getBytes("utf-8"));
                fos.close();
                events.clear();
            } catch(FileNotFoundException e) {
                Log.e("LASTCRASH",e.getMessage());
            } catch (UnsupportedEncodingException e) {
                Log.e("LASTCRASH",e.getMessage());
            } catch (IOException e) {
                Log.e("LASTCRASH",e.getMessage());
            }
        }
    }

    @NonNull
    private static RandomAccessFile getRandomAccessFile(File f, boolean filter) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(f, "rw");
        long fpos = raf.length();
        boolean offsetFpos = false;
        /**
         * When filtering, a trailing "active" event in the file is
         * overwritten instead of appended to.
         */
        if (filter) {
            byte[] part;
            long skip = 0;
            // Only the last 512 bytes are read. The first line in that window may be cut off, but
            // only the final line is inspected.
            if (fpos > 512) {
                skip = fpos - 512;
                part = new byte[512];
            } else {
                part = new byte[(int) fpos];
            }
            raf.seek(skip);
            raf.readFully(part);
            String lastEvent = new String(part, 0, part.length, "UTF-8");

            String[] components = lastEvent.split("\n");
            if (components.length > 0) {
                String lastLine = components[components.length - 1];

                if (lastLine != null) {
                    String[] subcomponent = lastLine.split(",");
                    // Note that a valid event has 4 components
                    if (subcomponent.length == 4) {
                        if (subcomponent[2].equalsIgnoreCase("active")) {
                            // The -1 assumes the file ends with a newline after its last line. The
                            // seek lands on the first byte of that line so the next write
                            // overwrites it. Example: a 40-byte file whose last line is 19
                            // characters seeks to 20.
                            raf.seek(fpos - lastLine.length() - 1);
                            offsetFpos = true;
                        }
                    }
                }
            }
        }

        // Outside the overwrite case the pointer goes to the end, so writes append.
        if(!offsetFpos) {
            raf.seek(fpos);
        }
        return raf;
    }
}
