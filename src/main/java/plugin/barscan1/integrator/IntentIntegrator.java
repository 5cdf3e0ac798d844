/*
 * Starts the barcode capture screen for a result and turns the intent it returns into an
 * IntentResult. Every initiateScan overload passes its arguments on to the four-argument form.
 * That form puts the formats, character set and config into extras and launches CaptureActivity
 * under REQUEST_CODE. parseActivityResult must be given the codes and intent that the launching
 * activity's onActivityResult receives.
 */
package plugin.barscan1.integrator;

import android.app.Activity;
import android.content.Intent;

import plugin.barscan1.CaptureActivity;
import plugin.barscan1.config.ZXingLibConfig;

public final class IntentIntegrator
{
    
        /**
         * Tags the launch so that parseActivityResult can tell this result apart from other
         * activity results.
         */
        public static final int REQUEST_CODE = 195543262;


    private IntentIntegrator()
    {
    }

    public static void initiateScan(Activity activity)
    {
        initiateScan(activity, null, null, null);
    }

 
    
    public static void initiateScan(Activity activity, ZXingLibConfig zxingLibConfig)
    {
        initiateScan(activity, null, null, zxingLibConfig);
    }
    

    public static void initiateScan(Activity activity, String desiredBarcodeFormats, String characterSet, ZXingLibConfig zxingLibConfig)
    {
        Intent intent = new Intent(activity, CaptureActivity.class);
        intent.putExtra("SCAN_FORMATS", desiredBarcodeFormats);
        intent.putExtra("CHARACTER_SET", characterSet);
        intent.putExtra("zxingLibConfig", zxingLibConfig);
        try
        {
            activity.startActivityForResult(intent, REQUEST_CODE);
            return;
        }
        catch (NullPointerException e)
        {
            // A NullPointerException from the launch is only printed, so the caller gets no sign
            // that the scan did not start.
            e.printStackTrace();
        }

    }

    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // A request code not issued here yields null, so callers can pass every result through and
        // test for null.
        if(requestCode == REQUEST_CODE) { 
                if (resultCode == Activity.RESULT_OK) {
                        String contents = intent.getStringExtra("SCAN_RESULT");
                        String formatName = intent.getStringExtra("SCAN_RESULT_FORMAT");
                        return new IntentResult(contents,formatName);
                }           
                // Any result code other than RESULT_OK, such as a cancel, yields an IntentResult
                // with both fields null rather than null itself.
                return new IntentResult(null, null);
        }
        return null;
    }


}
