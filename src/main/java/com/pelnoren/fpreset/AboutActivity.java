/*
 * Builds the About screen: version, author, device and package details, with each row wired to a
 * link, a dialog or an action. onCreate runs the setup helpers in order and ends with a silent
 * update check. onResume refreshes the record count so changes made elsewhere show on return. The
 * crash card, record count and update label read shared helpers (Crashes, Db, Updater), and
 * tvUpdateState and tvRecordsState must be assigned before any callback or refresh writes to them.
 */
package com.pelnoren.fpreset;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

public class AboutActivity extends AppCompatActivity {

    private TextView tvUpdateState;
    private TextView tvRecordsState;
    /**
     * Set when the first update check starts, so automatic checks run once per activity instance
     * while manual taps always check again.
     */
    private boolean checked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        TextView version = findViewById(R.id.tv_app_version);
        // The format receives the version name first and the version code second, so the string
        // resource must take them in that order.
        version.setText(getString(R.string.version_fmt,
                Updater.currentVersionName(this), Updater.currentVersionCode(this)));

        TextView author = findViewById(R.id.tv_author);
        author.setText(getString(R.string.author_format, AppMeta.AUTHOR));
        author.setOnClickListener(v -> open(AppMeta.AUTHOR_URL));

        TextView meta = findViewById(R.id.tv_meta);
        meta.setText(getPackageName() + " · Android " + Build.VERSION.RELEASE);

        tvUpdateState = findViewById(R.id.tv_update_state);
        findViewById(R.id.row_update).setOnClickListener(v -> checkUpdate(true));
        findViewById(R.id.row_blog).setOnClickListener(v -> open(AppMeta.BLOG_URL));
        findViewById(R.id.row_repo).setOnClickListener(v -> open(AppMeta.REPO_URL));
        findViewById(R.id.row_more).setOnClickListener(v -> open(AppMeta.MORE_URL));

        // Order matters: tvUpdateState is assigned above before checkUpdate(false) writes to it,
        // and setupRecords assigns tvRecordsState before its first refresh.
        setupCrash();
        setupDevice();
        setupRecords();
        setupPerms();
        checkUpdate(false);
    }

    private void setupCrash() {
        View card = findViewById(R.id.card_crash);
        TextView state = findViewById(R.id.tv_crash_state);
        String crash = Crashes.last(this);
        // An empty record (last returns "" when there is none) hides the whole card, so no empty
        // dialog can be opened.
        if (TextUtils.isEmpty(crash)) { card.setVisibility(View.GONE); return; }
        card.setVisibility(View.VISIBLE);
        state.setText(R.string.crash_hint);
        // The stack text is captured once here; clearing removes the stored record and hides the
        // card without reopening the screen.
        findViewById(R.id.row_crash).setOnClickListener(v ->
                new AlertDialog.Builder(this)
                        .setTitle(R.string.crash_title)
                        .setMessage(crash)
                        .setPositiveButton(R.string.action_close, null)
                        .setNegativeButton(R.string.action_clear, (d, w) -> {
                            Crashes.clear(this);
                            card.setVisibility(View.GONE);
                        })
                        .show());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the count is read twice on first open; later
        // it picks up records cleared or added while away.
        refreshRecords();
    }

    private void setupDevice() {
        TextView state = findViewById(R.id.tv_device_state);
        String manu = Build.MANUFACTURER;
        state.setText(manu + " " + Build.MODEL);
        // Only the manufacturer string decides the colour: "samsung" in any letter case gets the
        // OK colour, anything else the warning colour.
        boolean samsung = "samsung".equalsIgnoreCase(manu);
        state.setTextColor(getColor(samsung ? R.color.state_ok : R.color.state_warn));
        findViewById(R.id.row_device).setOnClickListener(v ->
                new AlertDialog.Builder(this)
                        .setTitle(R.string.device_dialog_title)
                        .setMessage(getString(R.string.device_dialog_message))
                        .setPositiveButton(R.string.action_ok, null)
                        .show());
    }

    private void setupRecords() {
        tvRecordsState = findViewById(R.id.tv_records_state);
        refreshRecords();
        findViewById(R.id.row_clear_records).setOnClickListener(v ->
                new AlertDialog.Builder(this)
                        .setTitle(R.string.clear_records_title)
                        .setMessage(R.string.clear_records_message)
                        .setNegativeButton(R.string.action_cancel, null)
                        .setPositiveButton(R.string.action_confirm_clear, (d, w) -> {
                            // Clears every record, then refreshes the count so the label shows the
                            // new total before the toast appears.
                            Db.get(this).clear();
                            refreshRecords();
                            toast(getString(R.string.toast_cleared));
                        })
                        .show());
    }

    private void refreshRecords() {
        // The field is null until setupRecords runs; the guard keeps a refresh reached before that
        // assignment from failing.
        if (tvRecordsState != null)
            tvRecordsState.setText(getString(R.string.records_count_format,
                    Db.get(this).count()));
    }

    private void setupPerms() {
        findViewById(R.id.row_perms).setOnClickListener(v ->
                new AlertDialog.Builder(this)
                        .setTitle(R.string.permissions_title)
                        .setMessage(R.string.permissions_message)
                        .setPositiveButton(R.string.action_ok, null)
                        .show());
    }

    private void checkUpdate(boolean manual) {
        // Example: onCreate calls checkUpdate(false) while checked is false, so it runs and sets
        // checked; a second automatic call returns early, while checkUpdate(true) from the row
        // always proceeds.
        if (!manual && checked) return;
        checked = true;
        tvUpdateState.setText(R.string.update_checking);
        Updater.check(this, info -> {
            // Skips all view updates and dialogs when the activity is finishing or destroyed by
            // the time the result is delivered.
            if (isFinishing() || isDestroyed()) return;
            // A null result is read as no newer version; only a manual check adds a toast, so the
            // silent startup check changes the label only.
            if (info == null) {
                tvUpdateState.setText(R.string.update_latest);
                if (manual) toast(getString(R.string.toast_latest));
            } else {
                tvUpdateState.setText(getString(R.string.update_new, info.version));
                if (manual) {
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.update_dialog_title, info.version))
                            .setMessage(TextUtils.isEmpty(info.notes)
                                    ? getString(R.string.update_current_format,
                                            Updater.currentVersionName(this), info.version)
                                    : info.notes)
                            .setNegativeButton(R.string.action_later, null)
                            .setPositiveButton(R.string.action_download, (d, w) -> open(info.apkUrl))
                            .show();
                }
            }
        });
    }

    private void open(String url) {
        // Only the missing-handler case is caught and turned into a toast; other exceptions from
        // startActivity propagate.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (ActivityNotFoundException e) { toast(getString(R.string.toast_no_browser)); }
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
