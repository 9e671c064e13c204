package com.ralrovan.nuogameentry.Billing;

import android.text.TextUtils;
import android.util.Base64;

import com.ralrovan.nuogameentry.NuoLog;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Purchase signature check: the store signs the purchase data with the app's RSA key
 * (SHA1withRSA), and the Base64 X.509 public key verifies it.
 */
public class Security
{
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * False when the key, the data or the signature is empty, the key or signature can't be read,
     * or the signature does not match.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
    {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
        {
            NuoLog.log("INAPP - Java: purchase verification failed: missing key, data or signature", NuoLog.LogLevel.ERROR);
            return false;
        }

        try
        {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));

            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(publicKey);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT)))
            {
                NuoLog.log("INAPP - Java: purchase signature does not match", NuoLog.LogLevel.ERROR);
                return false;
            }
            return true;
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            NuoLog.reportError("INAPP - Java: purchase verification failed", e);
            return false;
        }
    }
}
