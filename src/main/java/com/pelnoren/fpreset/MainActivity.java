/*
 * The launcher: shows whether root is available (checked off the main thread each time the screen
 * shows, and stored as "root_ok" for AutoResetService), a switch for "auto_reset_enabled", and rows
 * that open the system's accessibility settings, where the service is enabled, and the About screen.
 */
package com.pelnoren.fpreset;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    private SharedPreferences sp;
    private TextView tvRootState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sp = getSharedPreferences("fpreset_prefs", MODE_PRIVATE);
        tvRootState = findViewById(R.id.tv_root_state);

        Switch auto = findViewById(R.id.sw_auto_reset);
        auto.setChecked(sp.getBoolean("auto_reset_enabled", true));
        auto.setOnCheckedChangeListener((b, on) -> sp.edit().putBoolean("auto_reset_enabled", on).apply());

        findViewById(R.id.row_accessibility).setOnClickListener(v ->
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)));
        findViewById(R.id.row_about).setOnClickListener(v ->
                startActivity(new Intent(this, AboutActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        tvRootState.setText(R.string.root_checking);
        new Thread(() -> {
            boolean ok = RootShell.exec("id", 5000L).contains("uid=0");
            sp.edit().putBoolean("root_ok", ok).apply();
            runOnUiThread(() -> {
                tvRootState.setText(ok ? R.string.root_ok : R.string.root_missing);
                tvRootState.setTextColor(getColor(ok ? R.color.state_ok : R.color.state_warn));
            });
        }, "root-check").start();
    }
}
