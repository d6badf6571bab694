/*
 * Presents a username and password form, posts the credentials on a background thread to the
 * address stored in a.txt, and routes by the reply text. A reply that contains "Error", or that
 * lacks the expected menu keys, shows a toast and restarts this screen. A reply with all the keys
 * opens OperationOption with the reply as its "result" extra. myHandler runs on the UI thread and
 * resets the form after a successful hand-off or an exception by clearing the password, hiding the
 * progress bar and showing the form again.
 */
package com.example.www.assemble;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class Login extends MainActivity {
    public TextView loginID;													//账号
    public TextView loginPass;												//密码
    public Button LoginButton;												//登录按钮
    private LinearLayout layout;												//布局
    private ProgressBar bar;
    private ImageView image;
    private Object jsonObject;
    public Handler myHandler;
    /**
     * A new client replaces this one on each login attempt.
     */
    HttpClient client;
    public String staffNum;
    public String password;
    protected Button setbutton;
    protected TextView MoshiText;
    protected TextView urlText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content view is set, which is why this
        // call comes before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        urlText=(TextView)findViewById(R.id.Url);
        // urlText holds the full login address from a.txt, and its text is where each login post
        // is sent.
        urlText.setText(load("a.txt"));
        MoshiText=(TextView)findViewById(R.id.moshi);
        MoshiText.setText(load("b.txt"));
        urlShow=(TextView)findViewById(R.id.Url2);
        String Url=load("a.txt");							//网址
        String[] parts=Url.split("a");
        String part1=parts[0];
        urlShow.setText(part1);
        setbutton=(Button)findViewById(R.id.setting);
        setbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent(Login.this,Setting.class);
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                startActivity(intent);
                // Finishing here means that going back from Setting does not return to this login
                // screen.
                finish();
            }
        });
        loginID = (EditText) findViewById(R.id.login_edtId);
        loginPass = (EditText) findViewById(R.id.login_edtPwd);
        LoginButton = (Button) findViewById(R.id.login_btnLogin);
        // layout and bar are assigned only inside the login click, and this message is sent only
        // from that click's thread, so both are set before the message arrives.
        myHandler=new Handler(){

            @Override
            public void handleMessage(Message msg){
                switch(msg.what){
                    case 0x123:
                        loginPass.setText("");												//密码清空
                        bar.setVisibility(View.GONE);										//设置进度条不可见
                        layout.setVisibility(View.VISIBLE);									//设置布局可见
                        // The success path sends no text, so it resets the form without a toast;
                        // the exception path carries the error text.
                        if (msg.obj != null) {
                            Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                        }
                }
            }
        };

        LoginButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout = (LinearLayout) findViewById(R.id.login_linearLayout);
                layout.setVisibility(View.INVISIBLE);
                bar = (ProgressBar) findViewById(R.id.bar);
                bar.setVisibility(View.VISIBLE);
                SimpleDateFormat formatter = new SimpleDateFormat ("yyyy年MM月dd日   HH:mm:ss");
                Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                String str = formatter.format(curDate);
                // Both values are read on the UI thread and stored in fields before the worker
                // starts, so the thread never reads the edit texts itself.
                staffNum = loginID.getText().toString();
                password = loginPass.getText().toString();

                new Thread (new Runnable() {

                    public void run() {
                        try {
                            client= new DefaultHttpClient();
                            List<NameValuePair> params = new ArrayList<NameValuePair>();
                            params.add(new BasicNameValuePair("uid", staffNum));
                            params.add(new BasicNameValuePair("pwd", password));
                            HttpPost httppost = new HttpPost(urlText.getText().toString());
                            httppost.setEntity(new UrlEncodedFormEntity(params));
                            HttpResponse response = client.execute(httppost);

                            String reply = EntityUtils.toString(response.getEntity());
                            // The checks run in order, so a reply containing "Error" takes this
                            // branch even if it also has the menu keys.
                            if (reply.contains("Error")) {
                                Looper.prepare();

                                Toast toast = Toast.makeText(getApplicationContext(), reply, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, -50, 100);
                                toast.show();
                                // Finishing and then starting getIntent() again relaunches this
                                // login screen with the same extras, which gives a fresh form.
                                finish();
                                Intent intent = getIntent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                                Looper.loop();
                            }
                            else if(reply.contains("menu_name")&&reply.contains("url")&&reply.contains("remark")&&reply.contains("fun")) {
                                Looper.prepare();
                                Toast toast = Toast.makeText(getApplicationContext(), "登录成功", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, -50, 100);
                                toast.show();

                                Intent intent = new Intent(Login.this,OperationOption.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                Bundle bundle=new Bundle();
                                bundle.putString("result", reply);
                                intent.putExtras(bundle);
                                startActivity(intent);
                                // Sends a message with no text so the handler resets the form on
                                // this screen, which stays in the back stack behind
                                // OperationOption.
                                Message msg=new Message();
                                msg.what=0x123;
                                myHandler.sendMessage(msg);
                                Looper.loop();
                            }
                            else {
                                Looper.prepare();
                                Toast toast = Toast.makeText(getApplicationContext(), "登录错误", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, -50, 100);
                                toast.show();
                                finish();
                                Intent intent = getIntent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                                Looper.loop();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any failure, including network errors, lands here and restores the
                            // form through the handler with a fixed error text.
                            myHandler.sendMessage(myHandler.obtainMessage(0x123, "登录错误"));

                        }
                    }
                    private void renew()
                    {
                        loginPass.setText("");
                    }
                }).start();
            }
        });

    }
}
