package CTOS;

import static CTOS.Support.KEY;
import static CTOS.Support.hex;
import static CTOS.Support.inject;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CtKMS2DukptTest {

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
            assertEquals((ksn[9] & 0xFF) + 1, dukpt.getKSN()[9] & 0xFF);
            assertArrayEquals(Arrays.copyOf(ksn, 9), Arrays.copyOf(dukpt.getKSN(), 9));
            assertFalse(Arrays.equals(first, second));

            dukpt.isUseCurrentKey(true);
            ksn = dukpt.getKSN();
            assertArrayEquals(second, dukpt.dataEncrypt());
            dukpt.setInputData(second);
            assertArrayEquals(DATA, dukpt.dataDecrypt());
            assertArrayEquals(ksn, dukpt.getKSN());
            assertEquals(8, dukpt.generateMAC().length);
        }
    }

    @Test
    public void keyExpiresAtTheCountersEnd() throws Exception {
        for (int level : new int[] {CtKMS2Object.dispatch_20180815, CtKMS2Object.dispatch_20180428}) {
            CtKMS2Object.dispatchVersion = level;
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
        assertArrayEquals(hex("0123456789ABCDEF00000001"), dukpt.getKSN());
        assertEquals(16, cipherText.length);

        dukpt.isUseCurrentKey(true);
        dukpt.setDerivedKeyType(CtKMS2AESDukpt.DerivedKeyType_AES128);
        assertFalse(Arrays.equals(cipherText, dukpt.dataEncrypt()));
        dukpt.setDerivedKeyType(CtKMS2AESDukpt.DerivedKeyType_AES256);
        dukpt.setInputData(cipherText);
        assertArrayEquals(DATA, dukpt.dataDecrypt());
        assertEquals(CtKMS2Key.TYPE_AES_DUKPT, dukpt.getKeyType());
    }
}
