/*
 * Checks SignatureVerifier.verify with a fresh 2048-bit RSA key pair. JSON signed with SHA1withRSA
 * verifies against the base64 public key, and the same signature fails once the data changes. A
 * key or a signature that does not decode throws IOException.
 */
package verification;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

public class SignatureVerifierTest {

    @Test
    public void checksTheSignatureAgainstThePublicKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        String data = "{\"productIds\":[\"com.allario.garagedoor.removeads\"],\"purchaseState\":1}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keyPair.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        // getEncoded gives the public key in X.509 form, and that form is what gets base64 encoded
        // here.
        String key = Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());

        assertTrue(SignatureVerifier.verify(key, data, signature));
        // Replacing 1} with 2} changes purchaseState from 1 to 2, so the signed bytes no longer
        // match.
        assertFalse(SignatureVerifier.verify(key, data.replace("1}", "2}"), signature));
        assertThrows(IOException.class, () -> SignatureVerifier.verify("YOUR_BASE64_PUBLIC_KEY", data, signature));
        assertThrows(IOException.class, () -> SignatureVerifier.verify(key, data, "not base64!"));
    }
}
