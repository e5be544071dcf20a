/*
 * Lets the user write a problem report with a heading and description and send it through
 * AppUtil.sendErrorReportToServer, under an id made from the local time when the screen opened.
 * Tapping the id copies it to the clipboard. Sending checks that both fields are filled, then
 * disables the send button and closes the screen after one second.
 */
package com.fenrotix.app.lazymoney.loader;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.com.moneymaker.app.framework.AppUtil;
import com.com.moneymaker.app.framework.CommunicationBase;
import com.com.moneymaker.app.framework.Storage;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportProblemActivity extends AppCompatActivity {

    CommunicationBase _com;
    Storage storage;

    TextView lblTicketId;
    EditText txtHeading;
    EditText txtDescription;
    Button btnSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_report_problem);

        _com = ClientApp.getModuleLoader().getCommunication();
        storage = ClientApp.getModuleLoader().getStorage();

        // This TextView is styled as an underlined link, and a tap copies whatever text it shows.
        lblTicketId = findViewById(R.id.btnTicketIdReportProblemActivity);
        lblTicketId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyTicketId();
            }
        });

        txtHeading = findViewById(R.id.txtTicketHeadingReportProblemActivity);
        txtDescription = findViewById(R.id.txtTicketDescriptionReportProblemActivity);

        btnSend = findViewById(R.id.btnSendReportProblemActivity);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trySendLogDumpToServer();
            }
        });

        updateUI();
    }

    private void copyTicketId() {
        ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
        // "label" is the clip's user-facing description, not its content.
        ClipData clip = ClipData.newPlainText("label", lblTicketId.getText().toString());
        clipboard.setPrimaryClip(clip);

        Toast.makeText(this, "Copied to clipboard", Toast.LENGTH_SHORT).show();
    }

    private void updateUI() {
        // The id is fixed when the screen is created, so the same id goes out with the report
        // however long the user takes to write it.
        String ticketId = createTicketId();

        lblTicketId.setPaintFlags(lblTicketId.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        lblTicketId.setText(ticketId);
    }

    private String createTicketId() {
        //The ticket id is the current local timestamp.
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    private void trySendLogDumpToServer() {
        // Only empty text is rejected, so a heading of only spaces passes.
        if(txtHeading.getText() == null || txtHeading.getText().toString() == null || txtHeading.getText().toString().isEmpty()) {
            Toast.makeText(this, "Add heading", Toast.LENGTH_SHORT).show();
            return;
        }

        if(txtDescription.getText() == null || txtDescription.getText().toString() == null || txtDescription.getText().toString().isEmpty()) {
            Toast.makeText(this, "Add description", Toast.LENGTH_SHORT).show();
            return;
        }

        // The button stays disabled, so repeated taps during the one-second wait cannot send the
        // report twice.
        btnSend.setEnabled(false);

        AppUtil.sendErrorReportToServer(this,
                lblTicketId.getText().toString(),
                txtHeading.getText().toString(),
                txtDescription.getText().toString());

        // No result of the send is checked here, and the screen closes after 1000 ms either way.
        closeAfterDelay(1000);
    }

    private void closeAfterDelay(final int delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, delay);
    }
}
