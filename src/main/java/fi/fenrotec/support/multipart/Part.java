package fi.fenrotec.support.multipart;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One part of a multipart/form-data body.
 */
public abstract class Part {

    private final String name;

    protected Part(String name) {
        this.name = name;
    }

    /** Headers of this part, each line ended with CRLF, without the blank line after them. */
    protected abstract String getHeaders(String name);

    /** Length of the data of this part. */
    protected abstract long lengthOfData();

    /** Writes the data of this part. */
    protected abstract void sendData(OutputStream out) throws IOException;

    private byte[] header(String boundary) {
        // The default charset is used here. Because send and length both use this method, their
        // byte counts agree.
        return ("--" + boundary + "\r\n" + getHeaders(name) + "\r\n").getBytes();
    }

    /** Writes the boundary line, the headers and the data of this part. */
    public void send(OutputStream out, String boundary) throws IOException {
        out.write(header(boundary));
        sendData(out);
        out.write("\r\n".getBytes());
    }

    /** Number of bytes that send writes. */
    public long length(String boundary) {
        // The 2 counts the CRLF after the data. A 100-byte header and 50 bytes of data give 152.
        return header(boundary).length + lengthOfData() + 2;
    }
}
