package CTOS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CtKMS2SystemTest {

    @Test
    public void versionWithoutServiceFailsWithGetIKMS2APIFail() {
        try {
            new CtKMS2System().getKMS2LibVersion();
            fail();
        } catch (CtKMS2Exception e) {
            assertEquals(CtKMS2Exception.GETIKMS2API_FAIL, e.getError());
        }
    }
}
