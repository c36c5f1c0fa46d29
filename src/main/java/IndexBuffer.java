/*
 * Reads a block of an index file in one call and serves the later int, double and string reads
 * from memory. The file position therefore moves past the whole block at once.
 */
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

public String readString() throws IOException { return IndexUtil.readString(in); }

} // class
