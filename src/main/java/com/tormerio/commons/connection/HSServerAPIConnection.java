/*
 * Builds HTTP requests whose JSON payload is signed with HMAC-SHA256 before sending. Both
 * constructors route the JSON through getSignedParameters, which reads a signing key and an
 * optional key identifier from HSConfig, turns the key string into the HMAC key through a fixed
 * character substitution, and returns the fields content, signature and, when configured, sig_kv.
 * POST requests carry these as a form-urlencoded body, multipart requests carry them as leading
 * parts, and other methods carry them as URL-encoded request parameters. The substituted key is
 * cached in a static field shared by all instances.
 */
package com.tormerio.commons.connection;

import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.connection.httplib.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class HSServerAPIConnection extends HSHttpConnection {
	private static final String SIG_KEY = "SigKey";
	private static final String HASH_KEY = "HashKey";

	/**
	 * Holds the substituted HMAC key after the first call that yields a non-null value, so later
	 * changes to the configured HashKey have no effect on it.
	 */
	private static String hashKey = null;

	public HSServerAPIConnection(String url, HttpRequest.Method method, JSONObject content) {
		super(url, method);

		if (method == HttpRequest.Method.POST) {
			addHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			setRequestBody(getFormURLEncodedString(getSignedParameters(content)));
		}
		else {
			// Calls the parent's setRequestParams directly because this class's own override
			// ignores its argument and returns null.
			super.setRequestParams(URLEncode(getSignedParameters(content)));
		}
	}

	public HSServerAPIConnection(String url, JSONObject contentBody, List<HSHttpMultiPart> bodyParts) {
		super(url, HttpRequest.Method.POST);
		List<HSHttpMultiPart> allParts = new ArrayList<HSHttpMultiPart>();
		HashMap<String, String> map = getSignedParameters(contentBody);
		// The signed fields are added before the caller's parts, so each request starts with
		// content, signature and possibly sig_kv.
		for (String key : map.keySet())
			allParts.add(new HSHttpMultiPart(key, map.get(key)));
		allParts.addAll(bodyParts);
		setMultiParts(allParts);

	}

	/**
	 * Ignores the parameters and returns null, so callers cannot change the signed parameters
	 * after construction.
	 */
	@Override
	public HSHttpConnection setRequestParams(Map<String, String> parameters) {
		return null;
	}

	/**
	 * Like setRequestParams, this discards its input and returns null.
	 */
	@Override
	public HSHttpConnection putRequestParam(String paramKey, String paramValue) {
		return null;
	}

	private static String hmacSHA256(String string, String key) {
		try {
			Mac  sha256_HMAC = Mac.getInstance("HmacSHA256");
			byte[] bytes = null;
			try {
				SecretKeySpec secret_key = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
				sha256_HMAC.init(secret_key);
				bytes = sha256_HMAC.doFinal(string.getBytes("UTF-8"));
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// Each byte becomes two lowercase hex digits, with negative bytes printed as their
			// unsigned value, for example -1 as "ff", so the 32-byte MAC gives a 64-character
			// string.
			StringBuffer hexString = new StringBuffer();
			for (int i=0;i<bytes.length;i++) {
				hexString.append(String.format("%02x", bytes[i]));
			}

			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The signature covers exactly the string produced by dataBody.toString(), and that same
	 * string is sent as content, so the receiver can recompute the MAC over the bytes it receives.
	 */
	public static HashMap<String, String> getSignedParameters(JSONObject dataBody) {
		HashMap<String, String> parameters = new HashMap<String, String>();
		String contentString = dataBody.toString();

		String sigKey = HSConfig.getString("libCommons", "Connection", SIG_KEY);
		String hashKey = HSConfig.getString("libCommons", "Connection", HASH_KEY);
		// The substitution runs only while the cache is empty; if it returns null because the
		// configured value is not 32 characters long, the next call tries again.
		if (HSServerAPIConnection.hashKey == null) {
			HSServerAPIConnection.hashKey = unobfuscateString(hashKey);
		}
		String signature = hmacSHA256(contentString, HSServerAPIConnection.hashKey);

		parameters.put("content", contentString);
		// sig_kv is sent only when SigKey is configured, while content and signature are always
		// present.
		if (null != sigKey) {
			parameters.put("sig_kv", sigKey);
		}
		parameters.put("signature", signature);
		return parameters;
	}

	/**
	 *  Get urlencoded params
	 */
	public static String getFormURLEncodedString(Map<String, String> parameters) {
		// Joins key=value pairs with '&' in the map's iteration order and encodes only the values,
		// for example content {"a":1} becomes content=%7B%22a%22%3A1%7D.
		StringBuffer buf = new StringBuffer("");
		boolean isFirst = true;
		for (String key : parameters.keySet()) {

			if (!isFirst) {
				buf.append("&");
			}
			else {
				isFirst = false;
			}

			try {
				buf.append(key + "=" + URLEncoder.encode(parameters.get(key), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		}
		return buf.toString();
	}


	/**
	 * Replaces each value in the caller's map with its UTF-8 URL-encoded form and returns that
	 * same map instead of a copy.
	 */
	private static Map<String, String> URLEncode (Map<String, String> parameters){
		for (String key : parameters.keySet()) {
			try {
				parameters.put(key, URLEncoder.encode(parameters.get(key), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return parameters;
	}


	private static String unobfuscateString(String string) {
		// Only input of exactly 32 characters is accepted; any other length yields null rather
		// than a partial key.
		if (string.length() != 32) {
			return null;
		}

		char[] key = new char[33];
		key[32] = 0;

		// Each printable character from space to tilde has one fixed replacement, so the output
		// keeps the input's position and length.
		for (int i = 0; i < 32; i++) {
			char v = string.charAt(i);
			switch (v) {
			case ' ': key[i] = 'f'; break;
			case '!': key[i] = 'v'; break;
			case '\"': key[i] = 'r'; break;
			case '#': key[i] = 'H'; break;
			case '$': key[i] = ';'; break;
			case '%': key[i] = 'W'; break;
			case '&': key[i] = 'V'; break;
			case '\'': key[i] = 'm'; break;
			case '(': key[i] = 'I'; break;
			case ')': key[i] = 'G'; break;
			case '*': key[i] = '+'; break;
			case '+': key[i] = 'F'; break;
			case ',': key[i] = '`'; break;
			case '-': key[i] = 'Z'; break;
			case '.': key[i] = 'z'; break;
			case '/': key[i] = 'k'; break;
			case '0': key[i] = 'E'; break;
			case '1': key[i] = 'n'; break;
			case '2': key[i] = '/'; break;
			case '3': key[i] = '9'; break;
			case '4': key[i] = '-'; break;
			case '5': key[i] = '2'; break;
			case '6': key[i] = '|'; break;
			case '7': key[i] = '%'; break;
			case '8': key[i] = '\\'; break;
			case '9': key[i] = 'S'; break;
			case ':': key[i] = '}'; break;
			case ';': key[i] = 'T'; break;
			case '<': key[i] = 't'; break;
			case '=': key[i] = 'y'; break;
			case '>': key[i] = 'd'; break;
			case '?': key[i] = 'l'; break;
			case '@': key[i] = ' '; break;
			case 'A': key[i] = 'o'; break;
			case 'B': key[i] = 'g'; break;
			case 'C': key[i] = '['; break;
			case 'D': key[i] = 'a'; break;
			case 'E': key[i] = 's'; break;
			case 'F': key[i] = 'Y'; break;
			case 'G': key[i] = 'X'; break;
			case 'H': key[i] = ')'; break;
			case 'I': key[i] = 'u'; break;
			case 'J': key[i] = '4'; break;
			case 'K': key[i] = '>'; break;
			case 'L': key[i] = 'U'; break;
			case 'M': key[i] = '\''; break;
			case 'N': key[i] = 'Q'; break;
			case 'O': key[i] = '?'; break;
			case 'P': key[i] = '#'; break;
			case 'Q': key[i] = 'O'; break;
			case 'R': key[i] = 'A'; break;
			case 'S': key[i] = '{'; break;
			case 'T': key[i] = ':'; break;
			case 'U': key[i] = '3'; break;
			case 'V': key[i] = '\"'; break;
			case 'W': key[i] = 'M'; break;
			case 'X': key[i] = 'B'; break;
			case 'Y': key[i] = 'i'; break;
			case 'Z': key[i] = '='; break;
			case '[': key[i] = 'q'; break;
			case '\\': key[i] = 'P'; break;
			case ']': key[i] = 'h'; break;
			case '^': key[i] = '('; break;
			case '_': key[i] = '0'; break;
			case '`': key[i] = 'x'; break;
			case 'a': key[i] = 'c'; break;
			case 'b': key[i] = '7'; break;
			case 'c': key[i] = 'j'; break;
			case 'd': key[i] = '_'; break;
			case 'e': key[i] = 'J'; break;
			case 'f': key[i] = '6'; break;
			case 'g': key[i] = '&'; break;
			case 'h': key[i] = 'L'; break;
			case 'i': key[i] = 'R'; break;
			case 'j': key[i] = ','; break;
			case 'k': key[i] = 'w'; break;
			case 'l': key[i] = 'e'; break;
			case 'm': key[i] = 'b'; break;
			case 'n': key[i] = 'N'; break;
			case 'o': key[i] = 'D'; break;
			case 'p': key[i] = '<'; break;
			case 'q': key[i] = '~'; break;
			case 'r': key[i] = '.'; break;
			case 's': key[i] = 'p'; break;
			case 't': key[i] = '!'; break;
			case 'u': key[i] = '*'; break;
			case 'v': key[i] = ']'; break;
			case 'w': key[i] = '^'; break;
			case 'x': key[i] = '1'; break;
			case 'y': key[i] = '@'; break;
			case 'z': key[i] = '$'; break;
			case '{': key[i] = 'C'; break;
			case '|': key[i] = 'K'; break;
			case '}': key[i] = '8'; break;
			case '~': key[i] = '5'; break;
			default:
				// characters below ' ' stay '\0', characters above '~' map to a fixed value
				if (v > '~') {
					key[i] = '\u00cc';
				}
				break;
			}
		}

		// Copies only the first 32 chars, so the result is always 32 characters long.
		return String.copyValueOf(key, 0, 32);
	}
}
