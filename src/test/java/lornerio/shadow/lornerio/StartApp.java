/*
 * Drives a first start by hand and prints the visible views that have ids on each screen. A
 * launcher intent opens the main screen, which is expected to start the slide screen. Each slide
 * is printed and advanced until the slide screen finishes, and then the main screen started next
 * is built and printed.
 */
package lornerio.shadow.lornerio;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a device starts it, from its launcher activity, and prints what each screen
 * shows on the way to the main screen. Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Phone.setUp();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Phone.started skips intents for other activities, such as permission requests, so a null
        // here means the slide screen was never started.
        Intent next = Phone.started(ScreenSlideActivity.class);
        Activity slides = Robolectric.buildActivity(ScreenSlideActivity.class, next).setup().get();
        // Each click on the next button moves one slide, and the loop ends only once the activity
        // is finishing.
        while (!slides.isFinishing()) {
            print(slides);
            slides.findViewById(R.id.slide_next).performClick();
        }
        next = Phone.started(MainActivity.class);
        print(Robolectric.buildActivity(MainActivity.class, next).setup().get());
    }

    static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped along with its whole subtree, so only what is
        // shown gets printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() != View.NO_ID) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(indent + view.getResources().getResourceEntryName(view.getId())
                    + " (" + view.getClass().getSimpleName() + ")" + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
