package nl.ralsavel.pefaclock;

import static org.junit.Assert.assertNotNull;

import nl.ralsavel.pefaclock.controller.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The app's start in its host, Robolectric (left out of the test run by its name):
 * mvn -B -q test -Dtest=StartApp [-Dlogin.user=U -Dlogin.password=P]
 * starts the stand-in servers, then the app as Android would, logs in (demo without a user) and
 * prints what MainActivity shows with its clocks.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        String user = System.getProperty("login.user", "");
        MainActivity main = user.isEmpty()
                ? AppDriver.startDemo()
                : AppDriver.login(user, System.getProperty("login.password", ""));
        assertNotNull(main);
        AppDriver.pump(3000);
        System.out.println("=== MainActivity" + (user.isEmpty() ? " (demo)" : " (" + user + ")") + " ===");
        System.out.println(AppDriver.screenText(main));
    }

    @After
    public void tearDown() {
        AppDriver.tearDown();
    }
}
