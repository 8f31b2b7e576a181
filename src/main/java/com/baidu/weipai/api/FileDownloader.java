/*
 * Downloads a file of known size by splitting it into threadNum blocks and running one thread for
 * each unfinished block. Each thread writes at its own offset in a file presized to the full
 * length. The bytes each thread has written are kept in a map. That map is saved through
 * FileService under the URL after every chunk and also summed into downloaded. download waits for
 * all threads, then rethrows any IOException a thread stored, and in that case keeps the saved
 * record.
 */
package com.baidu.weipai.api;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Downloads a URL into a folder. Each thread fetches one block of the file with an HTTP Range;
 * the bytes each one has written are kept through FileService, so a download that stopped
 * resumes where it was. The record is dropped once the file is complete.
 */
public class FileDownloader {
    private final FileService fileService;
    private final String url;
    private final File saveFile;
    /**
     * The expected total in bytes comes from the caller; it is not read from the server.
     */
    private final int fileSize;
    private final int block;
    // thread id (from 1) -> bytes written from the start of its block
    private final Map<Integer, Integer> data;
    private int downloaded;
    private DownloadProgressListener listener;
    private volatile IOException error;

    public FileDownloader(Context context, String url, File saveDir, int threadNum, int fileSize) {
        this.fileService = new FileService(context);
        this.url = url;
        this.fileSize = fileSize;
        String name = url.substring(url.lastIndexOf('/') + 1);
        // A URL ending in '/' gives an empty name, so a fixed file name is used instead.
        saveFile = new File(saveDir, name.length() > 0 ? name : "weipai.apk");
        // Rounds the division up so the blocks cover every byte. For fileSize 10 and threadNum 3,
        // block is 4, giving ranges 0-3, 4-7 and 8-9.
        block = (fileSize + threadNum - 1) / threadNum;
        data = fileService.getData(url);
        // The saved record is reused only when it has one entry per thread and the file still
        // exists. Otherwise every thread starts again from 0.
        if (data.size() != threadNum || !saveFile.exists()) {
            fileService.delete(url);
            data.clear();
            for (int i = 1; i <= threadNum; i++) {
                data.put(i, 0);
            }
            fileService.save(url, data);
        }
        // Starts from the bytes written in earlier runs, so a resumed download reports its true
        // total.
        for (int len : data.values()) {
            downloaded += len;
        }
    }

    public String getFilePath() {
        return saveFile.getAbsolutePath();
    }

    /**
     * Blocks until the file is complete and returns its size; reports the bytes downloaded so far
     * (earlier runs included) to the listener.
     */
    public int download(DownloadProgressListener listener) throws Exception {
        this.listener = listener;
        RandomAccessFile file = new RandomAccessFile(saveFile, "rw");
        file.setLength(fileSize);
        file.close();
        listener.onDownloadSize(downloaded);
        List<Thread> threads = new ArrayList<Thread>();
        for (final int id : data.keySet()) {
            // With block 4, thread 2 with 1 saved byte starts at 4 + 1 = 5 and ends at min(8, 10)
            // - 1 = 7.
            final int start = (id - 1) * block + data.get(id);
            final int end = Math.min(id * block, fileSize) - 1;
            // A finished block gets no thread.
            if (start > end) {
                continue;
            }
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        fetch(id, start, end);
                    } catch (IOException e) {
                        // There is one error slot; if several threads fail, only the last one's
                        // error is kept.
                        error = e;
                    }
                }
            };
            thread.start();
            threads.add(thread);
        }
        for (Thread thread : threads) {
            thread.join();
        }
        if (error != null) {
            throw error;
        }
        fileService.delete(url);
        return downloaded;
    }

    private void fetch(int id, int start, int end) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
        // At start 0 a full 200 response is accepted, because reading stops after the block's
        // length anyway.
        if (start > 0 && conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
            throw new IOException("no range support: " + conn.getResponseCode());
        }
        int left = end - start + 1;
        try (InputStream in = conn.getInputStream();
                RandomAccessFile out = new RandomAccessFile(saveFile, "rwd")) {
            out.seek(start);
            byte[] buffer = new byte[16 * 1024];
            int len;
            // Each read is capped at left, so extra bytes from the server never spill into the
            // next block.
            while (left > 0 && (len = in.read(buffer, 0, Math.min(buffer.length, left))) != -1) {
                out.write(buffer, 0, len);
                left -= len;
                written(id, len);
            }
        } finally {
            conn.disconnect();
        }
        if (left > 0) {
            throw new IOException("connection closed " + left + " bytes early");
        }
    }

    /**
     * Synchronized because all threads update the shared map, the running total and the saved
     * record.
     */
    private synchronized void written(int id, int len) {
        data.put(id, data.get(id) + len);
        downloaded += len;
        fileService.update(url, data);
        listener.onDownloadSize(downloaded);
    }
}
