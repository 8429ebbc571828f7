package com.pelnoren.fpreset;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host (README: `mvn -q test -Dtest=Start`; the test command leaves it out):
 * opens the main screen, prints its texts, opens About through its row and prints those.
 * -Dupdate_url=... sets the preference that points the update check at this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        String url = System.getProperty("update_url");
        if (url != null) main.getSharedPreferences("fpreset_prefs", 0).edit().putString("update_url", url).commit();
        MainActivityTest.settled(main.findViewById(R.id.tv_root_state), 500);
        print(main.getWindow().getDecorView());

        main.findViewById(R.id.row_about).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        MainActivityTest.settled(about.findViewById(R.id.tv_update_state), 1000);
        print(about.getWindow().getDecorView());
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
