/*
 * Exposes a Lua function that runs one card-reader purchase or reversal through
 * PaymeTerminalWorker and reports the outcome to a Lua callback. invoke reads and checks the
 * arguments, pins the callback in the Lua registry, then builds a worker whose constructor starts
 * login. Nothing is charged or reversed until the SDK reports login; the listener then picks
 * purchase or reversal by the reversal flag. Success, error and reversal results each become a
 * JSON string and reach the callback on the Corona runtime, through runOnUiThread and the runtime
 * task dispatcher.
 */
package plugin.library;

import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.util.List;

import ru.elsatra.PMCore.Network.Rest.Models.Responses.PurchaseResult;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.SlipResponse;
import ru.elsatra.PMCore.Network.Rest.Models.SlipCheque;
import ru.elsatra.PMCore.Network.Rest.Models.Transaction;
import ru.elsatra.PMCore.PMEngine;

public class PaymentPaymeLuaFunction implements NamedJavaFunction {
	
	// Index of the callback function passed in from the Lua side.
	// This is the first argument.
	public static final int CALLBACK_FUNCTION_INDEX = 1;
    /**
     * Lua stack positions of the remaining arguments in call order; checkNumber and checkString
     * raise a Lua error when an argument cannot be read as the expected type.
     */
    public static final int AMOUNT_INDEX = 2;
    public static final int DEVICE_NAME_INDEX = 3;
    public static final int USER_TOKEN_INDEX = 4;
    public static final int USER_LOGIN_INDEX = 5;
    public static final int USER_PASSWORD_INDEX = 6;
    public static final int USER_EMAIL_INDEX = 7;
    public static final int USER_PHONE_INDEX = 8;
    public static final int IS_REVERSAL_INDEX = 9;
    public static final int USER_TRANSACTION_ID_INDEX = 10;
	
	/**
	 * Worker of the latest invoke; each call replaces it, and onLoginSuccessfull calls through
	 * this field rather than its ptWorker argument.
	 */
	private PaymeTerminalWorker payment;

	@Override
	public String getName() {
		// Name under which the function is exposed to Lua.
		return "paymentPayme";
	}

	@Override
	public int invoke(final LuaState luaState) {
        final double amount = luaState.checkNumber(AMOUNT_INDEX);

        final String deviceName = luaState.checkString(DEVICE_NAME_INDEX);
		
		// Check to see if a callback listener was passed in; a failed type check raises a Lua error.
		luaState.checkType(CALLBACK_FUNCTION_INDEX, LuaType.FUNCTION);

        // The worker passes the token to PMEngine.init, login and password to PMEngine.login, and
        // email and phone into the purchase model.
        UserData userData = new UserData();
        userData.setToken(luaState.checkString(USER_TOKEN_INDEX));
        userData.setLogin(luaState.checkString(USER_LOGIN_INDEX));
        userData.setPassword(luaState.checkString(USER_PASSWORD_INDEX));
        userData.setEmail(luaState.checkString(USER_EMAIL_INDEX));
        userData.setPhone(luaState.checkString(USER_PHONE_INDEX));

        Log.d("UserData", userData.toString());

        // Store the listener in the LuaState's Registry.
		// We do this to the Lua VM does not accidently garbage collect the
		// listener before we're ready to use it.
		luaState.pushValue(CALLBACK_FUNCTION_INDEX);
		// Holds the reference of the callback listener function in Lua, one per invoke. This is
		// used to invoke the function.
		final int functionRef = luaState.ref(LuaState.REGISTRYINDEX);

        // Any value truncating to 0 selects a purchase, anything else a reversal of transactionId:
        // 0.9 becomes 0 and buys, 1.7 becomes 1 and reverses. Both arguments are read on either
        // path.
        final int isReversalPayment = (int)luaState.checkNumber(IS_REVERSAL_INDEX);
        final String transactionId = luaState.checkString(USER_TRANSACTION_ID_INDEX);
		
		// Get the Activity.
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        // The constructor initializes PMEngine and sends the login request; the login result comes
        // back through PMEngine events, which call into the listener set on the next line.
        payment = new PaymeTerminalWorker(activity, deviceName, userData);
		payment.setTransactionListener(new PaymeTransactionListener() {
			@Override
			public void onSuccess(final PurchaseResult result) {
				
				// resp.code 0 means a receipt is available. A null resp was already reported through
				// onError; code 3 is reported there below.
				SlipResponse resp = PMEngine.getSlipCheque(result.trans_id);
				if(resp == null){
					return;
				}
				if(resp.code == 0){
					final SlipCheque receiptInfo = resp.cheque;

                    // Gson turns the receipt's fields into the JSON string given to the callback
                    // as its first argument, with the transaction id as the second.
                    Gson gson = new Gson();
                    String jsonString = gson.toJson(receiptInfo);

					// Send the result data to the Corona listener function.
                    CoronaRuntimeTaskDispatcher runtimeTaskDispatcher  = CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher();

                    // The result hops onto the UI thread and from there is queued to the Corona
                    // runtime, whose task receives the LuaState needed to call the callback.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            CoronaRuntimeTask task = new CoronaRuntimeTask() {
                                @Override
                                public void executeUsing( CoronaRuntime runtime )
                                {
                                    try {
                                        LuaState L = runtime.getLuaState();
                                        // Pushes the stored callback, then releases its registry
                                        // slot; the function stays on the stack for call(2,0),
                                        // which passes two strings and takes no results.
                                        L.rawGet( LuaState.REGISTRYINDEX, functionRef);
                                        L.unref(LuaState.REGISTRYINDEX, functionRef);
                                        L.pushString(jsonString);
                                        L.pushString(result.trans_id);
                                        L.call(2,0);
                                    } catch ( Exception ex ) {
                                        // An exception raised while calling the callback is only
                                        // printed here.
                                        ex.printStackTrace();
                                    }
                                }
                            };

                            runtimeTaskDispatcher.send( task );
                        }
                    });

				}
				else{
					// Send the error code to the Lua callback.
					onError(resp.code, resp.message);
				}
			}

			@Override
			public void onError(final int code, final String description) {
                // Error payload: an exception during purchase arrives as code -999 and becomes
                // {"message_type":"error","code":-999,"description":"..."}, with an empty string
                // as the callback's second argument.
                JsonObject jsonObjectError = new JsonObject();
				jsonObjectError.addProperty("message_type", "error");
				jsonObjectError.addProperty("code", code);
				jsonObjectError.addProperty("description", description);

				Gson gson = new Gson();
                final String errorJsonString = gson.toJson(jsonObjectError);

                // Send the result data to the Corona listener function.
                CoronaRuntimeTaskDispatcher runtimeTaskDispatcher  = CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        CoronaRuntimeTask task = new CoronaRuntimeTask() {
                            @Override
                            public void executeUsing( CoronaRuntime runtime )
                            {
                                try {
                                    LuaState L = runtime.getLuaState();
                                    L.rawGet( LuaState.REGISTRYINDEX, functionRef);
                                    L.unref(LuaState.REGISTRYINDEX, functionRef);
                                    L.pushString(errorJsonString);
                                    L.pushString("");
                                    L.call(2,0);
                                } catch ( Exception ex ) {
                                    ex.printStackTrace();
                                }
                            }
                        };

                        runtimeTaskDispatcher.send( task );
                    }
                });
			}

			@Override
			public void onReversalPayment(final String trans_id, int status) {

				JsonObject jsonObjectSuccess = new JsonObject();
                // Status 0 maps to "success" and any other code to "error", so status 2 gives
                // {"status":"error","trans_id":"..."}; the numeric code itself is not passed on.
                jsonObjectSuccess.addProperty("status", status == 0 ? "success" : "error");
				jsonObjectSuccess.addProperty("trans_id", trans_id);

				Gson gson = new Gson();
                final String reversalJsonString = gson.toJson(jsonObjectSuccess);


                // Send the result data to the Corona listener function.
                CoronaRuntimeTaskDispatcher runtimeTaskDispatcher  = CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        CoronaRuntimeTask task = new CoronaRuntimeTask() {
                            @Override
                            public void executeUsing( CoronaRuntime runtime )
                            {
                                try {
                                    LuaState L = runtime.getLuaState();
                                    L.rawGet( LuaState.REGISTRYINDEX, functionRef);
                                    L.unref(LuaState.REGISTRYINDEX, functionRef);
                                    L.pushString(reversalJsonString);
                                    L.pushString("");
                                    L.call(2,0);
                                } catch ( Exception ex ) {
                                    ex.printStackTrace();
                                }
                            }
                        };

                        runtimeTaskDispatcher.send( task );
                    }
                });
			}

			@Override
			public void onTransactionResultReceived(List<Transaction> transactions) {

			}

            @Override
            public void onLoginSuccessfull(PaymeTerminalWorker ptWorker) {
                // Runs only after login: ProceedTransaction does nothing unless the worker saw a
                // non-empty access token, while the reversal call goes straight to PMEngine.
                if(isReversalPayment == 0)
                    payment.ProceedTransaction(amount);
                else
                    payment.ProceedRevertTransaction(transactionId);
            }
		});
		
		// Returns no values to Lua; results arrive only through the callback.
		return 0;
	}
}
