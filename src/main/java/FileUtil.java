/*
 * Static helpers for files and directories: existence tests, resolving a path against the user and
 * system directories, temp directory creation, renames, deletion, one-line appends and reads, and
 * splitting file names. Most of them return a boolean or a fallback value instead of throwing, and
 * they log through Log when a delete or copy fails.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Random;

public class FileUtil {

/**
 * Shared random source for temp directory names, used only inside the synchronized createTempDir.
 */
static Random r = new Random();


 /**
  * Tries the path as given, then under the user dir, then under the system dir, with a leading
  * separator stripped. If no regular file is found, the path is returned unchanged.
  */
 public static String expandPath(String path){
     if(fileExists(path)) return path;
     
     String pp;
     
     if(path.startsWith(File.separator)) pp=path.substring(1);
     else pp=path;
     
     String p = ConfigDB.getUserDir()+File.separator+pp;
     if(fileExists(p)) return p;
     
     p = ConfigDB.getSystemDir()+File.separator+pp;
     if(fileExists(p)) return p;
     
     return path;
 }
 

 /**
  * Draws non-negative random longs until one names a directory under the temp dir that did not
  * exist and that mkdir creates, so concurrent callers in this JVM get distinct directories.
  */
 public synchronized static String createTempDir(){
	 while(true){
		 long rnum = r.nextLong();
		 if(rnum<0) continue; // no leading minus sign
    
		 String temp_dir = ConfigDB.getTempDir()+File.separator+rnum;
		 File f = new File(temp_dir);
		 if(!f.exists() && f.mkdir()) return temp_dir;
	 }
 }


 public static Date getDate(String fname){
    File f = new File(fname);
    if(f==null) return null;
    return new Date(f.lastModified());
 }


 /**
  * Formats day.month.year from the Date getters: getMonth is zero-based and getYear counts from
  * 1900, hence the adjustments. A missing file has lastModified 0 and so yields the epoch date.
  */
 public static String getDateString(String fname){
    Date d = getDate(fname);
    if(d==null) return "";
    return d.getDate()+"."+(1+d.getMonth())+"."+(1900+d.getYear());
 }


 /**
  * Returns false for directories; only regular files count.
  */
 public static boolean fileExists(String fname){
    File f = new File(fname);
    return f.exists() && f.isFile();
 }


public static boolean directoryExists(String fname){
    File f = new File(fname);
    return f.exists() && f.isDirectory();
 }


static public boolean rename(String input, String output){
   File f1 = new File(input);
   File f2 = new File(output);
   return f1.renameTo(f2);
}



/**
 * Deletes any existing target, then retries the rename once a second until it succeeds, blocking
 * the caller for as long as the rename keeps failing.
 */
static public void renameFTP(String input, String output){
   File f = new File(input);
   File fr = new File(output);

   while(true){
      if(fr.exists()) fr.delete();
      if(f.renameTo(fr)) return;
      try { Thread.sleep(1000); }
      catch(Exception e){}
   }
}





 /**
  * A missing file counts as success; a directory is never deleted here and is logged and reported
  * as false.
  */
 public static boolean deleteFile(String fname){
    File f = new File(fname);
    if(!f.exists()) return true;
    if(f.isFile()) return f.delete();
    Log.syserr("unable to delete file "+fname);
    return false;
 }


 /**
  * Creates an empty file, truncating an existing one to zero length.
  */
 public static boolean createFile(String fname){
   try {
      FileOutputStream f = new FileOutputStream(fname);
      f.close();
      return true;
   }
   catch(Exception e){ return false; }
 }


 public static boolean appendLine(String fname, String line){
       FileOutputStream o = null;
       try {
	   o = new FileOutputStream(fname,true);
	   // Lines end in CR LF and are encoded with the platform default charset.
	   o.write((line+"\r\n").getBytes());
	   o.flush();
	   o.close();
	   return true;
       } catch(Exception e){
	   try { if(o!=null) o.close(); } catch(Exception ee){}
	   return false; }
 }


 public static boolean createDirectory(String dname){
    File dir = new File(dname);
    return dir.mkdir();
 }


 /**
  * Deletes depth-first but ignores the children's results, so the final delete of dname fails and
  * returns false if anything inside could not be removed.
  */
 public static boolean deleteDirectory(String dname){
      File dir = new File(dname);
      if(!dir.exists()) return true;
      if(!dir.isDirectory()){
	  Log.error("unable to delete directory "+dname);
	  return false;
      }
      String files[] = dir.list();
      for(int i=0;i<files.length;i++){
	   String fname=dname+File.separator+files[i];
	   File f2=new File(fname);
	   if(f2.isDirectory()) deleteDirectory(fname);
	   else deleteFile(fname);
      }
      return dir.delete();
   }


 /**
  * Drops only the last extension and lower-cases the rest, e.g. Roads.Main.GEO gives roads.main;
  * getFileNameKeepCase does the same without the case change.
  */
 public static String getFileName(String fname){
    File f = new File(fname);
    String name = f.getName();
    int index = name.lastIndexOf(".");
    if(index<0) return name.toLowerCase();
    return name.substring(0, index).toLowerCase();
 }


public static String getFileNameKeepCase(String fname){
    File f = new File(fname);
    String name = f.getName();
    int index = name.lastIndexOf(".");
    if(index<0) return name;
    return name.substring(0, index);
 }


 /**
  * Returns the text after the last dot in lower case, or an empty string when the name has no dot.
  */
 public static String getExtension(String fname){
    File f = new File(fname);
    String name = f.getName();
    int index = name.lastIndexOf(".");
    if(index<0) return "";
    return name.substring(index+1).toLowerCase();
 }



/**
 * Removes only plain files directly under the temp dir; subdirectories are left in place and
 * deleteFile logs each one.
 */
public static void deleteTempFiles(){
    String tempDir = ConfigDB.getTempDir();
    File temp = new File(tempDir);
    if(!temp.isDirectory()){
	    Log.syserr("directory "+tempDir+" does not exist");
	    return;
    }
   
    String tempfiles[] = temp.list();
   
    for(int i=0;i<tempfiles.length;i++){
     deleteFile(tempDir+File.separator+tempfiles[i]);
    }
}




public static boolean copyFile(String input, String output){
   Log.debug("copy "+input+" "+output);
   // Copies by running an external cp.exe from the bin directory through SysUtil.execSync, so
   // success depends on that program's exit.
   String command =  ConfigDB.getBinDir()+File.separator+"cp.exe -p "+input+" "+output;
      if(SysUtil.execSync(command)) return true;
   Log.error("unable to copy "+input+" "+output);
   return false;
}



/**
 * Reads one byte at a time up to a newline, which is left out, and casts each byte to a char, so a
 * carriage return stays in the line. Returns null only at end of input with nothing read, so a
 * last line without a newline is still returned.
 */
public static String readln(FileInputStream f){
   try {
       char[] buffer = new char[255];
       int ch = 0;
       int i = 0;

       while(true){
         ch = f.read();
         if(ch < 0){
            if(i>0) return new String(buffer,0,i);
            else return null;
         }
         if(ch=='\n') return new String(buffer,0,i);
         buffer[i]=(char)ch;
         i++;
      }
   }
   catch(IOException e){ return null; }

}


} // class
