/*
 * Exposes to Lua, under the name "orientation", a function that takes a mode as a numeric string.
 * Mode 0 estimates the physical screen diagonal and returns 0 for 6.5 inches or more, else 1. Mode
 * 1 requests sensor landscape, and any other value requests sensor portrait; both return 0.
 */
package plugin.library;

import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class OrientationFunction implements NamedJavaFunction
{
    private static final String TAG = "smarttouchpos";

    @Override
    public int invoke(LuaState L)
    {
        Log.d(TAG, "orient 0");

        // A non-integer string such as "1.5" makes parseInt throw NumberFormatException.
        int mode = Integer.parseInt(L.checkString(1));

        CoronaActivity act = CoronaEnvironment.getCoronaActivity();

        CoronaEnvironment.getApplicationContext();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int w = displaymetrics.widthPixels;
        int h = displaymetrics.heightPixels;


        int orientation = act.getResources().getConfiguration().orientation;

        if (mode == 0)
        {
            // Inches come from pixels divided by dots per inch. For example, 1080x1920 at 420 dpi
            // gives 2.57 by 4.57 inches and a diagonal near 5.24, so 1 is returned.
            float yInches = displaymetrics.heightPixels / displaymetrics.ydpi;
            float xInches = displaymetrics.widthPixels / displaymetrics.xdpi;
            double diagonalInches = Math.sqrt(xInches * xInches + yInches * yInches);
            Log.d(TAG, "orient yInches " + yInches + " xInches " + xInches + " diag " + diagonalInches);
            if (diagonalInches >= 6.5)
            {
                // 6.5inch device or bigger
                mode = 0;
            }
            else
            {
                // smaller device
                mode = 1;
            }

        }
        else if(mode == 1)
        {
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            mode = 0;
        }
        else
        {
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            mode = 0;
        }

        L.pushNumber(mode);

        // Tells Lua that exactly one value was pushed.
        return 1;
    }

    @Override
    public String getName()
    {
        return "orientation";
    }
}
