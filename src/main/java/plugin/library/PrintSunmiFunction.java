package plugin.library;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * Lua function "printSunmi". The argument is the text. It binds the built-in printer service of
 * Sunmi terminals, prints the text, feeds the paper and unbinds. Where the service is missing,
 * nothing is printed.
 */
public class PrintSunmiFunction implements NamedJavaFunction {

    public PrintSunmiFunction() {
    }

    @Override
    public int invoke(LuaState state) {
        try {
            final String value = state.checkString(1);
            final Context context = CoronaEnvironment.getCoronaActivity().getApplicationContext();

            Intent intent = new Intent();
            intent.setPackage("woyou.aidlservice.jiuiv5");
            intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");

            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    try {
                        IWoyouService printer = IWoyouService.Stub.asInterface(service);
                        printer.printText(value + "\n", null);
                        printer.lineWrap(3, null);
                    } catch (Exception e) {
                        Logger.addRecordToLog("printSunmi error " + e.getMessage());
                    }
                    context.unbindService(this);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                Logger.addRecordToLog("printSunmi no printer service");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        state.pushString("done");
        return 1;
    }

    @Override
    public String getName() {
        return "printSunmi";
    }
}
