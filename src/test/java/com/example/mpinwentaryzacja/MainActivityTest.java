/*
 * Drives MainActivity under Robolectric the way a handheld scanner would. Settings are written to
 * the default SharedPreferences before start(), barcodes arrive as broadcasts through scan(), and
 * idle() runs the queued main-looper work. Database tests point the app at a new in-memory H2
 * database holding two employees and two materials, then read back the rows the activity wrote.
 * Update tests act as the download service and check whether the activity opens the package
 * installer or stays open.
 */
package com.example.mpinwentaryzacja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The device address the activity is expected to put into each sent row, both in Dane and in
	 * _UserName.
	 */
	private static final String MAC = "02:00:00:00:00:00";
	/**
	 * Used both as the update-directory setting and as the URI the download request must carry.
	 */
	private static final String UPDATE_URL = "http://localhost/app/MPInwentaryzacja.apk";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Both are set only by start(), so every helper that touches views or menus needs start() to
	 * have run first.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	private void setPref(int key, String value) {
		// commit() writes synchronously, so the value is already stored when the activity is built
		// and reads its settings.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(key), value).commit();
	}

	// the SQL Server stand-in of stubs/, a new database for each test, with its employees and materials
	private Connection database() throws Exception {
		// nanoTime gives each test its own database name. DB_CLOSE_DELAY=-1 keeps the in-memory
		// database alive between connections, so the activity's own connection sees the rows
		// inserted here.
		String url = "jdbc:h2:mem:inw" + System.nanoTime()
				+ ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'stubs/sqlserver.sql'";
		// The setting is written before start(), so the activity connects to this database rather
		// than to a real server.
		setPref(R.string.prefKeydbserver, url);
		Connection con = DriverManager.getConnection(url);
		// Employee 124 has a NULL name, which the badge test expects to be rejected.
		con.createStatement().execute("INSERT INTO dbo.Pracownicy VALUES (123, 'M1'), (124, NULL)");
		con.createStatement().execute("INSERT INTO dbo.Materialy VALUES (1001, 'Śruba M6 (szt)'), (1002, 'Olej (kg)')");
		return con;
	}

	private void start() {
		// setup() takes the activity through create, start and resume, so the scanner claim sent
		// on resume is already broadcast.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private void idle() {
		// Runs the tasks queued on the paused main looper, including broadcast delivery and
		// results posted back from background work.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// as the scanner does
	private void scan(String data) {
		// Uses the action that the claim asks the scanner to deliver data with, so the activity's
		// receiver picks it up.
		app.sendBroadcast(new Intent("com.honeywell.sample.action.BARCODE_DATA").putExtra("version", 1)
				.putExtra("data", data).putExtra("dataBytes", data.getBytes())
				.putExtra("timestamp", "2026-12-17 08:00:00"));
		idle();
	}

	// the send runs beside the screen: waits until it is done, then shows on the screen what it handed over
	private void await(Callable<Boolean> done) throws Exception {
		// Polls at most 100 times, 50 ms apart, which is about 5 seconds. It never fails on its
		// own; if the condition is never met, the assertion that follows fails.
		for (int i = 0; i < 100 && !done.call(); i++) {
			Thread.sleep(50);
			idle();
		}
		// A final pass, so a toast posted just after the condition became true is shown before the
		// caller checks it.
		idle();
	}

	private TextView view(int id) {
		return activity.findViewById(id);
	}

	private String text(int id) {
		return view(id).getText().toString();
	}

	private void menu(int id) {
		// Fills the menu through the activity itself, so findItem returns the item the activity
		// inflated.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(id));
	}

	private Intent lastBroadcast() {
		// Intents are kept in the order they were sent, and an empty list makes get throw.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	@Test
	public void claimsScannerOnResumeAndReleasesItOnPause() {
		start();
		Intent claim = lastBroadcast();
		assertEquals("com.honeywell.aidc.action.ACTION_CLAIM_SCANNER", claim.getAction());
		assertEquals("dcs.scanner.imager", claim.getStringExtra("com.honeywell.aidc.extra.EXTRA_SCANNER"));
		assertEquals("DEFAULT", claim.getStringExtra("com.honeywell.aidc.extra.EXTRA_PROFILE"));
		Bundle properties = claim.getBundleExtra("com.honeywell.aidc.extra.EXTRA_PROPERTIES");
		assertTrue(properties.getBoolean("DPR_DATA_INTENT"));
		assertEquals("com.honeywell.sample.action.BARCODE_DATA", properties.getString("DPR_DATA_INTENT_ACTION"));

		// Pausing must hand the scanner back, so the release becomes the newest broadcast.
		controller.pause();
		assertEquals("com.honeywell.aidc.action.ACTION_RELEASE_SCANNER", lastBroadcast().getAction());
	}

	@Test
	public void settingsMenuOpensBothSettings() {
		start();
		menu(R.id.action_settings);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(UstawieniaSterownikaActivity.class.getName(), started.getComponent().getClassName());

		PreferenceActivity settings = Robolectric.buildActivity(UstawieniaSterownikaActivity.class, started).setup().get();
		// Both keys must be found on the one settings screen opened from the menu.
		assertNotNull(settings.findPreference(app.getString(R.string.prefKeyftpupdatedir)));
		assertNotNull(settings.findPreference(app.getString(R.string.prefKeydbserver)));
	}

	@Test
	public void badgeLogsInOnlyAnEmployeeWithRights() throws Exception {
		database();
		start();
		// A bare number is a material code, not a badge, so no one is logged in yet.
		scan("1001");
		assertEquals(app.getString(R.string.msgErrEmplBarCode), ShadowToast.getTextOfLatestToast());

		scan("124;AB;GP");
		// An employee with no name is not logged in, and the entry fields stay disabled.
		assertEquals("", text(R.id.etNrPracownika));
		assertEquals("[] " + app.getString(R.string.msg03), text(R.id.textView));
		assertEquals(app.getString(R.string.msg01), text(R.id.textView2));
		assertFalse(view(R.id.etCecha).isEnabled());

		scan("123;AB;GP");
		assertEquals("123", text(R.id.etNrPracownika));
		assertEquals("[M1] " + app.getString(R.string.testHint), text(R.id.textView));
		assertTrue(view(R.id.etCecha).isEnabled());
		assertTrue(view(R.id.etIlosc).isEnabled());
	}

	@Test
	public void materialScanShowsItsNameAndUnit() throws Exception {
		database();
		start();
		scan("123;AB;GP");
		scan("1001");
		assertEquals("1001", text(R.id.etCecha));
		// The material's name is shown after the employee in brackets.
		assertEquals("[M1] Śruba M6 (szt)", text(R.id.textView));
		assertEquals(app.getString(R.string.msg06), text(R.id.textView2));
		// A name ending in "(szt)" limits the quantity to whole numbers. The "(kg)" material below
		// also allows decimals.
		assertEquals(InputType.TYPE_CLASS_NUMBER, view(R.id.etIlosc).getInputType());

		view(R.id.etCecha).setText("1002");
		assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, view(R.id.etIlosc).getInputType());

		// Code 999 is not in Materialy, so the button stays disabled even with a quantity entered.
		view(R.id.etCecha).setText("999");
		view(R.id.etIlosc).setText("5");
		assertEquals("[M1] " + app.getString(R.string.msg02), text(R.id.textView));
		assertFalse(view(R.id.button).isEnabled());
	}

	@Test
	public void sendInsertsTheCountAndRunsTheProcedure() throws Exception {
		Connection con = database();
		start();
		scan("123;AB;GP");
		scan("1001");
		view(R.id.etIlosc).setText("5");
		assertTrue(view(R.id.button).isEnabled());
		view(R.id.button).performClick();
		// Both fields are cleared at the click, before the send running in the background
		// finishes.
		assertEquals("", text(R.id.etCecha));
		assertEquals("", text(R.id.etIlosc));
		// Waits until the row shows the procedure has set Przetworzony.
		await(() -> con.createStatement().executeQuery("SELECT * FROM dbo.V01_BZR_98041 WHERE Przetworzony = 1").next());
		assertEquals(app.getString(R.string.msgOkDataSend), ShadowToast.getTextOfLatestToast());

		ResultSet rs = con.createStatement().executeQuery("SELECT Typ, Dane, _UserName, myStamp, Przetworzony FROM dbo.V01_BZR_98041");
		assertTrue(rs.next());
		// The prefix is 11 + 17 + 3 = 31 characters, so the stamp is whatever follows position 31.
		// The same stamp must appear in myStamp after the address and a dash.
		String stamp = rs.getString("Dane").substring(("123;1001;5;" + MAC + ";4;").length());
		assertEquals("123;1001;5;" + MAC + ";4;" + stamp, rs.getString("Dane"));
		assertEquals(1, rs.getInt("Typ"));
		assertEquals(MAC, rs.getString("_UserName"));
		assertEquals(MAC + "-" + stamp, rs.getString("myStamp"));
		assertTrue(rs.getBoolean("Przetworzony"));
		assertFalse(rs.next());

		// the server grows slow while an item is counted (the new setting applies on coming back):
		// the screen stays free while the send waits, and shows the error when the send gives up
		view(R.id.etCecha).setText("1001");
		view(R.id.etIlosc).setText("2");
		// Port 0 binds a free port that accepts connections but never answers. The jTDS login
		// therefore waits out loginTimeout=2, well inside await's roughly 5-second window.
		try (ServerSocket slow = new ServerSocket(0)) {
			setPref(R.string.prefKeydbserver, "jdbc:jtds:sqlserver://localhost:" + slow.getLocalPort() + "/Inwentaryzacja;user=inw;password=inw;loginTimeout=2");
			controller.pause().resume();
			view(R.id.button).performClick();
			idle();
			// The success toast from the first send is still the latest one, which shows the click
			// returned without waiting on the server.
			assertEquals(app.getString(R.string.msgOkDataSend), ShadowToast.getTextOfLatestToast());
			await(() -> app.getString(R.string.msgErrDataSend).equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(app.getString(R.string.msgErrDataSend), ShadowToast.getTextOfLatestToast());
		}
	}

	// plays the download service's part: puts the APK in place, marks request id done, broadcasts it
	private void update(long id, String apk) throws Exception {
		menu(R.id.action_update_app);
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// The first request made through the shadow download service has id 0.
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(id));
		assertEquals(UPDATE_URL, request.getUri().toString());
		assertEquals("MPInwentaryzacja.apk", request.getTitle().toString());
		File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		// The APK is taken from the directory named by the aapt.out system property and copied to
		// where the activity looks for the finished download.
		Files.copy(Paths.get(System.getProperty("aapt.out"), apk), new File(dir, "MPInwentaryzacja.apk").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// Only a successful status plus this broadcast with the matching id makes the activity
		// check the file.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		idle();
	}

	@Test
	public void updateOpensTheInstallerForANewerVersion() throws Exception {
		setPref(R.string.prefKeyftpupdatedir, UPDATE_URL);
		start();
		update(0, "update-v2.apk");
		Intent installer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertTrue(installer.getData().getPath().endsWith("/Download/MPInwentaryzacja.apk"));
		// The activity closes itself once it has handed the APK to the installer.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void updateKeepsTheAppWithoutANewerVersion() throws Exception {
		setPref(R.string.prefKeyftpupdatedir, UPDATE_URL);
		start();
		update(0, "resources.ap_"); // versionCode 1, as installed
		assertEquals(app.getString(R.string.updateAppNoApp), ShadowToast.getTextOfLatestToast());
		// No installer is opened, and the activity stays open.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
	}
}
