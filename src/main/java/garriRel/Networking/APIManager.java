package garriRel.Networking;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the query of request URLs with the AES key that the app gives once.
 */
public class APIManager {

    private static APIManager instance;

    private byte[] key;

    public static synchronized APIManager getInstance() {
        if (instance == null)
            instance = new APIManager();
        return instance;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    /**
     * Returns the URL with what follows '?' replaced by its AES encryption, in URL-safe Base64 with
     * no padding. A URL with no query comes back as it was.
     */
    public String getRequest(String url) throws GeneralSecurityException {
        int query = url.indexOf('?');
        if (query < 0)
            return url;

        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] encrypted = cipher.doFinal(url.substring(query + 1).getBytes(StandardCharsets.UTF_8));
        return url.substring(0, query + 1) + Base64.encodeToString(encrypted, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
