/*
 * Checks the app's outer shell under Robolectric: the launch screen Audio188944 and its action
 * bar, the About screen reached from its options menu, and how AspectRatioImageView measures
 * itself. Each screen test goes through startScreen, which readies AudioService in a ServiceHost
 * before the activity is set up. The About test then feeds the intent that the first screen
 * started into a second activity controller, so both screens are checked in the order a user
 * reaches them.
 */
package com.solrivio.nabimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    /**
     * JUnit makes a fresh instance for each test method, so each test gets its own host and
     * nothing readied in one test carries into the next.
     */
    private final ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());

    private Audio188944 startScreen() {
        // This must happen before buildActivity, because setup() runs the create, start and resume
        // steps, and the screen may connect to the service during those steps.
        host.bindable(AudioService.class);
        return Robolectric.buildActivity(Audio188944.class).setup().get();
    }

    @Test
    public void appStartsOnTheTrackListWithItsTitle() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        assertNotNull(AndromoApplication.appContext);
        Audio188944 screen = startScreen();
        assertEquals("Zikir dan Doa", screen.getSupportActionBar().getTitle());
        // The launcher has no screen to go Up to
        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void aboutOpensFromTheMenuAndUpClosesIt() {
        Audio188944 screen = startScreen();
        // A PopupMenu supplies an empty Menu to inflate into, which lets the test check that
        // onCreateOptionsMenu itself adds the about item.
        Menu menu = new PopupMenu(screen, null).getMenu();
        screen.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.about));
        shadowOf(screen).clickMenuItem(R.id.about);
        // The about click is expected to start another activity, and that activity's intent is
        // then used to build a real AndromoAboutActivity.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), intent.getComponent().getClassName());

        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, intent).setup().get();
        assertEquals("About Zikir Munajat dan Doa", about.getSupportActionBar().getTitle());
        assertEquals("Version 5.0.8", text(about, R.id.app_version));
        assertEquals("Developed by Example Developer", text(about, R.id.app_developer));
        assertEquals("Build 5.0.8/428", text(about, R.id.build_version));
        assertEquals("Copyright © 2018", text(about, R.id.copyright));
        // Unlike the other fields, custom_text is expected to stay hidden.
        assertEquals(View.GONE, about.findViewById(R.id.custom_text).getVisibility());
        // The Up item on the About screen finishes that activity.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    /**
     * Fails unless the field is shown, which keeps a hidden field apart from a visible one with
     * the wrong text.
     */
    private static String text(AndromoAboutActivity about, int id) {
        TextView view = about.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    @Test
    public void aspectRatioImageViewSizesToItsDrawable() {
        // With width|height set and no cap, the 200x100 drawable's 2:1 shape fits the 400x300
        // AT_MOST box as 400 wide, so 200 high, which is within the 300 limit.
        AttributeSet both = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height").build();
        assertEquals("400x200", measure(new AspectRatioImageView(RuntimeEnvironment.getApplication(), both), 400, 300));

        // ratioParent names an ancestor by id, and widthRatio is the fraction of that ancestor's
        // width that becomes the cap.
        AttributeSet capped = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.ratioParent, "@id/about").addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), capped);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.setId(R.id.about);
        // The parent is never measured in this test, so these 300x300 layout params are its only
        // width.
        parent.setLayoutParams(new FrameLayout.LayoutParams(300, 300));
        parent.addView(view);
        // Half the ancestor's 300 wide: 150 across, and the drawable's 2:1 gives 75 high
        assertEquals("150x75", measure(view, 400, 300));

        // In a window where no ancestor has the id, the cap is skipped
        view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), capped);
        // The view becomes the whole content of a plain Activity, so it sits in a window where no
        // ancestor has R.id.about.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        assertEquals("400x200", measure(view, 400, 300));
    }

    /**
     * Gives the view a 200x100 intrinsic drawable and AT_MOST specs, then returns the measured
     * size as WIDTHxHEIGHT, which shows how the 2:1 shape was fitted into the box.
     */
    private static String measure(AspectRatioImageView view, int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }
}
