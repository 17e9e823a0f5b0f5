package nl.ralsavel.pefaclock;

import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nl.ralsavel.pefaclock.controller.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


/**
 * Where the clock screen's parts lie. Robolectric's native graphics measure text as a
 * device does (its default measure makes a line about twice as high), so the views lie where they
 * would on one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockLayoutTest {

    @After
    public void tearDown() {
        AppDriver.tearDown();
    }

    /** On a tablet in landscape, each of the three clocks shows its lot header above the clock and the parts below it. */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void eachClockOfATabletInLandscapeKeepsItsHeaderAboveTheClock() {
        new SecurePreferences(RuntimeEnvironment.getApplication(), Constants.PEFA_PREFERENCES, Constants.PEFA_PREFERENCES_KEY, true)
                .put(Constants.ORIENTATION, Constants.ORIENTATION_LANDSCAPE);
        MainActivity main = AppDriver.login("jan", "visser123");
        assertTrue(AppDriver.screenText(main), AppDriver.pumpUntil(() -> ((TextView) main.findViewById(R.id.fragment_container1)
                .findViewById(R.id.current_ship)).length() > 0, 10000));
        AppDriver.pump(100);
        for (int container : new int[] {R.id.fragment_container1, R.id.fragment_container2, R.id.fragment_container3}) {
            ViewGroup clock = main.findViewById(container).findViewById(R.id.clock_circle_container);
            View fragment = (View) clock.getParent();
            Rect header = onScreen(fragment);
            header.bottom = onScreen(clock).top;
            for (int id : new int[] {R.id.channel_name, R.id.buyer_button, R.id.current_ship, R.id.species_name, R.id.boxes, R.id.min_taking}) {
                View v = fragment.findViewById(id);
                assertTrue(v + " outside the header " + header, v.getHeight() > 0 && header.contains(onScreen(v)));
            }
            for (View v : new View[] {clock, AppDriver.buyButton(clock), fragment.findViewById(R.id.message1_container), fragment.findViewById(R.id.trend_container)}) {
                assertTrue(v + " not shown", v.isShown() && v.getHeight() > 0 && onScreen(fragment).contains(onScreen(v)));
            }
        }
    }

    private static Rect onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }
}
