/*
 * Shows a second-level menu built from a JSON array handed in by the previous screen, and
 * dispatches each tapped entry by its fun code. onCreate parses the result extra into four
 * parallel lists, fills the staff labels and binds the names to the list view. Codes 1 to 4 start
 * a scanning screen with the entry's url as location, its remark and the staff details. Code 5
 * posts to a derived server address on a worker thread and, when the reply passes the error check,
 * opens another Oo2 with the reply as its menu. The lists are filled once in onCreate and after
 * that are only read, by the click listener.
 */
package com.example.www.assemble;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Oo2 extends MainActivity {
    /**
     * Kept as a field so the click listener can read the tapped row's label back from it.
     */
    public ListView lv;
    /**
     * A new client is assigned here on each code 5 tap, from the worker thread.
     */
    HttpClient client;
    /**
     * Name, Url, Remark and Fun are parallel: index i of each comes from the same JSON object, and
     * a row's list position is that index.
     */
    ArrayList Name = new ArrayList();
    ArrayList Url = new ArrayList();
    ArrayList Remark = new ArrayList();
    ArrayList Fun = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oo2_layout);

        // The starting intent must carry extras. The two staff values are final so the click
        // listener can capture them.
        Bundle bundle = this.getIntent().getExtras();
        String result = bundle.getString("result");
        final String StaffName = bundle.getString("StaffName");
        final String CardNum = bundle.getString("CardNum");

        try {
            // Each object needs menu_name, url, remark and fun, and getString throws on a missing
            // key. All four reads come before any add, so a bad entry ends the loop with the four
            // lists still the same length, keeping only the entries before it.
            JSONArray mJSONArray = new JSONArray(result);
            for (int i = 0; i < mJSONArray.length(); i++) {
                JSONObject jsonItem = mJSONArray.getJSONObject(i);

                String name = jsonItem.getString("menu_name");
                String url = jsonItem.getString("url");
                String remark = jsonItem.getString("remark");
                String fun = jsonItem.getString("fun");

                Name.add(name);
                Url.add(url);
                Remark.add(remark);
                Fun.add(fun);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final TextView nametext = (TextView) findViewById(R.id.nametext);
        final TextView cardnum = (TextView) findViewById(R.id.numtext);
        // Both labels put fixed text before the staff values.
        nametext.setText("当前操作人员：" + StaffName);
        cardnum.setText("工号：" + CardNum);

        lv = (ListView) findViewById(R.id.listView);
        // The adapter shows Name as it stands, so row position n maps to index n in Url, Remark
        // and Fun.
        lv.setAdapter(new ArrayAdapter(this, R.layout.item, Name));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // s is the menu name of the tapped row.
                String s = (String) lv.getItemAtPosition(position);
                // Each code is tested in turn. The values differ, so at most one branch runs, and
                // a code outside 1 to 5 does nothing.
                if (Fun.get(position).toString().equals("1")) {
                    // Codes 1 and 3 both open Scan and differ only in the fun extra they pass.
                    Intent intent = new Intent(Oo2.this, Scan.class);
                    final String location = Url.get(position).toString();
                    final String remark = Remark.get(position).toString();
                    Bundle bundle = new Bundle();
                    bundle.putString("fun", "1");
                    bundle.putString("name", s);
                    bundle.putString("location", location);
                    bundle.putString("remark", remark);
                    bundle.putString("StaffName", StaffName);
                    bundle.putString("CardNum", CardNum);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }

                if (Fun.get(position).toString().equals("2")) {
                    // Code 2 opens Scan2 and passes no fun extra.
                    Intent intent = new Intent(Oo2.this, Scan2.class);
                    final String location = Url.get(position).toString();
                    final String remark = Remark.get(position).toString();
                    Bundle bundle = new Bundle();
                    bundle.putString("name", s);
                    bundle.putString("location", location);
                    bundle.putString("remark", remark);
                    bundle.putString("StaffName", StaffName);
                    bundle.putString("CardNum", CardNum);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }

                if (Fun.get(position).toString().equals("3")) {
                    Intent intent = new Intent(Oo2.this, Scan.class);
                    final String location = Url.get(position).toString();
                    final String remark = Remark.get(position).toString();
                    Bundle bundle = new Bundle();
                    bundle.putString("fun", "3");
                    bundle.putString("name", s);
                    bundle.putString("location", location);
                    bundle.putString("remark", remark);
                    bundle.putString("StaffName", StaffName);
                    bundle.putString("CardNum", CardNum);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }

                if (Fun.get(position).toString().equals("4")) {
                    // Code 4 opens Scan3, with fun set to 3.
                    Intent intent = new Intent(Oo2.this, Scan3.class);
                    final String location = Url.get(position).toString();
                    final String remark = Remark.get(position).toString();
                    Bundle bundle = new Bundle();
                    bundle.putString("fun", "3");
                    bundle.putString("name", s);
                    bundle.putString("location", location);
                    bundle.putString("remark", remark);
                    bundle.putString("StaffName", StaffName);
                    bundle.putString("CardNum", CardNum);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }

                if (Fun.get(position).toString().equals("5")) {
                    final String location = Url.get(position).toString();
                    final String remark = Remark.get(position).toString();
                    // The POST runs on a new thread because Android does not allow network calls
                    // on the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                client = new DefaultHttpClient();
                                ArrayList params = new ArrayList();
                                // The body is a single form field, id=fun5. The row's url and
                                // remark are not sent and go only into the next screen's extras.
                                params.add(new BasicNameValuePair("id", "fun5"));
                                // The target is the text of urlText from MainActivity with every
                                // .php replaced, so a text ending in menu.php becomes
                                // menu_ok_2.php.
                                HttpPost httppost = new HttpPost(urlText.getText().toString().replace(".php", "_ok_2.php"));
                                httppost.setEntity(new UrlEncodedFormEntity(params));
                                HttpResponse response = client.execute(httppost);
                                String result = EntityUtils.toString(response.getEntity());
                                // Only the five characters at index 2 to 6 are checked, so "Error"
                                // must start exactly at index 2. A body shorter than 7 characters
                                // throws here and is caught below, which shows the failure.
                                if (result.substring(2, 7).contains("Error")) {
                                    // Toast needs a looper on the calling thread, so prepare gives
                                    // this worker thread one, and loop then runs its queue so the
                                    // toast can show. finish is called before loop, which closes
                                    // this menu.
                                    Looper.prepare();
                                    Toast toast = Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, -50, 100);
                                    toast.show();
                                    finish();
                                    Looper.loop();
                                } else {
                                    // On success a new Oo2 opens with the reply as its result, so
                                    // the reply must be a JSON array in the same menu format. Oo2
                                    // reads only result, StaffName and CardNum from these extras.
                                    Intent intent = new Intent(Oo2.this, Oo2.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("name", s);
                                    bundle.putString("location", location);
                                    bundle.putString("remark", remark);
                                    bundle.putString("StaffName", StaffName);
                                    bundle.putString("CardNum", CardNum);
                                    bundle.putString("result", result);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                }
                            } catch (final Exception e) {
                                e.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
        });
    }

    /**
     * Both lifecycle overrides only call through to the parent.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Finishes the activity when the tapped view has the close id and ignores every other id.
     * Nothing in this class registers the method as a listener.
     */
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.close:
                finish();
                break;
        }

    }
}
