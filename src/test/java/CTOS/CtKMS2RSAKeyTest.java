/*
 * Checks CtKMS2RSAKey: a key pair generated inside the service, the public key read as PEM and the
 * modulus and exponent as raw bytes, raw RSA with no padding in both directions, and a CSR that
 * verifies under the same public key with BouncyCastle. selectKey moves an object onto another
 * stored key pair.
 */
package CTOS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CtKMS2RSAKeyTest {

    /**
     * Location and attributes are set before generating; the exponent is passed as an int and the
     * size as the generateKeyPair argument.
     */
    private static CtKMS2RSAKey generate(int set, int index, int bits) throws Exception {
        CtKMS2RSAKey rsa = new CtKMS2RSAKey(set, index);
        rsa.setKeyLocation(set, index);
        rsa.setKeyAttribute(CtKMS2Key.ATTR_RSA_PUBLICKEYENCRYPT | CtKMS2Key.ATTR_RSA_PRIVATEKEYENCRYPT);
        rsa.setExponent(65537);
        rsa.generateKeyPair(bits);
        return rsa;
    }

    private static RSAPublicKey pem(byte[] text) throws Exception {
        // Removes the BEGIN and END lines and all whitespace, then decodes the Base64 body as an
        // X.509 public key.
        String body = new String(text).replaceAll("-----[A-Z ]+-----|\\s", "");
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(body)));
    }

    @Test
    public void keyPairPublicKeyCsrAndRawRsa() throws Exception {
        Support.start("1.0-20190815");
        CtKMS2RSAKey rsa = new CtKMS2RSAKey(6, 0);
        rsa.setKeyLocation(6, 0);
        rsa.setKeyAttribute(CtKMS2Key.ATTR_RSA_PUBLICKEYENCRYPT | CtKMS2Key.ATTR_RSA_PRIVATEKEYENCRYPT);
        // Bytes 01 00 01 are 65537 in big-endian order, three bytes long as getKeyExponentLength
        // confirms later.
        rsa.setExponent(new byte[] {1, 0, 1}, 0, 3);
        rsa.setBits(1024);
        byte[] modulus = rsa.generateKeyPair();
        // A 1024-bit modulus is 128 bytes.
        assertEquals(128, modulus.length);

        RSAPublicKey publicKey = pem(rsa.getPublicKey());
        assertEquals(new BigInteger(1, modulus), publicKey.getModulus());
        assertArrayEquals(modulus, rsa.getModulus());
        assertEquals(new BigInteger(1, rsa.getExponent()), publicKey.getPublicExponent());
        assertEquals(CtKMS2Key.TYPE_RSA, rsa.getKeyType());
        assertEquals(3, rsa.getKeyExponentLength());

        byte[] data = new byte[128];
        // The leading zero byte keeps the value below the modulus, whose top byte is at least 0x80
        // for a full 1024-bit key.
        Arrays.fill(data, 1, 128, (byte) 0x5A);
        rsa.setInputData(data);
        byte[] cipherText = rsa.encryptByPublicKey();
        // Ciphertext equal to data^e mod n shows the encryption is raw RSA with no padding.
        assertEquals(new BigInteger(1, data).modPow(publicKey.getPublicExponent(), publicKey.getModulus()),
                new BigInteger(1, cipherText));
        rsa.setInputData(cipherText);
        assertArrayEquals(data, rsa.decryptByPrivateKey());

        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(rsa.getCSR());
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(publicKey)));
    }

    @Test
    public void eachSelectedKeyGivesItsOwnPublicKey() throws Exception {
        Support.start("1.0-20190815");
        CtKMS2RSAKey first = generate(6, 1, 1024);
        byte[] second = generate(6, 2, 1024).getModulus();
        byte[] firstKey = first.getPublicKey();
        // After selectKey(6, 2), first answers with the public key and modulus of the pair at
        // index 2.
        first.selectKey(6, 2);
        assertFalse(Arrays.equals(firstKey, first.getPublicKey()));
        assertArrayEquals(second, first.getModulus());
    }
}
