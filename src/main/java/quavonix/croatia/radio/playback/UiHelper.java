package quavonix.croatia.radio.playback;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar and menu handling shared by the station screens.
 */
final class UiHelper {
    /** Dialog id every screen builds as the About dialog. */
    private static final int DIALOG_ABOUT = 0;

    /**
     * The theme value a screen starts with; 0 is the app theme from the manifest.
     */
    static int getThemeId(Context context) {
        // Always 0, so setActionBarTheme and updateActionBar have nothing to apply.
        return 0;
    }

    /**
     * Shows the given drawable as the action bar's home icon.
     */
    static void setupActionBar(ActionBar actionBar, boolean homeAsUp, int iconResId) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        actionBar.setIcon(iconResId);
    }

    /**
     * Applies the theme value when the screen is created. The app theme (0) needs no change.
     */
    static void setActionBarTheme(ActionBar actionBar, int themeId) {
    }

    /**
     * Applies the theme value again when the screen starts. The app theme (0) needs no change.
     */
    static void updateActionBar(ActionBar actionBar, int themeId) {
    }

    /**
     * The name shared when no track text is known: the app's name.
     */
    static String getStationName(Context context, int themeId) {
        // themeId is not used: every theme gets the app's name.
        return context.getString(R.string.app_name);
    }

    /**
     * Handles the menu items the screens leave unhandled; the About item shows the About dialog.
     *
     * @return true when the item was consumed
     */
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        // Only R.id.about is consumed. Every other item returns false, so the caller goes on
        // handling it.
        if (item.getItemId() == R.id.about) {
            // Id 0 reaches the screen's own onCreateDialog the first time it is shown.
            activity.showDialog(DIALOG_ABOUT);
            return true;
        }
        return false;
    }
}
