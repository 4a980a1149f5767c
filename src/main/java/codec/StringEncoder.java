package codec;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Encodes the values the app sends to the web-calendar server: the UTF-8 bytes are XOR-ed with a
 * fixed key and written as URL-safe Base64. The server reverses it with decode().
 * The callers put a changing prefix ("<ms> ") in front of each value, so equal values differ on the wire.
 */
public class StringEncoder {

	private static final byte[] KEY = "gmin.hr2g.webcal".getBytes();

	private static byte[] mix(byte[] data) {
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			out[i] = (byte) (data[i] ^ KEY[i % KEY.length]);
		}
		return out;
	}

	public String encode(String text) {
		try {
			return Base64.encodeToString(mix(text.getBytes("UTF-8")), Base64.URL_SAFE | Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	public String decode(String encoded) {
		try {
			return new String(mix(Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_WRAP)), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	// the encoded text as a URL query value
	public static String toUrlParam(String encoded) {
		try {
			return URLEncoder.encode(encoded, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return encoded;
		}
	}
}
