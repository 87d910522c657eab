/*
 * Builds a multipart/form-data body for Apache's HttpEntity interface from an array of parts. Each
 * part writes its boundary line, headers and data, then a closing boundary ends the body. One
 * boundary string serves the Content-Type header, the length count and the writing, so
 * getContentLength agrees with what writeTo emits. getContent holds the whole body in memory.
 */
package fi.fenrotec.support.multipart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayInputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * A multipart/form-data request body made of the given parts.
 */
public class MultipartEntity extends AbstractHttpEntity {

    private final Part[] parts;
    /**
     * A new boundary per instance, built from nanoTime in hex. It must not occur inside any part's
     * data.
     */
    private final String boundary = "----NastyRaceBoundary" + Long.toHexString(System.nanoTime());

    public MultipartEntity(Part[] parts) {
        this.parts = parts;
        // AsyncBackendCall reads this header back through getContentType().getValue() when it
        // posts the entity.
        setContentType("multipart/form-data; boundary=" + boundary);
    }

    public boolean isRepeatable() {
        return true;
    }

    public long getContentLength() {
        // The 6 counts the closing line, "--" + boundary + "--\r\n", with 2 + 2 + 2 characters. A
        // 30-character boundary adds 36 bytes before the parts are summed.
        long length = boundary.length() + 6;
        for (Part part : parts)
            length += part.length(boundary);
        return length;
    }

    public InputStream getContent() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTo(out);
        // Writes the whole body into a byte array first, so large files are held in memory in
        // full.
        return new ByteArrayInputStream(out.toByteArray());
    }

    public void writeTo(OutputStream out) throws IOException {
        for (Part part : parts)
            part.send(out, boundary);
        // The closing delimiter ends the body. Its bytes are the ones counted by the 6 in
        // getContentLength.
        out.write(("--" + boundary + "--\r\n").getBytes());
    }

    public boolean isStreaming() {
        // False because writeTo produces the content from the parts on each call rather than from
        // one consumable stream.
        return false;
    }
}
