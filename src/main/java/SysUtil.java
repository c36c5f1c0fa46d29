/*
 * Small process helpers: running an external command and waiting for it, and ending the JVM.
 */
import java.lang.ProcessBuilder.Redirect;

public class SysUtil {

/**
 * Runs a command line (split at blanks) and waits for it. True only on exit code 0.
 */
public static boolean execSync(String command){
    try {
        // Splitting at whitespace means quoted arguments are not kept together. The child's error
        // output is merged into its output, which goes to this process's output.
        Process p = new ProcessBuilder(command.trim().split("\\s+")).redirectErrorStream(true).redirectOutput(Redirect.INHERIT).start();
        return p.waitFor()==0;
    }
    catch(Exception e){
        Log.error("unable to execute "+command+": "+e);
        return false;
    }
}


/**
 * Ends the process with a failure code.
 */
public static void exit(){
    Log.syserr("exit");
    System.exit(1);
}

} // class
