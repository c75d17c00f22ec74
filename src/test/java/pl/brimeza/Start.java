package pl.brimeza;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListAdapter;

import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * README's start (mvn test -Dtest=Start): the app under Robolectric with its stand-ins, opened as a
 * phone's launcher opens it. It prints the first screen's list, then the first station's screen.
 */
public class Start extends Radio {

    @Test
    public void launch() throws Exception {
        Process standIn = standIn(Files.createTempDirectory("logi").toFile());
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            // get(0) takes the first matching activity and throws if none answers the launcher
            // intent.
            ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
            // The resolved class is loaded by name and built with the same intent, so it starts as
            // if from the launcher; setup() takes it to the resumed state.
            Activity first = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class),
                    launcher.setClassName(app, info.activityInfo.name)).setup().get();
            ListAdapter list = list(first).getAdapter();
            System.out.println("== " + first.getTitle());
            for (int i = 0; i < list.getCount(); i++)
                System.out.println((i + 1) + ". " + ((Station) list.getItem(i)).name);

            streams();
            Player player = open(0);
            // Waits until the service's nadaje is non-empty and the view's text ends with it, so
            // the lines below print the player's filled-in text.
            waitFor(() -> !player.service.nadaje.isEmpty() && player.nadaje.getText().toString().endsWith(player.service.nadaje));
            System.out.println("== " + player.getTitle() + " [" + player.button.getText() + "]");
            System.out.println(player.nadaje.getText() + "\n" + player.audycja.getText() + "\n" + player.utwor.getText());
            // Throws if icon_urls is empty.
            System.out.println("obraz: " + player.service.icon_urls[0]);
        } finally {
            standIn.destroy();
        }
    }
}
