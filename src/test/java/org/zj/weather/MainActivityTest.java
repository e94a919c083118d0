/*
 * Robolectric tests of the main screen. On start, the pager holds only the local page and the
 * drawer menu has its items; pressing back closes an open drawer before it finishes the activity.
 */
package org.zj.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zj.weather.standin.Device;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final Device device = new Device();

    @Test
    public void startsWithTheLocalPageAndTheDrawer() {
        MainActivity activity = device.start();

        // With no cities stored, the pager has one page, the local one.
        assertEquals(1, device.pager().getAdapter().getCount());
        assertTrue(device.page(0) instanceof LocalWeatherFragment);
        // The menu is rebuilt and the looper idled before the items are read, so their enabled
        // states match the current city count: adding is on and clearing is off when there are no
        // cities.
        activity.invalidateOptionsMenu();
        device.idle();
        Menu menu = device.drawerMenu();
        assertTrue(menu.findItem(R.id.nav_add_city).isEnabled());
        assertFalse(menu.findItem(R.id.nav_clear_cities).isEnabled());
        // The temperature unit item carries its switch as an action view.
        assertNotNull(menu.findItem(R.id.nav_temperature_unit).getActionView()
                .findViewById(R.id.temp_unit_switch));
        assertEquals("Version 1.1", menu.findItem(R.id.app_version).getTitle().toString());
    }

    @Test
    public void backClosesAnOpenDrawerBeforeLeaving() {
        MainActivity activity = device.start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);

        activity.onBackPressed();
        // the drawer slides shut as the screen redraws
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // The loop stops as soon as the drawer is shut, or after 50 frames of 20 ms, which is one
        // second of looper time.
        for (int frame = 0; frame < 50 && drawer.isDrawerOpen(GravityCompat.START); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.getWindow().getDecorView().draw(canvas);
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The first back press only closes the drawer.
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // With the drawer shut, the second back press finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
