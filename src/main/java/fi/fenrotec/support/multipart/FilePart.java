/*
 * A multipart part holding one file. The constructor checks the file and wraps it in an anonymous
 * PartSource. Part then calls getHeaders, lengthOfData and sendData to size and write the part.
 * sendData opens the file again on every call, so the same part can be sent more than once.
 */
package fi.fenrotec.support.multipart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A part that sends a file, read through its PartSource.
 */
public class FilePart extends Part {

    private final PartSource source;

    public FilePart(String name, final File file) throws FileNotFoundException {
        super(name);
        // Rejects paths that are missing, that are directories or that cannot be read, before any
        // request is built.
        if (!file.isFile() || !file.canRead())
            throw new FileNotFoundException("Cannot read " + file);
        source = new PartSource() {
            public long getLength() {
                // Read from the file system at each call, not cached when the part is built.
                return file.length();
            }

            public String getFileName() {
                return file.getName();
            }

            public InputStream createInputStream() throws IOException {
                return new FileInputStream(file);
            }
        };
    }

    @Override
    protected String getHeaders(String name) {
        // The filename is only the last path element. The data is always labelled
        // application/octet-stream, whatever the file holds.
        return "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + source.getFileName() + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n";
    }

    @Override
    protected long lengthOfData() {
        return source.getLength();
    }

    @Override
    protected void sendData(OutputStream out) throws IOException {
        // A new stream is opened per call and closed in finally, even when writing to out fails.
        InputStream in = source.createInputStream();
        try {
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) != -1;)
                out.write(buffer, 0, read);
        } finally {
            in.close();
        }
    }
}
