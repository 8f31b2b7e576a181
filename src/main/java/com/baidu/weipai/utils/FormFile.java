package com.baidu.weipai.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * A file to upload. The raw upload (net/UploadFile) sends only its bytes, so the file name,
 * form field and content type are not kept.
 */
public class FormFile {
    private final File file;
    private InputStream inStream;

    public FormFile(String fileName, File file, String parameterName, String contentType) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    /**
     * The same stream on every call (the upload reads it in a loop); null when the file cannot be
     * opened.
     */
    public InputStream getInStream() {
        if (inStream == null) {
            try {
                inStream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                return null;
            }
        }
        return inStream;
    }

    public byte[] getData() throws IOException {
        return Files.readAllBytes(file.toPath());
    }
}
