/*
 * Helpers shared by Index: reading an int-length-prefixed string, and a test for boxes that
 * overlap.
 */
import java.io.DataInput;
import java.io.IOException;

public class IndexUtil {
	public static String readString(DataInput f) throws IOException {
		int size = f.readInt();
		byte buffer[] = new byte[size];
		f.readFully(buffer,0,size);
		// The hibyte constructor maps each byte to the char with that low byte and a zero high
		// byte.
		return new String(buffer,0);
	}

    public static boolean boxOverlap(double x1, double y1, double x2, double y2,
                                     double xx1, double yy1, double xx2, double yy2) {
        // Comparisons are strict, so boxes that only touch at an edge do not overlap.
        if (x1 >= xx2)
            return false;
        if (x2 <= xx1)
            return false;
        if (y1 >= yy2)
            return false;
        if (y2 <= yy1)
            return false;
        return true;
    }

}
