package payment;

import kms2.KMS2Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs the example under Robolectric as the terminal would: the KMS2 service stand-in, the
 * activity, the main looper kept going, and a cardholder who types 1 2 3 4 Enter on the pad.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class RunExample {

    @Test
    public void run() throws Exception {
        KMS2Service service = KMS2Service.register();
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        service.playCardholder(activity.worker, activity.getWindow().getDecorView(), "1", "2", "3", "4", "Enter");
    }
}
