/*
 * Shows the screen for one menu entry and sends each barcode, read by the scanner or typed and
 * submitted, to that entry's address on a worker thread. The intent's extras supply the entry's
 * name, address, remark and the staff card number. The address sits in a hidden text view that
 * send reads. The reply comes back through myHandler, which sets it as HTML on the result view on
 * the main thread. The scan receiver is registered in onResume and unregistered in onPause, so
 * reads only arrive while the screen is in front.
 */
package com.example.www.assemble;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.device.ScanDevice;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/** The menu's code "6": posts a scanned or typed barcode to the entry's page and shows the reply. */
public class Scan4 extends Activity {

	private EditText barcode;
	private TextView showScanResult;// 扫描出的内容显示
	public Handler myHandler;
	private String staffNum;

	ScanDevice sm;
	private final static String SCAN_ACTION = "scan.rcv.message";

	public TextView locationText;

	/**
	 * A broadcast is ignored when it has no bytes, a length of zero or less, or a length past the
	 * array, such as length 5 for the 4 bytes of "A001". Otherwise the scanner is stopped and the
	 * first length bytes are decoded with the platform charset and sent.
	 */
	public BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			byte[] barocode = intent.getByteArrayExtra("barocode");
			int barocodelen = intent.getIntExtra("length", 0);
			if (barocode == null || barocodelen <= 0
					|| barocodelen > barocode.length) {
				return;
			}
			sm.setOutScanMode(0);
			sm.stopScan();
			send(new String(barocode, 0, barocodelen));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.barcode);

		sm = new ScanDevice();
		sm.openScan();
		TextView menuNameText = (TextView) findViewById(R.id.textView2);
		locationText = (TextView) findViewById(R.id.textView4);
		TextView nametext = (TextView) findViewById(R.id.nametext2);
		TextView numtext = (TextView) findViewById(R.id.numtext2);
		showScanResult = (TextView) this.findViewById(R.id.context);
		showScanResult.setMovementMethod(ScrollingMovementMethod.getInstance());
		barcode = (EditText) findViewById(R.id.barcode);

		// The screen needs an intent with extras. CardNum is kept as the uid of every post,
		// location becomes the address that send posts to, and remark is the first text in the
		// result view.
		Bundle bundle = getIntent().getExtras();
		staffNum = bundle.getString("CardNum");
		menuNameText.setText(bundle.getString("name"));
		locationText.setText(bundle.getString("location"));
		showScanResult.setText(bundle.getString("remark"));
		nametext.setText("当前操作人员：" + bundle.getString("StaffName"));
		numtext.setText("工号：" + staffNum);
		// The view is hidden but still holds the post address that send reads.
		locationText.setVisibility(View.GONE);

		// The handler is created on the main thread, so it handles messages there. Worker threads
		// hand it both replies and exception texts, and both are rendered as HTML.
		myHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				showScanResult.setText(Html.fromHtml(msg.obj.toString()));
				showScanResult.setTextColor(Color.rgb(63, 81, 181));
			}
		};

		Button submit = (Button) this.findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty field shows the message and makes no post. Any other text, blanks
				// included, is posted as it stands.
				if (barcode.getText().toString().equals("")) {
					showScanResult.setText("输入条码不能为空，请重新输入");
				} else {
					send(barcode.getText().toString());
				}
			}
		});

		Button quit = (Button) this.findViewById(R.id.button2);
		quit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();// 退出当前activity
			}
		});
	}

	// Posts id (the barcode) and uid to the entry's page; the reply goes to myHandler
	private void send(final String code) {
		// The address is read here on the main thread, before the worker starts, because Android
		// views are only to be touched from the main thread.
		final String url = locationText.getText().toString();
		new Thread() {

			@Override
			public void run() {
				// The form is id=<code>&uid=<card number>, for example id=A001&uid=1001. The reply
				// body, or on any exception its toString such as a refused connection, goes to
				// myHandler as a message with what 291.
				ArrayList<NameValuePair> httppostParams = new ArrayList<NameValuePair>();
				httppostParams.add(new BasicNameValuePair("id", code));
				httppostParams.add(new BasicNameValuePair("uid", staffNum));
				try {
					HttpPost httppost = new HttpPost(url);
					httppost.setEntity(new UrlEncodedFormEntity(httppostParams));
					HttpResponse httpResponse = new DefaultHttpClient().execute(httppost);
					String reply = EntityUtils.toString(httpResponse.getEntity());
					myHandler.sendMessage(myHandler.obtainMessage(291, reply));
				} catch (Exception e) {
					myHandler.sendMessage(myHandler.obtainMessage(291, e.toString()));
				}
			}
		}.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (sm != null) {
			sm.stopScan();
		}
		// unregisterReceiver throws if the receiver is not registered, so this call relies on
		// onResume having registered it.
		unregisterReceiver(mScanReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(SCAN_ACTION);
		registerReceiver(mScanReceiver, filter);
	}
}
