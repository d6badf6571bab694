/*
 * Sends each barcode, scanned or typed, with the staff card number as a form POST to the URL from
 * the "location" extra. On a reply it opens Check, passing the menu name, URL, current result
 * text, staff name and number, raw reply and barcode. A failure is sent as message code 292 and
 * only shows the exception text, so the screen stays put. The scanner and typed paths follow the
 * same flow but use separate handlers: myHandler is rebuilt per scan, while myHandler1 is made
 * once in onCreate. The receiver is registered in onResume and unregistered in onPause.
 */
package com.example.www.assemble;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.device.ScanDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Scan2 extends Activity {

	public TextView menuNameText;
	/**
	 * Set by the scanner receiver or the submit button. Both handlers forward it to Check as
	 * "barcode".
	 */
	private String barcodeStr;// 条形码；
	private Button submit;
	private EditText barcode;
	private TextView showScanResult;// 扫描出的内容显示
	public Handler myHandler;
	public Handler myHandler1;
	public Button quit;// 返回按钮
	private String staffNum;
	/**
	 * Kept only so it can be passed on to Check.
	 */
	private String staffName;
	
	ScanDevice sm;
	private final static String SCAN_ACTION = "scan.rcv.message";

	public TextView locationText;

	/**
	 * Same checks as the other scan screen: a missing byte array, a zero count or an oversize
	 * count drops the broadcast.
	 */
	public BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			byte[] barocode = intent.getByteArrayExtra("barocode");
			int barocodelen = intent.getIntExtra("length", 0);
			byte barcodeType = intent.getByteExtra("barcodeType", (byte) 0);
			Log.i("debug", "----codetype--" + barcodeType);
			if (barocode == null || barocodelen <= 0
					|| barocodelen > barocode.length) {
				return;
			}
			// Decodes only the first barocodelen bytes with the platform default charset.
			barcodeStr = new String(barocode, 0, barocodelen);
			sm.setOutScanMode(0);

			sm.stopScan();

				// 声明Handler对象
				myHandler = new Handler() {

					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
						case 291:

							// A reply opens Check without calling finish, so leaving Check comes
							// back to this screen.
							Intent intent = new Intent(Scan2.this, Check.class);
						
							Bundle bundle=new Bundle();
							String result=msg.obj.toString();
							bundle.putString("name",menuNameText.getText().toString());
							bundle.putString("location", locationText.getText().toString());
							// Sends whatever the result view shows right now, which may still be
							// an earlier error text.
							bundle.putString("remark", showScanResult.getText().toString());
							bundle.putString("StaffName", staffName);
							bundle.putString("CardNum", staffNum);
							bundle.putString("result", result);
							bundle.putString("barcode", barcodeStr);
							intent.putExtras(bundle);
							startActivity(intent);
							break;
						// 292 is used only for exceptions, so a failed request shows its error
						// here and never opens Check.
						case 292:
							showScanResult.setText(msg.obj.toString());
							break;
						default:
							break;
						}
					}
				};

				// The form holds id (the scanned code) and uid (the staff card number).
				new Thread() {

					@Override
					public void run() {

						ArrayList<NameValuePair> httppostParams = new ArrayList<NameValuePair>();

						StringBuilder builder = new StringBuilder();

						// 添加参数
						httppostParams
								.add(new BasicNameValuePair("id", barcodeStr));
						httppostParams.add(new BasicNameValuePair("uid",
								staffNum));

						// 请求类型

						try {
							// The URL is the hidden "location" value set in onCreate.
							String url = locationText.getText().toString();
							HttpPost httppost = new HttpPost(url);

							UrlEncodedFormEntity uefe = new UrlEncodedFormEntity(
									httppostParams);

							httppost.setEntity(uefe);

							DefaultHttpClient dhc = new DefaultHttpClient();

							HttpResponse httpResponse = dhc.execute(httppost);

							HttpEntity httpEntity = httpResponse.getEntity();

							BufferedReader buffer = new BufferedReader(
									new InputStreamReader(
											httpEntity.getContent()));

							// Reply lines are joined without their line endings before being
							// passed to Check as "result".
							for (String s = buffer.readLine(); s != null; s = buffer
									.readLine()) {
								builder.append(s);
							}

							// 获取数据返回结果
							Looper.prepare();

							Message msg = new Message();

							msg.what = 291;

							msg.obj = builder.toString();

							// myHandler runs on the main looper, so starting Check happens on the
							// UI thread.
							myHandler.sendMessage(msg);

							Looper.myLooper().quit();
							Looper.loop();

						} catch (Exception e) {
							// Code 292 keeps a failed request on this screen and shows the
							// exception text.
							myHandler.sendMessage(myHandler.obtainMessage(292, e.toString()));
						}
					}
				}.start();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.barcode);

		sm = new ScanDevice();
		sm.openScan();
		menuNameText = (TextView) findViewById(R.id.textView2);
		locationText = (TextView) findViewById(R.id.textView4);
		TextView nametext = (TextView)findViewById(R.id.nametext2);
		TextView numtext = (TextView)findViewById(R.id.numtext2);
		showScanResult = (TextView) this.findViewById(R.id.context);
		showScanResult.setMovementMethod(ScrollingMovementMethod.getInstance());

		// "location" supplies the POST URL, and "StaffName" and "CardNum" are kept in fields for
		// later Check launches.
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		String name = bundle.getString("name");
		String location = bundle.getString("location");
		String remark = bundle.getString("remark");
		String staffName = bundle.getString("StaffName");
		String cardNum = bundle.getString("CardNum");
		this.staffNum = cardNum;
		this.staffName = staffName;
		menuNameText.setText(name);

		// Hidden below; it serves only as storage for the URL.
		locationText.setText(location);

		showScanResult.setText(remark);
		nametext.setText("当前操作人员："+staffName);
		numtext.setText("工号："+cardNum);
		// 接收Activity传递的数据

		locationText.setVisibility(View.GONE);

		// 声明Handler对象
		myHandler1 = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 291:

					// Same hand-off as the scanner handler, used for typed codes.
					Intent intent = new Intent(Scan2.this, Check.class);

					Bundle bundle = new Bundle();
					String result = msg.obj.toString();
					bundle.putString("name", menuNameText.getText().toString());
					bundle.putString("location", locationText.getText().toString());
					bundle.putString("remark", showScanResult.getText()
							.toString());
					bundle.putString("StaffName", staffName);
					bundle.putString("CardNum", staffNum);
					bundle.putString("result", result);
					bundle.putString("barcode", barcodeStr);
					intent.putExtras(bundle);
					startActivity(intent);
					break;
				case 292:
					showScanResult.setText(msg.obj.toString());
					break;
				default:
					break;
				}
			}
		};

		submit = (Button) this.findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Looked up on each click. The worker thread later reads the text through this
				// member.
				barcode = (EditText) findViewById(R.id.barcode);

				// An empty field shows a prompt and sends nothing.
				if (barcode.getText().toString().equals("")) {
					showScanResult.setText("输入条码不能为空，请重新输入");
				}

				else {
					barcodeStr = barcode.getText().toString();// Check sends it back with the ticked items
					new Thread() {

						@Override
						public void run() {

							ArrayList<NameValuePair> httppostParams = new ArrayList<NameValuePair>();

							StringBuilder builder = new StringBuilder();

							// 添加参数
							httppostParams.add(new BasicNameValuePair("id",
									barcode.getText().toString()));
							httppostParams.add(new BasicNameValuePair("uid",
									staffNum));

							// 请求类型

							try {
								String url = locationText.getText().toString();
								HttpPost httppost = new HttpPost(url);

								UrlEncodedFormEntity uefe = new UrlEncodedFormEntity(
										httppostParams);

								httppost.setEntity(uefe);

								DefaultHttpClient dhc = new DefaultHttpClient();

								HttpResponse httpResponse = dhc
										.execute(httppost);

								HttpEntity httpEntity = httpResponse
										.getEntity();

								BufferedReader buffer = new BufferedReader(
										new InputStreamReader(httpEntity
												.getContent()));

								for (String s = buffer.readLine(); s != null; s = buffer
										.readLine()) {
									builder.append(s);
								}

								// 获取数据返回结果
								Looper.prepare();

								Message msg = new Message();

								msg.what = 291;

								msg.obj = builder.toString();

								myHandler1.sendMessage(msg);

								Looper.myLooper().quit();
								Looper.loop();

							} catch (Exception e) {
								// Failures use code 292, so typed input that fails leaves the user
								// here with the error text.
								myHandler1.sendMessage(myHandler1.obtainMessage(292, e.toString()));
							}
						}
					}.start();

				}

			}
		});

		quit = (Button) this.findViewById(R.id.button2);
		quit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();// 退出当前activity
			}
		});

	}

	/**
	 * Stops the scanner and unregisters the receiver. onResume always registered it first, so this
	 * unregister has a match.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (sm != null) {
			sm.stopScan();
		}
		unregisterReceiver(mScanReceiver);
	}

	/**
	 * Scanner broadcasts are handled only while the screen is in front.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(SCAN_ACTION);
		registerReceiver(mScanReceiver, filter);
	}
}
