/*
 * The start command's launcher, part of the device's stand-in: runs MainActivity in Robolectric
 * as a phone would, at the location that the command line gives, and prints what the screen
 * shows. Run through the README's start command: java ... org.zj.weather.standin.Start [lat lng].
 */
package org.zj.weather.standin;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.setProperty("start.latitude", args.length > 0 ? args[0] : "51.5074");
        System.setProperty("start.longitude", args.length > 1 ? args[1] : "-0.1278");
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Rule
    public final Device device = new Device();

    @Test
    public void run() {
        device.start();
        device.answerPermissionDialog(true);
        device.locate(Double.parseDouble(System.getProperty("start.latitude")),
                Double.parseDouble(System.getProperty("start.longitude")));
        device.idleUntilPageLoaded();
        System.out.print(device.screen());
    }
}
