/*
 * Builds a command line for the host's ICS command from name/value options and runs it
 * synchronously through SysUtil.execSync.
 */
import java.util.Enumeration;
import java.util.Vector;

/**
* These methods are used to encapsulate calls to the ICS server.
*/
public class ICS {
    /**
     * Names and values are stored flat and alternate, so buildCommand reads them two at a time.
     */
    private Vector options = new Vector(20);

    public ICS() {
    }

    /**
    * Set an option.
    */
    public void setOpt(String name, String value) {
        if (options == null) {
            return;
        }
        options.add(name);
        options.add(value);
    }

    /**
    * Build command string call
    */
    private String buildCommand() {
        String command = GeoMapServer.app.getICSCommand();

        Enumeration e = options.elements();
        while (e.hasMoreElements()) {
            String name = (String)e.nextElement();
            String value = (String)e.nextElement();

            // For example, setOpt("ics_dir", "/u") appends " -ics_dir /u", and setOpt("silent",
            // "") appends " -silent " with an empty value.
            command += " -" + name + " " + value;
        }
        return command;
    }

    /**
    * Run ics.
    */
    public boolean run() {

        if (options == null) {
            return false;
        }

        setOpt("ics_dir", ConfigDB.getUserDir());
        setOpt("silent", "");

        return SysUtil.execSync(buildCommand());
    }


}
