/*
 * Checks that purchase data was signed with the app's key. The Base64 X.509 public key is decoded
 * into an RSA key, and the Base64 signature is checked against the UTF-8 bytes of the signed data
 * with SHA1withRSA.
 */
package de.pelsavia.framework.module.billing;

import android.text.TextUtils;
import android.util.Base64;

import de.pelsavia.framework.core.analytics.Logger;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Prüft die Signatur (SHA1withRSA) der Kaufdaten mit dem öffentlichen Schlüssel der App.
 */
public class Security {

    /**
     * @return false bei leeren oder ungültigen Werten
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Null or empty inputs fail before any decoding.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            // verify returns false when the signature does not match the data.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Logger.getLogger(Security.class).error("Signatur nicht prüfbar: " + e);
            return false;
        }
    }
}
