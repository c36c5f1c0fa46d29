/*
 * Stand-in for the buffered random access file of the outside I/O library: a plain
 * java.io.RandomAccessFile does the reading. The buffer size is taken and not used.
 */
package ch.tormelia.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

public class BufferedRandomAccessFile extends RandomAccessFile {

    public BufferedRandomAccessFile(File file, String mode, int bufferSize) throws FileNotFoundException {
        super(file, mode);
    }

    public BufferedRandomAccessFile(String name, String mode, int bufferSize) throws FileNotFoundException {
        super(name, mode);
    }
}
