/*
 * Reads a number from a text field and, when the call manager has a current channel, asks the
 * engine for a refer that names the channel's first line and that number. The screen then closes,
 * whether or not a channel was found.
 */
package com.zenvono.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zenvono.R;
import com.zenvono.sip.CallChannel;
import com.zenvono.sip.PortSipEngine;

/**
 * Transfers the current channel's line to the typed number and closes.
 */
public class TransferActivity extends EventActivity {

    private EditText etNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer);

        etNumber = findViewById(R.id.et_number);
        findViewById(R.id.bt_transfer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transfer();
            }
        });
    }

    private void transfer() {
        String number = etNumber.getText().toString().trim();
        // An input of only spaces counts as empty after trim; the screen stays open with a
        // message.
        if (number.isEmpty()) {
            Toast.makeText(this, R.string.error_empty_user_name, Toast.LENGTH_LONG).show();
            return;
        }
        PortSipEngine engine = getEngine();
        // getCurrentChannel may be null, for example when no call is active; in that case nothing
        // is sent.
        CallChannel channel = engine.getCallManager().getCurrentChannel();
        if (channel != null) {
            engine.outOfDialogRefer(channel.getLines().get(0).number, number, null, null);
        }
        // Runs after a refer and also when no channel existed.
        finish();
    }
}
