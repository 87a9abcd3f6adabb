/*
 * Builds an on-screen PIN keypad of TextViews inside a caller-supplied RelativeLayout and reports
 * each key's value and screen rectangle. The constructor fills the key values, with the digits
 * optionally shuffled by SecureRandom, and styles the views for the device type. It then posts the
 * layout work to the UI thread and blocks until a global-layout listener has copied every view's
 * screen position and size into the sixteen VKBD slots through convertTV. getPINPadBody and
 * getPINPadLocation read those slots afterwards; the latter turns the rectangles according to the
 * display rotation. The views, layout objects, last offset and current host layout are static, so
 * each new pad replaces the state of the previous one.
 */
package CTOS;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Keypad object whose sixteen VKBD slots pair a key code with the rectangle its TextView occupies
 * on screen, filled in once the views have been laid out.
 */
public class CtKMS2VirtualPINPad extends CtKMS2Object
{
    private final static String TAG = "CtKMS2VirtualPINPad";

    /**
     * Key codes are single ASCII characters: the digits stand for themselves, and the letters mark
     * the function keys and an empty slot.
     */
    public final static byte VKBD_KEY1 = (byte) '1';
    public final static byte VKBD_KEY2 = (byte) '2';
    public final static byte VKBD_KEY3 = (byte) '3';
    public final static byte VKBD_KEY4 = (byte) '4';
    public final static byte VKBD_KEY5 = (byte) '5';
    public final static byte VKBD_KEY6 = (byte) '6';
    public final static byte VKBD_KEY7 = (byte) '7';
    public final static byte VKBD_KEY8 = (byte) '8';
    public final static byte VKBD_KEY9 = (byte) '9';
    public final static byte VKBD_KEY0 = (byte) '0';
    public final static byte VKBD_ENTER = (byte) 'A';
    public final static byte VKBD_CLEAR = (byte) 'R';
    public final static byte VKBD_CANCEL = (byte) 'C';
    /**
     * Default value of every slot, so any slot that never receives a key, such as 13 to 15,
     * reports this code.
     */
    public final static byte VKBD_SPACE = (byte) 'S';

    // Used as x = swap(y, y = x): the second argument performs the assignment, the first value is returned
    private byte swap(byte a, byte b) {
        return a;
    }

    /**
     * Writes the ten digit codes into slots 0 to 9 only; slots 10 to 15 are left for the caller to
     * set.
     */
    private void setPINPADBody(boolean scrambling){
        int j;
        // SecureRandom gives an unpredictable key order, so the digit positions cannot be inferred
        // from earlier pads.
        Random rnd = new SecureRandom();
        byte b[] = new byte[] { VKBD_KEY1,
                VKBD_KEY2,
                VKBD_KEY3,
                VKBD_KEY4,
                VKBD_KEY5,
                VKBD_KEY6,
                VKBD_KEY7,
                VKBD_KEY8,
                VKBD_KEY9,
                VKBD_KEY0,
        };
        // Without scrambling the digits keep the order 1 to 9, then 0. With it, a Fisher-Yates
        // shuffle of the ten digits: because j is drawn from 0..i inclusive, every order is
        // equally likely.
        for (int i = 9; scrambling && i > 0; i--) {
            j = rnd.nextInt(i + 1);
            // Java reads the old b[i] as the first argument before the second argument stores b[j]
            // into b[i], and that old value then lands in b[j]; for example, i=9 and j=3 with '0'
            // and '4' end as b[9]='4' and b[3]='0'.
            b[j] = swap(b[i], b[i] = b[j]);

        }

        // Slot n takes b[n], so unscrambled slot 0 is '1' and slot 9 is '0'.
        VKBD_0.value = b[0];
        VKBD_1.value = b[1];
        VKBD_2.value = b[2];
        VKBD_3.value = b[3];
        VKBD_4.value = b[4];
        VKBD_5.value = b[5];
        VKBD_6.value = b[6];
        VKBD_7.value = b[7];
        VKBD_8.value = b[8];
        VKBD_9.value = b[9];

    }

    /**
     * Monitor shared by the layout listener and the waiting constructor, used to hand over the
     * moment key positions become known.
     */
    private static Object syncToken = new Object();
    /**
     * Sixteen views, one per slot index; they are static, so constructing a new pad replaces the
     * views of the previous one.
     */
    private static TextView textView[] = new TextView[16];
    /**
     * Fade-in animations, index-matched to textView.
     */
    private static Animation animation[] = new Animation[16];
    private static TableLayout tableLayout;
    private static TableRow tableRow[] = new TableRow[4];
    /**
     * Layout currently hosting the pad, or null when none is shown; set on the UI thread when
     * views are added and cleared by removeAllView.
     */
    private static RelativeLayout relativeLayout = null;
    /**
     * Top-left offset of the last moving pad, kept across instances so that the next position can
     * be drawn away from it.
     */
    static int prex = 0;
    static int prey = 0;

    /**
     * Treats the views as laid out as soon as any of the sixteen reports a screen position other
     * than (0,0); before the first layout pass every view still reads (0,0).
     */
    private boolean isTextViewChanged() {
        int location[] = new int[2];
        for(int i=0; i < CtKMS2VirtualPINPad.textView.length ; i++) {
            CtKMS2VirtualPINPad.textView[i].getLocationOnScreen(location);

            if(location[0]!=0 || location[1]!=0) {
                return true;
            }
        }
        return false;
    }

    /**
     * One key slot: its code plus the left, top, width and height of its view in screen pixels,
     * all zero until convertTV runs.
     */
    public class VKBD {
        public byte value;
        public int x;
        public int y;
        public int width;
        public int height;

        public VKBD() {
            value=VKBD_SPACE;
            x=0;
            y=0;
            width=0;
            height=0;
        }
    }

    /**
     * Slot fields are index-matched to textView: slot n describes textView[n], and getValue,
     * convertTV and both getters rely on this mapping.
     */
    public VKBD VKBD_0 = new VKBD();
    public VKBD VKBD_1 = new VKBD();
    public VKBD VKBD_2 = new VKBD();
    public VKBD VKBD_3 = new VKBD();
    public VKBD VKBD_4 = new VKBD();
    public VKBD VKBD_5 = new VKBD();
    public VKBD VKBD_6 = new VKBD();
    public VKBD VKBD_7 = new VKBD();
    public VKBD VKBD_8 = new VKBD();
    public VKBD VKBD_9 = new VKBD();
    public VKBD VKBD_10 = new VKBD();
    public VKBD VKBD_11 = new VKBD();
    public VKBD VKBD_12 = new VKBD();
    public VKBD VKBD_13 = new VKBD();
    public VKBD VKBD_14 = new VKBD();
    public VKBD VKBD_15 = new VKBD();

    /**
     * Builds no views, so every slot keeps VKBD_SPACE and a zero rectangle.
     */
    public CtKMS2VirtualPINPad() {}

    /**
     * Builds the pad in inlayout and returns only after the key rectangles are known; the wait
     * ends from a layout listener that Android runs on the UI thread, so this constructor has to
     * be called off that thread.
     */
    protected CtKMS2VirtualPINPad(final RelativeLayout inlayout)
    {
        final Activity activity = super.getActivity();

        TableRow.LayoutParams  rowParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        // One drawable instance serves as background for every view that receives it: white fill
        // and a 3-pixel dark gray border.
        final GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.WHITE);
        gd.setStroke(3 , Color.DKGRAY );

        tableLayout = new TableLayout( activity );

        for(int i=0; i < textView.length; i++) {
            textView[i] = new TextView( activity );
            // Fade from transparent to opaque, with each view's duration 150 ms longer than the
            // one before: view 0 takes 0 ms and view 15 takes 2250 ms, so keys appear in a
            // staggered sequence.
            animation[i] = new AlphaAnimation(0.0f, 1.0f);
            animation[i].setDuration(i * 150);
        }

        // The function keys take fixed slots 10, 11 and 12 before the digits are placed, so the
        // layout code can count on them there.
        VKBD_10.value= VKBD_CLEAR;
        VKBD_11.value= VKBD_ENTER;
        VKBD_12.value= VKBD_CANCEL;
        switch(CtKMS2Object.deviceName){
            case Device_Saturn:
            case Device_KI1:
            {
                // Scrambling happens only when the setting is exactly the string "true"; any other
                // value leaves the digits in order 1 to 9, then 0.
                setPINPADBody(CtKMS2System.getPINScrambling().equals("true"));
                // After this swap slot 9 holds Clear and slot 10 holds the digit that was in slot
                // 9, giving a bottom table row of Clear, that digit, Enter; unscrambled, this
                // reads Clear, 0, Enter.
                VKBD_10.value= swap(VKBD_9.value, VKBD_9.value =VKBD_10.value );   // Keep key "0" on button place
                gd.setShape(GradientDrawable.OVAL);
                rowParams.setMargins(0,0,0,0);

                for(int i=0; i < textView.length; i++)
                {
                    textView[i].setLayoutParams( rowParams );
                    textView[i].setGravity(Gravity.CENTER);
                    textView[i].setTextColor( Color.DKGRAY );
                    // setHeight and setWidth take pixels, so each round key is a 140 by 140 pixel
                    // cell.
                    textView[i].setHeight(140);
                    textView[i].setWidth(140);
                    textView[i].setAnimation(animation[i]);
                    switch(getValue(i))
                    {

                        case VKBD_KEY0:
                        case VKBD_KEY1:
                        case VKBD_KEY2:
                        case VKBD_KEY3:
                        case VKBD_KEY4:
                        case VKBD_KEY5:
                        case VKBD_KEY6:
                        case VKBD_KEY7:
                        case VKBD_KEY8:
                        case VKBD_KEY9:
                            textView[i].setTextSize( 35 );
                            // Only digit keys get the oval background; Enter and Clear show bare
                            // text.
                            textView[i].setBackground( gd );
                            textView[i].setText( new String( new byte[] { getValue(i) } ) );
                            break;
                        case VKBD_ENTER:
                            textView[i].setTextSize( 25 );
                            textView[i].setText( "Enter" );
                            break;
                        case VKBD_CANCEL:
                        {
                            // Cancel gets RelativeLayout parameters instead of table-row ones
                            // because it is added straight to inlayout at its bottom-right corner,
                            // outside the table.
                            RelativeLayout.LayoutParams  cancelTextViewParentParams = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT
                            );
                            cancelTextViewParentParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                            cancelTextViewParentParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                            cancelTextViewParentParams.setMargins(0, 0, 0, 0);
                            textView[i].setLayoutParams(cancelTextViewParentParams);
                            textView[i].setText("Cancel");
                            textView[i].setTextSize(20);
                            textView[i].setHeight(70);
                            textView[i].setWidth(140);
                        }
                        break;
                        case VKBD_CLEAR:
                            textView[i].setTextSize( 25 );
                            textView[i].setText( "Clear" );
                            break;
                    }

                }

                // View changes must happen on the UI thread, so the tree is built there while this
                // thread goes on to register the listener and wait.
                activity.runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Locks the shared static view array, so this rebuild cannot interleave
                        // with other code holding the same lock.
                        synchronized(textView)
                        {


                            RelativeLayout.LayoutParams parentlayoutParams = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.MATCH_PARENT
                            );

                            // A pad was already shown, so inlayout's children are all removed
                            // first and the new table and Cancel key are added to an empty layout.
                            if(relativeLayout!=null)
                            {
                                inlayout.removeAllViews();
                                relativeLayout=null;
                            }

                            int gravity;
                            // Any setting other than exactly "true" keeps the pad fixed,
                            // bottom-aligned and centered.
                            if(!CtKMS2System.getPINPADMoving().equals("true"))
                            {
                                parentlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                                tableLayout.setGravity(Gravity.CENTER);
                                gravity = Gravity.CENTER;
                            }
                            else {
                                int x=0;
                                int y=0;
                                int lap=0;
                                Random rnd = new SecureRandom();
                                int width = inlayout.getWidth();
                                int height = inlayout.getHeight();
                                // The random offset is only drawn when the layout exceeds 480 by
                                // 640 pixels; otherwise the pad sits at the top-left corner. For
                                // example, 1080 by 1920 gives x in 0..599 and y in 0..1279.
                                if(width-480 > 0 && height-640 > 0)
                                {
                                    // A new offset is redrawn while both coordinates lie within
                                    // 140 pixels of the previous offset; lap counts 0 to 10 in the
                                    // check, so at most 11 draws are made, and the last one is
                                    // kept even if it is still close.
                                    do {
                                        x = rnd.nextInt(width-480);
                                        y = rnd.nextInt(height - 640);
                                    }while(Math.abs(prex-x)<140 && Math.abs(prey-y)<140 && lap++<10);
                                }
                                // Stored even when the area was too small, so the next comparison
                                // is made against (0,0).
                                prex=x;
                                prey=y;
                                parentlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                                parentlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                                parentlayoutParams.setMargins(x, y, 0, 0);
                                gravity = Gravity.TOP | Gravity.LEFT;
                            }

                            tableLayout.setLayoutParams(parentlayoutParams);

                            // Four rows of three cells take views 0 to 11 in index order, so slot
                            // n sits in row n/3, column n%3.
                            for(int i=0; i < tableRow.length; i++)
                            {
                                tableRow[i] = new TableRow( activity );
                                tableRow[i].setGravity( gravity);
                                for(int j=0; j < 3; j++)
                                {
                                    tableRow[i].addView( textView[i*3+j] );
                                }
                                tableLayout.addView( tableRow[i] );
                            }

                            // Cancel (view 12) is added beside the table, not inside it, so its
                            // bottom-right alignment holds wherever the table has been moved;
                            // views 13 to 15 are never added.
                            inlayout.addView( tableLayout );
                            inlayout.addView(textView[12]);
                            // Recorded only after the views are in place, so removeAllView and the
                            // next construction know which layout to clear.
                            relativeLayout = inlayout;


                        }
                    }
                } );
            }
            break;

            case Device_400TR:
            {

                // This device always scrambles, whatever the system setting says.
                setPINPADBody(true);
                gd.setShape(GradientDrawable.RECTANGLE);
                // Rectangular keys of 94 by 70 pixels with a 1-pixel margin, all of them, function
                // keys included, drawn with the bordered background.
                rowParams.setMargins(1,1,1,1);
                for(int i=0; i < textView.length; i++)
                {
                    textView[i].setLayoutParams( rowParams );
                    textView[i].setGravity(Gravity.CENTER);
                    textView[i].setTextColor( Color.DKGRAY );
                    textView[i].setHeight(70);
                    textView[i].setWidth(94);
                    textView[i].setAnimation(animation[i]);
                    textView[i].setBackground( gd );
                    switch(getValue(i))
                    {

                        case VKBD_KEY0:
                        case VKBD_KEY1:
                        case VKBD_KEY2:
                        case VKBD_KEY3:
                        case VKBD_KEY4:
                        case VKBD_KEY5:
                        case VKBD_KEY6:
                        case VKBD_KEY7:
                        case VKBD_KEY8:
                        case VKBD_KEY9:
                            textView[i].setTextSize( 35 );
                            textView[i].setText( new String( new byte[] { getValue(i) } ) );
                            break;
                        case VKBD_ENTER:
                            textView[i].setTextSize( 15 );
                            textView[i].setText( "Enter" );
                            break;
                        case VKBD_CANCEL:
                            textView[i].setTextSize( 15 );
                            textView[i].setText( "Cancel" );
                            break;
                        case VKBD_CLEAR:
                            textView[i].setTextSize( 15 );
                            textView[i].setText( "Clear" );
                            break;
                    }

                }

                activity.runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized(textView)
                        {
                            RelativeLayout.LayoutParams parentlayoutParams = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.MATCH_PARENT
                            );

                            if(relativeLayout!=null)
                            {
                                inlayout.removeAllViews();
                                relativeLayout=null;
                            }

                            parentlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                            tableLayout.setGravity(Gravity.CENTER);
                            tableLayout.setLayoutParams(parentlayoutParams);

                            // Three rows: views 0 to 4, then 5 to 9, then 10 to 12, so the bottom
                            // row reads Clear, Enter, Cancel and every digit stays in the top two
                            // rows.
                            for(int i=0; i < 3; i++)
                            {
                                tableRow[i] = new TableRow( activity );
                                tableRow[i].setGravity( Gravity.CENTER);
                                if(i < 2)
                                    for (int j = 0; j < 5; j++) {
                                        tableRow[i].addView(textView[i * 5 + j]);
                                    }
                                else
                                    for(int j=0; j < 3; j++)
                                    {
                                        tableRow[i].addView( textView[i*5+j] );
                                    }
                                tableLayout.addView( tableRow[i] );
                            }

                            inlayout.addView( tableLayout );
                            relativeLayout = inlayout;

                        }
                    }
                } );
            }
            break;
        }

        // Analyze TextView positions once they have been laid out
        final ViewTreeObserver observer = inlayout.getViewTreeObserver();
        // Layout runs asynchronously after the views are added, so positions can only be read from
        // this callback.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout()
            {
                // Global-layout callbacks can fire before the keys are placed; positions are
                // copied only once a view reports a real screen location.
                if(isTextViewChanged()) {
                    synchronized(syncToken) {
                        convertTV();
                        // Removed right after the copy, so later layout passes, such as animations
                        // or moves, do not overwrite the recorded rectangles.
                        observer.removeOnGlobalLayoutListener(this);
                        try{
                            // Wakes the constructor blocked below; it is called while holding
                            // syncToken, as notify requires.
                            syncToken.notify();
                        } catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // Wait until positions retrieved from the viewtree. The check is made under the lock, so
        // the listener cannot notify between the check and the wait.
        synchronized(syncToken) {
            // Skips the wait when layout has already finished, since the listener would then have
            // notified before anyone was waiting.
            if(!isTextViewChanged()) {
                try{
                    syncToken.wait();
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Maps a slot index to its key code; indices outside 0 to 15 return VKBD_SPACE.
     */
    private byte getValue(int num) {
        byte rval = VKBD_SPACE;
        switch( num )
        {
            case  0:
                rval = VKBD_0.value;
                break;
            case  1:
                rval = VKBD_1.value;
                break;
            case  2:
                rval = VKBD_2.value;
                break;
            case  3:
                rval = VKBD_3.value;
                break;
            case  4:
                rval = VKBD_4.value;
                break;
            case  5:
                rval = VKBD_5.value;
                break;
            case  6:
                rval = VKBD_6.value;
                break;
            case  7:
                rval = VKBD_7.value;
                break;
            case  8:
                rval = VKBD_8.value;
                break;
            case  9:
                rval = VKBD_9.value;
                break;
            case 10:
                rval = VKBD_10.value;
                break;
            case 11:
                rval = VKBD_11.value;
                break;
            case 12:
                rval = VKBD_12.value;
                break;
            case 13:
                rval = VKBD_13.value;
                break;
            case 14:
                rval = VKBD_14.value;
                break;
            case 15:
                rval = VKBD_15.value;
                break;
        }
        return rval;
    }

    /**
     * Key values of the virtual PIN pad.
     * @return Virtual PINPad Body
     */
    public byte[] getPINPadBody()
    {
        // A new array each call, in slot order, so callers can match entry n with row n of
        // getPINPadLocation.
        return new byte[] { VKBD_0.value,
                VKBD_1.value,
                VKBD_2.value,
                VKBD_3.value,
                VKBD_4.value,
                VKBD_5.value,
                VKBD_6.value,
                VKBD_7.value,
                VKBD_8.value,
                VKBD_9.value,
                VKBD_10.value,
                VKBD_11.value,
                VKBD_12.value,
                VKBD_13.value,
                VKBD_14.value,
                VKBD_15.value };
    }

    /**
     * Returns sixteen rows of left, top, right, bottom in pixels, taken from the screen positions
     * recorded at layout time and adjusted for the current display rotation.
     */
    public int[][] getPINPadLocation()
    {
        Activity activity = super.getActivity();
        // Turns each slot's position and size into corner form: right is x plus width, bottom is y
        // plus height.
        int tempLocation[][] = new int[][] { { VKBD_0.x, VKBD_0.y, VKBD_0.x+VKBD_0.width, VKBD_0.y+VKBD_0.height },
                { VKBD_1.x, VKBD_1.y, VKBD_1.x+VKBD_1.width, VKBD_1.y+VKBD_1.height },
                { VKBD_2.x, VKBD_2.y, VKBD_2.x+VKBD_2.width, VKBD_2.y+VKBD_2.height },
                { VKBD_3.x, VKBD_3.y, VKBD_3.x+VKBD_3.width, VKBD_3.y+VKBD_3.height },
                { VKBD_4.x, VKBD_4.y, VKBD_4.x+VKBD_4.width, VKBD_4.y+VKBD_4.height },
                { VKBD_5.x, VKBD_5.y, VKBD_5.x+VKBD_5.width, VKBD_5.y+VKBD_5.height },
                { VKBD_6.x, VKBD_6.y, VKBD_6.x+VKBD_6.width, VKBD_6.y+VKBD_6.height },
                { VKBD_7.x, VKBD_7.y, VKBD_7.x+VKBD_7.width, VKBD_7.y+VKBD_7.height },
                { VKBD_8.x, VKBD_8.y, VKBD_8.x+VKBD_8.width, VKBD_8.y+VKBD_8.height },
                { VKBD_9.x, VKBD_9.y, VKBD_9.x+VKBD_9.width, VKBD_9.y+VKBD_9.height },
                { VKBD_10.x, VKBD_10.y, VKBD_10.x+VKBD_10.width, VKBD_10.y+VKBD_10.height },
                { VKBD_11.x, VKBD_11.y, VKBD_11.x+VKBD_11.width, VKBD_11.y+VKBD_11.height },
                { VKBD_12.x, VKBD_12.y, VKBD_12.x+VKBD_12.width, VKBD_12.y+VKBD_12.height },
                { VKBD_13.x, VKBD_13.y, VKBD_13.x+VKBD_13.width, VKBD_13.y+VKBD_13.height },
                { VKBD_14.x, VKBD_14.y, VKBD_14.x+VKBD_14.width, VKBD_14.y+VKBD_14.height },
                { VKBD_15.x, VKBD_15.y, VKBD_15.x+VKBD_15.width, VKBD_15.y+VKBD_15.height } };
        int location[][] = new int[16][4];

        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int resolution_height;
        int resolution_width;
        Context context = activity.getApplicationContext();
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowMgr = (WindowManager)context.getSystemService( Context.WINDOW_SERVICE );
        // Real metrics give the full physical display size in the current orientation, including
        // system bars, which the rotation formulas use as the far edge.
        windowMgr.getDefaultDisplay().getRealMetrics( dm );

        {
            resolution_height = dm.heightPixels;
            resolution_width = dm.widthPixels;
        }

        switch(display.getRotation())
        {
            // Rotated 90 degrees: the new left is height minus top minus the key's height, and the
            // new top is the old left; for example, with height 1080, a 140-pixel key at (100,200)
            // becomes 740,100,880,240.
            case Surface.ROTATION_90:
                for(int i=0;i<location.length;i++)
                {
                    int x=tempLocation[i][0];
                    int y=tempLocation[i][1];
                    location[i][0]=resolution_height-y-(tempLocation[i][3]-tempLocation[i][1]);
                    location[i][1]=x;
                    location[i][2]=resolution_height-y;
                    location[i][3]=x+(tempLocation[i][2]-tempLocation[i][0]);
                }
                break;

            // Rotated 180 degrees: the rectangle is mirrored on both axes; with a 1920 by 1080
            // display the same key becomes 1680,740,1820,880.
            case Surface.ROTATION_180:
                for(int i=0;i<location.length;i++)
                {
                    int x=tempLocation[i][0];
                    int y=tempLocation[i][1];
                    location[i][0]=resolution_width-x-(tempLocation[i][2]-tempLocation[i][0]);
                    location[i][1]=resolution_height-y-(tempLocation[i][3]-tempLocation[i][1]);
                    location[i][2]=resolution_width-x;
                    location[i][3]=resolution_height-y;
                }
                break;
            // Rotated 270 degrees: the new left is the old top, and the new top is width minus the
            // old left minus the key's width.
            case Surface.ROTATION_270:
            {
                for(int i=0;i<location.length;i++)
                {
                    int x=tempLocation[i][0];
                    int y=tempLocation[i][1];
                    location[i][0]=y;
                    location[i][1]=resolution_width-x-(tempLocation[i][2]-tempLocation[i][0]);
                    location[i][2]=y+(tempLocation[i][3]-tempLocation[i][1]);
                    location[i][3]=resolution_width-x;
                }
            }
            break;
            // Any other rotation, including ROTATION_0, passes the rectangles through unchanged.
            default:
                for(int i=0;i<location.length;i++)
                {
                    int x=tempLocation[i][0];
                    int y=tempLocation[i][1];
                    location[i][0]=x;
                    location[i][1]=y;
                    location[i][2]=x+(tempLocation[i][2]-tempLocation[i][0]);
                    location[i][3]=y+(tempLocation[i][3]-tempLocation[i][1]);
                }
                break;
        }
        return location;
    }

    /**
     * The argument is ignored; the base class's activity is used as in the no-argument form.
     */
    @Deprecated
    public int[][] getPINPadLocation(Activity activity)
    {
        return getPINPadLocation();
    }

    /**
     * Clears the pad from its host layout on the UI thread and forgets the host; it does nothing
     * when no pad is recorded.
     */
    protected void removeAllView()
    {
        Activity activity = super.getActivity();

        activity.runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                if(relativeLayout!=null)
                {
                    relativeLayout.removeAllViews();
                    relativeLayout=null;
                }
            }
        } );
    }

    /**
     * Runs on the UI thread from the layout listener and copies each view's screen position and
     * measured size into the slot with the same index; the single location buffer is reused for
     * all sixteen calls.
     */
    private void convertTV()
    {
        int location[] = new int[2];

        textView[0].getLocationOnScreen(location);
        VKBD_0.x=location[0];
        VKBD_0.y=location[1];
        VKBD_0.width=textView[0].getWidth();
        VKBD_0.height=textView[0].getHeight();

        textView[1].getLocationOnScreen(location);
        VKBD_1.x=location[0];
        VKBD_1.y=location[1];
        VKBD_1.width=textView[1].getWidth();
        VKBD_1.height=textView[1].getHeight();

        textView[2].getLocationOnScreen(location);
        VKBD_2.x=location[0];
        VKBD_2.y=location[1];
        VKBD_2.width=textView[2].getWidth();
        VKBD_2.height=textView[2].getHeight();

        textView[3].getLocationOnScreen(location);
        VKBD_3.x=location[0];
        VKBD_3.y=location[1];
        VKBD_3.width=textView[3].getWidth();
        VKBD_3.height=textView[3].getHeight();

        textView[4].getLocationOnScreen(location);
        VKBD_4.x=location[0];
        VKBD_4.y=location[1];
        VKBD_4.width=textView[4].getWidth();
        VKBD_4.height=textView[4].getHeight();

        textView[5].getLocationOnScreen(location);
        VKBD_5.x=location[0];
        VKBD_5.y=location[1];
        VKBD_5.width=textView[5].getWidth();
        VKBD_5.height=textView[5].getHeight();

        textView[6].getLocationOnScreen(location);
        VKBD_6.x=location[0];
        VKBD_6.y=location[1];
        VKBD_6.width=textView[6].getWidth();
        VKBD_6.height=textView[6].getHeight();

        textView[7].getLocationOnScreen(location);
        VKBD_7.x=location[0];
        VKBD_7.y=location[1];
        VKBD_7.width=textView[7].getWidth();
        VKBD_7.height=textView[7].getHeight();

        textView[8].getLocationOnScreen(location);
        VKBD_8.x=location[0];
        VKBD_8.y=location[1];
        VKBD_8.width=textView[8].getWidth();
        VKBD_8.height=textView[8].getHeight();

        textView[9].getLocationOnScreen(location);
        VKBD_9.x=location[0];
        VKBD_9.y=location[1];
        VKBD_9.width=textView[9].getWidth();
        VKBD_9.height=textView[9].getHeight();

        textView[10].getLocationOnScreen(location);
        VKBD_10.x=location[0];
        VKBD_10.y=location[1];
        VKBD_10.width=textView[10].getWidth();
        VKBD_10.height=textView[10].getHeight();

        textView[11].getLocationOnScreen(location);
        VKBD_11.x=location[0];
        VKBD_11.y=location[1];
        VKBD_11.width=textView[11].getWidth();
        VKBD_11.height=textView[11].getHeight();

        textView[12].getLocationOnScreen(location);
        VKBD_12.x=location[0];
        VKBD_12.y=location[1];
        VKBD_12.width=textView[12].getWidth();
        VKBD_12.height=textView[12].getHeight();

        textView[13].getLocationOnScreen(location);
        VKBD_13.x=location[0];
        VKBD_13.y=location[1];
        VKBD_13.width=textView[13].getWidth();
        VKBD_13.height=textView[13].getHeight();

        textView[14].getLocationOnScreen(location);
        VKBD_14.x=location[0];
        VKBD_14.y=location[1];
        VKBD_14.width=textView[14].getWidth();
        VKBD_14.height=textView[14].getHeight();

        textView[15].getLocationOnScreen(location);
        VKBD_15.x=location[0];
        VKBD_15.y=location[1];
        VKBD_15.width=textView[15].getWidth();
        VKBD_15.height=textView[15].getHeight();

    }
}
