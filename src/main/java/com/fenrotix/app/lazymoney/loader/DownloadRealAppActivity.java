package com.fenrotix.app.lazymoney.loader;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The next stage of the app after login; its work lies outside this app's screens.
 */
public class DownloadRealAppActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Download the app");
        TextView content = new TextView(this);
        content.setText("Download the app");
        setContentView(content);
    }
}
