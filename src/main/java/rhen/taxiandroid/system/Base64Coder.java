/*
 * Encodes and decodes strings as Base64 with android.util.Base64 behind AddressRecord.ICoder,
 * through one lazily created shared instance.
 */
package rhen.taxiandroid.system;

import android.os.Build;
import android.util.Base64;

import rhen.taxiandroid.protocol.AddressRecord;

public class Base64Coder implements AddressRecord.ICoder {
	private static Base64Coder base64Coder;

	public static Base64Coder getInstance() {
		if (base64Coder == null)
			base64Coder = new Base64Coder();
		return base64Coder;
	}

	@Override
	public String encode(String in) {
		String res = in;
		// Below API level 8, where android.util.Base64 is absent, the input comes back unchanged.
		// The DEFAULT flag adds line breaks.
		if (Build.VERSION.SDK_INT >= 8)
			res = Base64.encodeToString(in.getBytes(), Base64.DEFAULT);
		return res;
	}

	@Override
	public String decode(String in) {
		String res = in;
		if (Build.VERSION.SDK_INT >= 8)
			res = new String(Base64.decode(in, Base64.DEFAULT));
		return res;
	}

}
