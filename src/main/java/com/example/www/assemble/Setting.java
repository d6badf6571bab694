/*
 * On save, the address text and the selected mode's text are each written to their own private
 * file, replacing any earlier text. FirstActivity is then started and this screen closes. A failed
 * write only shows the error and keeps the screen open.
 */
package com.example.www.assemble;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the server's login address to a.txt and the login mode to b.txt, the files that
 * FirstActivity and load() read, then lets FirstActivity open the chosen login screen.
 */
public class Setting extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        final EditText address = (EditText) findViewById(R.id.address);
        final Spinner mode = (Spinner) findViewById(R.id.mode);
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // a.txt is written before b.txt, so a failure on the second write keeps the new
                // address with the old mode.
                try {
                    save("a.txt", address.getText().toString());
                    save("b.txt", mode.getSelectedItem().toString());
                } catch (IOException e) {
                    Toast.makeText(Setting.this, e.toString(), Toast.LENGTH_SHORT).show();
                    return;
                }
                startActivity(new Intent(Setting.this, FirstActivity.class));
                finish();
            }
        });
    }

    /**
     * getBytes uses the default charset, and load reads the file back with
     * ByteArrayOutputStream.toString, which also uses the default charset.
     */
    private void save(String file, String text) throws IOException {
        FileOutputStream out = openFileOutput(file, MODE_PRIVATE);
        out.write(text.getBytes());
        out.close();
    }
}
