/*
 * Robolectric tests that run BlowingActivity through its lifecycle with an ActivityController and
 * check its views, saved counts, money text, announcement dialogs, started intents and ad logs.
 * The microphone is faked by a ShadowAudioRecord source that fills every read with the shared
 * sample field. The volatile fields are shared between the test thread and the thread that reads
 * audio. The activity's work ends up posted to the main looper, so waitFor polls a condition and
 * idles that looper between tries. Each launch replaces the controller, and tearDown closes only
 * the latest one.
 */
package rennerex.company.smoke.cigarette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BlowingActivityTest {

	/**
	 * Controller of the most recent launch; tests pause an older one before launching again.
	 */
	private ActivityController<BlowingActivity> controller;
	/**
	 * Holds "count", "amount" and "cash", which together give the money text.
	 */
	private SharedPreferences counter;
	/**
	 * Holds "lastcheck", "appno" and "showalert" for the announcement fetch.
	 */
	private SharedPreferences settings;
	/**
	 * Value written into every read buffer: 0 by default (quiet), ±30001 in the loud cases.
	 */
	private volatile short sample;
	/**
	 * Last AudioRecord handed to the source provider, so a test can check its state after a pause.
	 */
	private volatile AudioRecord record;
	/**
	 * Delay added to each read in milliseconds, 0 unless a test widens the read window.
	 */
	private volatile int readMillis;
	/**
	 * reading is true only inside a read; releasedWhileReading stays true once any read has seen
	 * its record uninitialized.
	 */
	private volatile boolean reading, releasedWhileReading;

	@Before
	public void setUp() {
		counter = RuntimeEnvironment.getApplication().getSharedPreferences("counter", 0);
		settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// the announcement was just checked, so a launch fetches nothing unless a test says so
		settings.edit().putLong("lastcheck", System.currentTimeMillis()).commit();
		// The provider runs for each AudioRecord created, so record always points at the newest
		// one.
		ShadowAudioRecord.setSourceProvider(audioRecord -> {
			record = audioRecord;
			return new ShadowAudioRecord.AudioRecordSource() {
				@Override
				public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
					reading = true;
					try {
						Thread.sleep(readMillis);
					} catch (InterruptedException e) {
					}
					// `|=` keeps an earlier hit, so one release during any read fails the check at
					// the end.
					releasedWhileReading |= audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED;
					Arrays.fill(data, offset, offset + size, sample);
					reading = false;
					// Returning the full size makes every read a complete buffer of the same
					// sample.
					return size;
				}
			};
		});
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		// Clears the source so the provider, and its captured fields, do not carry into the next
		// test.
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void startShowsWholeCigaretteLighterSavedCountAndMoney() {
		BlowingActivity activity = launch();
		for (int id : new int[] { R.id.relativeLayout1, R.id.imageView1, R.id.textView1, R.id.textView2, R.id.textView3, R.id.cash,
				R.id.editText1, R.id.editText2, R.id.button1, R.id.count, R.id.imageView2, R.id.rate, R.id.buttonback }) {
			assertNotNull(activity.findViewById(id));
		}
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(R.drawable.p100, imageOf(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView2).getVisibility());
		assertEquals("0", text(activity, R.id.count));
		// With no saved price the money text is empty, not "0".
		assertEquals("", text(activity, R.id.cash));
		// The first activity is paused before a second launch from the saved values; tearDown will
		// only clean up the second.
		controller.pause();

		counter.edit().putInt("count", 3).putInt("amount", 20).putFloat("cash", 5f).commit();
		activity = launch();
		assertEquals("3", text(activity, R.id.count));
		assertEquals("0.8", text(activity, R.id.cash));
	}

	@Test
	public void quietReadChangesNothingAndTenLoudReadsCountACigarette() throws Exception {
		counter.edit().putInt("amount", 20).putFloat("cash", 5f).commit();
		// `_actualTime` is static. Waiting for it to change means the activity has processed quiet
		// reads, and the image must still be whole.
		long before = BlowingActivity._actualTime;
		BlowingActivity activity = launch();
		waitFor(() -> BlowingActivity._actualTime != before);
		assertEquals(R.drawable.p100, imageOf(activity));
		assertEquals("0", text(activity, R.id.count));

		// One loud value burns the cigarette down step by step: p90 first, p10 just before the
		// count goes up, then back to a whole cigarette.
		sample = 30001;
		waitFor(() -> imageOf(activity) == R.drawable.p90);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageView2).getVisibility());
		waitFor(() -> imageOf(activity) == R.drawable.p10);
		assertEquals("0", text(activity, R.id.count));
		waitFor(() -> text(activity, R.id.count).equals("1"));
		assertEquals(R.drawable.p100, imageOf(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView2).getVisibility());
		// One counted cigarette at a price of 5 per 20 gives 0.25.
		assertEquals("0.25", text(activity, R.id.cash));
		assertEquals(1, counter.getInt("count", 0));
	}

	@Test
	public void moneyFormSavesPriceRejectsTextAndGoesBack() {
		counter.edit().putInt("count", 4).commit();
		BlowingActivity activity = launch();
		// Clicking the money text swaps the cigarette image for the price form.
		activity.findViewById(R.id.cash).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.editText1).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageView1).getVisibility());

		((TextView) activity.findViewById(R.id.editText1)).setText("20");
		((TextView) activity.findViewById(R.id.editText2)).setText("five");
		activity.findViewById(R.id.button1).performClick();
		// A non-numeric field only raises a toast; the form stays open and nothing is saved.
		assertEquals("Please enter valid values!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button1).getVisibility());

		((TextView) activity.findViewById(R.id.editText2)).setText("5");
		activity.findViewById(R.id.button1).performClick();
		// With 4 counted, the new price of 5 per 20 gives 1.0.
		assertEquals("1.0", text(activity, R.id.cash));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.editText2).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView2).getVisibility());
		assertEquals(20, counter.getInt("amount", 0));
		assertEquals(5f, counter.getFloat("cash", 0), 0);

		activity.findViewById(R.id.cash).performClick();
		// Back closes the form without saving, restoring the image.
		activity.findViewById(R.id.buttonback).performClick();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.editText1).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView1).getVisibility());
	}

	@Test
	public void rateOpensTheMarketPage() {
		BlowingActivity activity = launch();
		activity.findViewById(R.id.rate).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=rennerex.company.smoke.cigarette", intent.getDataString());
	}

	@Test
	public void announcementShowsUntilNeverAgainAndANewAppNumberShowsAgain() throws Exception {
		// An array, so the server lambda can serve a different app number later in the test.
		String[] appNumber = { "7" };
		byte[] icon = Files.readAllBytes(Paths.get("src/main/res/drawable/lighter.png"));
		// Port 0 lets the system pick a free port, read back below to build the URLs.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Fields are split by "---": title, message with an escaped newline, positive label, its
		// link, neutral label, negative label, app number.
		server.createContext("/text", exchange -> reply(exchange, "text/plain",
				("News---One\\nTwo---Open---market://details?id=other---Close---Never---" + appNumber[0]).getBytes()));
		server.createContext("/icon", exchange -> reply(exchange, "application/octet-stream", icon));
		server.start();
		// The static URLs are saved here and restored in finally, so other tests keep the real
		// ones.
		String url = BlowingActivity.URL, urlIcon = BlowingActivity.URL_ICON;
		BlowingActivity.URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/text";
		BlowingActivity.URL_ICON = "http://127.0.0.1:" + server.getAddress().getPort() + "/icon";
		try {
			BlowingActivity activity = launchFetching();
			AlertDialog dialog = waitForDialog(null);
			assertEquals("News", shadowOf(dialog).getTitle());
			assertEquals("One\nTwo", shadowOf(dialog).getMessage());
			assertNotNull(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());
			assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
			assertEquals("Never", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
			assertEquals("Open", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
			// Open starts the link and stores the served app number.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("market://details?id=other", shadowOf(activity).getNextStartedActivity().getDataString());
			assertEquals("7", settings.getString("appno", null));
			controller.pause();

			// "showalert" is still unset after Open, so a second fetch shows the dialog again.
			launchFetching();
			dialog = waitForDialog(dialog);
			// Never stores "showalert" as false.
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(settings.getBoolean("showalert", true));
			controller.pause();

			// After Never, with the same app number, a fetch must show no new dialog.
			launchFetching();
			// the fetch runs on AsyncTask's serial executor: once a later task has run there, its result is posted
			CountDownLatch fetched = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(fetched::countDown);
			assertTrue(fetched.await(40, TimeUnit.SECONDS));
			shadowOf(Looper.getMainLooper()).idle();
			// The latest dialog is still the second one, so the third fetch showed none.
			assertTrue(ShadowAlertDialog.getLatestAlertDialog() == dialog);
			controller.pause();

			// A new app number overrides Never: the dialog returns and "showalert" becomes true
			// again.
			appNumber[0] = "8";
			launchFetching();
			waitForDialog(dialog);
			assertEquals("8", settings.getString("appno", null));
			assertTrue(settings.getBoolean("showalert", false));
		} finally {
			BlowingActivity.URL = url;
			BlowingActivity.URL_ICON = urlIcon;
			server.stop(0);
		}
	}

	@Test
	public void recentCheckStartsAdsAndBackAsksForTheSmartWall() {
		long checked = settings.getLong("lastcheck", 0);
		BlowingActivity activity = launch();
		// A recent "lastcheck" is left untouched, so no fetch took place.
		assertEquals(checked, settings.getLong("lastcheck", 0));
		assertEquals("push notification for rennerex.company.smoke.cigarette", ShadowLog.getLogsForTag("Airpush").get(0).msg);
		assertEquals("icon ad for rennerex.company.smoke.cigarette", ShadowLog.getLogsForTag("Airpush").get(1).msg);
		// The back key logs a smart wall request on top of the two ads logged at launch.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("smart wall ad for rennerex.company.smoke.cigarette", ShadowLog.getLogsForTag("Airpush").get(2).msg);
	}

	@Test
	public void pauseReleasesTheMicrophoneAndANewLaunchListensAgain() throws Exception {
		BlowingActivity activity = launch();
		waitFor(() -> record != null);
		AudioRecord first = record;
		controller.pause();
		// Pausing finishes the activity and leaves its recorder uninitialized.
		assertTrue(activity.isFinishing());
		assertEquals(AudioRecord.STATE_UNINITIALIZED, first.getState());

		// A loud negative sample burns the cigarette too, so loudness does not depend on sign.
		sample = -30001;
		BlowingActivity again = launch();
		waitFor(() -> imageOf(again) == R.drawable.p90);
		controller.pause();

		// a pause during a read releases the microphone only once the read is over
		readMillis = 500;
		launch();
		waitFor(() -> reading);
		controller.pause();
		waitFor(() -> !reading);
		assertFalse(releasedWhileReading);
	}

	private BlowingActivity launch() {
		// `setup()` drives create, start, resume and visible, so the activity is listening when
		// this returns.
		controller = Robolectric.buildActivity(BlowingActivity.class).setup();
		return controller.get();
	}

	private BlowingActivity launchFetching() {
		// A "lastcheck" of 0 makes the launch fetch the announcement.
		settings.edit().putLong("lastcheck", 0).commit();
		return launch();
	}

	private static AlertDialog waitForDialog(AlertDialog previous) throws InterruptedException {
		// Requires a dialog other than `previous` that is showing; null accepts the first one.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 40 seconds, failing with "timed out"; it checks every 20 ms and idles the
		// main looper so posted UI work runs.
		long end = System.currentTimeMillis() + 40000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// The exact body length is sent as the content length; closing the body stream then ends
		// the exchange.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static int imageOf(BlowingActivity activity) {
		// Compares by the drawable resource the image was created from, not by the Drawable
		// object.
		return shadowOf(((ImageView) activity.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId();
	}

	private static String text(BlowingActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
