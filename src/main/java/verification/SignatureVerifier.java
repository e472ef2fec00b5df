/*
 * Checks that signedData, encoded as UTF-8, matches a Base64 signature under a Base64 X.509 RSA
 * public key. Every decoding and crypto failure becomes one IOException, so false only ever means
 * a well-formed signature that does not match.
 */
package verification;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Checks a purchase's SHA1withRSA signature against the app's X.509 RSA public key.
 */
public class SignatureVerifier {

    /**
     * A key or signature that cannot be decoded throws IOException.
     */
    public static boolean verify(String base64PublicKey, String signedData, String signature) throws IOException {
        try {
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64PublicKey)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IOException("Cannot verify the signature: " + e.getMessage(), e);
        }
    }
}
