package com.db.rastreioshare;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import app.ui.listeners.BaseActivity;
import app.ui.listeners.ScrollToTopRunnable;
import app.ui.list.LicenseAdapter;
import app.group.model.ErrorInfo;
import app.tracking2.ConfigUtils;
import app.tracking2.SnackbarHelper;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Acts as the click listener for both the app icon and the list rows; onClick tells them apart by
 * view id.
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Each entry's first argument is the list size at the moment it is added, so ids run 0, 1, 2
     * and so on, equal to their indexes; onClick relies on this when it calls get with a row's
     * tag.
     */
    public final List<ErrorInfo> licenses = new ArrayList<>();
    /**
     * Counts icon taps since the last trigger and drops back to zero on reaching five, so taps
     * five, ten, fifteen and so on each fire.
     */
    public int clickCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        findViewById(R.id.app_icon).setOnClickListener(this);
        TextView appVersion = findViewById(R.id.app_version);
        // The version name and the build number are passed as format arguments to the string
        // resource.
        appVersion.setText(getString(R.string.app_version, "2.6.0", 57));

        TextView appCopyright = findViewById(R.id.app_copyright);
        // The year is read each time the screen is created, not fixed when the app is built.
        appCopyright.setText(getString(R.string.app_copyright, GregorianCalendar.getInstance().get(GregorianCalendar.YEAR)));

        RecyclerView licensesList = findViewById(R.id.licenses_list);
        licensesList.setHasFixedSize(true);
        licensesList.setNestedScrollingEnabled(true);
        licensesList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        licenses.add(new ErrorInfo(licenses.size(), "Rastreio Java", "A Java library for tracking shipments. Apache License 2.0.", "https://code.example/rastreio-java/"));
        licenses.add(new ErrorInfo(licenses.size(), "Get to post util", "Utility to send a POST request using GET params. MIT License.", "https://code.example/get-to-post-util"));

        // From here on, entries also pass a drawable resource, using the other ErrorInfo
        // constructor; the first two entries carry no image.
        licenses.add(new ErrorInfo(licenses.size(), R.drawable.ic_app, "Icon App", "Cuby Design", "https://www.iconfinder.com/WTicon"));
        licenses.add(new ErrorInfo(licenses.size(), R.drawable.ic_motorcycle, "Icon Motorcycle", "Ivo Pelling", "https://www.iconfinder.com/ivopel"));
        licenses.add(new ErrorInfo(licenses.size(), R.drawable.ic_move_right, "Icon Move Right", "Carl Venning", "https://www.iconfinder.com/carlven"));
        licenses.add(new ErrorInfo(licenses.size(), R.drawable.ic_move_down, "Icon Move Down", "Dorvan", "https://www.iconfinder.com/dorvan"));

        licenses.add(new ErrorInfo(licenses.size(), R.drawable.ic_plane_arrive, "Icon Plane Arrive", "Dorvan", "https://www.iconfinder.com/dorvan"));
        licenses.add(new ErrorInfo(licenses.size(), R.drawable.ic_plane_take_off, "Icon Plane Take Off", "Dorvan", "https://www.iconfinder.com/dorvan"));
        licenses.add(new ErrorInfo(licenses.size(), R.drawable.ic_toxic, "Icon Toxic", "fjstudio", "https://www.flaticon.com/authors/fjstudio"));
        licenses.add(new ErrorInfo(licenses.size(), R.drawable.ic_denied, "Icon Denied", "Iconic hub", "https://www.iconfinder.com/iconic_hub"));

        licenses.add(new ErrorInfo(licenses.size(), R.drawable.ic_paste, "Icon Paste", "Google Material Design Icons", "https://www.iconfinder.com/icons/352287/content_paste_icon"));
        licenses.add(new ErrorInfo(licenses.size(), R.drawable.ic_refresh_black, "Icon Refresh", "Google Material Design Icons", "https://www.iconfinder.com/icons/352439/refresh_icon"));
        licenses.add(new ErrorInfo(licenses.size(), R.drawable.ic_money, "Icon Money", "Google Material Design Icons", "https://www.iconfinder.com/icons/352033/attach_money_icon"));

        licenses.add(new ErrorInfo(licenses.size(), R.drawable.ic_army, "Icon Army", "ibrandify", "https://www.iconfinder.com/ibrandify"));
        licenses.add(new ErrorInfo(licenses.size(), R.drawable.ic_www, "Icon WWW", "HenrikDraws", "https://www.iconfinder.com/HenrikDraws"));

        licenses.add(new ErrorInfo(licenses.size(), R.drawable.ic_ok, "Icon Ok", "Emil Roskow", "https://www.iconfinder.com/designmodo"));
        licenses.add(new ErrorInfo(licenses.size(), R.drawable.ic_close, "Icon Close", "geomicons", "https://www.iconfinder.com/iconsets/geomicons"));
        licenses.add(new ErrorInfo(licenses.size(), R.drawable.ic_question, "Icon Question", "Felix Marten", "https://www.iconfinder.com/felmar"));
        licenses.add(new ErrorInfo(licenses.size(), R.drawable.ic_truck, "Icon Truck", "Greg Halvor", "https://www.iconfinder.com/iconsets/font-awesome"));

        licenses.add(new ErrorInfo(licenses.size(), R.drawable.ic_barcode, "Icon Barcode", "Carl Venning", "https://www.iconfinder.com/carlven"));

        licenses.add(new ErrorInfo(licenses.size(), R.drawable.ic_globe, "Icon Earth", "Flaticon Freepik", "https://www.flaticon.com/authors/freepik"));

        // This activity is passed as the listener, so row taps arrive at onClick below.
        licensesList.setAdapter(new LicenseAdapter(licenses, this));

        setTitleRes(R.string.about);

        // Posting queues the runnable on the UI thread, so it runs after onCreate returns rather
        // than during setup.
        licensesList.post(new ScrollToTopRunnable(this));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.app_icon) {
            clickCount++;

            // Tapping the icon five times turns on developer mode
            if (clickCount == 5) {
                // When developer mode is already on, only a message is shown, so the toggle below
                // is reached only while the mode is off and therefore always switches it on.
                if (ConfigUtils.isDeveloperMode(v.getContext())) {
                    SnackbarHelper.make(v, R.string.developer_mode_already_enabled, Snackbar.LENGTH_SHORT).show();

                } else {
                    SnackbarHelper.make(v, R.string.developer_mode_enabled, Snackbar.LENGTH_SHORT).show();
                    ConfigUtils.toggleDeveloperMode(v.getContext());
                }

                // The reset happens in both branches, so another five taps are needed to trigger
                // again.
                clickCount = 0;
            }

        } else {
            // The row's tag holds its entry id, which equals its index in licenses because of how
            // ids were assigned in onCreate.
            int licenseId = (int) v.getTag(R.id.TAG_LICENSE_ID);

            ErrorInfo license = licenses.get(licenseId);

            // The entry's detail string is parsed as a URI and handed to whichever app handles
            // ACTION_VIEW for it.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(license.detail)));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen; super is still called afterwards, and its result is
        // returned for every item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

}
