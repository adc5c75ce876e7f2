// Stand-in for the device's camera under Robolectric: a picture taken is a real JPEG of a plain
// 1280x960 frame, handed to the app's callback as the camera would; focusing succeeds at once.
package rhen.taxiandroid.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
	@RealObject
	private Camera camera;

	/** The lens focuses at once. */
	@Implementation
	@Override
	protected void autoFocus(Camera.AutoFocusCallback callback) {
		callback.onAutoFocus(true, camera);
	}

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		Bitmap frame = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.rgb(90, 140, 200));
		ByteArrayOutputStream picture = new ByteArrayOutputStream();
		frame.compress(Bitmap.CompressFormat.JPEG, 90, picture);
		if (shutter != null)
			shutter.onShutter();
		if (jpeg != null)
			jpeg.onPictureTaken(picture.toByteArray(), camera);
	}
}
