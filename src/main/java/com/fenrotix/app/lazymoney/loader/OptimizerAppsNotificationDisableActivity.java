package com.fenrotix.app.lazymoney.loader;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.com.moneymaker.app.framework.AppUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the enabled call block notifier apps; a tap opens that app's notification settings, where
 * the user turns its notifications off.
 */
public class OptimizerAppsNotificationDisableActivity extends AppCompatActivity {
    List<String> _packageNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        ListView list = findViewById(R.id.list);
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, _packageNames.get(position));
            startActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // read again on return, so apps turned off in Settings drop off the list
        _packageNames = AppUtil.getEnabledCallBlockNotifierApps(this, ClientApp.getModuleLoader().getStorage());
        List<String> labels = new ArrayList<>();
        PackageManager packageManager = getPackageManager();
        for (String packageName : _packageNames) {
            try {
                labels.add(packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString());
            } catch (PackageManager.NameNotFoundException e) {
                labels.add(packageName);
            }
        }
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
    }
}
