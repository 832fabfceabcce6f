/*
 * Checks that a collage download cut short leaves no partial file and still reports its end once.
 * A loopback server answers each connection with a chunked response that carries one 10-byte chunk
 * and then closes without the closing zero-length chunk, so the client's read fails partway
 * through. The task runs on the test thread, and idling the main looper delivers what it posted to
 * the handler.
 */
package com.caltefen.photoeditor.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadCollageTaskTest {

    /** A server whose connection drops after the first 10 bytes of the file. */
    private static int droppingServer() throws IOException {
        // Port 0 lets the system pick a free port on the loopback address; the chosen port is
        // returned for the task's host string.
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    final Socket s = server.accept();
                    Thread t = new Thread(() -> {
                        try (Socket c = s) {
                            // Reads one buffer of the request before answering; the content of the
                            // request is not checked.
                            c.getInputStream().read(new byte[4096]);
                            // "a" is the hex chunk size for the ten digits that follow. Closing
                            // the socket at the end of the try block cuts the body short.
                            c.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                                    + "a\r\n0123456789\r\n").getBytes("US-ASCII"));
                        } catch (IOException e) {
                            // the client went away
                        }
                    });
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // accept throws once the socket is closed, which ends the loop.
                    return;
                }
            }
        });
        // Daemon threads, so the endless accept loop does not keep the JVM running.
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    @Test
    public void aDownloadCutShortLeavesNoFileAndReportsTheEnd() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final List<Message> messages = new ArrayList<Message>();
        // Message.obtain(msg) copies each message, since the looper recycles the original after
        // dispatch.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add(Message.obtain(msg)));

        new DownloadCollageTask(context, 100, "127.0.0.1:" + droppingServer(), "c1.json", handler).run();
        shadowOf(Looper.getMainLooper()).idle();

        // Neither the complete file nor a partial one may be left in the external collages
        // directory.
        assertFalse(new File(context.getExternalFilesDir(null), "collages/c1.json").exists());
        assertEquals(1, messages.size());
        assertEquals(DownloadCollageTask.MSG_KEY_DOWNLOADING_FINISHED, messages.get(0).what);
        // The single message is the finished one, with a null payload.
        assertNull(messages.get(0).obj);
    }
}
