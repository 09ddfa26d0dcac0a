/*
 * Checks a signature over the bytes of signedData: both Base64 strings are decoded, the key bytes
 * become an RSA public key, and SHA1withRSA verifies the signature. Null or empty inputs return
 * false before any decoding, and a decoding or crypto exception is logged and also returns false.
 */
package com.seltebex.texaspoker.security;

import android.text.TextUtils;
import android.util.Base64;

import com.seltebex.texaspoker.DebugLog;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signed JSON against the app's Base64 X.509 RSA public key ("SHA1withRSA").
 */
public class SignatureVerifier {
    public static boolean verify(String base64PublicKey, String signedData, String base64Signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64Signature)) {
            DebugLog.log("UnityPlugin", "verify: key, data or signature is empty");
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(publicKey);
            signature.update(signedData.getBytes());
            return signature.verify(Base64.decode(base64Signature, Base64.DEFAULT));
        } catch (Exception e) {
            DebugLog.log("UnityPlugin", "verify: " + e);
            return false;
        }
    }
}
