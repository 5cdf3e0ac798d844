/*
 * Lets Lua turn file logging on or off and records the change in the log.
 */
package plugin.library;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class LoggerFunction implements NamedJavaFunction {

    Logger logger;
    @Override
    public String getName() {
        return "Logger";
    }

    static int luaFunctionReferenceKey = 0;

    @Override
    public int invoke(LuaState L) {
        try {
            // The number is truncated, so only values from 1 up to just under 2 enable logging.
            // The flag is cleared before the write, so "Logging disabled" never reaches the file.
            int enable = (int) L.checkNumber(1);
            if (enable == 1) {
                Logger.EnableFileLogger = true;
                Logger.addRecordToLog("Logging enabled");
            } else {
                Logger.EnableFileLogger = false;
                Logger.addRecordToLog("Logging disabled");
            }
            L.pushString("done");
        } catch (Exception ex) {
            L.pushString("error");
            ex.printStackTrace();
        }
        return 1;
    }
}
