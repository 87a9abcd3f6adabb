/*
 * Checks CtKMS2System: the fallback codes when the binder service is missing, how the version
 * string sets deviceName and dispatchVersion, and init, checkKey, checkAllKey, deleteKey,
 * deleteAllKey and swapKey on injected keys. It also checks the PIN pad settings and which of
 * these calls still work below dispatch level 2.
 */
package CTOS;

import static CTOS.Support.errorOf;
import static CTOS.Support.inject;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class CtKMS2SystemTest {

    /**
     * Returns the error code getKeyInfo throws for that slot.
     */
    static int keyInfoError(int set, int index) throws Exception {
        return errorOf(() -> new CtKMS2Key(set, index).getKeyInfo());
    }

    @Test
    public void callsWithoutServiceFailWithTheFallbackCodes() throws Exception {
        ShadowServiceManager.setServiceAvailability("android.binder.kms2", false);
        assertEquals(CtKMS2Exception.GETIKMS2API_FAIL, errorOf(() -> new CtKMS2System().getKMS2LibVersion()));
        // Built with an argument of 7, the same call fails with NOT_SUPPORTED instead.
        assertEquals(CtKMS2Exception.NOT_SUPPORTED, errorOf(() -> new CtKMS2System(7).getKMS2LibVersion()));
        CtKMS2Object.dispatchVersion = CtKMS2Object.dispatch_20180428;
        assertEquals(CtKMS2Exception.GETIKMS2API_FAIL, keyInfoError(1, 1));
    }

    @Test
    public void versionIsReadAndGivesDeviceAndDispatchLevel() throws Exception {
        // Each row is a version, the device name it must give and the dispatch level it must give:
        // 20190815 is the lowest date shown at level 2 and 20190814 drops to 1, while 20180718 is
        // still 1 and 20180717 is 0.
        String[][] cases = {
                {"2.1-01-Lynx", "400TR", "10"},
                {"1.0-20191231", "Saturn", "2"},
                {"1.0-20190815", "Saturn", "2"},
                {"1.0-20190814", "Saturn", "1"},
                {"1.0-20180718", "Saturn", "1"},
                {"1.0-20180717", "Saturn", "0"},
        };
        for (String[] c : cases) {
            Support.start(c[0]);
            assertEquals(c[0], new CtKMS2System().getKMS2LibVersion());
            assertEquals(c[0], c[1], CtKMS2Object.deviceName);
            assertEquals(c[0], Integer.parseInt(c[2]), CtKMS2Object.dispatchVersion);
        }
    }

    @Test
    public void initWipesTheKeys() throws Exception {
        Support.start("1.0-20190815");
        inject(1, 1, "D0", 'T', 'B', Support.KEY);
        new CtKMS2System().init();
        assertEquals(CtKMS2Exception.KEY_NOT_EXIST, keyInfoError(1, 1));
    }

    @Test
    public void checkAllKeyGivesAnEntryPerKey() throws Exception {
        Support.start("1.0-20190815");
        inject(1, 2, "D0", 'T', 'B', Support.KEY);
        inject(3, 4, "M0", 'T', 'C', Support.KEY);
        CtKMS2System system = new CtKMS2System();
        system.checkAllKey();
        // Each entry is a set and an index as little-endian 16-bit values, then one byte: 01000200
        // is set 1 index 2, and 03000400 is set 3 index 4.
        assertArrayEquals(Support.hex("01000200" + "00" + "03000400" + "00"), system.getAllKeyResult());
    }

    @Test
    public void checkKeyFindsOnlyAnExistingKey() throws Exception {
        Support.start("1.0-20190815");
        inject(1, 1, "D0", 'T', 'B', Support.KEY);
        new CtKMS2System().checkKey(1, 1);
        assertEquals(CtKMS2Exception.KEY_NOT_EXIST, errorOf(() -> new CtKMS2System().checkKey(1, 2)));
    }

    @Test
    public void deleteKeyAndDeleteAllKey() throws Exception {
        Support.start("1.0-20190815");
        inject(1, 1, "D0", 'T', 'B', Support.KEY);
        inject(1, 2, "D0", 'T', 'B', Support.KEY);
        inject(1, 3, "D0", 'T', 'B', Support.KEY);
        CtKMS2System system = new CtKMS2System();
        system.deleteKey(1, 1);
        assertEquals(CtKMS2Exception.KEY_NOT_EXIST, keyInfoError(1, 1));
        new CtKMS2Key(1, 2).getKeyInfo();
        system.deleteAllKey();
        assertEquals(CtKMS2Exception.KEY_NOT_EXIST, keyInfoError(1, 2));
        assertEquals(CtKMS2Exception.KEY_NOT_EXIST, keyInfoError(1, 3));
        // Deleting a key that no longer exists fails rather than passing silently.
        assertEquals(CtKMS2Exception.KEY_NOT_EXIST, errorOf(() -> system.deleteKey(1, 1)));
    }

    @Test
    public void swapKeyExchangesTwoKeys() throws Exception {
        Support.start("1.0-20190815");
        inject(1, 1, "D0", 'T', 'B', Support.KEY);
        inject(2, 2, "M0", 'A', 'C', Support.KBPK);
        new CtKMS2System().swapKey(1, 1, 2, 2);
        assertEquals(CtKMS2Key.TYPE_AES, new CtKMS2Key(1, 1).getKeyType());
        // After the swap, slot 1,1 holds the AES key and slot 2,2 holds the D0 key, whose 'B' mode
        // reads back as encrypt plus decrypt.
        assertEquals(CtKMS2Key.ATTR_ENCRYPT | CtKMS2Key.ATTR_DECRYPT, new CtKMS2Key(2, 2).getKeyAttribute());
        // Swapping with an empty slot fails with KEY_NOT_EXIST.
        assertEquals(CtKMS2Exception.KEY_NOT_EXIST, errorOf(() -> new CtKMS2System().swapKey(1, 1, 5, 5)));
    }

    @Test
    public void pinEntrySettingsAreKeptInTheConfig() throws Exception {
        // The getters are static and return strings; the defaults are sound on, pad moving off,
        // scrambling on.
        assertEquals("true", CtKMS2System.getPINSound());
        assertEquals("false", CtKMS2System.getPINPADMoving());
        assertEquals("true", CtKMS2System.getPINScrambling());
        CtKMS2System system = new CtKMS2System();
        system.setPINSound(false);
        system.setPINPADMoving(true);
        system.setPINScrambling(false);
        assertEquals("false", CtKMS2System.getPINSound());
        assertEquals("true", CtKMS2System.getPINPADMoving());
        assertEquals("false", CtKMS2System.getPINScrambling());
    }

    @Test
    public void olderBinderMethodsBelowLevelTwo() throws Exception {
        // Below level 2, checkKey, swapKey and init still work, while checkAllKey runs but
        // getAllKeyResult reports NOT_SUPPORTED.
        Support.start("1.0-20180101");
        inject(1, 1, "D0", 'T', 'B', Support.KEY);
        inject(1, 2, "D0", 'A', 'B', Support.KEY);
        CtKMS2System system = new CtKMS2System();
        system.checkKey(1, 1);
        system.swapKey(1, 1, 1, 2);
        assertEquals(CtKMS2Key.TYPE_3DES, new CtKMS2Key(1, 2).getKeyType());
        system.checkAllKey();
        assertEquals(CtKMS2Exception.NOT_SUPPORTED, errorOf(system::getAllKeyResult));
        system.init();
        // init has wiped the keys, so deleting the one at 1,2 fails.
        assertEquals(CtKMS2Exception.KEY_NOT_EXIST, errorOf(() -> system.deleteKey(1, 2)));
    }
}
