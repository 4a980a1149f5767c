package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: plays the Android launcher. Grants the permissions a user would allow, starts
 * CsAppStartActivity with the MAIN/LAUNCHER intent, lets its start thread finish, starts the activity
 * it hands on to and prints what the screen shows. Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        ActivityController<CsAppStartActivity> splash = TestApp.launch();
        print(splash.get());
        Intent next = TestApp.handedOn(splash.get());
        // The handed-on intent names its target only by class name, so the class is loaded and
        // checked to be an Activity before Robolectric can build it.
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity main = Robolectric.buildActivity(cls, next).setup().get();
        // Runs what setup posted to the main looper, so the printout includes texts filled in
        // after the first frame.
        TestApp.idle();
        print(main);
    }

    private static void print(Activity a) {
        System.out.println("== " + a.getClass().getSimpleName());
        StringBuilder sb = new StringBuilder();
        texts(a.getWindow().getDecorView(), sb);
        System.out.println(sb);
    }

    private static void texts(View v, StringBuilder sb) {
        // A view that is not visible is skipped together with its whole subtree, so only what a
        // user could see is printed.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Blank texts are left out. Line breaks become spaces so each text stays on one line,
            // and " | " separates the texts.
            if (t != null && t.toString().trim().length() > 0) sb.append(t.toString().trim().replace('\n', ' ')).append(" | ");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), sb);
        }
    }
}
