import ch.tormelia.io.BufferedRandomAccessFile;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Holds the next size bytes of an index file and reads them big-endian, as RandomAccessFile does.
 */
public class IndexBuffer {

private DataInputStream in;


public IndexBuffer(BufferedRandomAccessFile f, int size) throws IOException {
    byte buffer[] = new byte[size];
    f.readFully(buffer,0,size);
    in = new DataInputStream(new ByteArrayInputStream(buffer));
}

public int readInt() throws IOException { return in.readInt(); }

public double readDouble() throws IOException { return in.readDouble(); }

/**
 * An int byte count followed by that many bytes, each byte one char, as IndexUtil.readString.
 */
public String readString() throws IOException {
    int size = in.readInt();
    byte buffer[] = new byte[size];
    in.readFully(buffer,0,size);
    return new String(buffer,0);
}

} // class
