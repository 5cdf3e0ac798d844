/*
 * Registers the ITGDeviceManager Lua function. invoke checks its arguments, stores the callback as
 * a Lua registry reference and returns "done" at once. On the UI thread it then either answers
 * "-1" when no activity handles the action, or starts that activity with a request code obtained
 * by registering a ResultHandler. When the activity returns, the handler passes the answer to
 * MSPOSFiscalCoreFunction.sendAnswerToCorona, which calls the callback on the Corona thread and
 * frees the reference.
 */
package plugin.library;

import android.app.Activity;
import android.content.Intent;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Lua function ITGDeviceManager(callback, request): starts the ITG device manager app with the
 * request and later calls the callback once with its answer, or with "-1" when the app was
 * cancelled or is not installed.
 */
public class ITGDeviceManagerFunction implements NamedJavaFunction {
    /** Nothing in the code names them: the intent action, the request extra and the answer extra. */
    static final String ACTION = "com.itg.devicemanager.REQUEST";
    static final String EXTRA_REQUEST = "REQUEST";
    static final String EXTRA_RESPONSE = "RESPONSE";

    /**
     * Each instance carries the registry key of one request's callback.
     */
    private static class ResultHandler implements CoronaActivity.OnActivityResultHandler {
        final int luaFunctionReferenceKey;

        ResultHandler(int luaFunctionReferenceKey) {
            this.luaFunctionReferenceKey = luaFunctionReferenceKey;
        }

        @Override
        public void onHandleActivityResult(CoronaActivity activity, int requestCode, int resultCode, Intent data) {
            // Unregisters itself first, so each handler delivers one answer.
            activity.unregisterActivityResultHandler(this);
            // Only RESULT_OK reads the RESPONSE extra; any other code, such as RESULT_CANCELED,
            // gives "-1". The null error makes the callback receive a single string.
            sendAnswerToCorona(resultCode == Activity.RESULT_OK ? data.getStringExtra(EXTRA_RESPONSE) : "-1");
        }

        void sendAnswerToCorona(final String answer) {
            MSPOSFiscalCoreFunction.sendAnswerToCorona(luaFunctionReferenceKey, answer, null);
        }
    }

    @Override
    public int invoke(LuaState luaState) {
        try {
            // A non-string request throws here, before any reference is taken; the outer catch
            // prints the error, "done" is returned and no callback is ever made.
            final String request = luaState.checkString(2);
            try {
                // A non-function callback returns 0 results to Lua, again without taking a
                // reference.
                luaState.checkType(1, LuaType.FUNCTION);
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
            // pushValue copies the callback to the top of the stack, and ref pops that copy and
            // keeps it under the returned key until sendAnswerToCorona frees it.
            luaState.pushValue(1);
            final ResultHandler handler = new ResultHandler(luaState.ref(LuaState.REGISTRYINDEX));

            CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
                    Intent intent = new Intent(ACTION);
                    intent.putExtra(EXTRA_REQUEST, request);
                    // A null here means no installed activity handles the action, and the "-1"
                    // answer still calls the callback once.
                    if (intent.resolveActivity(activity.getPackageManager()) == null) {
                        // The app is not installed.
                        handler.sendAnswerToCorona("-1");
                        return;
                    }
                    activity.startActivityForResult(intent, activity.registerActivityResultHandler(handler));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returned before the answer exists; the real answer comes later through the callback.
        luaState.pushString("done");
        return 1;
    }

    @Override
    public String getName() {
        return "ITGDeviceManager";
    }
}
