/*
 * Turns microphone loudness into a virtual cigarette being smoked. Each detected blow steps the
 * cigarette image down one frame, and the blow after the shortest frame counts one cigarette,
 * saves the count and brings back the full image. onCreate opens the shared AudioRecord and starts
 * MyTask, which reads one buffer and reports whether any sample was loud. Its onPostExecute
 * updates the views and starts WaitThread, whose message two seconds later makes handleMessage
 * start a fresh MyTask, so listening runs as a repeating loop. A lock on the class object keeps
 * onPause and onDestroy from releasing the recorder during a read. Tapping the cash view swaps in
 * a form for pack price and pack size, and a download on a two-day timer may show an announcement
 * dialog or start the ad client.
 */
package rennerex.company.smoke.cigarette;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.DydyyjSZ.HxorNjAO91938.Airpush;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class BlowingActivity extends Activity implements Callback
{
	/**
	 * Cigarettes finished so far, loaded from the "count" key in onCreate and written back each
	 * time it is raised.
	 */
	private static int counter;
	private static SharedPreferences _prefs;
	private static SharedPreferences _settings;
	private AlertDialog alert;

	private Handler _handler;
	private WaitThread _thread;

	private MyTask _taskBlowing;
	private static DownloadWebPageTask _task;

	private ImageView _image;
	private ImageView _lighter;

	/**
	 * Index into list of the frame on screen; it starts at the last entry (p100) and drops by one
	 * per detected blow.
	 */
	private int _currentImage = (list.length - 1);
	private static TextView _count;
	private static TextView _cash;
	/**
	 * Loop flag for MyTask's read loop; it is set true at the start and false after the first
	 * buffer, so each task run reads exactly one buffer.
	 */
	private boolean recorder = true;
	/**
	 * Static, so it is shared by every instance of the activity; null means released, and
	 * setRecorder must run before MyTask can record.
	 */
	private static AudioRecord audioRecord = null;
	/**
	 * Finish time of the last MyTask run; WaitThread measures its two-second pause from this
	 * value.
	 */
	public static long _actualTime;
	/**
	 * Frames from shortest to full; index 0 is the last frame before a blow counts a whole
	 * cigarette.
	 */
	private static int[] list =
	{ R.drawable.p10, R.drawable.p20, R.drawable.p30, R.drawable.p40, R.drawable.p50, R.drawable.p60, R.drawable.p70, R.drawable.p80, R.drawable.p90,
			R.drawable.p100, };

	private static final String PREF_LAST_CHECK = "lastcheck";
	private static final String PREF_APP_NUMBER = "appno";
	private static final String PREF_SHOW = "showalert";
	private static AlertDialog _alert;

	private Airpush airpush;

	/**
	 * Fields split from the download: [0] title, [1] message, [2] positive label, [3] link it
	 * opens, [4] neutral label, [5] negative label, [6] number compared with PREF_APP_NUMBER.
	 */
	public static String[] _texts;
	public static Drawable _drawable;
	public static String URL = "http://promo.example/app/indexBlow.html";
	public static String URL_ICON = "http://promo.example/app/oneBlow.png"; 
	private static EditText amountText; // How many cigarettes
	Button btn; 
	Button back; // goes back to the screen of counter
	private static EditText costText; // Price of a pack of cigarettes
	
	int amount;
	Float cost;

	/**
	 * Buffer length in 16-bit samples, at least 4096, set by setRecorder and also used as MyTask's
	 * read size.
	 */
	int minSize;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);

		// Bound to this activity as Callback, so WaitThread's message is handled by handleMessage
		// on the main thread.
		_handler = new Handler(this);
		_image = findViewById(R.id.imageView1);
		_image.setImageResource(list[_currentImage]);

		_lighter = findViewById(R.id.imageView2);
		

		_prefs = getSharedPreferences("counter", Context.MODE_PRIVATE);
		counter = _prefs.getInt("count", 0);

		_count = findViewById(R.id.count);
		_cash = findViewById(R.id.cash);

		_count.setText("" + counter);
		
		cost = _prefs.getFloat("cash", 0);
		amount = _prefs.getInt("amount", 0);
		// Skipped while either stored value is still zero, which also keeps the division from
		// running with a zero pack size.
		if (amount != 0 && cost != 0) {
			// Pack price times cigarettes smoked, divided by pack size; e.g. price 5.5, pack 20,
			// counter 3 gives 16.5/20 = 0.825, and round(8.25)/10 shows 0.8.
			float result = (cost * counter) / amount;
			_cash.setText("" + (Math.round(result * 10) / 10f));
		}

		_cash.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The form views are looked up on each tap and kept in fields, because the save
				// and back listeners below use them.
				amountText = findViewById(R.id.editText1);
				costText = findViewById(R.id.editText2);
				btn = findViewById(R.id.button1);
				back = findViewById(R.id.buttonback);
				amountText.setVisibility(View.VISIBLE);
				costText.setVisibility(View.VISIBLE);
				btn.setVisibility(View.VISIBLE);
				back.setVisibility(View.VISIBLE);
				
				_image.setVisibility(View.INVISIBLE);
				_count.setVisibility(View.INVISIBLE);
				_cash.setVisibility(View.INVISIBLE);
				_lighter.setVisibility(View.INVISIBLE);	
				
				btn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							// Empty or non-numeric text makes either parse throw
							// NumberFormatException; a zero pack size is routed into the same
							// catch, so the division below never sees zero.
							cost = Float.valueOf(costText.getText().toString());
							amount = Integer.parseInt(amountText.getText().toString());
							if (amount == 0)
								throw new NumberFormatException();
							
							btn.setVisibility(View.INVISIBLE);
							amountText.setVisibility(View.INVISIBLE);
							costText.setVisibility(View.INVISIBLE);

							back.setVisibility(View.INVISIBLE);
							_image.setVisibility(View.VISIBLE);
							_count.setVisibility(View.VISIBLE);
							_cash.setVisibility(View.VISIBLE);
							
							// The lighter is shown only with the full, unsmoked frame.
							if (_currentImage == list.length - 1) {
								_lighter.setVisibility(View.VISIBLE);
							}
							
							// Unlike onCreate and the saved-value path, this text is not rounded;
							// e.g. 8.0 * 7 / 20 shows 2.8.
							_cash.setText(""+(cost * counter) / amount);
							
							// Saved so that onCreate can compute the cost again on the next
							// launch.
							Editor preferencesEditor = _prefs.edit();
							preferencesEditor.putFloat("cash", cost); // value to store
						    preferencesEditor.putInt("amount", amount);
							preferencesEditor.commit(); 
						} catch (NumberFormatException e) {
							Toast.makeText(getApplicationContext(), "Please enter valid values!", 1000).show();
						}
					}
				});		
				
				back.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						btn.setVisibility(View.INVISIBLE);
						back.setVisibility(View.INVISIBLE);
						amountText.setVisibility(View.INVISIBLE);
						costText.setVisibility(View.INVISIBLE);
						_image.setVisibility(View.VISIBLE);
						_count.setVisibility(View.VISIBLE);
						_cash.setVisibility(View.VISIBLE);
						if (_currentImage == list.length - 1) {
							_lighter.setVisibility(View.VISIBLE);
						}						
					}
				});
			}
		});
		// The recorder is static, so a new one is made only when no earlier instance left one
		// open.
		if (audioRecord == null) {
			setRecorder();
		}
		// Starts the first listen; every later run is started from handleMessage.
		if (_taskBlowing == null) {
			_taskBlowing = new MyTask();
			_taskBlowing.execute();
		}

		Button rate = findViewById(R.id.rate);
		rate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=" + getPackageName()));
				startActivity(intent);
			}
		});

		// Ad
		_settings = PreferenceManager.getDefaultSharedPreferences(this);
		Log.v("a", "" + isNetworkAvailable());

		if (isNetworkAvailable()) {
			Log.v("last", "" + (System.currentTimeMillis() - _settings.getLong(PREF_LAST_CHECK, 0)));
			// Fetch the announcement at most once every two days, otherwise start Airpush
			if ((_settings.getLong(PREF_LAST_CHECK, 0) + 172800000) < System.currentTimeMillis()) {
				Editor preferencesEditor = _settings.edit();
				preferencesEditor.putLong(PREF_LAST_CHECK, System.currentTimeMillis());
				preferencesEditor.commit();
				_task = new DownloadWebPageTask();
				_task.execute();
			} else {
				airpush = new Airpush(getApplicationContext());
				airpush.startPushNotification(false);
				airpush.startIconAd();
			}
		}

	}

	/**
	 * True only when there is an active network that is connected or connecting; a null active
	 * network counts as offline.
	 */
	private boolean isNetworkAvailable()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting())
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			// Reacts only to the first press, not to auto-repeat. The ad runs only if onCreate
			// started the ad client, and the key is still passed on to super.
			if (event.getRepeatCount() == 0)
			{
				if (airpush != null)
					airpush.startSmartWallAd();
			}
			break;

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Builds nothing unless both the texts and the icon are present. The negative button stores
	 * PREF_SHOW false, so onPostExecute won't show that announcement number again, while the
	 * neutral button only closes the dialog.
	 */
	private void createAlert()
	{
		if (_texts != null && _drawable != null)
			_alert = new AlertDialog.Builder(this).setIcon(_drawable).setTitle(_texts[0]).setMessage(_texts[1])
					.setPositiveButton(_texts[2], new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(_texts[3]));
							startActivity(intent);
						}
					})
					.setNeutralButton(_texts[4], new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							_alert.dismiss();
						}
					}).setNegativeButton(_texts[5], new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Editor preferencesEditor = _settings.edit();
							preferencesEditor.putBoolean(PREF_SHOW, false); // value to store
							preferencesEditor.commit();
						}
					}).show();
	}

	/**
	 * Runs when WaitThread's message arrives, about two seconds after a MyTask finished. A fresh
	 * task is started only while _taskBlowing is set and not cancelled, so the loop ends once
	 * onPause or onDestroy clears it.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		_handler.removeCallbacks(_thread);
		_thread = null;
		if (_taskBlowing != null && !_taskBlowing.isCancelled())
		{
			_taskBlowing.cancel(true);
			_taskBlowing = null;
			_taskBlowing = new MyTask();
			_taskBlowing.execute();
		}

		return false;
	}

	public void onResume()
	{
		super.onResume();
		if (audioRecord == null)
		{
			setRecorder();
		}
	}

	public void onDestroy()
	{
		super.onDestroy();
		// wait until MyTask is done with the recorder
		synchronized (BlowingActivity.class)
		{
			if (audioRecord != null)
			{
				// stop is called only on an initialized recorder; release and the null reset
				// always follow, so the next onCreate or onResume builds a new one.
				if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
				{
					audioRecord.stop();
				}
				audioRecord.release();
				audioRecord = null;
			}
		}
		if (_task != null)
		{
			_task.cancel(true);
		}
		if (_taskBlowing != null)
		{
			_taskBlowing.cancel(true);
			_taskBlowing = null;
		}

	}

	public void onPause()
	{
		super.onPause();
		// The dialog is dismissed here, as it was built on this activity.
		if (_alert != null)
			_alert.dismiss();
		// wait until MyTask is done with the recorder
		synchronized (BlowingActivity.class)
		{
			if (audioRecord != null)
			{
				if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
				{
					audioRecord.stop();
				}
				audioRecord.release();
				audioRecord = null;
			}
		}
		if (_task != null)
		{
			_task.cancel(true);
		}
		if (_taskBlowing != null)
		{
			_taskBlowing.cancel(true);
			_taskBlowing = null;
		}

		// The activity ends whenever it leaves the screen, so a return starts again from onCreate.
		finish();
	}

	public void setRecorder()
	{
		// 8000 Hz mono 16-bit PCM; the buffer is raised to at least 4096 samples. An uninitialized
		// recorder, for example when the microphone cannot be opened, throws and ends the calling
		// lifecycle method.
		minSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (minSize < 4096) {
			minSize = 4096;
		}
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize);
		if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED)
		{
			throw new IllegalArgumentException("STATE_UNINITIALIZED");
		}
	}

	public class MyTask extends AsyncTask<Void, Void, Boolean>
	{

		@Override
		protected Boolean doInBackground(Void... arg0)
		{
			boolean blown = false;
			if (_taskBlowing != null)
			{
				Log.v("as", "MyTask started");
				recorder = true;
				if (!_taskBlowing.isCancelled())
				{
					short[] buffer = new short[minSize];


					try
					{
						// The lock is held for the whole read, so onPause and onDestroy cannot
						// release the recorder in the middle of it.
						synchronized (BlowingActivity.class)
						{
							if (audioRecord != null)
							{
								audioRecord.startRecording();
								while (recorder)
								{
									audioRecord.read(buffer, 0, minSize);
									for (short s : buffer)
									{
										// Any one sample with magnitude above 30000, out of the
										// 16-bit peak of 32767, counts as a blow; quieter buffers
										// return false.
										if (Math.abs(s) > 30000) // to be adjusting...
										{
											audioRecord.stop();
											blown = true;
										}
									}
									recorder = false;
								}
							}
						}
					}
					catch (Exception e)
					{
						blown = false;
					}
				}

			}
			return blown;
		}

		protected void onPostExecute(Boolean result)
		{
			Log.v("as", "MyTask finished with " + result);
			// Ignores results once the task has been replaced or cancelled, which stops the loop
			// after onPause or onDestroy.
			if (_taskBlowing != null && !_taskBlowing.isCancelled())
			{
				if (result == true)
				{
					// From index 9, nine blows reach index 0, and the tenth counts a cigarette and
					// resets to index 9.
					if (_currentImage > 0)
					{
						_currentImage--;
					}
					else
					{
						counter++;
						Editor preferencesEditor = _prefs.edit();
						preferencesEditor.putInt("count", counter); // value to store
						preferencesEditor.commit(); // commit changes
						_count.setText("" + counter); // set the value
						_currentImage = (list.length - 1);
						if (amount != 0 && cost != 0) {
							_cash.setText(""+(cost * counter) / amount);
						}
					}
					if (_currentImage == (list.length - 1)) {
						_lighter.setVisibility(View.VISIBLE);
					} else {
						_lighter.setVisibility(View.INVISIBLE);	
					}
					_image.setImageResource(list[_currentImage]);
				}

				// Runs with or without a blow, so the next listen always starts about two seconds
				// after this one.
				_actualTime = System.currentTimeMillis();
				_thread = new WaitThread(_handler);
				_thread.start();
			}
		}
	}

	private class DownloadWebPageTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... urls)
		{
			String response = getStringFromUrl();
			if (response != null)
			{
				// The body must split on "---" into exactly seven fields; anything else shows no
				// dialog.
				_texts = response.split("---");

				for (int i = 0; i < _texts.length; i++)
				{
					// The pattern matches a backslash followed by n, and the replacement yields a
					// real line break. Line breaks must be written this way, because
					// getStringFromUrl joins the lines without separators.
					_texts[i] = _texts[i].replaceAll("\\\\n", "\\\n");
				}

				if (!_task.isCancelled() && _texts != null && _texts.length == 7)
				{
					// For an announcement number already seen, the icon is fetched only if the
					// user has not hidden it; a new number always fetches it.
					if (_texts[6].equals(_settings.getString(PREF_APP_NUMBER, "0")))
					{
						if (_settings.getBoolean(PREF_SHOW, true))
						{
							_drawable = LoadImageFromWebOperations(URL_ICON);
						}
					}
					else
					{
						_drawable = LoadImageFromWebOperations(URL_ICON);
					}

				}

			}
			return null;
		}

		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(String result)
		{
			if (!_task.isCancelled())
			{
				// Same rules as doInBackground; a known number shows only while PREF_SHOW is true,
				// and a new number goes through newApp.
				if (_texts != null && _texts.length == 7)
				{
					if (_texts[6].equals(_settings.getString(PREF_APP_NUMBER, "0")))
					{
						if (_settings.getBoolean(PREF_SHOW, true))
						{
							createAlert();
						}
					}
					else
					{
						// Popping up normal alert
						newApp();

					}

				}
			}
		}

		public void newApp()
		{
			// Recording the new number and setting PREF_SHOW back to true lets a new announcement
			// appear even after an earlier one was hidden.
			Editor preferencesEditor = _settings.edit();
			preferencesEditor.putBoolean(PREF_SHOW, true); // value to store
			preferencesEditor.putString(PREF_APP_NUMBER, _texts[6]); // value to store
			preferencesEditor.commit();
			createAlert();

		}

		/**
		 * Any exception is swallowed and whatever was read before it is returned, so the result
		 * may be empty but is never null.
		 */
		public String getStringFromUrl()
		{
			StringBuilder total = new StringBuilder();
			try
			{
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet httpget = new HttpGet(URL);
				HttpResponse response = httpclient.execute(httpget);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				if (is != null)
				{
					BufferedReader r = new BufferedReader(new InputStreamReader(is));
					String line;
					while ((line = r.readLine()) != null)
					{
						total.append(line);
					}
					r.close();
				}
				httpclient.getConnectionManager().shutdown();
			}
			catch (Exception e)
			{

			}

			return total.toString();
		}

		public Drawable LoadImageFromWebOperations(String url)
		{
			try
			{
				// Returns null on any failure, including a stream that does not decode to a
				// bitmap; otherwise the image is scaled to 150 by 150 pixels.
				InputStream is = (InputStream) new URL(url).getContent();
				Drawable d = Drawable.createFromStream(is, "src");
				is.close();
				Bitmap b = ((BitmapDrawable) d).getBitmap();
				Bitmap bitmapOrig = Bitmap.createScaledBitmap(b, 150, 150, true);
				return new BitmapDrawable(bitmapOrig);
			}
			catch (Exception e)
			{
				return null;
			}

		}

	}
}
