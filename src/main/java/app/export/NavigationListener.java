/*
 * Routes each navigation drawer selection to MainActivity.showFragment, passing the chosen item's
 * id and true.
 */
package app.export;

import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;

import org.jetbrains.annotations.NotNull;

import nu.obtalix.RadonSniffer.MainActivity;

/**
 *
 *      NavigationListener.java
 *
 *      Listener for item selections in MainActivity's navigation drawer.
 *
 */
public class NavigationListener implements NavigationView.OnNavigationItemSelectedListener {
    public final MainActivity activity;

    public NavigationListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onNavigationItemSelected(@NotNull MenuItem menuItem) {
        activity.showFragment(menuItem.getItemId(), true);
        // Returning true tells NavigationView to show the item as selected.
        return true;
    }
}
