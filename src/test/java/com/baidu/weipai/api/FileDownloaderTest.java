/*
 * Runs FileDownloader twice against a local HTTP server that handles one connection at a time and
 * cuts any request starting at byte 0 to 40000 bytes. The first run must throw an IOException
 * after reporting a partial size. The second, built with the same arguments, must send a Range
 * from that size to the end, report sizes from the kept count up to SIZE and leave a file equal to
 * the payload. ranges collects each request's Range header in arrival order.
 */
package com.baidu.weipai.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A download cut off half way resumes from the bytes it kept, with an HTTP Range. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final int SIZE = 100000;
    private final byte[] payload = new byte[SIZE];
    private final List<String> ranges = new ArrayList<String>();

    @Test
    public void resumesWhereItStopped() throws Exception {
        for (int i = 0; i < SIZE; i++) {
            // The bytes repeat every 251 positions (e.g. i = 9 gives 279 % 251 = 28), so a chunk
            // written at the wrong offset fails the final comparison.
            payload[i] = (byte) (i * 31 % 251);
        }
        // Port 0 takes any free port; backlog 5; bound to loopback only.
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        new Thread() {
            @Override
            public void run() {
                try {
                    // serve runs on this thread, so requests are answered one after another until
                    // close() makes accept throw and the thread ends.
                    while (true) {
                        serve(server.accept());
                    }
                } catch (IOException closed) {
                }
            }
        }.start();
        Context context = RuntimeEnvironment.getApplication();
        String url = "http://127.0.0.1:" + server.getLocalPort() + "/photo/weipai.apk";
        File dir = context.getFilesDir();
        final List<Integer> sizes = new ArrayList<Integer>();
        DownloadProgressListener listener = new DownloadProgressListener() {
            public void onDownloadSize(int size) {
                sizes.add(size);
            }
        };

        try {
            new FileDownloader(context, url, dir, 1, SIZE).download(listener);
            fail("the first download was cut off");
        } catch (IOException expected) {
        }
        // The last size reported is what the first run kept; it must lie strictly between 0 and
        // SIZE, at most 40000 here.
        int kept = sizes.get(sizes.size() - 1);
        assertTrue(kept > 0 && kept < SIZE);

        sizes.clear();
        // A new FileDownloader, so the resume point has to come from what the first run stored,
        // not from the failed object.
        FileDownloader again = new FileDownloader(context, url, dir, 1, SIZE);
        again.download(listener);
        server.close();

        // With kept = 40000 the last request must be bytes=40000-99999, the end being inclusive.
        assertEquals("bytes=" + kept + "-" + (SIZE - 1), ranges.get(ranges.size() - 1));
        // The resumed run's first report is the kept count, not 0.
        assertEquals(kept, (int) sizes.get(0));
        assertEquals(SIZE, (int) sizes.get(sizes.size() - 1));
        assertArrayEquals(payload, Files.readAllBytes(new File(again.getFilePath()).toPath()));
    }

    /** Serves the asked range; a request from byte 0 gets only the first 40000 bytes. */
    private void serve(Socket socket) throws IOException {
        // Reads header lines up to the blank line that ends them; any request body is left unread.
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        String range = null;
        for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
            if (line.toLowerCase().startsWith("range:")) {
                // The header name is matched case-insensitively; dropping the six characters of
                // range: and trimming leaves e.g. bytes=0-99999.
                range = line.substring(6).trim();
            }
        }
        ranges.add(range);
        // Expects the closed form bytes=start-end.
        String[] bounds = range.substring("bytes=".length()).split("-");
        int start = Integer.parseInt(bounds[0]);
        int end = Integer.parseInt(bounds[1]);
        OutputStream out = socket.getOutputStream();
        // Content-Length promises the whole asked range, end - start + 1, e.g. 100000 for 0-99999,
        // so a 40000-byte body ends short when the socket closes.
        out.write(("HTTP/1.1 206 Partial Content\r\nContent-Length: " + (end - start + 1)
                + "\r\nConnection: close\r\n\r\n").getBytes());
        // Only a request from byte 0 is cut to 40000 bytes; any other start gets its full range.
        out.write(payload, start, start == 0 ? 40000 : end - start + 1);
        out.flush();
        socket.close();
    }
}
