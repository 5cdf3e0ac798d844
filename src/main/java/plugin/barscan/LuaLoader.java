package plugin.barscan;

import android.content.Intent;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * This corresponds to the Lua wrapper layer of the plugin.
 * 
 * The interface between Lua and native code can be thought as a stack where Lua pushes
 * parameters onto the stack, and native methods push back parameters onto the stack.
 * 
 */
@SuppressWarnings("unused")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
	private static final String EVENT_NAME = "BarScan";
	/**
	 * Static so the scan activity can reach them through dispatchEvent; -1 means no listener
	 * reference is held.
	 */
	static int fListener;
	static int fLicenseListener;
	static CoronaRuntime fRuntime;
	
	
	
	public LuaLoader() {
		fListener = -1;
		fLicenseListener = -1;
		// add this listener in order to be notified when the runtime for
		// the currently displayed Lua environment is ready for use
		CoronaEnvironment.addRuntimeListener( this );
	}
	
	/**
	 * Called when the library is loaded into the Corona Runtime.
	 * Registers the library's functions under the table name passed from Lua.
	 */
	@Override
	public int invoke(LuaState L) {
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
			new ShowWrapper(),
			new AddMaskWrapper()
		};
		String libName = L.toString(1);
		L.register(libName, luaFunctions);
		
		return 1;
	}
	
	private class ShowWrapper implements NamedJavaFunction 
	{
		@Override
		public String getName() {
			return "show";
		}
		@Override
		public int invoke( LuaState L ) {
			return LuaLoader.this.show( L );
		}
	}

	private class AddMaskWrapper implements NamedJavaFunction 
	{
		@Override
		public String getName() {
			return "addMask";
		}
		@Override
		public int invoke( LuaState L ) {
			return LuaLoader.this.addMask( L );
		}
	}

	
	@Override
	public void onLoaded(CoronaRuntime runtime) {
		fRuntime = runtime;
	}

	@Override
	public void onStarted(CoronaRuntime runtime) {
	}
	
	@Override
	public void onSuspended(CoronaRuntime runtime) {
	}
	
	@Override
	public void onResumed(CoronaRuntime runtime) {

	}
	
	@Override
	public void onExiting(CoronaRuntime runtime) {
		// delete the Lua listener reference
		CoronaLua.deleteRef(runtime.getLuaState(), fListener);
		// Reset after deleting so a later dispatchEvent finds no listener.
		fListener = -1;
		CoronaLua.deleteRef(runtime.getLuaState(), fLicenseListener);
		fLicenseListener = -1;
	}
	
	/**
	 * Calls Lua's global print with one argument and no results, and returns no values to Lua.
	 */
	public int addMask( LuaState L ) {

		// print an error message that this feature is not
		// available on the Android platform
		L.getGlobal("print");
		L.pushString("barscan.addMask() is not availible on the Android platform.");
		L.call(1, 0);
		
		return 0;
	}
	
	public int show( LuaState L ) 
	{
		// Get the Corona activity
		CoronaActivity act = CoronaEnvironment.getCoronaActivity();
	    // Without a Corona activity nothing is stored or launched.
	    if ( act == null )
	    {
	      return 0;
	    }
		
		
    	// The listener must be the last argument; if it is not a valid listener, the previously
    	// stored one stays.
    	if ( CoronaLua.isListener (L, -1, EVENT_NAME ) )
    	{
    		// Set the event listener, releasing the one a previous call stored
    		CoronaLua.deleteRef(L, fListener);
    		fListener = CoronaLua.newRef(L, -1);
    	}
	    
		if ( act != null )
		{
			// The launch is posted to the UI thread, so show returns before the scanner appears.
			act.runOnUiThread(
	        new Runnable() 
	        {
	          public void run() 
	          {
	        	  CoronaActivity act = CoronaEnvironment.getCoronaActivity();
	        	  Intent intent = new Intent( act, BarScanJarActivity.class );
	        	  act.startActivity( intent );
	          }
	        }
	      );
	    }
		
		
		return 0;
	}
	
	/** Dispatch the LUA listener here */
	static void dispatchEvent(final String event, final String message, final Boolean isError) {
		// Events are dropped when no listener is stored or the runtime is missing or disposed.
		if ( fListener != -1 && fRuntime != null && ! fRuntime.wasDisposed() ) {
			final LuaState L = fRuntime.getLuaState();
			if ( ! L.isOpen() ) {
				return;
			}
			
			CoronaRuntimeTaskDispatcher cd = new CoronaRuntimeTaskDispatcher(L);
			CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					CoronaRuntimeTask task = new CoronaRuntimeTask() {
						@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = fRuntime.getLuaState();

							// Checked again because the task runs later, when the Lua state may be
							// closed or onExiting may have cleared the listener.
							if ( ! L.isOpen() ) {
								return;
							}
							
							if ( fListener != -1 ) {
								try {
									// Create new event
									CoronaLua.newEvent( L, event );
									
									L.pushString( EVENT_NAME );
									// Each setField with -2 pops the pushed value into the event
									// table just below it.
									L.setField( -2, "provider" );
									
									L.pushString(message);
									L.setField(-2, "response");
									
									L.pushBoolean(isError);
									L.setField(-2, "isError");
									
									// Dispatch event to library's listener
									CoronaLua.dispatchEvent( L, fListener, 0 );

								}
								catch (Exception ex) {
									Log.e(EVENT_NAME + " Plugin", "Unable to dispatch event", ex);
								}
							}
						}
					};
					cd.send(task);
				}
			});
		}
	}

}
