/*
 * Returns a frame bitmap by file name from a frames folder in the app's external files directory,
 * downloading it from BASE_URL first when it is not cached and a network is connected. While
 * working it sends UPD_FRAME_DOWNLOADING messages to the given Handler, each Bundle holding a step
 * text and a percent. The mode splits one progress bar across two calls: frame mode reports 0 to
 * 50 percent, mask mode 50 to 100 and then the loading step. get returns null when the file is
 * neither cached nor downloadable, or cannot be decoded.
 */
package com.caltefen.photoeditor.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.caltefen.photoeditor.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFrameTask {

    static final String BASE_URL = "http://frames.example/a-frames/";
    /**
     * Shared by all instances and filled from string resources in the constructor, so they are
     * null until one is built.
     */
    static String DOWNLOADING_STEP;
    static String LOADING_STEP;

    public static final int DOWNLOADING_FRAME = 0;
    public static final int DOWNLOADING_MASK = 1;

    public static final String KEY_FRAME_DOWNLOADING_STEP = "step";
    public static final String KEY_FRAME_DOWNLOADING_PERCENT = "percent";
    public static final int UPD_FRAME_DOWNLOADING = 44556;

    /**
     * Passed to setReadTimeout in milliseconds, so it bounds each blocking read rather than the
     * connect.
     */
    static final int CONNECTION_TIMEOUT = 30000; // 30 second time out
    static final String FRAMES_DIR = "frames";

    private File m_framesDir;
    private boolean m_isOnline = false;
    private Handler m_handler;
    private Context m_context;
    private int m_mode;

    public DownloadFrameTask(Context context, Handler handler, int mode) {
        m_mode = mode;
        m_handler = handler;
        m_context = context;
        DOWNLOADING_STEP = m_context.getString(R.string.frame_downloading_step_text);
        LOADING_STEP = m_context.getString(R.string.frame_loading_step_text);
    }

    /**
     * The value encodes the step: 0 or more is a download percent, -1 is downloading with percent
     * unknown, and anything lower (get uses -2) is the loading step with percent -1. Nothing is
     * sent when there is no handler.
     */
    protected void publishProgress(Integer values) {

        if (m_handler != null) {
            Bundle data = new Bundle();
            if (values >= 0) {
                data.putString(KEY_FRAME_DOWNLOADING_STEP, DOWNLOADING_STEP);
                data.putInt(KEY_FRAME_DOWNLOADING_PERCENT, values);
            } else if (values == -1) {
                data.putString(KEY_FRAME_DOWNLOADING_STEP, DOWNLOADING_STEP);
                data.putInt(KEY_FRAME_DOWNLOADING_PERCENT, -1);
            } else {
                data.putString(KEY_FRAME_DOWNLOADING_STEP, LOADING_STEP);
                data.putInt(KEY_FRAME_DOWNLOADING_PERCENT, -1);
            }
            Message msg = m_handler.obtainMessage(UPD_FRAME_DOWNLOADING);
            msg.setData(data);
            m_handler.sendMessage(msg);
        }

    }

    public Bitmap get(String filename) {
        int count;
        Bitmap bitmap = null;
        m_framesDir = new File(m_context.getExternalFilesDir(null), FRAMES_DIR);

        if (m_framesDir == null) {
            m_isOnline = false;
        } else {

            boolean success = false;

            // mkdir returns false for a folder that already exists, so isDirectory accepts the
            // cached case.
            if (m_framesDir.mkdir() || m_framesDir.isDirectory())
                success = true;

            if (!success)
                m_isOnline = false;
            else {
                ConnectivityManager conn_manager = (ConnectivityManager) m_context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                // getActiveNetworkInfo returns null with no active network, which counts as
                // offline.
                NetworkInfo netInfo = conn_manager.getActiveNetworkInfo();
                if (netInfo != null && netInfo.isConnected())
                    m_isOnline = true;
                else
                    m_isOnline = false;

                try {

                    File outputFile = new File(m_framesDir, filename);
                    // A cached file is used even when offline; only a missing file needs the
                    // network.
                    if (!outputFile.exists()) {
                        if (!m_isOnline)
                            return null;

                        // In frame mode the bar first shows downloading with no percent, before
                        // the server answers.
                        if (m_mode == DOWNLOADING_FRAME)
                            publishProgress(-1);

                        URL url = new URL(BASE_URL + filename);
                        Log.i("FRAME_DOWNLOAD", "url= " + url.toString());
                        URLConnection connection = url.openConnection();
                        connection.setReadTimeout(CONNECTION_TIMEOUT);
                        connection.connect();

                        // this will be useful to display download percentage
                        // might be -1: server did not report the length
                        int fileLength = connection.getContentLength();

                        // download the file through the connection that has the timeout, into a
                        // part file that takes the file's name only once it is complete
                        File partFile = new File(m_framesDir, filename + ".part");
                        try (InputStream input = new BufferedInputStream(connection.getInputStream());
                                OutputStream output = new FileOutputStream(partFile)) {
                            byte data[] = new byte[1024];
                            long total = 0;
                            while ((count = input.read(data)) != -1) {
                                total += count;
                                // Progress is published once per read of up to 1024 bytes: with
                                // 512 of 2048 bytes read, frame mode sends 100*512/2048/2 = 12 and
                                // mask mode 50 + 12 = 62; total is a long, so 100*total does not
                                // overflow an int.
                                if (fileLength <= 0)
                                    publishProgress(-1);
                                else if (m_mode == DOWNLOADING_FRAME)
                                    publishProgress((int) (100 * total / fileLength / 2));
                                else
                                    publishProgress(50 + (int) (100 * total / fileLength / 2));
                                output.write(data, 0, count);
                            }

                            output.flush();
                        }
                        partFile.renameTo(outputFile);
                    }
                    // Mask mode then switches the step text to loading, also when the file was
                    // already cached.
                    if (m_mode != DOWNLOADING_FRAME)
                        publishProgress(-2);

                    // decodeFile yields null for a file it cannot decode.
                    bitmap = BitmapFactory.decodeFile(outputFile.getAbsolutePath());

                } catch (Exception e) {
                    Log.e("FRAME_DOWNLOAD", "frame " + filename + " failed", e);
                    // Any failure is logged with its stack trace and returns null, since bitmap is
                    // set only by the last step of the try.
                    return bitmap;
                }
                // get rebuilds the folder path on each call, so clearing it here loses nothing;
                // the gc call only asks the runtime to run a collection.
                m_framesDir = null;
                Runtime rt = Runtime.getRuntime();
                rt.gc();

            } // end of connection
        }
        return bitmap;
    }

}
