/*
 * Builds ServerSocketActivity with the package's launch intent, drains the main looper, then
 * prints the launched class, each spinner entry, every button label and the received text. It
 * asserts nothing, so it fails only if startup throws.
 */
package co.com.nortaLio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: launches the app in Robolectric as the launcher would and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("co.com.nortaLio");
        Activity app = Robolectric.buildActivity(ServerSocketActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Spinner devices = app.findViewById(R.id.spDevices);
        System.out.println("Started " + launch.getComponent().getClassName());
        for (int i = 0; i < devices.getCount(); i++) {
            System.out.println("Device " + i + ": [" + devices.getItemAtPosition(i) + "]");
        }
        StringBuilder labels = new StringBuilder();
        printButtons(app.findViewById(android.R.id.content), labels);
        System.out.println("Buttons:" + labels);
        System.out.println("Received: [" + ((TextView) app.findViewById(R.id.txtReceive)).getText() + "]");
    }

    /**
     * Depth-first and in child order, so labels print top to bottom as laid out in the view tree;
     * Button is not a ViewGroup, so only one branch applies.
     */
    private static void printButtons(View view, StringBuilder labels) {
        if (view instanceof Button) labels.append(" [").append(((Button) view).getText()).append(']');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printButtons(((ViewGroup) view).getChildAt(i), labels);
            }
        }
    }
}
