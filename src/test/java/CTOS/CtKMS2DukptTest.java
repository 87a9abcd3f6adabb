/*
 * Checks the DUKPT key classes: how the KSN counter moves on with each operation unless the
 * current key is reused, how a key stops at the end of its counter, and that AES DUKPT encryption
 * and MACs match a working key the test computes itself with HMAC-SHA256. setUp calls
 * Support.start at version "1.0-20190815", then injects a TDES DUKPT key at set 4 index 0 and an
 * AES DUKPT key at set 5 index 0, so each test starts from the same counter. Tests that loop over
 * dispatchVersion repeat the same checks down each binder path.
 */
package CTOS;

import static CTOS.Support.KEY;
import static CTOS.Support.ecb;
import static CTOS.Support.hex;
import static CTOS.Support.inject;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CtKMS2DukptTest {

    /**
     * Sixteen bytes, a whole number of both 8-byte DES blocks and 16-byte AES blocks, so no
     * padding comes into the ciphertext.
     */
    static final byte[] DATA = CtKMS2FixedKeyTest.DATA;

    @Before
    public void setUp() throws Exception {
        Support.start("1.0-20190815");
        inject(4, 0, "B1", 'T', 'N', "KS18FFFF9876543210E00000", KEY);
        inject(5, 0, "B1", 'A', 'N', "IK140123456789ABCDEF", KEY);
    }

    @Test
    public void ksnMovesOnUnlessTheCurrentKeyIsUsed() throws Exception {
        for (int level : new int[] {CtKMS2Object.dispatch_full, CtKMS2Object.dispatch_20180815, CtKMS2Object.dispatch_20180428}) {
            CtKMS2Object.dispatchVersion = level;
            CtKMS2Dukpt dukpt = new CtKMS2Dukpt(4, 0);
            dukpt.setInputData(DATA);
            byte[] first = dukpt.dataEncrypt();
            byte[] ksn = dukpt.getKSN();
            byte[] second = dukpt.dataEncrypt();
            // Each dataEncrypt adds one to the last KSN byte and leaves the first nine bytes
            // unchanged, so encrypting the same input twice must give two different ciphertexts.
            assertEquals((ksn[9] & 0xFF) + 1, dukpt.getKSN()[9] & 0xFF);
            assertArrayEquals(Arrays.copyOf(ksn, 9), Arrays.copyOf(dukpt.getKSN(), 9));
            assertFalse(Arrays.equals(first, second));

            // With the current key reused the counter stays put: encrypting again reproduces
            // second, decrypting second gives DATA back, and the KSN read before these calls is
            // the same afterwards.
            dukpt.isUseCurrentKey(true);
            ksn = dukpt.getKSN();
            assertArrayEquals(second, dukpt.dataEncrypt());
            dukpt.setInputData(second);
            assertArrayEquals(DATA, dukpt.dataDecrypt());
            assertArrayEquals(ksn, dukpt.getKSN());
            // One TDES block of MAC, 8 bytes.
            assertEquals(8, dukpt.generateMAC().length);
        }
    }

    @Test
    public void keyExpiresAtTheCountersEnd() throws Exception {
        for (int level : new int[] {CtKMS2Object.dispatch_20180815, CtKMS2Object.dispatch_20180428}) {
            CtKMS2Object.dispatchVersion = level;
            // Index 1 is injected one step before its counter runs out; a single encryption takes
            // the KSN to the FFFFFF ending the next assertion expects, after which isEnable turns
            // false and any further dataEncrypt fails with DUKPT_KEY_EXPIRED.
            inject(4, 1, "B1", 'T', 'N', "KS18FFFF9876543210FFFFFE", KEY);
            CtKMS2Dukpt dukpt = new CtKMS2Dukpt(4, 1);
            assertTrue(dukpt.isEnable());
            dukpt.setInputData(DATA);
            dukpt.dataEncrypt();
            assertArrayEquals(hex("FFFF9876543210FFFFFF"), dukpt.getKSN());
            assertFalse(dukpt.isEnable());
            assertEquals(CtKMS2Exception.DUKPT_KEY_EXPIRED, Support.errorOf(dukpt::dataEncrypt));
        }
    }

    @Test
    public void aesDukptRoundTripWithDerivedKeyTypeAndUsage() throws Exception {
        CtKMS2AESDukpt dukpt = new CtKMS2AESDukpt(5, 0);
        dukpt.setDerivedKey(CtKMS2AESDukpt.DerivedKeyType_AES256, CtKMS2AESDukpt.DerivedKeyUsage_DataEncryptionBothWays);
        dukpt.setInputData(DATA);
        byte[] cipherText = dukpt.dataEncrypt();
        // The first encryption is done under counter 1, which shows as the 00000001 ending of the
        // 12-byte AES KSN.
        assertArrayEquals(hex("0123456789ABCDEF00000001"), dukpt.getKSN());
        assertEquals(16, cipherText.length);

        dukpt.isUseCurrentKey(true);
        // The counter is held, so the only change is the derived key type; a different ciphertext
        // shows the type takes part in the derivation, and switching back to AES256 decrypts the
        // first ciphertext.
        dukpt.setDerivedKeyType(CtKMS2AESDukpt.DerivedKeyType_AES128);
        assertFalse(Arrays.equals(cipherText, dukpt.dataEncrypt()));
        dukpt.setDerivedKeyType(CtKMS2AESDukpt.DerivedKeyType_AES256);
        dukpt.setInputData(cipherText);
        assertArrayEquals(DATA, dukpt.dataDecrypt());
        assertEquals(CtKMS2Key.TYPE_AES_DUKPT, dukpt.getKeyType());
    }

    /** The stand-in's documented working key: HMAC-SHA256(initial key, KSN + usage + type), cut. */
    static byte[] derived(byte[] ksn, int usage, int type, int length) throws Exception {
        // Only the first length bytes of the 32-byte HMAC output are kept, so 16 serves both
        // AES128 here and the 16-byte TDES key in the MAC test below.
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(KEY, "HmacSHA256"));
        hmac.update(ksn);
        return Arrays.copyOf(hmac.doFinal(new byte[] {(byte) usage, (byte) type}), length);
    }

    @Test
    public void aesDukptBelowLevel2EncryptsUnderTheDerivedKey() throws Exception {
        // Starts again at a version whose dispatch level is below 2, and injects the AES key again
        // under it.
        Support.start("1.0-20180101");
        inject(5, 0, "B1", 'A', 'N', "IK140123456789ABCDEF", KEY);
        CtKMS2AESDukpt dukpt = new CtKMS2AESDukpt(5, 0);
        dukpt.setDerivedKey(CtKMS2AESDukpt.DerivedKeyType_AES128, CtKMS2AESDukpt.DerivedKeyUsage_DataEncryptionBothWays);
        dukpt.setInputData(DATA);
        byte[] key = derived(hex("0123456789ABCDEF00000001"), CtKMS2AESDukpt.DerivedKeyUsage_DataEncryptionBothWays,
                CtKMS2AESDukpt.DerivedKeyType_AES128, 16);
        // Counter 1 is the first use of the key, so the expected ciphertext is plain AES ECB of
        // DATA under the key derived for KSN ...00000001.
        assertArrayEquals(ecb(key, "AES", Cipher.ENCRYPT_MODE, DATA), dukpt.dataEncrypt());
    }

    @Test
    public void macsOfMessagesShorterThanTheirAnswer() throws Exception {
        CtKMS2Dukpt dukpt = new CtKMS2Dukpt(4, 0);
        dukpt.setCipherMethod(CtKMS2Dukpt.MAC_METHOD_X9_19);
        // Four bytes are zero-padded to one 8-byte block; for a single block the X9.19 MAC equals
        // triple-DES encryption of that block, which is why a DESede ECB of 0102030400000000 is
        // the expected value.
        dukpt.setInputData(hex("01020304"));
        byte[] mac = dukpt.generateMAC();
        // getKSN after generateMAC returns the KSN the MAC was made under, and a TDES DUKPT
        // working key is derived here with usage 0 and type 0.
        assertArrayEquals(ecb(derived(dukpt.getKSN(), 0, 0, 16), "DESede", Cipher.ENCRYPT_MODE,
                hex("0102030400000000")), mac);

        CtKMS2AESDukpt aes = new CtKMS2AESDukpt(5, 0);
        aes.setDerivedKey(CtKMS2AESDukpt.DerivedKeyType_AES128,
                CtKMS2AESDukpt.DerivedKeyUsage_MessageAuthenticationBothWays);
        aes.setInputData(Arrays.copyOf(DATA, 13));
        mac = aes.generateMAC();
        // Thirteen bytes are zero-padded to one 16-byte AES block, so the 16-byte MAC equals a
        // single AES encryption of that padded block.
        byte[] padded = Arrays.copyOf(Arrays.copyOf(DATA, 13), 16);
        assertArrayEquals(ecb(derived(aes.getKSN(), CtKMS2AESDukpt.DerivedKeyUsage_MessageAuthenticationBothWays,
                CtKMS2AESDukpt.DerivedKeyType_AES128, 16), "AES", Cipher.ENCRYPT_MODE, padded), mac);
    }
}
