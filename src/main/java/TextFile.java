/*
 * Thin wrappers for opening, reading by line and closing a text file, turning failures into null
 * or into nothing.
 */
import java.io.FileInputStream;

public class TextFile {

/**
 * Null where there is no file.
 */
public static FileInputStream open(String fname){
    try { return new FileInputStream(fname); }
    catch(Exception e){ return null; }
}

public static String readln(FileInputStream f){ return FileUtil.readln(f); }

public static void close(FileInputStream f){
    try { f.close(); }
    catch(Exception e){}
}

} // class
