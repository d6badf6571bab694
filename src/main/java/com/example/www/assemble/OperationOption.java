/*
 * Shows the top-level operation menu from a JSON array passed in the result extra and routes each
 * tapped entry by its fun code. onCreate parses the array into four parallel lists, takes the
 * staff name and card number from the first entry, and removes that entry from every list. It then
 * binds the remaining names to the list view. Codes 1, 2, 3, 4 and 6 open a scanning screen with
 * the entry's url and remark plus the staff details. Code 5 posts to a derived server address on a
 * worker thread and opens Oo2 with the reply as its submenu.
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

public class OperationOption extends MainActivity {
    /**
     * Kept as a field so the click listener can read the tapped row's label back from it.
     */
    public ListView lv;
    /**
     * A new client is assigned here on each code 5 tap, from the worker thread.
     */
    HttpClient client;
    /**
     * Name, Url, Remark and Fun are parallel: index i of each comes from the same JSON object.
     */
    ArrayList Name = new ArrayList();
    ArrayList Url = new ArrayList();
    ArrayList Remark = new ArrayList();
    ArrayList Fun = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.operation_layout);

        // The intent must carry extras holding result. Unlike Oo2, this screen does not read the
        // staff details from extras.
        Bundle bundle = this.getIntent().getExtras();
        String result = bundle.getString("result");


        try {
            // Each object needs menu_name, url, remark and fun. All four reads come before any
            // add, so a missing key ends the loop with the lists still equal in length. The array
            // must yield at least one entry: if it is empty, or the first entry fails, Name.get(0)
            // below throws.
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
        // The first entry carries the staff name and card number, not a menu item
        final String StaffName = (String) Name.get(0);
        // The card number is held in the url field of that first entry. For a first entry with
        // menu_name A and url 7, followed by an entry named Scan, the labels show A and 7 and the
        // list shows only Scan.
        final String CardNum = (String) Url.get(0);
        // All four lists drop index 0 together, so row position n still maps to index n in each
        // list.
        Name.remove(0);
        Remark.remove(0);
        Url.remove(0);
        Fun.remove(0);
        nametext.setText("当前操作人员：" + StaffName);
        cardnum.setText("工号：" + CardNum);


        lv = (ListView) findViewById(R.id.listView);
        // The adapter wraps Name after the removals, so the header entry never appears as a row.
        lv.setAdapter(new ArrayAdapter(this, R.layout.item, Name));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // s is the menu name of the tapped row.
                String s = (String) lv.getItemAtPosition(position);
                // Each code is tested in turn. The values differ, so at most one branch runs, and
                // a code outside 1 to 6 does nothing.
                if (Fun.get(position).toString().equals("1")) {
                    // Codes 1 and 3 both open Scan and differ only in the fun extra they pass.
                    Intent intent = new Intent(OperationOption.this, Scan.class);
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
                    Intent intent = new Intent(OperationOption.this, Scan2.class);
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
                    Intent intent = new Intent(OperationOption.this, Scan.class);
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
                    Intent intent = new Intent(OperationOption.this, Scan3.class);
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
                                // remark are not sent and go only into Oo2's extras.
                                params.add(new BasicNameValuePair("id", "fun5"));
                                // The target is the text of urlText from MainActivity with every
                                // .php replaced, so a text ending in menu.php becomes
                                // menu_ok_2.php.
                                HttpPost httppost = new HttpPost(urlText.getText().toString().replace(".php", "_ok_2.php"));
                                httppost.setEntity(new UrlEncodedFormEntity(params));
                                HttpResponse response = client.execute(httppost);
                                String result = EntityUtils.toString(response.getEntity());
                                // Only index 2 to 6 is checked for "Error". A body under 7
                                // characters throws, and the catch below shows the failure.
                                if (result.substring(2, 7).contains("Error")) {
                                    // Toast needs a looper on the calling thread, so prepare gives
                                    // this worker thread one, and loop then runs its queue so the
                                    // toast can show. finish closes this menu before the loop
                                    // starts.
                                    Looper.prepare();
                                    Toast toast = Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, -50, 100);
                                    toast.show();
                                    finish();
                                    Looper.loop();
                                } else {
                                    // Oo2 receives the reply as its result and must be able to
                                    // parse it as a JSON array of menu objects. Oo2 reads only
                                    // result, StaffName and CardNum in onCreate.
                                    Intent intent = new Intent(OperationOption.this, Oo2.class);
                                    // With this flag, an Oo2 already at the top of the task
                                    // receives the intent through onNewIntent instead of a new
                                    // instance being created.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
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
                                // Any failure, including a reply too short for the substring
                                // check, is printed, and its text is shown in a toast posted to
                                // the main thread.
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

                if (Fun.get(position).toString().equals("6")) {
                    // Code 6 opens Scan4, with fun set to 6.
                    Intent intent = new Intent(OperationOption.this, Scan4.class);
                    final String location = Url.get(position).toString();
                    final String remark = Remark.get(position).toString();
                    Bundle bundle = new Bundle();
                    bundle.putString("fun", "6");
                    bundle.putString("name", s);
                    bundle.putString("location", location);
                    bundle.putString("remark", remark);
                    bundle.putString("StaffName", StaffName);
                    bundle.putString("CardNum", CardNum);
                    intent.putExtras(bundle);
                    startActivity(intent);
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
