/*
 * A static facade over the application's option store: every lookup reads or writes the
 * "GeoMapServer" section of GeoMapServer.app, and typed getters add defaults and parsing on top.
 * Directory getters build paths from the app's system, user, data and temp directories unless an
 * option overrides them. Each call reads the store again through GeoMapServer.app, so a value set
 * with setOption is what later getters see.
 */
import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Vector;

public class ConfigDB {

/**
 * Does nothing; each option is fetched when it is needed.
 */
public static void initialize(){}



 public static String getOption(String option){
          return GeoMapServer.app.getOption("GeoMapServer", option);
 }

 public static String getOptionNVL(String option, String nvl){
          return GeoMapServer.app.getOptionNVL("GeoMapServer", option, nvl);
 }

 public static Hashtable getOptions(){
          return GeoMapServer.app.getOptions("GeoMapServer");
 }


public static void setOption(String option, String value){ GeoMapServer.app.setOption("GeoMapServer", option, value); }

  
  /**
   * HOST_URL is returned as is when set. Otherwise HTTP_REDIRECT=ON in any case gives https with
   * SSL_PORT, and any other value gives http with the HTTP port, e.g. with no port options the
   * result ends in :3501.
   */
  public static String getHostURL(){
      String url = getOption("HOST_URL");
      if(url!=null) return url;
      
      if(getOptionNVL("HTTP_REDIRECT","OFF").equalsIgnoreCase("ON")){
	  return "https://" + getHost() + ":"+getSslPort();
	  }
	  else{
	  return "http://" + getHost() + ":"+getHTTPPort();
      }
  }
    
    
  /**
   * The HOST option comes first, then the local machine's host name; if that lookup throws
   * UnknownHostException the result is null.
   */
  public static String  getHost(){
    
    String host = getOption("HOST");
    try {
	    if(host==null) host = InetAddress.getLocalHost().getHostName();
	    } catch(UnknownHostException e){}
    return host;
  }

  
 
/**
 * Only the exact, case-sensitive value ON after trimming turns read-only mode on.
 */
public static boolean readOnly(){ 
    String value=getOption("READ_ONLY");
    if(value==null) return false;
    else return value.trim().equals("ON");
} 


public static String getSystemDir(){ return GeoMapServer.app.getSystemDir(); }
public static String getUserDir(){ return GeoMapServer.app.getUserDir(); }
public static String getDataDir(){ return GeoMapServer.app.getDataDir(); }
/**
 * Paths are joined with File.separator throughout this class.
 */
public static String getPoolDir(){ return GeoMapServer.app.getDataDir()+File.separator+"pool"; }
public static String getTempDir(){ return GeoMapServer.app.getTempDir(); }
public static String getServerLogDir(){ return GeoMapServer.app.getDataDir() + File.separator+"logs"+File.separator+"serverlogs"; }

/**
 * BIN_DIR replaces the default system-dir/bin path entirely; LAYERS_DIR works the same way for the
 * layers directory.
 */
public static String getBinDir(){  
    String bin_dir = getOption("BIN_DIR");
    if(bin_dir==null) return getSystemDir() + File.separator+"bin";
    else return bin_dir;
}



public static String getLayersDir(){ 
    String s = getOption("LAYERS_DIR");
    if(s==null) s = getDataDir() + File.separator+"layers"; 
    return s;
}

public static String getViewsDir(){
    return getUserDir() + File.separator+"views";
  }


public static String getDebug(){
    String debug = getOption("DEBUG");
    if(debug==null) return "OFF";
    else return debug;
  }


/**
 * Compares without trimming or case folding, so "on" or " ON" leave logging off.
 */
public static boolean logImageRequests(){
    String log = getOptionNVL("LOG_IMAGE_REQUESTS","OFF");
    if(log.equals("ON")) return true;
    else return false;
}


/**
 * Defaults to true and is turned off only by OFF in any case with spaces trimmed; drawExtents
 * follows the same rule.
 */
public static boolean drawCoordinates(){
    String value=getOption("DRAW_COORDINATES");
    if(value==null) return true; 
    if(value.toUpperCase().trim().equals("OFF")) return false; 
    else return true;
}

public static boolean drawExtents(){
    String value=getOption("DRAW_EXTENTS");
    if(value==null) return true; 
    if(value.toUpperCase().trim().equals("OFF")) return false; 
    else return true;
}


/**
 * Unset means true, but once the option is set only ON in any case keeps it on, so an empty or
 * unknown value turns it off.
 */
public static boolean drawScale(){
    String value=getOption("DRAW_SCALE");
    if(value==null) return true;
    if(value.toUpperCase().trim().equals("ON")) return true; 
    else return false;
}


/**
 * USER_UNITS defaults to m, while DRAW_UNITS and both watermarks default to the empty string
 * rather than null.
 */
public static String getUserUnits(){
    String w = getOption("USER_UNITS");
    if(w==null) return "m";
    return w;
}


public static String getDrawUnits(){
    String w = getOption("DRAW_UNITS");
    if(w==null) return "";
    return w;
}


public static String getWatermark(){
    String w = getOption("WATERMARK");
    if(w==null) return "";
    return w;
}


public static String getWatermark2(){
    String w = getOption("WATERMARK2");
    if(w==null) return "";
    return w;
}


public static String getHighlightColor(){
    return getOptionNVL("HIGHLIGHT_COLOR","255,0,255,0.5"); //r,g,b,a
}


/**
 * Returns an empty Vector rather than null when STAT_LAYERS is unset, so callers can iterate it
 * directly.
 */
public static Vector getStatLayers(){
    String stat_layers = getOption("STAT_LAYERS");
    if(stat_layers!=null) return StringUtil.toVector(stat_layers);
    else return new Vector(0); 
}



/**
 * HTTP_PORT takes precedence over PORT; a missing value falls back to 3501, and a non-numeric one
 * is logged and also falls back to 3501.
 */
private static int getHTTPPort(){
  String ports = getOption("HTTP_PORT");
  if(ports==null) ports = getOption("PORT");
  if(ports==null) return 3501;
  try { return Integer.parseInt(ports); } 
  catch(NumberFormatException e){ Log.syserr("invalid port "+ports); return 3501; }
}

/**
 * -1 means SSL_PORT is unset or could not be parsed.
 */
public static int getSslPort(){
  String ports = getOption("SSL_PORT");
  if(ports==null) return -1;
  try { return Integer.parseInt(ports); } 
  catch(NumberFormatException e){ Log.syserr("invalid port "+ports); return -1; }
}



/**
 * Falls back to 4 when INDEX_THREADS is unset or not an integer; no lower bound is applied.
 */
public static int getIndexThreads(){
   String lt = getOption("INDEX_THREADS");
   if(lt==null) return 4;
   try{ return Integer.parseInt(lt); } catch(NumberFormatException e){ return 4; }
}


/**
 * Uses the same exact ON test as readOnly; AddLayerWorker passes the negation of this value to
 * Index.mount.
 */
public static boolean getFastBoot(){
    String value=getOption("FAST_BOOT");
    if(value==null) return false;
    else return value.trim().equals("ON");
}


public static double getMinArea(){
   String areas = getOptionNVL("MIN_AREA","0.001");
   try {
       return Double.parseDouble(areas);
   }
   catch(NumberFormatException e){
     Log.syserr("invalid MIN_AREA "+areas);
       return 0.1;
   }
}


public static double getTextFactor(){
   String s = getOptionNVL("TEXT_FACTOR","1.0");
   try {
       return Double.parseDouble(s);
   }
   catch(NumberFormatException e){
     Log.syserr("invalid TEXT_FACTOR "+s);
       return 1.0;
   }
}



/**
 * Falls back to 400000 when MAX_OBJECTS is unset or not an integer.
 */
public static int getMaxObjects(){
   String mo = getOption("MAX_OBJECTS");
   if(mo==null) return 400000;
   try {
       return Integer.parseInt(mo);
   }
   catch(NumberFormatException e){ return 400000; }
}


} // class
