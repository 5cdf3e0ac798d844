package devices;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import android.graphics.ImageFormat;
import android.hardware.Camera;

/**
 * Stand-in for the device's camera: Robolectric's camera, which gives each camera it opens a
 * 640x480 NV21 preview, and feeds the preview callback of the open camera frames made from the
 * picture that -Dcamera.image names (its luminance, centred on white, scaled down to fit).
 */
@Implements(Camera.class)
public class CameraDevice extends ShadowCamera {
	static final int WIDTH = 640;
	static final int HEIGHT = 480;

	private static Camera opened;
	private static String framePicture;
	private static byte[] frame;

	@Implementation
	protected static Camera open() {
		opened = ShadowCamera.open();
		Camera.Parameters parameters = opened.getParameters();
		parameters.setPreviewSize(WIDTH, HEIGHT);
		parameters.setPreviewFormat(ImageFormat.NV21);
		opened.setParameters(parameters);
		return opened;
	}

	/** Gives the open camera a frame while it previews into a callback. */
	public static void step() {
		String picture = System.getProperty("camera.image");
		if (opened == null || picture == null) {
			return;
		}
		CameraDevice camera = Shadow.extract(opened);
		if (camera.isReleased() || !camera.isPreviewing()) {
			return;
		}
		if (!picture.equals(framePicture)) {
			frame = frame(picture);
			framePicture = picture;
			System.out.println("camera: sees " + picture);
		}
		camera.invokePreviewCallback(frame.clone());
	}

	private static byte[] frame(String picture) {
		BufferedImage image;
		try {
			image = ImageIO.read(new File(picture));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		double scale = Math.min(1.0, Math.min((double) WIDTH / image.getWidth(), (double) HEIGHT / image.getHeight()));
		int width = (int) (image.getWidth() * scale);
		int height = (int) (image.getHeight() * scale);
		BufferedImage gray = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = gray.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.drawImage(image, (WIDTH - width) / 2, (HEIGHT - height) / 2, width, height, null);
		g.dispose();
		// NV21: the luminance plane, then the chroma plane at half resolution, grey.
		byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
		gray.getRaster().getDataElements(0, 0, WIDTH, HEIGHT, nv21);
		Arrays.fill(nv21, WIDTH * HEIGHT, nv21.length, (byte) 128);
		return nv21;
	}
}
