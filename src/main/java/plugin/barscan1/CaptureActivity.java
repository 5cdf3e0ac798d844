/*
 * Runs a barcode scanner screen on the legacy Camera API. onCreate builds the decode hints and the
 * preview surface. surfaceChanged or onResume opens the camera once the surface exists, and each
 * preview frame is handed to a single worker thread unless a decode is already running. The worker
 * decodes the frame and posts back to the UI thread, which either re-arms for the next frame or
 * finishes with the result. onPause releases the camera and onDestroy stops the worker.
 */
package plugin.barscan1;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * The scanner screen. It shows the camera's preview and decodes its frames, one at a time on a
 * worker thread, until one holds a barcode; then it finishes with RESULT_OK and the extras
 * SCAN_RESULT (the text) and SCAN_RESULT_FORMAT (the format's name). SCAN_FORMATS (format names,
 * comma-separated) and CHARACTER_SET from the intent narrow the decoding. Back finishes it with
 * RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback
{
    private static final String TAG = "CaptureActivity";

    /**
     * Used only on the decoder thread after onCreate has set its hints, and decodeWithState keeps
     * those hints between frames.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * One thread, so frames are decoded one after another and the reader is never used by two
     * threads at once.
     */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    private SurfaceView preview;
    /**
     * True between surfaceChanged and surfaceDestroyed; the camera needs an existing surface for
     * setPreviewDisplay.
     */
    private boolean hasSurface;
    private Camera camera;
    private Camera.Size previewSize;
    /**
     * Set on the UI thread before a frame is queued and cleared on the UI thread when that frame
     * holds no barcode. After a success it stays set, because the activity finishes.
     */
    private boolean decoding;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        String formats = getIntent().getStringExtra("SCAN_FORMATS");
        if (formats != null)
        {
            List<BarcodeFormat> possibleFormats = new ArrayList<BarcodeFormat>();
            // For example, "QR_CODE, EAN_13" splits into "QR_CODE" and " EAN_13", and trim removes
            // the space. An unknown name makes valueOf throw IllegalArgumentException out of
            // onCreate.
            for (String format : formats.split(","))
            {
                possibleFormats.add(BarcodeFormat.valueOf(format.trim()));
            }
            hints.put(DecodeHintType.POSSIBLE_FORMATS, possibleFormats);
        }
        String characterSet = getIntent().getStringExtra("CHARACTER_SET");
        if (characterSet != null)
        {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        // When neither extra is given the hint map is empty, and the reader falls back to its
        // default formats.
        reader.setHints(hints);

        preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        setContentView(preview);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (hasSurface)
        {
            // After a pause the surface may still exist, so surfaceChanged does not fire again and
            // the camera has to be reopened here.
            openCamera();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
    }

    /** The preview starts once the surface has its size. */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        hasSurface = true;
        // surfaceChanged can fire again while the camera is open, for example on a size change,
        // and this check keeps the camera from being opened twice.
        if (camera == null)
        {
            openCamera();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        hasSurface = false;
    }

    private void openCamera()
    {
        try
        {
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            // NV21 puts the full-size Y plane first, and that is what PlanarYUVLuminanceSource
            // reads as luminance.
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);
            // Read once here and used as the dimensions of every frame.
            previewSize = parameters.getPreviewSize();
            camera.setPreviewDisplay(preview.getHolder());
            camera.setPreviewCallback(this);
            camera.startPreview();
        }
        catch (IOException | RuntimeException e)
        {
            Log.e(TAG, "Could not start the camera", e);
            // Releases a camera that opened but failed at a later step. If Camera.open itself
            // threw, camera is still null and nothing is released.
            closeCamera();
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera)
    {
        // Frames that arrive while a decode runs are dropped; at 30 frames per second and a 100 ms
        // decode, about two frames are skipped each time.
        if (decoding)
        {
            return;
        }
        decoding = true;
        // Copied here on the UI thread so the worker never reads previewSize.
        final int width = previewSize.width;
        final int height = previewSize.height;
        decoder.execute(new Runnable()
        {
            public void run()
            {
                decode(data, width, height);
            }
        });
    }

    private void decode(byte[] data, int width, int height)
    {
        Result result = null;
        try
        {
            // The crop covers the whole frame, from left 0 and top 0 over width by height, without
            // mirroring.
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
        }
        catch (ReaderException noBarcodeInFrame)
        {
            // the next frame is tried
        }
        finally
        {
            // Clears the reader's state after every frame, whether a barcode was found or not.
            reader.reset();
        }
        final Result found = result;
        // The decoding flag and finish belong to the UI thread, so the outcome is posted there.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (found == null)
                {
                    // Re-arms onPreviewFrame so that the next frame is decoded.
                    decoding = false;
                    return;
                }
                Intent data = new Intent();
                data.putExtra("SCAN_RESULT", found.getText());
                data.putExtra("SCAN_RESULT_FORMAT", found.getBarcodeFormat().toString());
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onPause()
    {
        // Releases the camera before super.onPause and nulls the field, so the next onResume or
        // surfaceChanged opens it again.
        closeCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The executor accepts no new decodes after this.
        decoder.shutdown();
    }

    private void closeCamera()
    {
        if (camera != null)
        {
            // Removes the callback first, so no frame is delivered to a camera that has been
            // released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
