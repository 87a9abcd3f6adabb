package payment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.widget.RelativeLayout;

import CTOS.CtKMS2Callback;
import CTOS.CtKMS2Exception;
import CTOS.CtKMS2FixedKey;
import CTOS.CtKMS2System;
import CTOS.CtKMS2TR31;
import CTOS.CtKMS2UserData;

/**
 * An example payment app: on a worker thread it writes its keys from TR-31 blocks, encrypts a
 * block of data, takes a PIN on the virtual pad and keeps a note in its user data area, printing
 * each result.
 */
public class PaymentActivity extends Activity {

    // The KBPK in clear, then a PIN key and a data key under it, as a key injection host sends them.
    private static final String KBPK_BLOCK =
            "B0080K0TB00N000000800123456789ABCDEFFEDCBA9876543210A1B2C3D4E5F60000000000000000";
    private static final String PIN_KEY_BLOCK =
            "B0080P0TE00N00004EA7AA1007D36B1B6144BBE80D4880FA291D01BEF6AD4CE00000000000000000";
    private static final String DATA_KEY_BLOCK =
            "B0080D0TB00N0000B53B5C3685B238CF9690B6D94E10369C8E3A575FD90A4B260000000000000000";
    private static final int KEY_SET = 0xC000;
    private static final int KBPK_INDEX = 0, PIN_KEY_INDEX = 1, DATA_KEY_INDEX = 2;
    private static final String PAN = "4012345678909";
    private static final String TRACK_DATA = "4012345678909D2512";

    Thread worker;

    /** Prints what the cardholder does on the pad. */
    private static class PrintingCallback extends CtKMS2Callback {
        @Override
        public void onGetDigit(byte digits) {
            System.out.println("PIN pad: " + digits + " digit(s) entered");
        }

        @Override
        public void onGetFunctionKey(byte key) {
            System.out.println("PIN pad: function key " + (char) key);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout layout = new RelativeLayout(this);
        setContentView(layout);
        worker = new Thread(() -> {
            Looper.prepare();
            pay(layout);
            runOnUiThread(this::finish);
        });
        // Started once the layout is on screen with its size, which the PIN pad needs.
        layout.post(worker::start);
    }

    private static String hex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) text.append(String.format("%02X", b));
        return text.toString();
    }

    private static void writeKey(int index, String block, boolean underKbpk) throws CtKMS2Exception {
        CtKMS2TR31 tr31 = new CtKMS2TR31(KEY_SET, index);
        if (underKbpk) tr31.setKeyLocation(KEY_SET, KBPK_INDEX);
        tr31.setTR31KeyBlock(block.getBytes());
        tr31.writeKey();
    }

    private void pay(RelativeLayout layout) {
        try {
            System.out.println("KMS2 version: " + new CtKMS2System().getKMS2LibVersion());
            writeKey(KBPK_INDEX, KBPK_BLOCK, false);
            writeKey(PIN_KEY_INDEX, PIN_KEY_BLOCK, true);
            writeKey(DATA_KEY_INDEX, DATA_KEY_BLOCK, true);

            CtKMS2FixedKey dataKey = new CtKMS2FixedKey(KEY_SET, DATA_KEY_INDEX);
            System.out.println("Data key: type " + dataKey.getKeyType() + ", version " + dataKey.getKeyVersion()
                    + ", attribute 0x" + Integer.toHexString(dataKey.getKeyAttribute())
                    + ", length " + dataKey.getKeyLength() + ", CV " + hex(dataKey.getCV(3)));
            dataKey.setInputData(TRACK_DATA.getBytes(), 0, 16);
            System.out.println("Ciphertext: " + hex(dataKey.dataEncrypt()));

            CtKMS2FixedKey pinKey = new CtKMS2FixedKey(KEY_SET, PIN_KEY_INDEX);
            pinKey.setPAN(PAN.getBytes());
            pinKey.setPinInfo(CtKMS2FixedKey.PIN_BLOCKTYPE_ANSI_X9_8_ISO_0, (byte) 12, (byte) 4, (byte) 0);
            pinKey.setPinControl((byte) 0, 30, 30);
            pinKey.setCallback(new PrintingCallback());
            System.out.println("PIN block: " + hex(pinKey.startVirtualPin(layout)));

            CtKMS2UserData userData = new CtKMS2UserData();
            byte[] note = "last sale: 12.50".getBytes();
            userData.write(false, 0, note);
            System.out.println("User data read back: " + new String(userData.read(false, 0, note.length)));
        } catch (CtKMS2Exception e) {
            System.out.println("KMS2 error " + e.getError() + ", " + e.log());
        }
    }
}
