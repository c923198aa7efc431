/*
 * Signs a small JSON payload with a freshly generated P-256 key. It then checks that RescueUtils
 * accepts it only for the matching context, payload and key, both as a Base64 envelope and as a
 * quoted DNS token.
 */
package app.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

// The config and DNS rescue signature checks, with a key that the test makes.
public class SignatureTest {
    private static byte[] sign(KeyPair pair, String context, byte[] data) throws Exception {
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(pair.getPrivate());
        // The context bytes go in before the data, so the signature covers both and cannot verify
        // under any other context.
        signer.update(context.getBytes(StandardCharsets.UTF_8));
        signer.update(data);
        return signer.sign();
    }

    @Test
    public void verifiesOnlyWhatTheKeySigned() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = gen.generateKeyPair();
        List<String> keys = List.of(Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
        byte[] json = "{\"seq\":3}".getBytes(StandardCharsets.UTF_8);
        String payload = Base64.getEncoder().encodeToString(json);
        String sig = Base64.getEncoder().encodeToString(sign(pair, "rast-signed-config-v1\n", json));
        assertEquals("{\"seq\":3}", RescueUtils.verifySignedPayload(payload, sig, keys, "rast-signed-config-v1\n"));
        // Same payload and signature, but a different context, so verification yields null.
        assertNull(RescueUtils.verifySignedPayload(payload, sig, keys, "other-context\n"));
        // The signature covers seq 3, so a payload carrying seq 4 is rejected.
        assertNull(RescueUtils.verifySignedPayload(Base64.getEncoder().encodeToString("{\"seq\":4}".getBytes()), sig, keys, "rast-signed-config-v1\n"));

        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        // A token is the unpadded Base64url payload, a dot, and then the signature made with the
        // DNS rescue context.
        String token = url.encodeToString(json) + "." + url.encodeToString(sign(pair, RescueUtils.DNS_RESCUE_CONTEXT, json));
        assertEquals("{\"seq\":3}", RescueUtils.verifySignedToken("\"" + token + "\"", keys));
        // With an empty key list, even this valid token yields null.
        assertNull(RescueUtils.verifySignedToken(token, List.of()));
    }
}
