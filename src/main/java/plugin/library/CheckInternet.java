/*
 * Lua function "checkInternet" takes a callback, probes reachability on a background AsyncTask and
 * later delivers true or false to that callback on the Corona runtime. invoke pins the callback in
 * the Lua registry and starts the task. The task tries a TCP connect to port 80 on one host, then
 * on a second host if the first fails, and sends a runtime task that fetches the callback, frees
 * its key and calls it. invoke itself returns at once. isConnected and isConnected2 are separate
 * HTTP-based checks.
 */
package plugin.library;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

public class CheckInternet implements NamedJavaFunction {

	private static final String TAG = "tillplugin";

	/**
	 * A host counts as reachable when a TCP connection to its port 80 opens within 1000 ms. Any
	 * failure, including name lookup, gives false, and the socket is closed in every case.
	 */
	public static boolean testInet(String site) {
		Socket socket = new Socket();
		boolean retvar = false;

		try {

			socket.setReuseAddress(true);
			InetSocketAddress socketAddress = new InetSocketAddress(site, 80);
			Log.d(TAG, "testInet " + site);
			socket.connect(socketAddress, 1000);
			retvar = true;

		} catch (Exception ex) {
			Log.d(TAG, "test inet error: " + ex.getMessage());
		} finally {

			try {
				socket.close();
			} catch (IOException e) {

			}
		}

		return retvar;

	}



	/**
	 * Returns true only when the system reports a connected active network and a request to the
	 * fixed URL answers 200. A redirect or any other code gives false. It does network I/O, so on
	 * Android it must run off the main thread.
	 */
	public static boolean isConnected(Context context){

        ConnectivityManager connectivityManager=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
 
        NetworkInfo activeNetwork=connectivityManager.getActiveNetworkInfo();
 
        Log.d(TAG,"checking internet connection");
 
        // A null activeNetwork means there is no default network, so no request is made.
        if(activeNetwork!=null && activeNetwork.isConnected())
        {
 
            try {
 
                HttpURLConnection urlConnection=(HttpURLConnection)(new URL("https://www.google.com/").openConnection());
 
                urlConnection.setRequestProperty("User-Agent","test");
                urlConnection.setRequestProperty("Connection","close");
                urlConnection.setConnectTimeout(1000);
                urlConnection.connect();
 
                int responseCode = urlConnection.getResponseCode();
                urlConnection.disconnect();
                return responseCode==HttpURLConnection.HTTP_OK?true:false;
            } catch (IOException e) {
                Log.d(TAG,"Error checking internet connection",e);
                return false;
            }
        }
        else {
 
            return false;
 
        }
	}
	
	
	/**
	 * Same HTTP 200 check as isConnected, against a second fixed URL and without asking
	 * ConnectivityManager first; context is not read.
	 */
	public static boolean isConnected2(Context context){

 
            try {
 
                HttpURLConnection urlConnection=(HttpURLConnection)(new URL("http://web.tillplugin.example/").openConnection());
 
                urlConnection.setRequestProperty("User-Agent","test");
                urlConnection.setRequestProperty("Connection","close");
                urlConnection.setConnectTimeout(1000);
                urlConnection.connect();
 
                int responseCode = urlConnection.getResponseCode();
                urlConnection.disconnect();
                return responseCode==HttpURLConnection.HTTP_OK?true:false;
            } catch (IOException e) {
                Log.d(TAG,"Error checking internet connection 2",e);
                return false;
            }
       
	}


	public int invoke(LuaState L) {

		try {
			// One-element arrays let the local task class read and write these values, since
			// captured locals must be effectively final.
			final boolean[] retvar = new boolean[1];
			final int[] luaFunctionReferenceKey = new int[1];

			try {
				// A first argument that is not a function ends the call with no return value, and
				// no callback ever runs.
				L.checkType(1, LuaType.FUNCTION);
			} catch (Exception e1) {
				e1.printStackTrace();
				return 0;
			}
			Log.d(TAG, "check inet start0-2");
			L.pushValue(1);
			// ref pops the copied function and keeps it in the registry after invoke returns; only
			// the runtime task frees the key.
			luaFunctionReferenceKey[0] = L.ref(LuaState.REGISTRYINDEX);

			final CoronaRuntimeTaskDispatcher dispatcher = CoronaEnvironment
					.getCoronaActivity().getRuntimeTaskDispatcher();

			class ProbeTask extends AsyncTask<String, Void, String> {

				@Override
				protected String doInBackground(String... args) {

					try {
						Log.d(TAG, "check inet start0-3");
						try {
							// Each host comes from a system property with a default.
							retvar[0] = testInet(System.getProperty("checkInternet.host", "google.com"));
							
							if(!retvar[0])
							{
								retvar[0] = testInet(System.getProperty("checkInternet.host2", "web.tillplugin.example"));
								
								
							}
							

						} catch (Exception ex) {
							Log.d(TAG, "Error Cannot Estabilish Connection");
							retvar[0] = false;
						}

						// The result is sent through the dispatcher, so the callback runs with the
						// Corona runtime's LuaState rather than on this worker thread.
						CoronaEnvironment.getCoronaActivity().runOnUiThread(
								new Runnable() {
									public void run() {
										CoronaRuntimeTask task = new CoronaRuntimeTask() {
											@Override
											public void executeUsing(
													CoronaRuntime runtime) {

												try {

													LuaState L = runtime
															.getLuaState();

													// rawGet pushes the stored callback and unref frees
													// its key before call(1, 0) invokes it with the
													// result and drops its returns.
													L.rawGet(
															LuaState.REGISTRYINDEX,
															luaFunctionReferenceKey[0]);
													L.unref(
															LuaState.REGISTRYINDEX,
															luaFunctionReferenceKey[0]);
													L.pushBoolean(retvar[0]);
													L.call(1, 0);
												} catch (Exception e) {
													e.printStackTrace();
												}

											}
										};
										dispatcher.send(task);

									}
								});

					} catch (Exception e) {
						// If scheduling the normal delivery throws, the callback is still sent
						// false so the Lua side gets an answer.
						CoronaEnvironment.getCoronaActivity().runOnUiThread(
								new Runnable() {
									public void run() {
										CoronaRuntimeTask task = new CoronaRuntimeTask() {
											@Override
											public void executeUsing(
													CoronaRuntime runtime) {

												try {

													LuaState L = runtime
															.getLuaState();

													L.rawGet(
															LuaState.REGISTRYINDEX,
															luaFunctionReferenceKey[0]);
													L.unref(
															LuaState.REGISTRYINDEX,
															luaFunctionReferenceKey[0]);
													L.pushBoolean(false);
													L.call(1, 0);
												} catch (Exception e) {
													e.printStackTrace();
												}

											}
										};
										dispatcher.send(task);

									}
								});

					}

					return "";
				}

			}

			// execute returns at once, so the probe result only ever arrives through the callback.
			new ProbeTask().execute("CheckInternet");

			// This return value only says the check was started.
			L.pushString("done");

		} catch (Exception e) {
			L.pushString("error");
			e.printStackTrace();
		}

		// Lua always gets one value, "done" or "error".
		return 1;

	}

	public String getName() {
		return "checkInternet";
	}

}
