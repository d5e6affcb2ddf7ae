// Stand-in for appcompat-v7's ActionBar under the short names the app calls; hands on to the framework's ActionBar.
package android.support.v7.app;

public class ActionBar {
    final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** Shows the bar. */
    public void a() {
        bar.show();
    }

    /** Shows the title. */
    public void b() {
        bar.setDisplayShowTitleEnabled(true);
    }

    /** Whether the logo stands in for the icon. */
    public void c(boolean useLogo) {
        bar.setDisplayUseLogoEnabled(useLogo);
    }

    /** Whether home shows as Up. */
    public void a(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Whether home is a button. */
    public void b(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    /** Sets the title. */
    public void a(CharSequence title) {
        bar.setTitle(title);
    }
}
