/*
 * Turns Base64 text into an Android Bitmap.
 */
package obronor.elementfleet.tech.obronor.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class Base64Bitmap {

	public static Bitmap decodeBase64Image(String image) {
		return decodeBitmap(image);
	}

	private static Bitmap decodeBitmap(String base64) {
		// Flag 0 is Base64.DEFAULT. Malformed Base64 throws IllegalArgumentException, and bytes
		// that are not an image make decodeByteArray return null.
		byte[] decodedBytes = Base64.decode(base64, 0);
		return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
	}

}
