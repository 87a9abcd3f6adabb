/*
 * Checks CtKMS2FixedKey and CtKMS2MKSK against results computed here with javax.crypto: ECB and
 * CBC encryption, CBC and X9.19 MACs, the same output down each dispatch level, commands queued
 * through CtKMS2MultipleCMD, and the errors for keys whose attribute, type or input length does
 * not fit. setUp injects the 16-byte KEY as a TDES key at set 1 index 1, which the tests share.
 */
package CTOS;

import static CTOS.Support.KBPK;
import static CTOS.Support.KEY;
import static CTOS.Support.ecb;
import static CTOS.Support.errorOf;
import static CTOS.Support.hex;
import static CTOS.Support.inject;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CtKMS2FixedKeyTest {

    static final byte[] DATA = hex("00112233445566778899AABBCCDDEEFF");
    /**
     * One DES block, the chaining value for CBC.
     */
    static final byte[] ICV = hex("1020304050607080");

    @Before
    public void setUp() throws Exception {
        Support.start("1.0-20190815");
        inject(1, 1, "D0", 'T', 'N', KEY);
    }

    /**
     * NoPadding, so data must be a whole number of blocks; this helper only encrypts.
     */
    static byte[] cbc(byte[] key, String algorithm, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(algorithm + "/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algorithm), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    @Test
    public void encryptDecryptAndMac() throws Exception {
        // The CBC helper gets an explicit 24-byte key, K1 K2 K1, built from the two halves of the
        // 16-byte KEY.
        byte[] tdes = Arrays.copyOf(KEY, 24);
        System.arraycopy(KEY, 0, tdes, 16, 8);
        CtKMS2FixedKey key = new CtKMS2FixedKey(1, 1);
        key.setInputData(DATA);
        // No cipher method has been set, and the result equals ECB, so ECB is what dataEncrypt
        // does by default.
        assertArrayEquals(ecb(KEY, "DESede", Cipher.ENCRYPT_MODE, DATA), key.dataEncrypt());

        key.setCipherMethod(CtKMS2FixedKey.DATA_ENCRYPT_METHOD_CBC);
        key.setICV(ICV);
        byte[] cipherText = key.dataEncrypt();
        assertArrayEquals(cbc(tdes, "DESede", ICV, DATA), cipherText);
        key.setInputData(cipherText);
        assertArrayEquals(DATA, key.dataDecrypt());

        key.setCipherMethod(CtKMS2FixedKey.MAC_METHOD_CBC);
        // The expected chain below starts from a zero IV, so an empty ICV acts as eight zero
        // bytes.
        key.setICV(new byte[0]);
        key.setInputData(DATA, 0, 12);
        // Twelve bytes are zero-padded to 16; the CBC MAC is the last 8-byte block of the
        // resulting chain.
        byte[] padded = Arrays.copyOf(Arrays.copyOf(DATA, 12), 16);
        byte[] chain = cbc(tdes, "DESede", new byte[8], padded);
        assertArrayEquals(Arrays.copyOfRange(chain, 8, 16), key.generateMAC());

        key.setCipherMethod(CtKMS2FixedKey.MAC_METHOD_X9_19);
        // X9.19: single-DES CBC under the left half, then the last block is decrypted under the
        // right half and encrypted again under the left half.
        chain = cbc(Arrays.copyOf(KEY, 8), "DES", new byte[8], padded);
        byte[] last = ecb(Arrays.copyOfRange(KEY, 8, 16), "DES", Cipher.DECRYPT_MODE, Arrays.copyOfRange(chain, 8, 16));
        assertArrayEquals(ecb(Arrays.copyOf(KEY, 8), "DES", Cipher.ENCRYPT_MODE, last), key.generateMAC());
    }

    @Test
    public void everyDispatchPathGivesTheSameCipherText() throws Exception {
        byte[] expected = ecb(KEY, "DESede", Cipher.ENCRYPT_MODE, DATA);
        for (int level : new int[] {CtKMS2Object.dispatch_full, CtKMS2Object.dispatch_20180815, CtKMS2Object.dispatch_20180428}) {
            CtKMS2Object.dispatchVersion = level;
            CtKMS2FixedKey key = new CtKMS2FixedKey(1, 1);
            key.setInputData(DATA);
            assertArrayEquals("level " + level, expected, key.dataEncrypt());
            key.setInputData(expected);
            assertArrayEquals("level " + level, DATA, key.dataDecrypt());
            assertEquals("level " + level, 8, key.generateMAC().length);
        }
    }

    @Test
    public void batchOfEncryptAndMac() throws Exception {
        CtKMS2FixedKey encrypt = new CtKMS2FixedKey(1, 1);
        encrypt.setInputData(DATA);
        // Each object queues its own command; the batch sends them under ids 1 and 2 and pullClass
        // hands each object back its answer.
        encrypt.putMultipleCMDintoBuff_dataEncrypt();
        CtKMS2FixedKey mac = new CtKMS2FixedKey(1, 1);
        mac.setInputData(DATA);
        mac.putMultipleCMDintoBuff_MAC();
        CtKMS2MultipleCMD batch = new CtKMS2MultipleCMD();
        batch.putClass(encrypt, 1);
        batch.putClass(mac, 2);
        batch.start();
        batch.pullClass(encrypt, 1);
        batch.pullClass(mac, 2);
        assertArrayEquals(ecb(KEY, "DESede", Cipher.ENCRYPT_MODE, DATA), encrypt.getOutpuData());
        // A direct generateMAC gives the output the batched MAC must equal.
        mac.generateMAC();
        assertArrayEquals(mac.getOutpuData(), mac.getMultipleCMDReturnBuff());
    }

    @Test
    public void keyAttributeTypeAndBlockRules() throws Exception {
        inject(1, 2, "D0", 'T', 'E', KEY);
        inject(1, 3, "B1", 'T', 'N', "KS18FFFF9876543210E00000", KEY);
        CtKMS2FixedKey encryptOnly = new CtKMS2FixedKey(1, 2);
        encryptOnly.setInputData(DATA);
        // Index 2 was injected with 'E', so it may encrypt only; decrypt and MAC are both refused.
        assertEquals(CtKMS2Exception.KEY_NOT_ALLOWED, errorOf(encryptOnly::dataDecrypt));
        assertEquals(CtKMS2Exception.KEY_NOT_ALLOWED, errorOf(encryptOnly::generateMAC));
        CtKMS2Object.dispatchVersion = CtKMS2Object.dispatch_full;
        CtKMS2FixedKey dukpt = new CtKMS2FixedKey(1, 3);
        dukpt.setInputData(DATA);
        // A DUKPT key used through the fixed-key class is rejected by type rather than by
        // attribute.
        assertEquals(CtKMS2Exception.KEYTYPE_INCORRECT, errorOf(dukpt::dataEncrypt));
        CtKMS2FixedKey partial = new CtKMS2FixedKey(1, 1);
        partial.setInputData(DATA, 0, 12);
        // Twelve bytes is not a whole number of 8-byte blocks, so encryption refuses it, while the
        // MAC above accepted the same length by padding.
        assertEquals(CtKMS2Exception.INVALID_PARA, errorOf(partial::dataEncrypt));
    }

    @Test
    public void masterKeySessionKey() throws Exception {
        inject(2, 0, "K0", 'T', 'N', KBPK);
        byte[] sessionKey = hex("00112233445566778899AABBCCDDEEFF");
        for (int level : new int[] {CtKMS2Object.dispatch_full, CtKMS2Object.dispatch_20180815, CtKMS2Object.dispatch_20180428}) {
            CtKMS2Object.dispatchVersion = level;
            CtKMS2MKSK mksk = new CtKMS2MKSK(2, 0);
            // The session key is handed over encrypted under the master key, yet the ciphertext
            // equals ECB under the clear session key, so the object decrypts the session key under
            // the key at set 2 index 0 before using it.
            mksk.setSK(ecb(KBPK, "DESede", Cipher.ENCRYPT_MODE, sessionKey));
            mksk.setInputData(DATA);
            byte[] cipherText = mksk.dataEncrypt();
            assertArrayEquals("level " + level, ecb(sessionKey, "DESede", Cipher.ENCRYPT_MODE, DATA), cipherText);
            mksk.setInputData(cipherText);
            assertArrayEquals("level " + level, DATA, mksk.dataDecrypt());
        }
        CtKMS2MKSK notMaster = new CtKMS2MKSK(1, 1);
        notMaster.setSK(sessionKey);
        notMaster.setInputData(DATA);
        // Set 1 index 1 is not a master key, so it cannot unwrap a session key.
        assertEquals(CtKMS2Exception.KEY_NOT_ALLOWED, errorOf(notMaster::dataEncrypt));
    }
}
