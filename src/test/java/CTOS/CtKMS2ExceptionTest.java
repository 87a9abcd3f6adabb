/*
 * Checks what CtKMS2Exception carries: the error code and block id of a failed key lookup, and its
 * log text, which comes from the KMS2 service when the service is registered and is a fixed
 * message when it is not.
 */
package CTOS;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class CtKMS2ExceptionTest {

    @Test
    public void errorCarriesCodeStatusAndTheServiceLog() throws Exception {
        Support.start("1.0-20190815");
        try {
            // Nothing is injected at set 7 index 7, so getKeyInfo must throw.
            new CtKMS2Key(7, 7).getKeyInfo();
            throw new AssertionError("no key, no exception");
        } catch (CtKMS2Exception e) {
            assertEquals(CtKMS2Exception.KEY_NOT_EXIST, e.getError());
            assertEquals(0, e.getErrorBlockId());
            e.showStatus();
            assertEquals("Error_Message: function 0x0004 failed: 10501", e.log());
        }
    }

    @Test
    public void logWithoutServiceSaysItIsNotSupported() {
        // With the binder service marked missing, log() cannot ask the service and falls back to
        // fixed text.
        ShadowServiceManager.setServiceAvailability("android.binder.kms2", false);
        assertEquals("Error_Message: does not support GetLog function", new CtKMS2Exception(CtKMS2Exception.FAIL).log());
    }
}
