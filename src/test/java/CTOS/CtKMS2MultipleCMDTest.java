/*
 * Checks CtKMS2MultipleCMD: objects queue one command each through their putMultipleCMDintoBuff
 * methods, the batch collects them under ids the caller picks, start sends them together, and
 * pullClass hands each object its answer under the same id. When one command fails, the exception
 * names the failing block, answers of earlier blocks can still be pulled, and blocks after it have
 * none.
 */
package CTOS;

import static CTOS.Support.KEY;
import static CTOS.Support.inject;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CtKMS2MultipleCMDTest {

    @Before
    public void setUp() throws Exception {
        Support.start("1.0-20190815");
        inject(1, 1, "M0", 'T', 'C', KEY);
    }

    @Test
    public void batchRunsTheCommandsAsOne() throws Exception {
        CtKMS2System system = new CtKMS2System();
        system.putMultipleCMDintoBuff_getKMS2LibVersion();
        CtKMS2Key key = new CtKMS2Key(1, 1);
        key.putMultipleCMDintoBuff_getInfo();
        CtKMS2System check = new CtKMS2System();
        check.putMultipleCMDintoBuff_checkKey(1, 1);

        CtKMS2MultipleCMD batch = new CtKMS2MultipleCMD();
        batch.putClass(system, 10);
        batch.putClass(key, 20);
        batch.putClass(check, 30);
        batch.start();
        batch.pullClass(system, 10);
        batch.pullClass(key, 20);
        batch.pullClass(check, 30);

        // The version answer is a 2-byte little-endian length, then the text: 0C00 is 12, the
        // length of "1.0-20190815".
        assertArrayEquals(Support.hex("0C00" + Support.hex("1.0-20190815".getBytes())), system.getMultipleCMDReturnBuff());
        assertEquals(CtKMS2Key.ATTR_MAC, key.getKeyAttribute());
        assertEquals(16, key.getKeyLength());

        // clear empties the batch so the same object can be queued again under its id.
        batch.clear();
        batch.putClass(check, 30);
        batch.start();
        batch.pullClass(check, 30);
    }

    @Test
    public void failingBatchNamesItsBlockAndKeepsTheAnswersBefore() throws Exception {
        CtKMS2System init = new CtKMS2System();
        init.putMultipleCMDintoBuff_checkAllKey();
        CtKMS2Key key = new CtKMS2Key(1, 1);
        key.putMultipleCMDintoBuff_getInfo();
        CtKMS2System delete = new CtKMS2System();
        // No key exists at set 4 index 4, so this third block fails.
        delete.putMultipleCMDintoBuff_deleteKey(4, 4);
        CtKMS2System swap = new CtKMS2System();
        swap.putMultipleCMDintoBuff_swapKey(1, 1, 1, 2);

        CtKMS2MultipleCMD batch = new CtKMS2MultipleCMD();
        batch.putClass(init, 1);
        batch.putClass(key, 2);
        batch.putClass(delete, 3);
        batch.putClass(swap, 4);
        try {
            batch.start();
            throw new AssertionError("batch passed");
        } catch (CtKMS2Exception e) {
            assertEquals(CtKMS2Exception.MULTIPLECMD_CMD_FAIL, e.getError());
            assertEquals(3, e.getErrorBlockId());
            e.showStatus();
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CtKMS2Exception");
            assertEquals("KMS2 MULTIPLE command fail", logs.get(logs.size() - 1).msg);
            // The service log names the failing function and its KEY_NOT_EXIST code.
            assertTrue(e.log(), e.log().contains("function 0x000C, failed: " + CtKMS2Exception.KEY_NOT_EXIST));
        }
        batch.pullClass(key, 2);
        assertEquals(CtKMS2Key.TYPE_3DES, key.getKeyType());
        try {
            // Block 4 came after the failure and never ran, so pulling it fails with
            // MULTIPLECMD_ID_ERROR.
            batch.pullClass(swap, 4);
            throw new AssertionError("unanswered block pulled");
        } catch (CtKMS2Exception e) {
            assertEquals(CtKMS2Exception.MULTIPLECMD_ID_ERROR, e.getError());
        }
    }
}
