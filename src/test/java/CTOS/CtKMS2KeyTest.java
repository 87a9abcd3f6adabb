/*
 * Checks writing keys and reading their info: type, version, attribute, length and check value of
 * injected keys, TR-31 and CKBB blocks written in clear or under a KBPK built here with
 * Support.tr31, the rule that the wrapping key needs the KBPK attribute, the older binder path,
 * and that a key belongs to the uid it was written under.
 */
package CTOS;

import static CTOS.Support.KBPK;
import static CTOS.Support.KEY;
import static CTOS.Support.ecb;
import static CTOS.Support.inject;
import static CTOS.Support.tr31;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CtKMS2KeyTest {

    @Before
    public void setUp() throws Exception {
        Support.start("1.0-20190815");
    }

    private static byte[] cv(byte[] key, String algorithm) throws Exception {
        // The check value encrypts a zero block, 16 bytes for AES and 8 otherwise, and keeps the
        // first 3 bytes; getCV(2) returns the first 2 of those same bytes.
        return Arrays.copyOf(ecb(key, algorithm, Cipher.ENCRYPT_MODE, new byte[algorithm.equals("AES") ? 16 : 8]), 3);
    }

    @Test
    public void keyInfoOfAnInjectedKey() throws Exception {
        inject(1, 1, "D0", 'T', 'E', KEY);
        CtKMS2Key key = new CtKMS2Key(1, 1);
        assertEquals(CtKMS2Key.TYPE_3DES, key.getKeyType());
        assertEquals(0x12, key.getKeyVersion());
        assertEquals(CtKMS2Key.ATTR_ENCRYPT, key.getKeyAttribute());
        assertEquals(16, key.getKeyLength());
        assertArrayEquals(cv(KEY, "DESede"), key.getCV(3));
        assertArrayEquals(Arrays.copyOf(cv(KEY, "DESede"), 2), key.getCV(2));
    }

    @Test
    public void tr31UnderAKbpk() throws Exception {
        inject(9, 0, "K0", 'T', 'N', KBPK);
        CtKMS2TR31 tr31 = new CtKMS2TR31(2, 5);
        // The block is wrapped under the key at set 9 index 0, which setKeyLocation names before
        // writeKey.
        tr31.setKeyLocation(9, 0);
        tr31.setTR31KeyBlock(tr31("P0", 'A', 'E', "", 0, KEY, KBPK));
        tr31.writeKey();
        CtKMS2Key key = new CtKMS2Key(2, 5);
        assertEquals(CtKMS2Key.TYPE_AES, key.getKeyType());
        assertEquals(CtKMS2Key.ATTR_PIN, key.getKeyAttribute());
        assertArrayEquals(cv(KEY, "AES"), key.getCV(3));
    }

    @Test
    public void kbpkWithoutTheKbpkAttributeIsNotAllowed() throws Exception {
        inject(9, 0, "D0", 'T', 'B', KBPK);
        CtKMS2TR31 tr31 = new CtKMS2TR31(2, 5);
        tr31.setKeyLocation(9, 0);
        tr31.setTR31KeyBlock(tr31("P0", 'T', 'E', "", 0, KEY, KBPK));
        // The key at set 9 index 0 has usage D0 rather than a KBPK usage, so writing a block
        // wrapped under it is refused.
        assertEquals(CtKMS2Exception.KEY_NOT_ALLOWED, Support.errorOf(tr31::writeKey));
    }

    @Test
    public void ckbbBlock() throws Exception {
        CtKMS2CKBB ckbb = new CtKMS2CKBB(3, 3);
        // A null wrapping key gives a block in clear, written with the offset and length form of
        // setCKBBKeyBlock.
        byte[] block = tr31("M1", 'T', 'C', "", 0, KEY, null);
        ckbb.setCKBBKeyBlock(block, 0, block.length);
        ckbb.writeKey();
        assertEquals(CtKMS2Key.ATTR_MAC, new CtKMS2Key(3, 3).getKeyAttribute());
    }

    @Test
    public void olderBinderPathWritesAndReadsKeys() throws Exception {
        CtKMS2Object.dispatchVersion = CtKMS2Object.dispatch_20180428;
        inject(9, 0, "K1", 'T', 'N', KBPK);
        CtKMS2CKBB ckbb = new CtKMS2CKBB(1, 7);
        ckbb.setKeyLocation(9, 0);
        ckbb.setCKBBKeyBlock(tr31("D0", 'T', 'D', "", 0, KEY, KBPK));
        ckbb.writeKey();
        CtKMS2Key key = new CtKMS2Key(1, 7);
        assertEquals(CtKMS2Key.ATTR_DECRYPT, key.getKeyAttribute());
        assertArrayEquals(cv(KEY, "DESede"), key.getCV(3));
        // A key injected with usage K1 reports both the KBPK and the master key attribute.
        assertEquals(CtKMS2Key.ATTR_KBPK | CtKMS2Key.ATTR_MASTERKEY, new CtKMS2Key(9, 0).getKeyAttribute());
    }

    @Test
    public void anotherUidIsNotTheOwner() throws Exception {
        CtKMS2TR31 tr31 = new CtKMS2TR31(1, 1, 100);
        tr31.setTR31KeyBlock(tr31("D0", 'T', 'B', "", 0, KEY, null));
        tr31.writeKey();
        assertEquals(CtKMS2Key.TYPE_3DES, new CtKMS2Key(1, 1, 100).getKeyType());
        // The key written under uid 100 is readable under uid 100 only; uid 200 gets NOT_OWNER.
        assertEquals(CtKMS2Exception.NOT_OWNER, Support.errorOf(() -> new CtKMS2Key(1, 1, 200).getKeyInfo()));
    }
}
