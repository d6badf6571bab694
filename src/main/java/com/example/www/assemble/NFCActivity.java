/*
 * Sends a scanned NFC tag's ID to a server for login. When the activity resumes with an intent
 * carrying a tag, the tag ID is posted as hex to the address in urlText on a background thread. A
 * reply whose characters 2 to 6 contain "Error" is shown and the activity finishes; any other
 * reply opens OperationOption with the reply as "result" and finishes. If the request or the reply
 * handling throws, the UI thread restores the entry field and shows a fixed error toast.
 */
package com.example.www.assemble;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class NFCActivity extends MainActivity {
    HttpClient client;
    protected PendingIntent pendingIntent;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getDefaultAdapter returns null on devices without NFC, and onResume and onPause skip
        // their NFC work in that case.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // 创建PendingIntent对象
        //回传本Activity用
        pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        checkNfc();
    }

    @SuppressLint("NewApi")
    protected void onResume() {
        super.onResume();
        // getIntent() is read on every resume, so the same tag intent is processed again each time
        // the activity resumes without a new intent.
        if (nfcAdapter != null) {
            //开始接收
            processIntent(getIntent());
        }
    }

    @SuppressLint("NewApi")
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null)
            nfcAdapter.disableForegroundDispatch(this);
    }

    @SuppressLint("NewApi")
    private void processIntent(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // Tags delivered with the NDEF-discovered action are ignored. Any other action, including
        // a launch with no NFC action, is handled if a tag extra is present.
        if (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {

            if (tag != null) {

                // 新建一个字符串，用于记录tag的描述
                String[] techList = tag.getTechList();
                StringBuffer techString = new StringBuffer();
                for (int i = 0; i < techList.length; i++) {
                    techString.append(techList[i]);
                    // 为了换行显式出来，在后面添加分号
                    techString.append(";\n");
                }
                // The raw tag ID bytes are kept in a final variable so the worker thread can
                // hex-encode them for the "id" field.
                final byte[] id = tag.getId();
                // The entry field stays hidden and the progress bar shown until a reply is
                // handled; only the exception path restores them.
                carCodeEditText.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                new Thread(new Runnable() {

                    public void run() {
                        try {
                            client= new DefaultHttpClient();
                            List<NameValuePair> params = new ArrayList<NameValuePair>();
                            params.add(new BasicNameValuePair("id", ByteArrayToHexString(id)));
                            HttpPost httppost = new HttpPost(urlText.getText().toString());
                            httppost.setEntity(new UrlEncodedFormEntity(params));
                            HttpResponse response = client.execute(httppost);

                            String reply = EntityUtils.toString(response.getEntity());
                            // Only characters 2 to 6 are checked, e.g. {"Error":"x"} gives
                            // "Error". A reply shorter than seven characters throws
                            // StringIndexOutOfBoundsException, which the catch below turns into
                            // the error toast.
                            if (reply.substring(2,7).contains("Error")) {
                                Looper.prepare();

                                Toast toast = Toast.makeText(getApplicationContext(), reply, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, -50, 100);
                                toast.show();
                                // Both outcomes finish this activity, so the entry field is not
                                // restored here.
                                finish();

                                Looper.loop();
                            }
                            else {
                                Looper.prepare();
                                Toast toast = Toast.makeText(getApplicationContext(), "登录成功", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, -50, 100);
                                toast.show();

                                Intent intent = new Intent(NFCActivity.this,OperationOption.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                Bundle bundle=new Bundle();
                                bundle.putString("result", reply);
                                intent.putExtras(bundle);
                                startActivity(intent);
                                finish();
                                Looper.loop();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                            // View changes must happen on the UI thread, so the recovery is posted
                            // there from the worker.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    carCodeEditText.setVisibility(View.VISIBLE);
                                    Toast.makeText(getApplicationContext(), "登录错误", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }).start();
            }
        }
    }
}
