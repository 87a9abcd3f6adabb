package CTOS;

import android.binder.aidl.IKMS2Callback;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

public class CtKMS2Callback
{
    /**
     * Static, so each getCallback call on any instance replaces it, and only the last stub created
     * is held here.
     */
    private static IKMS2Callback.Stub callback;

    /* please override this API and add your codes. */
    /* return a non-zero value to force the input to end */
    public int testCancel()
    {
        // The default 0 never cancels; any non-zero return ends PIN input.
        return 0;
    }


    /* please override this API and add your codes. */
    /* this function will be called when the cardholder press a number key */
    public void onGetDigit(byte Digit)
    {

    }

    /* please override this API and add your codes. */
    /* this function will be called when the cardholder press a function key */
    public void onGetFunctionKey(byte FunctionKey)
    {

    }

    /* these functions are for internal communications  */
    private final int testCancel2()
    {
        return testCancel();
    }

    private void onGetDigit2(byte Digit)
    {
        onGetDigit(Digit);
    }

    private final void  onGetFunctionKey2(byte FunctionKey)
    {
        onGetFunctionKey(FunctionKey);
    }


    /* the app don't need to know this function is calling to inside binder */
    /*! \private */
    public IKMS2Callback.Stub getCallback()
    {
        // Each call builds a new stub whose binder methods forward to the overridable handlers
        // above.
        callback = new IKMS2Callback.Stub()
        {
            @Override
            public int testCancel()
            {
                return testCancel2();
            }

            @Override
            public void onGetDigit(byte Digit)
            {
                // The app handler runs before the tone, so a slow handler delays the beep.
                onGetDigit2(Digit);
                // The key tone plays only when the setting equals exactly "true": 500 ms on the
                // notification stream at maximum volume, after which the generator is released.
                // startTone returns at once, so the release is posted on the main looper for then.
                if(CtKMS2System.getPINSound().equals("true")) {
                    ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
                    toneG.startTone(ToneGenerator.TONE_DTMF_D, 500);
                    new Handler(Looper.getMainLooper()).postDelayed(toneG::release, 500);
                }
            }

            @Override
            public void onGetFunctionKey(byte FunctionKey)
            {
                onGetFunctionKey2(FunctionKey);
            }
        };

        return callback;
    }
}
