/*
 * Runs an inventory-entry screen on a handheld barcode scanner. A badge scan unlocks the form,
 * cecha and ilosc values are scanned or typed, and Send writes one semicolon-separated record to a
 * database table. onResume loads the database URL into ConnectionClass, registers the scan
 * receiver and claims the scanner, and onPause undoes both. Scans, text watchers and checkValues
 * share state held in fields such as validCecha, Magazyn, dbs and timestamp. Badge and material
 * lookups run synchronously on the UI thread, the insert runs on its own thread, and the menu can
 * download and install a newer APK.
 */
package com.example.mpinwentaryzacja;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends Activity {
	private static final String TAG = "MPS";
	/**
	 * Request code passed to startActivityForResult when opening the settings screen.
	 */
	public final static int RESULT_SETTINGS = 1;
	private Context ctx;
	private final static boolean ShowLog = false;
	private final static boolean genSnd = true;

	private DownloadManager downloadManager;
	private Long downloadReference;
	/**
	 * Download-complete receiver registered by doUpdateAPK; null when none is registered, and
	 * onDestroy unregisters it if still set.
	 */
	private BroadcastReceiver receiver = null;

	private TextView textView;
	private EditText etNrPracownika, etIlosc, etCecha;
	private Button BtnSend;
	private SharedPreferences prefs;
	private String macAddress;
	private TextView btmTView;

	private int testNr = 0;
	private Handler mHandler = new Handler();
	/**
	 * Set from a scan intent, overwritten with the Send time, used to build myStamp in
	 * uploadDataToTable, then cleared to "" after the upload.
	 */
	private String timestamp = "";
	private int dbs = 0; //data bytes size
	/**
	 * Value returned by getUserAcs for the accepted badge, shown as a "[Magazyn] " prefix by both
	 * setText overloads.
	 */
	private String Magazyn = "";
	/**
	 * True when the material name contains "(szt" or "(kpl"; getNameMaterial then limits etIlosc
	 * to whole numbers.
	 */
	private boolean LiczbaCalkowita = false;
	/**
	 * Set by the cecha watcher after the database lookup; checkValues refuses to enable Send while
	 * it is false.
	 */
	private boolean validCecha = false; 

	/**
	 * Alarm-stream tone generator at volume 50 of 100; released in onDestroy, which is why
	 * generateSound checks isDestroyed.
	 */
	private ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM,
			50);
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Settings opens UstawieniaSterownikaActivity with the menu id as an extra; update takes the
	 * APK URL from preferences, falling back to the default string resource.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean res = true;

		switch (id) {
		case R.id.action_settings: {
			Intent i = new Intent(this, UstawieniaSterownikaActivity.class);
			i.putExtra("menuID", id);
			startActivityForResult(i, RESULT_SETTINGS);
			break;
		}
		case R.id.action_update_app: {
			doUpdateAPK(prefs.getString(
					getString(R.string.prefKeyftpupdatedir),
					getString(R.string.prefKeyftpupdatedir_def_val)));
			break;
		}
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}
	/**
	 * The Wi-Fi MAC serves as the device identifier in each record, as _UserName and as the prefix
	 * of myStamp.
	 */
	private String getMACAdrr() {
		WifiManager wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wInfo = wifiManager.getConnectionInfo();
		return wInfo.getMacAddress();
	}

	/**
	 * permitAll lets network access run on the main thread, which getUserAcs and getNameMaterial
	 * need because they query the database from UI callbacks; the VM policy is built with no
	 * checks enabled.
	 */
	private void setStrictMode() {
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
	}

	/**
	 * The field starts disabled and is enabled only after a badge is accepted.
	 */
	private void initUI_Ilosc(){
		etIlosc = findViewById(R.id.etIlosc);
		etIlosc.setEnabled(false);
		etIlosc.setText("");
		etIlosc.addTextChangedListener(new TextWatcher() {

			// Maps the pair to hints: with cecha 12 and ilosc empty, focus moves to ilosc with
			// msg06; with cecha empty, msg04 is shown; when both are positive, the hint clears and
			// Send is re-evaluated.
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Unparseable text such as "" or "abc" counts as 0, so invalid input behaves like
				// a missing value.
				float ilosc = 0;
				try {
					ilosc = Float.parseFloat(etIlosc.getText().toString());
				} catch (Exception e) {
					ilosc = 0;
				}
				int cecha = 0;
				try {
					cecha = Integer.parseInt(etCecha.getText().toString());
				} catch (Exception e) {
					cecha = 0;
				}
				boolean warC = false;
				if (cecha>0){
					warC = true;
				} 
				if (ilosc==0 && warC){
					requestFocusForIlosc();
				}
				if (ilosc==0 && !warC){
					btmTView.setText(R.string.msg04);
				}
				if (ilosc>0 && !warC){
					btmTView.setText(R.string.msg04);
				}
				if (ilosc>0 && warC){
					btmTView.setText("");
				}
				if (ilosc>0 && warC){
					BtnSend.setEnabled(checkValues());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			// Re-evaluates Send on every edit, including edits that bring a value back to zero,
			// which onTextChanged does not cover.
			@Override
			public void afterTextChanged(Editable s) {
				BtnSend.setEnabled(checkValues());
			}
		});		
	}
	
	/**
	 * onTextChanged beeps when non-empty text parses to 0, for example "0" or "A1"; "-5" parses to
	 * -5, so it neither beeps nor passes the later positive check. Clearing the field disables
	 * Send.
	 */
	private void initUI_Cecha(){
		etCecha = findViewById(R.id.etCecha);
		etCecha.setText("");
		etCecha.setEnabled(false);
		etCecha.addTextChangedListener(new TextWatcher() {
			int _res = 0;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.toString().length() > 0) {
					try {
						_res = checkCecha(s.toString());
					} catch (Exception e) {
						_res = 0;
					}
					if (_res == 0) {
						generateSound(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1500, R.string.msgErrCechaCode);
					}
				} else {
					BtnSend.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			// For a positive value, this runs a blocking database lookup on each edit and sets
			// validCecha from the result. For any other value nothing changes here, but
			// checkValues still re-parses cecha and rejects it.
			@Override
			public void afterTextChanged(Editable s) {
				try {
					_res = checkCecha(s.toString());
				} catch (Exception e){
					_res = 0;
				}
				if (_res > 0) {
					if (getNameMaterial(_res)>0){
						validCecha = true;
					} else {
						validCecha = false;
					}
					BtnSend.setEnabled(checkValues());
				}
			}
		});	
	}
	
	private void initUI_NrPracownika(){
		etNrPracownika = findViewById(R.id.etNrPracownika);
		etNrPracownika.setText("");
	}
	
	/**
	 * Send starts disabled and is enabled only through checkValues.
	 */
	private void initUI_BtnSend(){
		BtnSend = findViewById(R.id.button);
		BtnSend.setEnabled(false);
		BtnSend.setText(R.string.btnSend);
		BtnSend.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("SimpleDateFormat")
			@Override
			public void onClick(View v) {
				// Checks again on click; the button is disabled at once so that a second tap
				// cannot send the same record twice.
				if (checkValues()) {
					BtnSend.setEnabled(false);

					String ilosc = etIlosc.getText().toString();
					// substring is safe here because checkValues has already required ilosc > 0,
					// so the text is non-empty; ".5" becomes "0.5".
					if (ilosc.substring(0, 1).equals(".")) {
						ilosc = "0" + ilosc;
					}

					// The pattern starts with a space and uses the default locale; the result is
					// both sent in the record and reused for myStamp.
					String UNIX_DATE_FORMAT = " MMM dd HH:mm:ss zzz yyyy";
					Date now = new Date();
					SimpleDateFormat formatter = new SimpleDateFormat(
							UNIX_DATE_FORMAT);
					System.out.println(formatter.format(now));
					timestamp = formatter.format(now);

					// Record layout is employee;cecha;ilosc;mac;dbs;timestamp, for example
					// "1234;4711;2.5;<mac>;4; Mar 01 ...". The upload runs on another thread while
					// the fields below are cleared at once. The employee number is kept, so the
					// next item needs no badge scan.
					uploadData(etNrPracownika.getText().toString() + ";" + etCecha.getText().toString() + ";" + ilosc+ ";" + macAddress + ";" + dbs  + ";" + timestamp);
					dbs = 0;
					data = "";
					etIlosc.setText("");
					etCecha.setText("");	
					requestFocusForCecha();

					textView.setText(R.string.testHint);
					btmTView.setText(R.string.msg04);

				}
			}
		});
	}
	/**
	 * setContentView must come before the initUI_ calls that look up views. Each initUI_ sets its
	 * text before attaching a watcher, so no watcher fires before BtnSend is assigned.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = this;
		setStrictMode();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		macAddress = getMACAdrr();
		setContentView(R.layout.activity_main);
		textView = findViewById(R.id.textView);
		textView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		btmTView = findViewById(R.id.textView2);

		initUI_NrPracownika();
		
		initUI_Ilosc();

		initUI_Cecha();

		initUI_BtnSend();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		toneG.release();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	/**
	 * Example: ilosc "2.5", cecha "123" and validCecha true give true; ilosc "0" or cecha "" gives
	 * false.
	 */
	private boolean checkValues() {
		float ilosc = 0;
		int cecha = 0;

		try {
			ilosc = Float.parseFloat(etIlosc.getText().toString());
		} catch (Exception e) {
			ilosc = 0;
		}

		try {
			cecha = Integer.parseInt(etCecha.getText().toString());
		} catch (Exception e) {
			cecha = 0;
		}

		return ((ilosc > 0) && (cecha > 0) && validCecha);

	}

	/**
	 * Action and extra names of the scanner service's intent interface; claimScanner asks the
	 * service to deliver scans as ACTION_BARCODE_DATA broadcasts.
	 */
	private static final String ACTION_CLAIM_SCANNER = "com.honeywell.aidc.action.ACTION_CLAIM_SCANNER";
	private static final String ACTION_RELEASE_SCANNER = "com.honeywell.aidc.action.ACTION_RELEASE_SCANNER";
	private static final String EXTRA_SCANNER = "com.honeywell.aidc.extra.EXTRA_SCANNER";
	private static final String EXTRA_PROFILE = "com.honeywell.aidc.extra.EXTRA_PROFILE";
	private static final String EXTRA_PROPERTIES = "com.honeywell.aidc.extra.EXTRA_PROPERTIES";
	private static final String ACTION_BARCODE_DATA = "com.honeywell.sample.action.BARCODE_DATA";
	/**
	 * Last scanned string; cleared after Send.
	 */
	private String data;

	/**
	 * Only version 1 or later intents with non-empty dataBytes are handled. Each scan is first
	 * tried as a badge. Once an employee is set, scans shorter than 15 bytes are tried as cecha.
	 * Example: badge "1234;AB;GP" is accepted, then checkCecha fails on its semicolons, so cecha
	 * stays unchanged.
	 */
	private BroadcastReceiver barcodeDataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_BARCODE_DATA.equals(intent.getAction())) {
				int version = intent.getIntExtra("version", 0);
				if (version >= 1) {
					data = "";
					byte[] dataBytes = null;
					data = intent.getStringExtra("data");
					dataBytes = intent.getByteArrayExtra("dataBytes");
					dbs = (dataBytes != null) ? dataBytes.length : 0;
					if ((dataBytes != null) && (dbs > 0)) {
						timestamp = intent.getStringExtra("timestamp");

						testNr = checkPRC(data);
						if (testNr > 0) {
							String magazyn = getUserAcs(testNr);
							if (!magazyn.equals("")) {
								Magazyn = magazyn;
								etNrPracownika.setText(testNr + "");
								etCecha.setEnabled(true);
								requestFocusForCecha();
								etIlosc.setEnabled(true);
							}
						}

						// A scan arriving before any accepted badge only triggers the error tone
						// and toast.
						if (etNrPracownika.getText().toString().equals("")) {
							generateSound(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1500, R.string.msgErrEmplBarCode);
						} else {
							// Setting etCecha here fires its watchers, which run the material
							// lookup and update validCecha.
							if (dbs < 15) {
								testNr = checkCecha(data);
								if (testNr>0){
									etCecha.setText(testNr+"");
									requestFocusForIlosc();
								}
							}
						}
					}
				}
			}
		}
	};

	/**
	 * The URL is read on every resume, so a server changed in settings applies after returning.
	 * Registration and claiming are undone in onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ConnectionClass.url = prefs.getString(getString(R.string.prefKeydbserver),
				getString(R.string.prefKeydbserver_def_val));

		// registering the receiver
		registerReceiver(barcodeDataReceiver, new IntentFilter(
				ACTION_BARCODE_DATA));

		// claim scanner
		claimScanner();

	}

	@Override
	protected void onPause() {
		super.onPause();

		// un-registering the receiver
		unregisterReceiver(barcodeDataReceiver);

		// release scanner claim
		releaseScanner();
	}

	/**
	 * The properties ask the scanner service to deliver data as intents carrying our action, using
	 * the imager and the DEFAULT profile.
	 */
	private void claimScanner() {
		// Create bundle of properties for claim
		Bundle properties = new Bundle();
		properties.putBoolean("DPR_DATA_INTENT", true);
		properties.putString("DPR_DATA_INTENT_ACTION", ACTION_BARCODE_DATA);

		Intent i = new Intent()
				.setAction(ACTION_CLAIM_SCANNER)
				.putExtra(EXTRA_SCANNER, "dcs.scanner.imager")
				.putExtra(EXTRA_PROFILE, "DEFAULT")
				.putExtra(EXTRA_PROPERTIES, properties);
		sendBroadcast(i);
	}

	// release the scanner claim so we don't get any scanner
	// notifications while paused.
	private void releaseScanner() {
		Intent i = new Intent().setAction(ACTION_RELEASE_SCANNER);
		sendBroadcast(i);
	}

	/**
	 * Both overloads post to the UI thread, so they can be called from background threads, and
	 * both prefix the Magazyn value.
	 */
	private void setText(final String text) {
		if (textView != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					textView.setText("[" + Magazyn + "] " + text);
				}
			});
		}
	}

	private void setText(final int resId) {
		if (textView != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					textView.setText("[" + Magazyn + "] " + getString(resId));
				}
			});
		}
	}

	/**
	 * Starts a new thread per record; any exception escaping the upload produces the error tone
	 * and toast.
	 */
	private void uploadData(final String dane) {
		Runnable runSendToTable = new Runnable() {
			public void run() {
				try {
					uploadDataToTable(dane);
				} catch (Exception e) {
					generateSound(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1500, R.string.msgErrDataSend);
				}
			}
		};
		new Thread(runSendToTable).start();

	}

	/**
	 * Runs on the UI thread; the tone is skipped once the activity is destroyed, because onDestroy
	 * has released toneG by then.
	 */
	private void generateSound(final int tone, final int duration, final int idtext) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ctx, idtext, Toast.LENGTH_LONG).show();
				if (!isDestroyed()) {
					toneG.startTone(tone, duration);
				}
			}
		});
	}

	/**
	 * Accepts badges shaped as number;two characters;GP. Example: "1234;AB;GP" gives 1234;
	 * "1234;ABC;GP" gives 0; "1234;AB" gives 0 because arr[2] throws and is caught. Any return of
	 * 0 means the scan is not a badge.
	 */
	private int checkPRC(final String _s) {
		int res = 0;
		int numer = 0;
		boolean warIN = false;
		boolean warGP = false;

		String[] arr = _s.split(";");
		try {
			numer = Integer.parseInt(arr[0]);
		} catch (Exception e) {
			numer = 0;
		}

		try {
			if (arr[1].length() == 2) {
				warIN = true;
			} else {
				warIN = false;
			}
		} catch (Exception e) {
			warIN = false;
		}

		try {
			warGP = arr[2].equals("GP");
		} catch (Exception e) {
			warGP = false;
		}

		if ((numer > 0) && warGP && warIN) {
			res = numer;
			btmTView.setText(R.string.msg04);
		}
		return res;
	}

	/**
	 * Trims, then parses; " 42 " gives 42, while "4.2" and "" give 0.
	 */
	private int checkCecha(final String _s) {
		int i = 0;
		try {			
			i = Integer.parseInt(_s.trim());
		} catch (Exception e) {
			i = 0;
		}
		return i;
	}
	
	/**
	 * Deletes earlier downloads whose names start with "MPInwentaryzacja" from the app's downloads
	 * folder; a failure here, such as listFiles returning null, is only logged.
	 */
	private void updateAPK(String loadfrom){
		try {		
		    File[] fileList = (getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)).listFiles();
		    for (File f : fileList)
		    {
		        if (f.getName().startsWith("MPInwentaryzacja"))
		        {
		            f.getAbsoluteFile().delete();
		        }
		    }
		} catch (Exception ex) {
			Log.e(TAG, "UpdateAPP", ex);
		}
		
		try {
		
			String filename = getText(R.string.updateAppFileName).toString()
				.trim();
			
			Uri Download_Uri = Uri.parse(loadfrom);
			DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
			
			request.setTitle(filename);
			request.setDescription(getText(R.string.updateAppDescription));
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
			request.setVisibleInDownloadsUi(true);
			     
			request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, filename);
	
			downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
			downloadReference = downloadManager.enqueue(request);
		} catch (Exception e){
			if (receiver != null) {
		    	unregisterReceiver(receiver);
		    	receiver = null;
		    }
			Log.e(TAG, "updateAPK", e);
		}


	}
	
	/**
	 * Replaces any earlier receiver and registers the new one before updateAPK enqueues the
	 * download, so the completion broadcast cannot be missed. The receiver reads downloadManager,
	 * which updateAPK has set by then.
	 */
	private void doUpdateAPK(String fromurl){
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		receiver = new BroadcastReceiver() {			
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				int status = 0;
				String fullpth = "";
				PackageInfo pinfo;
				try {
					
					if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
					    Bundle extras = intent.getExtras();
					    DownloadManager.Query q = new DownloadManager.Query();
					    q.setFilterById(extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID));
					    Cursor c = downloadManager.query(q);
					    if (c.moveToFirst()) {
					    	status = c.getInt(c.getColumnIndex
					    	(DownloadManager. COLUMN_STATUS));
					    }
					    c.close();
					    // The installer opens only for a successful download at the fixed path
					    // whose package name matches this app and whose versionCode is higher; the
					    // activity then finishes. Every other case shows updateAppNoApp.
					    if (status==DownloadManager.STATUS_SUCCESSFUL){
					    	fullpth = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/MPInwentaryzacja.apk";
					    	pinfo = getPackageManager().getPackageArchiveInfo(fullpth, 0);

						    if (pinfo != null && getPackageName().equals(pinfo.packageName)
						    		&& checkForUpdate(pinfo.versionCode)){
						    	Intent intent2 = new Intent(Intent.ACTION_VIEW);
								intent2.setDataAndType(Uri.fromFile(new File(fullpth)),
										"application/vnd.android.package-archive");
								intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								
								startActivity(intent2);
								unregisterReceiver(receiver);
								if (receiver != null) {
							    	receiver = null;
							    }
								MainActivity.this.finish();
						    } else {
						    	
						    	Toast.makeText(ctx, R.string.updateAppNoApp, Toast.LENGTH_LONG).show();	
						    }
					    	
					    } else {
					    	Toast.makeText(ctx, R.string.updateAppNoApp, Toast.LENGTH_LONG).show();
					    }
					}
				} catch (Exception e) {
					Log.e(TAG, "doUpdateAPK", e);
				}
			}
		};
		registerReceiver(receiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		updateAPK(fromurl);
	}
	
	/**
	 * Example: installed 5 and downloaded 6 gives true; 5 and 5 gives false; a failed lookup of
	 * the installed package gives false.
	 */
	private boolean checkForUpdate(int newver){
		int curVersionCode;
		boolean res= false;
		try {
			curVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			if (curVersionCode<newver){
				res = true;
			}
		} catch (PackageManager.NameNotFoundException e) {		 
			e.printStackTrace();
		}
	    return res;
	}
	/**
	 * Inserts with Typ 1, using the MAC as _UserName and "mac-timestamp" as myStamp. qErr starts
	 * true, so a null connection, an SQLException or an insert count other than 1 ends in the
	 * error tone.
	 */
	@SuppressLint("SimpleDateFormat")
	private void uploadDataToTable(final String dane) {
		ConnectionClass connectionClass = new ConnectionClass();
		Connection con = connectionClass.CONN();
		boolean qErr = true;
		String query;
		String myStamp;

		if (con != null) {
			try {

				PreparedStatement st;
				int recCnt;
				
				myStamp = macAddress + "-" + timestamp; 
				query = "INSERT INTO dbo.V01_BZR_98041 (Typ,Dane,_UserName, myStamp) VALUES (1,?,?,?)";
				
				st = con.prepareStatement(query);
				st.setString(1, dane);
				st.setString(2, String.valueOf(macAddress));
				st.setString(3, myStamp);
				recCnt = st.executeUpdate();
				// The stored procedure runs only after a one-row insert, keyed by myStamp; its
				// failure is only logged and does not undo the success tone.
				if (recCnt == 1) {
					generateSound(ToneGenerator.TONE_CDMA_CALLDROP_LITE, 1000, R.string.msgOkDataSend);
					qErr = false;
					query = "EXEC dbo.DataFromTableScannersOne2 ?";
					try {						
						PreparedStatement exec = con.prepareStatement(query);
						exec.setString(1, myStamp);
						exec.execute();
						exec.close();
					} catch (Exception e2) {
						Log.e(TAG, "uploadDataToTable_1", e2);
					}

				}

				st.cancel();
				timestamp = "";
			} catch (SQLException e) {
				Log.e(TAG, "uploadDataToTable_2", e);
			} finally {
				try {
					con.close();
				} catch (SQLException e) {
					Log.e(TAG, "uploadDataToTable_2", e);
				}
			}

		}
		if (qErr) {
			generateSound(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1500, R.string.msgErrDataSend);
		}

		timestamp = "";
	}

	/**
	 * Runs on the UI thread from the scan receiver and edits views directly. nrprac is an int, so
	 * only digits reach the query text. An empty result locks the form again and clears the badge.
	 * A null connection or an SQL error returns "" without resetting anything.
	 */
	private String getUserAcs(int nrprac) {
		String localtag = "getUserAcs";
		String res = "";
		ConnectionClass connectionClass = new ConnectionClass();
		Connection con = connectionClass.CONN();

		if (con != null) {
			try {

				Statement st;
				String query = "SELECT isNull(dbo.[getEmplRgh]("
						+ nrprac
						+ "),'') AS NM1";

				String mat;
				st = con.createStatement();
				ResultSet rs = st.executeQuery(query);
				if (rs != null) {
					rs.next();

					mat = rs.getString("NM1");

					if (!mat.equals("")) {
						res = mat;
					} else {
						etCecha.setEnabled(false);
						etIlosc.setEnabled(false);
						Magazyn = "";
						etNrPracownika.setText("");
						testNr = 0;
						res = "";

						setText(R.string.msg03);
						btmTView.setText(R.string.msg01);
					}

					rs.close();
					st.cancel();
				}
			} catch (SQLException e) {
				Log.e(TAG, localtag, e);
			} finally {
				try {
					con.close();
				} catch (SQLException e) {
					Log.e(TAG, localtag, e);
				}
			}

		}
		return res;
	}

	/**
	 * Returns 1 when the material name is non-empty. Example: a name containing "(szt" switches
	 * ilosc to integer input; if ilosc already holds "2.5", it is cleared and focus returns to
	 * cecha. It returns 0 for an empty name, a null connection or an SQL error.
	 */
	private int getNameMaterial(int cecha) {
		String localtag = "getNameMaterial";
		int res = 0;
		ConnectionClass connectionClass = new ConnectionClass();
		Connection con = connectionClass.CONN();

		if (con != null) {
			try {

				Statement st;
				String query = "SELECT isNull(dbo.[getNazwaMAT]("
						+ cecha
						+ "),'') AS NM1";

				String mat;
				st = con.createStatement();
				ResultSet rs = st.executeQuery(query);
				if (rs != null) {
					rs.next();

					mat = rs.getString("NM1");

					if (!mat.equals("")) {
						res = 1;
						LiczbaCalkowita = mat.contains("(szt");
						if (!LiczbaCalkowita){
							LiczbaCalkowita = mat.contains("(kpl");
						}
						if (LiczbaCalkowita){
							etIlosc.setInputType(InputType.TYPE_CLASS_NUMBER);
							if (etIlosc.getText().toString().contains(".")){
								etIlosc.setText("");								
								etCecha.requestFocus();
								etCecha.setSelection(etCecha.getText().length());
							}
						} else {
							etIlosc.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
						}
						setText(mat);
					} else {
						res = 0;
						setText(R.string.msg02);
					}

					rs.close();
					st.cancel();
				}
			} catch (SQLException e) {
				Log.e(TAG, localtag, e);
			} finally {
				try {
					con.close();
				} catch (SQLException e) {
					Log.e(TAG, localtag, e);
				}
			}

		}
		return res;
	}
	
	/**
	 * Moves the cursor to ilosc and shows the msg06 hint.
	 */
	private void requestFocusForIlosc(){
		etIlosc.requestFocus();
		btmTView.setText(R.string.msg06);
	}
	
	/**
	 * Resets the top text to the hint, moves the cursor to cecha and shows msg04 below.
	 */
	private void requestFocusForCecha(){
		setText(R.string.testHint);
		etCecha.requestFocus();
		btmTView.setText(R.string.msg04);
	}
}
