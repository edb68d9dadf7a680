/*
 * Holds the app's constants, hands out one shared OdnoklasnikiImplementation per process, and
 * signs API request URLs. signUrl sorts the query parameters of a URL and joins them. It appends
 * an MD5 hex digest of the access token plus CLIENT_SECRET, hashes that whole string again, and
 * appends the result as a "sig" parameter.
 */
package mobi.fenririx.mobile.model.social.odnoklasniki;

import android.content.Context;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.TreeMap;

public final class Odnoklasniki {
    
    public static final String APP_ID = "YOUR_APP_ID";
    
    private static OdnoklasnikiImplementation implementation;
    
    /**
     * Synchronized, so concurrent first calls create only one instance; the context passed on any
     * later call is ignored.
     */
    public synchronized static OdnoklasnikiImplementation instance(Context context) {
        if (implementation == null) {
            implementation = new OdnoklasnikiImplementation(context);
        }
        return implementation;
    }
    
    
    public static final String PUBLIC_KEY = "YOUR_PUBLIC_KEY";
    public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    
    public static String signUrl(String url, String accessToken) {
        // MD5(sorted(params.map{"key=value"}.join) + MD5(accessToken +
        // appSecretKey)), access_token itself is left out of the params
        Uri uri = Uri.parse(url);
        String query = uri.getQuery();
        // Requires a non-null query in which every parameter contains "="; a parameter without it
        // yields a one-element array, and reading index 1 throws ArrayIndexOutOfBoundsException.
        String[] rawParams = query.split("\\&");
        // TreeMap iterates keys in natural String order, which gives the sorted order the
        // signature needs; a repeated key keeps only its last value.
        TreeMap<String, String> params = new TreeMap<String, String>();
        for (String eachRawParam : rawParams) {
            String[] splittedParam = eachRawParam.split("\\=", 2);
            String key = splittedParam[0];
            String value = splittedParam[1];
            params.put(key, value);
        }

        StringBuffer sb = new StringBuffer();
        Set<String> keys = params.keySet();
        for (String key : keys) {
            if (key.equals("access_token")) {
                continue;
            }
            String value = params.get(key);
            // Pairs are joined with no separator, so a=1 and b=2 become "a=1b=2".
            sb.append(key).append("=").append(value);
        }
        String digest = sb.toString()
                + generateSignatureDigest(accessToken + CLIENT_SECRET);

        String signature = generateSignatureDigest(digest).toLowerCase();

        // Joined with "&", so the URL is expected to carry a query already.
        String signedUrl = url + "&sig=" + signature;
        return signedUrl;
    }
    
    /**
     * Returns the MD5 of the UTF-8 bytes of s as 32 lowercase hex characters.
     */
    private static String generateSignatureDigest(String s) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] byteDigest = md5.digest(s.getBytes("UTF-8"));
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < byteDigest.length; ++i) {
                // OR-ing 0x100 forces three hex digits and substring(1,3) keeps the low two, so a
                // leading zero survives: 0x0A becomes "10a", then "0a".
                stringBuffer.append(Integer.toHexString((byteDigest[i] & 0xFF) | 0x100).substring(1,3));
            }
            return stringBuffer.toString();
        } catch (NoSuchAlgorithmException error) {
            // Checked exceptions are rethrown unchecked, so callers of signUrl need no try block.
            throw new RuntimeException(error);
        } catch (UnsupportedEncodingException error) {
            throw new RuntimeException(error);
        }
    }
    
}
