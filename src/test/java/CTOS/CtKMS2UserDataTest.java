package CTOS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CtKMS2UserDataTest {

    @Test
    public void commonAreaIsSharedAndAppAreaIsPerUid() throws Exception {
        Support.start("1.0-20190815");
        CtKMS2UserData app1 = new CtKMS2UserData(1);
        CtKMS2UserData app2 = new CtKMS2UserData(2);
        app1.write(true, 10, new byte[] {1, 2, 3});
        app1.write(false, 0, new byte[] {4, 5});
        app2.write(false, 0, new byte[] {6, 7});
        assertArrayEquals(new byte[] {0, 1, 2, 3}, app2.read(true, 9, 4));
        assertArrayEquals(new byte[] {4, 5}, app1.read(false, 0, 2));
        assertArrayEquals(new byte[] {6, 7}, app2.read(false, 0, 2));
    }

    @Test
    public void rangeOutsideTheAreaIsInvalid() throws Exception {
        Support.start("1.0-20190815");
        CtKMS2UserData userData = new CtKMS2UserData();
        assertEquals(CtKMS2Exception.INVALID_PARA, Support.errorOf(() -> userData.write(true, 1023, new byte[2])));
        assertEquals(CtKMS2Exception.INVALID_PARA, Support.errorOf(() -> userData.read(false, -1, 1)));
        assertEquals(CtKMS2Exception.INVALID_PARA, Support.errorOf(() -> userData.read(false, 0, -1)));
        assertEquals(1, new CtKMS2UserData().read(true, 1023, 1).length);
    }
}
