/*
 * Routes the app at launch. Without a saved a.txt in the app's files directory it opens Setting;
 * otherwise it reads the login mode saved in b.txt and opens MainActivity or Login, passing the
 * contents of a.txt as the "url" extra.
 */
package com.example.www.assemble;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FirstActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first);
        ini();
    }

    private void ini() {
        File f=new File(getFilesDir(), "a.txt");
        // Only the existence of a.txt is checked here; its contents are read later.
        if(!f.exists())
        {
            Intent intent = new Intent(FirstActivity.this,Setting.class);
            startActivity(intent);
            finish();
        }
        else {
            // The mode must match one of the two labels exactly. load keeps any trailing newline
            // or space, so text like that matches neither branch and no screen is started.
            if (load("b.txt").equals("员工卡登录")) {
                Intent intent = new Intent(FirstActivity.this, MainActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("url", load("a.txt").toString());
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
            if (load("b.txt").equals("帐号密码登录")) {
                Intent intent = new Intent(FirstActivity.this, Login.class);
                Bundle bundle = new Bundle();
                bundle.putString("url", load("a.txt").toString());
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        }

    }
    /**
     * Reads a whole file from the app's private files into memory in 1024-byte chunks and decodes
     * it with the platform default charset. Returns null if the file is missing or reading fails.
     */
    public String load(String a) {
        String res = null;
        try {
            FileInputStream instream = openFileInput(a);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = instream.read(buffer)) != -1) {
                stream.write(buffer, 0, len);
            }
            res = stream.toString();
            stream.close();
            instream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
        }

        return res;
    }

}
