/*
 * Shows a multiple-choice list of items parsed from a JSON array passed in the launching intent,
 * pre-ticks the items the server marked as checked, and posts the ticked selection back to the
 * server. onCreate fills four parallel lists from the extras, builds the list view over the
 * display strings, and wires the send button to a background thread that builds the form, posts it
 * and passes the reply text to myHandler. The handler runs on the UI thread and either shows the
 * server's reply or reports success and closes the screen. The target address is kept in a hidden
 * text view and rewritten before each post.
 */
package com.example.www.assemble;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Check extends Activity {
    private TextView showScanResult;
    private final static String SCAN_ACTION = "scan.rcv.message";
    public TextView menuNameText; public TextView locationText;
    /**
     * Sno, Name, Checked and SendMessage are parallel lists: index i in each refers to the same
     * JSON item, and Checked.size() serves as the row count of the list view.
     */
    ArrayList Sno=new ArrayList();
    ArrayList Name=new ArrayList();
    ArrayList Checked=new ArrayList();
    ArrayList SendMessage=new ArrayList();
    private ListView lv;
    public Button send;
    public Handler myHandler;
    private String staffNum;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_layout);
        menuNameText=(TextView) findViewById(R.id.textView2);
        locationText=(TextView) findViewById(R.id.textView4);
        TextView nametext=(TextView) findViewById(R.id.nametext2);
        TextView numtext=(TextView) findViewById(R.id.numtext2);
        showScanResult = (TextView) findViewById(R.id.context);
        Bundle bundle=this.getIntent().getExtras();
        final String result=bundle.getString("result");
        String wname=bundle.getString("name");
        String location=bundle.getString("location");
        String remark=bundle.getString("remark");
        String StaffName=bundle.getString("StaffName");
        String CardNum=bundle.getString("CardNum");
        final String barcode=bundle.getString("barcode");
        staffNum=CardNum;
        menuNameText.setText(wname);
        locationText.setText(location);
        nametext.setText("当前操作人员："+StaffName);
        numtext.setText("工号："+CardNum);
        // The location view stays hidden but still holds the address that the send thread reads
        // and rewrites.
        locationText.setVisibility(View.GONE);
        try {

            JSONArray mJSONArray = new JSONArray(result);
            for (int i= 0; i < mJSONArray.length(); i++)
            {

                // All three fields are read before anything is added, so a missing key throws
                // before the lists change and they stay the same length. Parsing stops at the
                // first bad item and keeps the items parsed before it.
                JSONObject jsonItem= mJSONArray.getJSONObject(i);
                String sno=jsonItem.getString("sno");
                String name=jsonItem.getString("name");
                String checked=jsonItem.getString("checked");
                Sno.add(sno);
                Name.add(name);
                Checked.add(checked);
                // Each row shows the number and name separated by a space, e.g. sno "12" and name
                // "Bolt" give "12 Bolt".
                SendMessage.add(sno+" "+name);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        send=(Button)findViewById(R.id.button3);
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Thread thread = new Thread() {
                    @Override
                    public void run() {

                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        StringBuilder builder = new StringBuilder();
                        // Rows are read from the list view's checked state rather than from
                        // Checked, so the user's edits to the pre-ticked rows are what gets sent.
                        // Each ticked row adds a field named "sno" plus its number with value 1,
                        // e.g. sno 12 gives sno12=1.
                        for(int i=0;i<Checked.size();i++)
                        {
                            if(lv.isItemChecked(i))
                            {
                                params.add(new BasicNameValuePair("sno"+Sno.get(i), "1"));
                            }
                        }
                        params.add(new BasicNameValuePair("uid", staffNum));
                        params.add(new BasicNameValuePair("barcode", barcode));
                        try {
                            // The post goes to the hidden location address with ".php" replaced by
                            // "_ok.php", e.g. .../check.php becomes .../check_ok.php.
                            // String.replace changes every occurrence, not only the last one.
                            String url=locationText.getText().toString().replace(".php","_ok.php");
                            HttpPost httppost = new HttpPost(url);
                            httppost.setEntity(new UrlEncodedFormEntity(params));
                            HttpResponse httpResponse = new DefaultHttpClient().execute(httppost);
                            HttpEntity httpEntity = httpResponse.getEntity();
                            // The body is read line by line and joined without line breaks, so a
                            // multi-line reply reaches the handler as one string.
                            BufferedReader reader = new BufferedReader(new InputStreamReader(httpEntity.getContent()));
                            for (String s = reader.readLine(); s != null; s = reader.readLine()) {
                                builder.append(s);
                            }
                            Looper.prepare();
                            Message msg=new Message();
                            msg.what=0x123;
                            msg.obj=builder.toString();
                            // myHandler was created on the UI thread, so the reply is handled
                            // there rather than on this worker thread.
                            myHandler.sendMessage(msg);
                            Looper.myLooper().quit();
                            Looper.loop();

                        } catch (Exception e) {
                            // Failures use the same message code. The exception text starts with
                            // its class name and so is longer than three characters, which means
                            // it is shown as a toast and never treated as success.
                            myHandler.sendMessage(myHandler.obtainMessage(0x123, e.toString()));
                        }
                    }
                };
                thread.start();

            }
        });
        // This is assigned before onCreate returns, so it exists by the time any click on send can
        // run.
        myHandler=new Handler(){

            @Override
            public void handleMessage(Message msg){
                switch(msg.what){
                    case 0x123:
                        // A reply longer than three characters is shown as a message and the
                        // screen stays open. Three characters or fewer, including an empty reply,
                        // counts as success, e.g. "ok" shows the success toast and finishes.
                        if(msg.obj.toString().length()>3) {
                            Toast toast = Toast.makeText(
                                    Check.this.getApplicationContext(),
                                    msg.obj.toString(), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, -50, 100);
                            toast.show();
                        }
                        else
                        {
                            Toast toast = Toast.makeText(
                                    Check.this.getApplicationContext(),
                                    "操作成功", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, -50, 100);
                            toast.show();
                            finish();
                        }
                }
            }
        };
        lv=(ListView)findViewById(R.id.listView2);
        lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice,SendMessage));
        lv.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        // A row is pre-ticked when its checked value contains the character 1 anywhere, so "1" and
        // "10" both tick, while "0" and "" do not.
        for(int i=0;i<Checked.size();i++)
        {
            if(Checked.get(i).toString().contains("1"))
            {
                lv.setItemChecked(i, true);
            }
        }

    };

    protected void onPause() {
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(SCAN_ACTION);
    }
}
