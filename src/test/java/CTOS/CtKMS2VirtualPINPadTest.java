package CTOS;

import static CTOS.Support.KEY;
import static CTOS.Support.ecb;
import static CTOS.Support.hex;
import static CTOS.Support.inject;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.ToneGenerator;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;

import kms2.KMS2Service;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class CtKMS2VirtualPINPadTest {

    static final byte[] PAN = "4012345678909".getBytes();

    static class Recorder extends CtKMS2Callback {
        final List<String> heard = Collections.synchronizedList(new ArrayList<>());
        volatile int cancel;

        @Override
        public int testCancel() {
            return cancel;
        }

        @Override
        public void onGetDigit(byte count) {
            heard.add(String.valueOf(count));
        }

        @Override
        public void onGetFunctionKey(byte key) {
            heard.add(String.valueOf((char) key));
        }
    }

    private KMS2Service service;
    private Activity activity;
    private RelativeLayout layout;
    private final Recorder recorder = new Recorder();

    private void open(String version) throws Exception {
        service = Support.start(version);
        inject(1, 1, "P0", 'T', 'E', KEY);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new RelativeLayout(activity);
        layout.setId(0x7F0A0001);
        activity.setContentView(layout);
        shadowOf(getMainLooper()).idle();
    }

    @Before
    public void setUp() throws Exception {
        open("1.0-20190815");
    }

    private <T extends CtKMS2SymmetryKey> T pinKey(T key, int timeout) {
        key.setPAN(PAN);
        key.setPinInfo(CtKMS2SymmetryKey.PIN_BLOCKTYPE_ANSI_X9_8_ISO_0, (byte) 12, (byte) 4, (byte) 0);
        key.setPinControl((byte) 0, timeout, timeout);
        key.setCallback(recorder);
        return key;
    }

    /** Runs the entry on a worker thread with a Looper, keeps the main looper going and presses the keys. */
    private Object enter(Callable<byte[]> entry, String... labels) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            Looper.prepare();
            try {
                result.set(entry.call());
            } catch (Exception e) {
                result.set(e);
            }
        });
        worker.start();
        service.playCardholder(worker, layout, labels);
        return result.get();
    }

    private static int error(Object result) {
        return ((CtKMS2Exception) result).getError();
    }

    @Test
    public void pin1234OnAFixedKeyGivesAnIsoFormat0Block() throws Exception {
        CtKMS2FixedKey key = pinKey(new CtKMS2FixedKey(1, 1), 5);
        byte[] out = (byte[]) enter(() -> key.startVirtualPin(layout), "1", "2", "3", "4", "Enter");
        assertEquals(9, out.length);
        assertEquals(4, out[8]);
        byte[] block = ecb(KEY, "DESede", Cipher.DECRYPT_MODE, Arrays.copyOf(out, 8));
        assertEquals("041234FFFFFFFFFF", Support.hex(xor(block, hex("0000401234567890"))));
        assertEquals(Arrays.asList("1", "2", "3", "4", "A"), recorder.heard);
        assertEquals(4, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(0, layout.getChildCount());
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] out = a.clone();
        for (int i = 0; i < out.length; i++) out[i] ^= b[i];
        return out;
    }

    /** Counts the releases that the stock shadow leaves to the native code. */
    @Implements(ToneGenerator.class)
    public static class ShadowReleasedToneGenerator extends ShadowToneGenerator {
        static int released;

        @Implementation
        protected void release() {
            released++;
        }
    }

    @Test
    @Config(shadows = ShadowReleasedToneGenerator.class)
    public void keyToneIsReleasedOnlyOnceItsHalfSecondIsOver() throws Exception {
        ShadowReleasedToneGenerator.released = 0;
        recorder.getCallback().onGetDigit((byte) 1);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(0, ShadowReleasedToneGenerator.released);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, ShadowReleasedToneGenerator.released);
    }

    @Test
    public void clearStartsAgainAndTheToneIsOff() throws Exception {
        new CtKMS2System().setPINSound(false);
        CtKMS2FixedKey key = pinKey(new CtKMS2FixedKey(1, 1), 5);
        byte[] out = (byte[]) enter(() -> key.startVirtualPin(activity, 0x7F0A0001),
                "1", "2", "Clear", "5", "6", "Enter", "7", "8", "Enter");
        byte[] block = ecb(KEY, "DESede", Cipher.DECRYPT_MODE, Arrays.copyOf(out, 8));
        assertEquals("045678FFFFFFFFFF", Support.hex(xor(block, hex("0000401234567890"))));
        assertEquals(Arrays.asList("1", "2", "R", "1", "2", "A", "3", "4", "A"), recorder.heard);
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void cancelByKeyByTestCancelAndTimeout() throws Exception {
        CtKMS2FixedKey key = pinKey(new CtKMS2FixedKey(1, 1), 5);
        assertEquals(CtKMS2Exception.GET_PIN_ABORT, error(enter(() -> key.startVirtualPin(layout), "1", "Cancel")));
        assertEquals(Arrays.asList("1", "C"), recorder.heard);
        recorder.cancel = 1;
        assertEquals(CtKMS2Exception.GET_PIN_ABORT, error(enter(() -> key.startVirtualPin(layout))));
        recorder.cancel = 0;
        pinKey(key, 1);
        assertEquals(CtKMS2Exception.GET_PIN_TIMEOUT, error(enter(() -> key.startVirtualPin(layout))));
    }

    @Test
    public void dukptAndAesDukptEntries() throws Exception {
        inject(4, 0, "B1", 'T', 'N', "KS18FFFF9876543210E00000", KEY);
        inject(5, 0, "B1", 'A', 'N', "IK140123456789ABCDEF", KEY);
        CtKMS2Dukpt dukpt = pinKey(new CtKMS2Dukpt(4, 0), 5);
        byte[] out = (byte[]) enter(() -> dukpt.startVirtualPin(layout), "9", "8", "7", "6", "5", "Enter");
        assertEquals(9, out.length);
        assertArrayEquals(hex("FFFF9876543210E00001"), dukpt.getKSN());

        CtKMS2AESDukpt aes = pinKey(new CtKMS2AESDukpt(5, 0), 5);
        aes.setPinInfo(CtKMS2SymmetryKey.PIN_BLOCKTYPE_ANSI_X9_8_ISO_4, (byte) 12, (byte) 4, (byte) 0);
        aes.setDerivedKey(CtKMS2AESDukpt.DerivedKeyType_AES128, CtKMS2AESDukpt.DerivedKeyUsage_PINEncryption);
        out = (byte[]) enter(() -> aes.startVirtualPin(layout), "1", "2", "3", "4", "Enter");
        assertEquals(16, out.length);
        assertEquals(4, aes.pinDigitLength);
        assertArrayEquals(hex("0123456789ABCDEF00000001"), aes.getKSN());
    }

    @Test
    public void pad400TRandMovingPad() throws Exception {
        open("2.1-01-Lynx");
        CtKMS2FixedKey key = pinKey(new CtKMS2FixedKey(1, 1), 5);
        byte[] out = (byte[]) enter(() -> key.startVirtualPin(layout), "4", "3", "2", "1", "Enter");
        assertEquals(8, out.length);
        assertEquals(4, key.pinDigitLength);

        open("1.0-20190815");
        new CtKMS2System().setPINPADMoving(true);
        CtKMS2FixedKey moving = pinKey(new CtKMS2FixedKey(1, 1), 5);
        out = (byte[]) enter(() -> moving.startVirtualPin(layout), "4", "3", "2", "1", "Enter");
        assertEquals(4, out[8]);
    }

    @Test
    @Config(qualifiers = "w480dp-h744dp")
    public void movingPadWithoutScramblingShowsTheDigitsInOrder() throws Exception {
        new CtKMS2System().setPINPADMoving(true);
        new CtKMS2System().setPINScrambling(false);
        List<TableLayout> pads = new ArrayList<>();
        layout.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (child instanceof TableLayout) pads.add((TableLayout) child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        CtKMS2FixedKey key = pinKey(new CtKMS2FixedKey(1, 1), 5);
        byte[] out = (byte[]) enter(() -> key.startVirtualPin(layout), "2", "5", "8", "0", "Enter");
        byte[] block = ecb(KEY, "DESede", Cipher.DECRYPT_MODE, Arrays.copyOf(out, 8));
        assertEquals("042580FFFFFFFFFF", Support.hex(xor(block, hex("0000401234567890"))));
        StringBuilder labels = new StringBuilder();
        for (int row = 0; row < pads.get(0).getChildCount(); row++) {
            TableRow keys = (TableRow) pads.get(0).getChildAt(row);
            for (int i = 0; i < keys.getChildCount(); i++) labels.append(((TextView) keys.getChildAt(i)).getText()).append(' ');
        }
        assertEquals("1 2 3 4 5 6 7 8 9 Clear 0 Enter ", labels.toString());
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp")
    public void saturnNeedsRoomAndAMovingOrScrambledPad() throws Exception {
        CtKMS2FixedKey key = pinKey(new CtKMS2FixedKey(1, 1), 5);
        assertEquals(CtKMS2Exception.PINPAD_WIDTH_HEIGHT_NULL, error(enter(() -> key.startVirtualPin(layout))));
    }

    @Test
    public void padLaidOutBeforeTheConstructorWaitsIsStillPlaced() throws Exception {
        Field token = CtKMS2VirtualPINPad.class.getDeclaredField("syncToken");
        token.setAccessible(true);
        AtomicReference<CtKMS2VirtualPINPad> pad = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            Looper.prepare();
            pad.set(new CtKMS2VirtualPINPad(layout));
        });
        synchronized (token.get(null)) {
            worker.start();
            // The UI lays the pad out while the constructor is held at the lock it waits on.
            LockInfo lock;
            do {
                lock = ManagementFactory.getThreadMXBean().getThreadInfo(worker.getId()).getLockInfo();
            } while (lock == null || lock.getIdentityHashCode() != System.identityHashCode(token.get(null)));
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        worker.join(2000);
        boolean waitsOn = worker.isAlive();
        worker.interrupt();
        assertFalse(waitsOn);
        assertEquals(140, pad.get().VKBD_0.width);
    }

    @Test
    public void turnedDisplayTurnsTheKeyRectangles() throws Exception {
        CtKMS2VirtualPINPad pad = new CtKMS2VirtualPINPad();
        pad.VKBD_0.x = 100;
        pad.VKBD_0.y = 200;
        pad.VKBD_0.width = 94;
        pad.VKBD_0.height = 70;
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        DisplayMetrics real = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(real);
        int width = real.widthPixels;
        assertArrayEquals(new int[] {200, width - 194, 270, width - 100}, pad.getPINPadLocation()[0]);
    }

    @Test
    public void appMadePadAndAKeyWithoutThePinAttribute() throws Exception {
        CtKMS2VirtualPINPad pad = new CtKMS2VirtualPINPad();
        CtKMS2VirtualPINPad.VKBD[] keys = {pad.VKBD_0, pad.VKBD_1, pad.VKBD_2, pad.VKBD_3, pad.VKBD_4};
        byte[] codes = {'7', '0', '0', '7', 'A'};
        for (int i = 0; i < keys.length; i++) {
            keys[i].value = codes[i];
            keys[i].x = 100 * i;
            keys[i].y = 300;
            keys[i].width = 90;
            keys[i].height = 90;
        }
        for (int x : new int[] {50, 150, 150, 50, 450}) service.touch(x, 340);
        CtKMS2FixedKey key = pinKey(new CtKMS2FixedKey(1, 1), 5);
        CtKMS2Object.dispatchVersion = CtKMS2Object.dispatch_full;
        byte[] block = ecb(KEY, "DESede", Cipher.DECRYPT_MODE, key.startVirtualPin(pad));
        assertEquals("047007FFFFFFFFFF", Support.hex(xor(block, hex("0000401234567890"))));

        inject(1, 2, "D0", 'T', 'B', KEY);
        CtKMS2FixedKey dataKey = pinKey(new CtKMS2FixedKey(1, 2), 5);
        assertEquals(CtKMS2Exception.KEY_NOT_ALLOWED, error(enter(() -> dataKey.startVirtualPin(pad))));
    }
}
