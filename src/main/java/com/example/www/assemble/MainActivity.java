package com.example.www.assemble;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Staff card login screen and the base of the screens that post to the saved server: urlText
 * holds the saved address even after a subclass sets another layout.
 */
public class MainActivity extends Activity {
    protected NfcAdapter nfcAdapter;
    protected EditText carCodeEditText;
    protected ProgressBar progressBar;
    protected TextView urlText;
    protected TextView urlShow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        carCodeEditText = (EditText) findViewById(R.id.carCodeEditText);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        urlText = (TextView) findViewById(R.id.urlText);
        urlShow = (TextView) findViewById(R.id.urlShow);
        urlText.setText(load("a.txt"));
    }

    // The text of a file that Setting saved, or null when there is none
    public String load(String a) {
        try {
            FileInputStream instream = openFileInput(a);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int len; (len = instream.read(buffer)) != -1; ) {
                stream.write(buffer, 0, len);
            }
            instream.close();
            return stream.toString();
        } catch (IOException e) {
            return null;
        }
    }

    protected void checkNfc() {
        if (nfcAdapter == null) {
            Toast.makeText(this, "设备不支持NFC", Toast.LENGTH_SHORT).show();
        } else if (!nfcAdapter.isEnabled()) {
            Toast.makeText(this, "请在系统设置中打开NFC", Toast.LENGTH_SHORT).show();
        }
    }

    // The tag id as hex text, two digits a byte
    protected String ByteArrayToHexString(byte[] inarray) {
        StringBuilder out = new StringBuilder();
        for (byte b : inarray) {
            out.append(String.format("%02X", b));
        }
        return out.toString();
    }
}
