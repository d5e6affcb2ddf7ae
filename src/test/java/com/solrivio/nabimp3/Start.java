/*
 * Boots the launcher activity named in the app's manifest under Robolectric, with ServiceHost
 * running the AudioService it binds. It waits until the playlist has rows and has finished
 * loading, then prints the action bar title and the titles of the rows on screen. Last, it draws
 * the window into a bitmap and saves it as a PNG.
 */
package com.solrivio.nabimp3;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app with Robolectric as its host, as the system does: the launcher activity from the
 * manifest, through its lifecycle, with the services it starts and binds. Prints what the screen
 * shows and writes a picture of it to target/start.png. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceHost host = new ServiceHost(app);
        // AudioService has to be bindable before the activity is built, because setup() runs the
        // lifecycle that starts and binds it.
        host.bindable(AudioService.class);
        // The launcher component comes from the manifest, and its class is loaded by name, so the
        // test names no activity class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Rows appearing is not enough on its own: the second wait also lets any playlist loading
        // or expanding finish before anything is printed.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 20000);
        host.runUntil(() -> !Audio188944_PlaylistManager.isLoadingOrExpanding(activity), 20000);

        View window = activity.getWindow().getDecorView();
        System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        // Only the child views laid out in the list are read, so rows scrolled out of view are not
        // printed; a row without a title view prints an empty name.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.list_item_title);
            System.out.println("  " + (i + 1) + ". " + (title != null ? title.getText() : ""));
        }
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The buildDir system property chooses the folder; without it the relative folder target
        // is used.
        File file = new File(System.getProperty("buildDir", "target"), "start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality argument of 100.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }
}
