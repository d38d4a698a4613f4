package net.raldetix.quranmp3;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app here, with Robolectric as the host: opens the two launcher screens as a launcher
 * would and prints what each list shows. Run by the README's start command, beside stubs/serve.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launcherScreens() {
        Host host = new Host();
        for (Class<? extends Activity> type : new Class[] {Audio528643.class, Podcast37190.class}) {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity screen = Robolectric.buildActivity(type, launch).setup().get();
            host.run();
            RecyclerView list = screen.findViewById(R.id.recycler);
            System.out.println("== " + screen.getTitle() + " (" + type.getSimpleName() + "): "
                    + list.getAdapter().getItemCount() + " tracks");
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                System.out.println("   " + (i + 1) + ". " + LaunchScreensTest.rowTitle(list, i));
            }
        }
    }
}
