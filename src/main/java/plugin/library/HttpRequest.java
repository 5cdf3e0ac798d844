/*
 * Exposes a Lua function that sends a JSON body by HTTP POST on a background thread and later
 * hands the response text to a Lua callback. invoke checks the arguments, keeps the callback in
 * the Lua registry, starts an AsyncTask and returns "done" at once. The task sends the request,
 * then posts to the UI thread, which queues a runtime task. That task runs with the runtime's
 * LuaState, fetches the callback by its key, frees the key and calls the callback with the body or
 * "error".
 */
package plugin.library;

import android.os.AsyncTask;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import cz.msebera.android.httpclient.params.HttpConnectionParams;

public class HttpRequest implements NamedJavaFunction {

    private static final String TAG = "smarttouchpos";

    /**
     * Splits on runs of commas, semicolons and whitespace, reads each token as a base-16 code
     * point and appends that character, so "41;42 43" gives three tokens and three characters.
     * Empty input returns an empty string, and a token that is not hex makes parseInt throw
     * NumberFormatException.
     */
    public String parseCommandsString(String pCommands) {
        if (pCommands.isEmpty()) return "";
        String[] aCmd = pCommands.split("[,;\\s]+");
        String aResultStr = "";
        for (int i = 0; i < aCmd.length; i++) {
            int aDecInt = Integer.parseInt(aCmd[i], 16);
            char aDecChar[] = Character.toChars(aDecInt);
            aResultStr += String.valueOf(aDecChar);
        }
        return aResultStr;
    }

    @Override
    public int invoke(LuaState luaState) {

        try {
            // Arguments 2 to 4 are the URL, the Authorization header value and the JSON body; a
            // missing one throws into the outer catch, which returns "error".
            final String url = luaState.checkString(2);
            final String authorization = luaState.checkString(3);
            final String json = luaState.checkString(4);

            // One-element arrays let the inner classes store the response and read the registry
            // key, because they can only capture final locals.
            final String[] res = new String[1];

            final int[] luaFunctionReferenceKey = new int[1];
            try {
                // Argument 1 must be the callback; otherwise no request is made and no value is
                // returned.
                luaState.checkType(1, LuaType.FUNCTION);
            } catch (Exception exception) {
                exception.printStackTrace();
                return 0;
            }
            luaState.pushValue(1);
            // ref pops the copy pushed above and keeps the function alive in the registry until
            // the callback runs.
            luaFunctionReferenceKey[0] = luaState.ref(LuaState.REGISTRYINDEX);

            class PostTask extends AsyncTask<String, Void, String> {
                @Override
                protected String doInBackground(String... items) {
                    try {
                        try {
                            HttpClient httpClient = new DefaultHttpClient();
                            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);

                            HttpPost postRemote = new HttpPost(url);

                            StringEntity entity = new StringEntity(json, "UTF-8");
                            postRemote.setEntity(entity);
                            postRemote.setHeader("Authorization", authorization);
                            postRemote.setHeader("Content-type", "application/json");

                            HttpResponse response = httpClient.execute(postRemote);
                            // Only status 200 yields the body; any other status, and any exception
                            // below, gives the callback "error" instead.
                            if (response.getStatusLine().getStatusCode() == 200) {
                                res[0] = EntityUtils.toString(response.getEntity());
                            } else {
                                Log.d(TAG, "Server response Failed to get server response");
                                res[0] = "error";
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d(TAG, "Error Cannot Estabilish Connection");
                            res[0] = "error";
                        }


                        final CoronaRuntimeTaskDispatcher dispatcher = CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher();
                        // The callback must run on the Lua runtime's thread and not on this
                        // background thread, so it goes through the dispatcher as a
                        // CoronaRuntimeTask.
                        CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CoronaRuntimeTask task = new CoronaRuntimeTask() {
                                    @Override
                                    public void executeUsing(CoronaRuntime runtime) {
                                        try {
                                            LuaState L = runtime.getLuaState();

                                            L.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKey[0]);
                                            // The key is released right after the fetch, so each
                                            // request's reference is used once and then freed.
                                            L.unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKey[0]);

                                            L.pushString(res[0]);

                                            int numArgsToSend = 1;
                                            int numArgsToReturn = 0;
                                            L.call(numArgsToSend, numArgsToReturn);

                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                };
                                dispatcher.send(task);
                            }
                        });


                    } catch (Exception ex) {
                        ex.printStackTrace();

                    }
                    return "";
                }

            }

            // Returns before the request finishes; Lua gets "done" now and the response later
            // through the callback.
            new PostTask().execute("SaleItem");

        } catch (Exception ex) {
            luaState.pushString("error");
            ex.printStackTrace();
            return 1;
        }

        luaState.pushString("done");

        return 1;
    }

    @Override
    public String getName() {
        return "httpRequest";
    }
}
