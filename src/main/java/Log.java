/*
 * Static logging front end shared by the whole process. Every message is prefixed with three
 * blanks per nest level and sent at the level that matches the method.
 */
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging of the module. Messages go to the logger set by setLogger, indented by the nest level.
 */
public class Log {

private static Logger logger = Logger.getLogger("MAP");
private static int nestLevel = 0;


public static void setLogger(Logger l){ logger=l; }

public static synchronized void incNestLevel(){ nestLevel++; }
/**
 * Never goes below zero, so an extra decNestLevel is ignored.
 */
public static synchronized void decNestLevel(){ if(nestLevel>0) nestLevel--; }

private static String indent(String s){
    String prefix = "";
    // E.g. nest level 2 gives six leading blanks.
    for(int i=0;i<nestLevel;i++) prefix += "   ";
    return prefix+s;
}

public static void message(String s){ logger.info(indent(s)); }

public static void warning(String s){ logger.warning(indent(s)); }

public static void error(String s){ logger.severe(indent(s)); }

public static void error(String s, Exception e){ logger.log(Level.SEVERE, indent(s), e); }

public static void syserr(String s){ logger.severe(indent("system error: "+s)); }

/**
 * Written only when the option DEBUG is ON.
 */
public static void debug(String s){
    // The DEBUG option is looked up on every call, so changing it takes effect on the next
    // message.
    if(ConfigDB.getDebug().equals("ON")) logger.info(indent("debug: "+s));
}

} // class
