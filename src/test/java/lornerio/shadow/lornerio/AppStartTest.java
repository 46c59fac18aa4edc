/*
 * Walks the first launch through Robolectric. The first MainActivity finishes at once and asks for
 * the slideshow with isInitial set, the slideshow's button ends it and starts MainActivity again,
 * and that second main screen stays open with its controls visible.
 */
package lornerio.shadow.lornerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void firstStartShowsTheSlideshowThenTheMainScreen() {
        Phone.setUp();
        Activity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(first.isFinishing());
        Intent slideshow = Phone.started(ScreenSlideActivity.class);
        assertTrue(slideshow.getBooleanExtra("isInitial", false));

        Activity slides = Robolectric.buildActivity(ScreenSlideActivity.class, slideshow).setup().get();
        // Three presses must pass the last slide, so the test depends on how many entries the
        // slides resource holds.
        for (int i = 0; i < 3; i++) {
            slides.findViewById(R.id.slide_next).performClick();
        }
        assertTrue(slides.isFinishing());
        Intent next = Phone.started(MainActivity.class);
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

        assertEquals(false, main.isFinishing());
        // Every one of these views must be visible on the main screen that follows the slideshow.
        for (int id : new int[]{R.id.surfaceView, R.id.velocity, R.id.recordBtn, R.id.flashBtn, R.id.mapBtn,
                R.id.settingBtn, R.id.historyBtn, R.id.bellBtn, R.id.adView}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
    }
}
