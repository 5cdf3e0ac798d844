/*
 * Acts as the plugin's Lua loader: when the module is required, it registers every listed function
 * as a field of a module table named by the first argument.
 */
package plugin.library;

import android.util.Log;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class LuaLoader implements JavaFunction {
    @Override
    public int invoke(LuaState L) {
        Log.d("corona_native","Lua Loader invoke called");
        String moduleName = L.toString(1);
        // Each entry's getName gives its field name in that table, for example HttpRequest as
        // httpRequest and MINIFPFunction as MINIFP. A function must be listed here to be callable
        // from Lua.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
                new PrintStringLuaFunction(),
                new PrintDirectLuaFunction(),
                new PrintBTDirectLuaFunction(),
                new PrintBitmapLuaFunction(),
                new YODOFunction(),
                new CheckInternet(),
                new ScaleFunction(),
                new ScaleCASFunction(),
                new PrintEpsonLuaFunction(),
                new PrinterUsbLuaFunction(),
                new OrientationFunction(),
                new HttpRequest(),
                new LoggerFunction(),
                new EnableWIFISPOT(),
                new MINIFPFunction(),
                new MSPOSFiscalCoreFunction(),
                new  ITGDeviceManagerFunction(),
                new PrintSunmiFunction(),
                new PaymentPaymeLuaFunction(),
                new STBOXFunction(),
                new com.peldetia.yodopos.CalleliaFunction(),
                new CheckDMVC()
        };
        Log.d("corona_native",moduleName);
        L.register(moduleName, luaFunctions);
        // register leaves the module table on the stack; this pop removes it, and the loader
        // returns no values.
        L.pop(1);
        return 0;
    }

}
