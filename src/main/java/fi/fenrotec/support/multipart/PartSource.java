package fi.fenrotec.support.multipart;

import java.io.IOException;
import java.io.InputStream;

/**
 * A source for the data contained in a multi-part request part.
 * 
 */
public interface PartSource {

    /** Length of the source. */
    long getLength();

    /** File name of the source. */
    String getFileName();

    /** Creates a new input stream for reading the data. */
    InputStream createInputStream() throws IOException;

}
