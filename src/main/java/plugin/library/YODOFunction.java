/*
 * Exposes a Lua-callable function that starts an external point-of-sale app for a payment and
 * later hands the outcome to a Lua callback. invoke stores the callback in the Lua registry under
 * the static luaFunctionReferenceKey. It then registers a PaymentResultHandler, starts the POS
 * intent with the amount and returns "done" at once. When the activity result arrives, the handler
 * builds a result string and queues a runtime task. That task fetches the callback, releases its
 * registry reference and calls it with the string.
 */
package plugin.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

public class YODOFunction implements NamedJavaFunction{
    static LuaState g_luaState;
    /**
     * Registry key of the pending Lua callback: invoke sets it and the result task reads and
     * releases it, so only one outstanding callback is tracked at a time.
     */
    static int luaFunctionReferenceKey;
    private static class PaymentResultHandler implements CoronaActivity.OnActivityResultHandler {
        public PaymentResultHandler(){

        }

        @Override
        public void onHandleActivityResult(CoronaActivity activity, int requestCode, final int resultCode, final Intent data) {
            // Unregistering first releases the request code obtained in invoke, so this handler is
            // not kept for later results.
            activity.unregisterActivityResultHandler(this);
            final CoronaRuntimeTaskDispatcher dispatcher = activity.getRuntimeTaskDispatcher();
            // One-element array so the anonymous task below can read what the branches set; a
            // result code other than OK or CANCELED leaves it null.
            final String [] res=new String[1];

            if (  resultCode == Activity.RESULT_OK ) {
                String r_code="";
                String r_auth="";
                String r_msg="";
                String r_acc="";
                String r_purchase="";
                String r_amount="";
                String r_delta="";
                String r_tip="";


                r_code =data.getStringExtra("RESULT_CODE");
                r_auth =data.getStringExtra("RESULT_AUTH");
                r_msg =data.getStringExtra("RESULT_MSG");
                r_acc =data.getStringExtra("RESULT_ACC");
                r_purchase =data.getStringExtra("RESULT_PURCHASE");
                r_amount =data.getStringExtra("RESULT_AMOUNT");
                r_delta =data.getStringExtra("RESULT_DELTA");
                r_tip =data.getStringExtra("RESULT_TIP");
                // Five extras are joined with semicolons in the fixed order
                // auth;purchase;amount;delta;tip, e.g. A1, P9, 10.00, 0, 1.50 give
                // "A1;P9;10.00;0;1.50". An absent extra appears as the text null.
                res[0]=r_auth+";"+r_purchase+";"+r_amount+";"+r_delta+";"+r_tip;
                Log.d("com.peldetia.yodopos","yodo purchase:"+r_purchase);
                Log.d("com.peldetia.yodopos","yodo amount:"+r_amount);
                Log.d("com.peldetia.yodopos","yodo delta:"+r_delta);
                Log.d("com.peldetia.yodopos","yodo tip:"+r_tip);
            }
            else{
                if (resultCode == Activity.RESULT_CANCELED) {

                    res[0]="-1";//cancel
                }
            }
            // The Lua state is touched only inside a CoronaRuntimeTask sent to the activity's
            // dispatcher, whose executeUsing receives the runtime that owns the LuaState.
            CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CoronaRuntimeTask task = new CoronaRuntimeTask() {
                        @Override
                        public void executeUsing(CoronaRuntime runtime) {
                            try {
                                LuaState L = runtime.getLuaState();
                                // rawGet pushes the stored callback before unref frees its
                                // registry slot, so the function is still on the stack; call(1, 0)
                                // passes the one result string and discards any return values.
                                L.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);
                                L.unref(LuaState.REGISTRYINDEX,luaFunctionReferenceKey);
                                L.pushString(res[0]);
                                L.call( 1, 0 );
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    };
                   dispatcher.send( task );
                }
            });

        }
    }
    /**
     * Shows an alert dialog on every call, before any check; only for request code 0 with
     * RESULT_OK does it read the result extras into locals.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setTitle("Packing List");
        alertDialog.setMessage("DISCONECT");
        alertDialog.show();
        if (  requestCode    == 0  && resultCode     == Activity.RESULT_OK ) {
            String r_code="";
            String r_auth="";
            String r_msg="";
            String r_acc="";
            String r_purchase="";
            String r_amount="";

            r_code =data.getStringExtra("RESULT_CODE");
            r_auth =data.getStringExtra("RESULT_AUTH");
            r_msg =data.getStringExtra("RESULT_MSG");
            r_acc =data.getStringExtra("RESULT_ACC");
            r_purchase =data.getStringExtra("RESULT_PURCHASE");
            r_amount =data.getStringExtra("RESULT_AMOUNT");
        }
    }
    /**
     * Lua passes the callback as argument 1 and the payment string as argument 2. If argument 2 is
     * not a string, the outer catch prints the error and "done" is still returned. If argument 1
     * is not a function, 0 is returned with nothing pushed. The payment result itself always
     * arrives later through the callback.
     */
    @Override
    public int invoke(LuaState luaState) {
        try {
           final String payment=luaState.checkString(2);

            try{
                luaState.checkType(1,LuaType.FUNCTION);
            }catch (Exception e){
                e.printStackTrace();
                return 0;
            }
            // keep a registry reference to the Lua callback
            luaState.pushValue(1);
            // ref pops the copy pushed just above and returns the key the result task uses.
            luaFunctionReferenceKey=luaState.ref(LuaState.REGISTRYINDEX);
            
            CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
                    PaymentResultHandler handler = new PaymentResultHandler();
                    // The request code comes from registerActivityResultHandler, so the result
                    // is routed to handler.
                    int ID_REQUEST_FOR_POS = activity.registerActivityResultHandler(handler);
                    try {
                        // Implicit intent by action string; TOTAL carries the Lua payment text
                        // unchanged and PROMPT_RESPONSE is sent as false.
                        Intent i = new Intent("co.yodo.launcher.POS");
                        i.putExtra("TOTAL",payment);
                        i.putExtra("PROMPT_RESPONSE",false);
                        activity.startActivityForResult(i, ID_REQUEST_FOR_POS);
                    } catch (Exception e) {
                        // No app takes the intent: handled as a cancel, so Lua gets "-1".
                        e.printStackTrace();
                        handler.onHandleActivityResult(activity, ID_REQUEST_FOR_POS, Activity.RESULT_CANCELED, null);
                    }
                }
            });

        }catch (Exception e){
            e.printStackTrace();
        }
        luaState.pushString("done");
        return 1;
    }

    @Override
    public String getName() {
        return "YODOFunction";
    }
}
