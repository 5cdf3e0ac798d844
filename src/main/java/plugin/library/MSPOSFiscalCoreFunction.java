/*
 * Registers the MSPOSFiscalCore Lua function. invoke checks its arguments, stores the callback as
 * a registry reference, binds the service by action and package, and returns "done" straight away.
 * When the binding connects, a new thread calls Exchange with the request, passes the reply or the
 * error to sendAnswerToCorona and unbinds. sendAnswerToCorona, which ITGDeviceManagerFunction also
 * uses, queues a task on the Corona runtime that fetches the callback by key, frees the key and
 * calls it.
 */
package plugin.library;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;
import com.zenvilin.drivers.fiscalcore.IAuth;

/**
 * Lua function MSPOSFiscalCore(callback, request): binds the MSPOS fiscal core service, sends the
 * request through IAuth.Exchange off the UI thread and calls callback(reply). When the service is
 * not installed or the exchange fails, the callback gets (nil, error message).
 */
public class MSPOSFiscalCoreFunction implements NamedJavaFunction {
    /** Neither is named by the service's interface file: the action is its descriptor, the package its package. */
    static final String ACTION = "com.zenvilin.drivers.fiscalcore.IAuth";
    /**
     * Used with setPackage to make the intent explicit; Android rejects implicit intents in
     * bindService from API 21 on.
     */
    static final String PACKAGE = "com.zenvilin.drivers.fiscalcore";

    @Override
    public String getName() {
        return "MSPOSFiscalCore";
    }

    @Override
    public int invoke(LuaState L) {
        try {
            // A bad request or callback returns before the reference is made, so no callback is
            // ever called.
            final String request = L.checkString(2);
            try {
                L.checkType(1, LuaType.FUNCTION);
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
            L.pushValue(1);
            final int luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);

            // The application context is used, so the binding is not tied to an activity.
            final Context context = CoronaEnvironment.getApplicationContext();
            Intent intent = new Intent(ACTION);
            intent.setPackage(PACKAGE);
            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, final IBinder service) {
                    // Kept for unbindService inside the Runnable, where this would be the
                    // Runnable.
                    final ServiceConnection connection = this;
                    // onServiceConnected runs on the main thread, and the blocking binder call
                    // would stall it, so the call runs on its own thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String reply = IAuth.Stub.asInterface(service).Exchange(request);
                                sendAnswerToCorona(luaFunctionReferenceKey, reply, null);
                            } catch (Exception e) {
                                // The reply is null and the message carries the exception's
                                // toString, so the callback gets (nil, message).
                                sendAnswerToCorona(luaFunctionReferenceKey, null, "MSPOS fiscal core exchange failed: " + e);
                            }
                            // Unbinds after the answer is queued, whether the exchange succeeded
                            // or failed.
                            context.unbindService(connection);
                        }
                    }).start();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            // bindService returns false when no service matches the intent, and the callback is
            // then answered at once with an error.
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                Log.d("SmartTouch", "MSPOS fiscal core not installed");
                sendAnswerToCorona(luaFunctionReferenceKey, null, "MSPOS fiscal core service not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        L.pushString("done");
        return 1;
    }

    /** Calls the kept callback once on the Corona thread with the reply, or with nil and the error. */
    static void sendAnswerToCorona(final int luaFunctionReferenceKey, final String reply, final String error) {
        // send queues the task for the Corona runtime's thread, where the LuaState may be used.
        CoronaRuntimeTaskDispatcher dispatcher = CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher();
        dispatcher.send(new CoronaRuntimeTask() {
            @Override
            public void executeUsing(CoronaRuntime runtime) {
                try {
                    LuaState L = runtime.getLuaState();
                    // rawGet pushes the callback, and unref frees the key straight away, so each
                    // key is used once.
                    L.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);
                    L.unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);
                    // For example, callback("OK") on success, or callback(nil, "MSPOS fiscal core
                    // service not found") on failure.
                    if (error == null) {
                        L.pushString(reply);
                        L.call(1, 0);
                    } else {
                        L.pushNil();
                        L.pushString(error);
                        L.call(2, 0);
                    }
                } catch (Exception e) {
                    // An error raised by the Lua callback is printed here and goes no further.
                    e.printStackTrace();
                }
            }
        });
    }
}
