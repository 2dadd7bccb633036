/*
 * Bridges a Cordova web app to a Bluetooth LE temperature device. JavaScript calls arrive as named
 * actions in execute, which either forwards commands to the WinkApi and WinkScanner objects or
 * answers from values cached in SharedPreferences. Device results come back through the two
 * listener objects, which update shared state such as mIsConnected and the paired address and push
 * JSON events into the web view through sendJavascript. A timer-driven reconnect loop rescans for
 * the paired device every 30 seconds until a connection is made. Firmware updates need
 * isFirmwareAvailable to run before otaUpgrade, because the first picks the version that the
 * second downloads and flashes over the open connection.
 */
package com.sytenia.wink.plugin;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.gson.Gson;
import com.sytenia.wink.api.WinkApi;
import com.sytenia.wink.api.WinkScanner;
import com.sytenia.wink.api.WinkTemp;
import com.sytenia.wink.api.ble.BleWinkApi;
import com.sytenia.wink.api.ble.BleWinkScanner;
import com.sytenia.wink.plugin.models.BoolEvent;
import com.sytenia.wink.plugin.models.IntEvent;
import com.sytenia.wink.plugin.models.OtaProgressEvent;
import com.sytenia.wink.plugin.models.SimpleEvent;
import com.sytenia.wink.plugin.models.StringEvent;
import com.sytenia.wink.plugin.models.WinkTempEvent;
import com.sytenia.wink.plugin.web.WinkFWResponse;
import com.sytenia.wink.plugin.web.WinkFWService;

import java.io.IOException;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class WinkPlugin extends CordovaPlugin {

	private Context mContext;
	private WinkScanner mWinkScanner;
	private WinkApi mWinkApi;
	private Gson mGson;
	/**
	 * Set true in onConnected and false in onConnectionFailed, onDisconnected and onOtaFinish;
	 * execute reads it to gate the time sync and to answer isWinkConnected.
	 */
	private boolean mIsConnected;
	private SharedPreferences mSharedPreferences;
	/**
	 * Seconds since the epoch of the last time pushed to the device, used by execute to resync at
	 * most once every 300 seconds.
	 */
	private long mLastSyncTime;
	BluetoothAdapter mBluetoothAdapter;
	AlertDialog.Builder mBuilder;
	/**
	 * Address of the device to auto-connect to, persisted under pairedDeviceAddress and read by
	 * the reconnect task and onWinkDiscovered; null means no pairing.
	 */
	private String mPairedDeviceAddress;
	/**
	 * Non-null only while a reconnect loop is scheduled; reconnect and stopReconnect use it to
	 * keep at most one loop running.
	 */
	private Timer mReconnectTimer;
	Retrofit mRetrofit;
	WinkFWService mWinkFWService;
	/**
	 * Chosen by isFirmwareAvailable and consumed by initializeOtaUpgrade; cleared on disconnect,
	 * on OTA finish and at the start of each availability check.
	 */
	private WinkFWResponse.Version mAvailableFirmwareVersion;

	@Override
	public void pluginInitialize() {
		super.pluginInitialize();

		mContext = cordova.getActivity().getApplicationContext();
		mWinkApi = new BleWinkApi(mContext);
		mWinkApi.addWinkApiListener(mWinkApiListener);
		mGson = new Gson();
		mSharedPreferences = mContext.getSharedPreferences("WinkPlugin", Context.MODE_PRIVATE);
		mWinkScanner = new BleWinkScanner(mContext);
		mWinkScanner.addWinkScannerListener(mWinkScannerListener);
		mBuilder = new AlertDialog.Builder(cordova.getActivity());
		// Routes onActivityResult calls to this plugin, which needs the result of the Bluetooth
		// enable request.
		cordova.setActivityResultCallback(this);
		mIsConnected = false;

		// Setup retrofit fw service
		HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
		// Logs full request and response bodies of every firmware service call.
		httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
		OkHttpClient okHttpClient = new OkHttpClient.Builder()
				.addInterceptor(httpLoggingInterceptor)
				.build();
		// The base URL comes from the Cordova preference WinkFirmwareUrl, falling back to a
		// built-in default.
		mRetrofit = new Retrofit.Builder()
				.baseUrl(preferences.getString("WinkFirmwareUrl", "https://app.firmware-vendor.example/api/"))
				.addConverterFactory(GsonConverterFactory.create())
				.client(okHttpClient)
				.build();

		mWinkFWService = mRetrofit.create(WinkFWService.class);
	}

	@Override
	public void onResume(boolean multitasking) {
		super.onResume(multitasking);
		// Loads the persisted address only when none is held in memory, so an address set during
		// this session is kept.
		if (mPairedDeviceAddress == null)
			mPairedDeviceAddress = mSharedPreferences.getString("pairedDeviceAddress", null);

		// Restarts the 30-second rescan loop; it does nothing if no device is paired or if a loop
		// is already running.
		reconnect();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Clearing the in-memory address makes any reconnect task that still fires skip its scan,
		// while the persisted address is left for the next launch.
		mPairedDeviceAddress = null;
		stopReconnect();
		mWinkScanner.stopDiscovery();

		if (mIsConnected) {
			mWinkApi.disconnectWink();
		}
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		Log.d("WinkPlugin", "WinkPlugin: " + action);

		if (action.equals("discoverClosestWink")) {
			mWinkScanner.discoverClosestWink();
		}
		else if (action.equals("stopDiscovery")) {
			mWinkScanner.stopDiscovery();
		}
		else if (action.equals("connect")) {
			String address = args.getString(0);
			mWinkApi.connectWink(address);
		}
		else if (action.equals("disconnect")) {
			mWinkApi.disconnectWink();
		}
		else if (action.equals("setPairedAddress")) {
			mPairedDeviceAddress = args.getString(0);
			// commit writes synchronously, so the address is on disk before reconnect starts
			// scanning for it.
			mSharedPreferences.edit().putString("pairedDeviceAddress", mPairedDeviceAddress).commit();
			reconnect();
		}
		else if (action.equals("unpair")) {
			mPairedDeviceAddress = null;
			// Storing null under the key removes it, so onResume will not reload the old pairing.
			mSharedPreferences.edit().putString("pairedDeviceAddress", mPairedDeviceAddress).commit();
			stopReconnect();
			if (mIsConnected)
				mWinkApi.disconnectWink();
		}
		else if (action.equals("setTempPrecision")) {
			int precision = args.getInt(0);
			// Maps the JavaScript precision to the device code: 2 becomes 0 and any other value
			// becomes 1, the inverse of onReceiveTemperaturePrecision.
			mWinkApi.setTemperaturePrecision((precision == 2 ? 0 : 1));
		}
		else if (action.equals("getTempPrecision")) {
			// Defaults to 1 until the device has reported its precision.
			PluginResult result = new PluginResult(PluginResult.Status.OK, mSharedPreferences.getInt("tempPrecision", 1));
			callbackContext.sendPluginResult(result);
		}
		else if (action.equals("setTempUnit")) {
			String unit = args.getString(0);
			// "F" maps to device code 0 and anything else to 1, matching onReceiveTemperatureUnit.
			mWinkApi.setTemperatureUnit((unit.contentEquals("F") ? 0 : 1));
		}
		else if (action.equals("getTempUnit")) {
			PluginResult result = new PluginResult(PluginResult.Status.OK, mSharedPreferences.getString("tempUnit", "F"));
			callbackContext.sendPluginResult(result);
		}
		else if (action.equals("setLRAState")) {
			boolean lraState = args.getBoolean(0);
			mWinkApi.setLRAState(lraState);
		}
		else if (action.equals("setLEDState")) {
			boolean ledState = args.getBoolean(0);
			mWinkApi.setLEDState(ledState);
		}
		else if (action.equals("getBatteryLevel")) {
			// Returns the last level reported by the device, or 0 if none has been stored yet;
			// refreshBatteryLevel asks the device for a new one.
			PluginResult result = new PluginResult(PluginResult.Status.OK, mSharedPreferences.getInt("batteryLevel", 0));
			callbackContext.sendPluginResult(result);
		}
		else if (action.equals("refreshBatteryLevel")) {
			mWinkApi.getBatteryLevel();
		}
		else if (action.equals("getFirmwareVersion")) {
			// Empty until onReceiveFirmwareVersion stores a version; isFirmwareAvailable also
			// depends on this cached value.
			PluginResult result = new PluginResult(PluginResult.Status.OK, mSharedPreferences.getString("firmwareVersion", ""));
			callbackContext.sendPluginResult(result);
		}
		else if (action.equals("refreshFirmwareVersion")) {
			mWinkApi.getFirmwareVersion();
		}
		else if (action.equals("getSerialNumber")) {
			PluginResult result = new PluginResult(PluginResult.Status.OK, mSharedPreferences.getString("serialNumber", ""));
			callbackContext.sendPluginResult(result);
		}
		else if (action.equals("isWinkConnected")) {
			PluginResult result = new PluginResult(PluginResult.Status.OK, mIsConnected);
			callbackContext.sendPluginResult(result);
		}
		else if (action.equals("otaUpgrade")) {
			// Has an effect only after isFirmwareAvailable has chosen a newer version.
			initializeOtaUpgrade();
		}
		else if (action.equals("checkBluetoothEnabled")) {
			checkBluetoothEnabled();
		}
		else if (action.equals("isFirmwareAvailable")) {
			isFirmwareAvailable();
		}
		else if (action.equals("requestPermissions")) {
			checkPermissions();
		}
		else if (action.equals("setMinLogLevel")) {
			int logLevel = args.getInt(0);
			BleWinkApi.setMinLogLevel(logLevel);
		}
		else if (action.equals("getLogMessages")) {
			PluginResult result = new PluginResult(PluginResult.Status.OK, BleWinkApi.getLogMessages());
			callbackContext.sendPluginResult(result);
		}
		else
			return false;

		// Sync wink time every five minutes.
		if (mIsConnected && System.currentTimeMillis() / 1000 > mLastSyncTime + 300) {
			mLastSyncTime = System.currentTimeMillis() / 1000;
			mWinkApi.setTime(mLastSyncTime);
		}

		return true;
	}

	public void sendJavascript(String json)
	{
		// Every event is a JSON object with an Event name plus value fields, handed to the page's
		// KWPInterface.KWP.from_plugin function.
		webView.sendJavascript("javascript:KWPInterface.KWP.from_plugin(" + json + ");");
	}

	/**
	 * Downloads the firmware image named after the chosen version with its dots replaced by
	 * underscores, so 1.2.3 is requested as 1_2_3, and then starts the OTA transfer.
	 */
	public void initializeOtaUpgrade() {

		if (mAvailableFirmwareVersion != null) {

			String update_version = mAvailableFirmwareVersion.versionString.trim().replace(".", "_");

			mWinkFWService.getFW(update_version).enqueue(new Callback<ResponseBody>() {
				@Override
				public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
					// An error response has no body and ends the upgrade attempt without any
					// event.
					if (response.body() == null)
						return;

					try {
						byte[] binaryData = response.body().bytes();

						// The image is flashed only if it is non-empty and the device is still
						// connected when the download finishes; otherwise the data is dropped.
						if (binaryData.length > 0) {
							if (mIsConnected) {
								mWinkApi.startOta(binaryData);
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(Call<ResponseBody> call, Throwable t) {
				}
			});
		}
	}

	/**
	 * Reports bluetoothEnabled true right away, or shows the enable dialog when the adapter is off
	 * or the device has no Bluetooth adapter at all.
	 */
	public void checkBluetoothEnabled() {

		// The adapter is cached because onActivityResult and the polling timer read it later.
		if (mBluetoothAdapter == null)
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			enableBluetoothAlertDialog();
		}
		else {
			BoolEvent event = new BoolEvent();
			event.Event = "bluetoothEnabled";
			event.Value = true;

			sendJavascript(mGson.toJson(event));
		}


	}

	/**
	 * Only fine location is checked to decide whether everything is already granted. Otherwise the
	 * whole list is requested with code 69, and the answer arrives in onRequestPermissionResult.
	 */
	public void checkPermissions() {

		String[] permissions = new String[] { Manifest.permission.INTERNET, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};

		if (cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
			BoolEvent event = new BoolEvent();
			event.Event = "permissionsGranted";
			event.Value = true;

			sendJavascript(mGson.toJson(event));
		}
		else {
			cordova.requestPermissions(this, 69, permissions);
		}
	}

	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {

		for (int result : grantResults) {
			if (result == PackageManager.PERMISSION_DENIED) {
				BoolEvent event = new BoolEvent();
				event.Event = "permissionsGranted";
				event.Value = false;

				sendJavascript(mGson.toJson(event));

				return;
			}
		}

		if (requestCode == 69) {
			// The task cancels its own timer after running once so that the timer's thread ends.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					BoolEvent event = new BoolEvent();
					event.Event = "permissionsGranted";
					event.Value = true;

					sendJavascript(mGson.toJson(event));
					timer.cancel();
				}
			}, 1750);
		}
	}

	/**
	 * Fetches the list of published firmware versions, picks one the device and app can take, and
	 * reports firmwareAvailable either way.
	 */
	public void isFirmwareAvailable() {
		mWinkFWService.getFWVersions().enqueue(new Callback<WinkFWResponse>() {
			@Override
			public void onResponse(Call<WinkFWResponse> call, Response<WinkFWResponse> response) {

				// Cleared first so that an empty or failed lookup never leaves an older choice
				// usable by initializeOtaUpgrade.
				mAvailableFirmwareVersion = null;

				WinkFWResponse res = response.body();

				if (res != null && res.versions != null) {
					// Sorted in reverse of Version's natural order, so the loop below takes the
					// first match in that order.
					Collections.sort(res.versions, Collections.<WinkFWResponse.Version>reverseOrder());

					String currentVersion = mSharedPreferences.getString("firmwareVersion", "").trim();

					// Without a cached device firmware version nothing is compared, and the event
					// reports false.
					if (currentVersion.length() > 0) {
						PackageInfo pInfo = null;
						try {
							pInfo = cordova.getActivity().getPackageManager().getPackageInfo(cordova.getActivity().getPackageName(), 0);
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}

						String version = pInfo.versionName;
						// The app's versionName is flattened by versionStringParse so it can be
						// compared with each firmware's Android range.
						int appVersion = versionStringParse(version);

						WinkFWResponse.Version updateTo = null;

						int wink_version = versionStringParse(currentVersion);
						int min_android_version, max_android_version ;
						String next_version = "";

						for (WinkFWResponse.Version fwVersion : res.versions) {
							next_version = "";
							min_android_version = 0;
							// The default bounds 0 and 999999 leave that side of the range open
							// when the firmware gives no limit.
							max_android_version = 999999; // Making a big fake

							// The version array is joined with dots and parsed, so [1, 2, 3]
							// becomes 1.2.3 and then 10203.
							if (fwVersion.minAndroidVersion != null) {
								for (int i = 0; i < fwVersion.minAndroidVersion.length; i++) {
									String version_part = String.valueOf(fwVersion.minAndroidVersion[i]);

									if (i < fwVersion.minAndroidVersion.length - 1)
										version_part += ".";

									next_version += version_part;
								}

								min_android_version = versionStringParse(next_version);
							}
							next_version = "";

							if (fwVersion.maxAndroidVersion != null) {
								for (int i = 0; i < fwVersion.maxAndroidVersion.length; i++) {
									String version_part = String.valueOf(fwVersion.maxAndroidVersion[i]);

									if (i < fwVersion.maxAndroidVersion.length - 1)
										version_part += ".";

									next_version += version_part;
								}

								max_android_version = versionStringParse(next_version);
							}

							// A candidate must be newer than the device's flattened firmware and
							// must admit the app version within its inclusive range; for example,
							// app 10203 fits min 10200 and max 10300.
							if (wink_version < fwVersion.version && appVersion >= min_android_version &&
									appVersion <= max_android_version) {
								updateTo = fwVersion;
								break;
							}
						}

						// Store the firmware info to use in the OTA start method.
						if (updateTo != null) {
							if (wink_version < updateTo.version) {
								mAvailableFirmwareVersion = updateTo;
							}
						}
					}
				}

				BoolEvent event = new BoolEvent();
				event.Event = "firmwareAvailable";
				event.Value = (mAvailableFirmwareVersion == null ? false : true);

				sendJavascript(mGson.toJson(event));
			}

			@Override
			public void onFailure(Call<WinkFWResponse> call, Throwable t) {
				// A network failure clears any earlier choice and reports false.
				mAvailableFirmwareVersion = null;
				BoolEvent event = new BoolEvent();
				event.Event = "firmwareAvailable";
				event.Value = false;

				sendJavascript(mGson.toJson(event));
			}
		});
	}

	/**
	 * Turns a dotted version into an integer by padding every part after the first to two digits
	 * and concatenating. For example, 1.2.10 gives 1, 02 and 10 and so 10210, while 2.0 gives 200.
	 * Parts of three or more digits are kept as they are, and a non-numeric part makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	private int versionStringParse(String version) {

		String[] appVersionArray = version.split("\\.");

		for (int v = 1; v < appVersionArray.length; v++) {
			if (appVersionArray[v].length() == 1)
				appVersionArray[v] = "0" + appVersionArray[v];
		}

		StringBuilder string_version = new StringBuilder();

		for (String part : appVersionArray) {
			string_version.append(part);
		}

		return Integer.parseInt(string_version.toString());
	}

	/**
	 * Reuses the shared mBuilder, so each call overwrites its title, message and buttons before
	 * building a new dialog. OK starts the system Bluetooth enable request with code 69, whose
	 * answer comes back through onActivityResult; Cancel reports enableBluetooth false.
	 */
	private void enableBluetoothAlertDialog() {
		AlertDialog.Builder alert = mBuilder
				.setTitle("Enable Bluetooth")
				.setMessage("Please enable Bluetooth to use Wink.")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						cordova.getActivity().startActivityForResult(enableBtIntent, 69);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						BoolEvent event = new BoolEvent();
						event.Event = "enableBluetooth";
						event.Value = false;

						sendJavascript(mGson.toJson(event));
					}
				});

		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Handles the answer to the Bluetooth enable request started from the dialog's OK button.
		if (requestCode == 69) {

			if (mBluetoothAdapter.isEnabled()) {
				// The event is delayed by 1750 ms, as in onRequestPermissionResult.
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						BoolEvent event = new BoolEvent();
						event.Event = "bluetoothEnabled";
						event.Value = true;

						sendJavascript(mGson.toJson(event));
						timer.cancel();
					}
				}, 1750);
			}
			else {
				// If Bluetooth is still off, the plugin tries to switch the adapter on itself.
				// While it is turning on, the state is polled, and if enable() is refused the
				// dialog is shown again.
				if (mBluetoothAdapter.enable()) {

					if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON) {
						checkForBluetoothTimer();
					}
				}
				else {
					enableBluetoothAlertDialog();
				}
			}
		}
	}

	/**
	 * Polls the adapter every 10 ms, starting now. An enabled adapter sends bluetoothEnabled true
	 * and a return to off shows the dialog again; any other state keeps the timer running.
	 */
	private void checkForBluetoothTimer () {
		final Timer timer = new Timer();

		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (mBluetoothAdapter.isEnabled()) {
					BoolEvent event = new BoolEvent();
					event.Event = "bluetoothEnabled";
					event.Value = true;

					sendJavascript(mGson.toJson(event));
					timer.cancel();
				}
				else if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
					// Timer tasks run on a background thread, but the dialog must be created and
					// shown on the UI thread.
					cordova.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							enableBluetoothAlertDialog();
						}
					});
					timer.cancel();
				}
			}
		},0,10);
	}

	/**
	 * Once a device is paired and no loop exists yet, starts a loop that scans for the paired
	 * address right away and then every 30 seconds. onConnected ends the loop, and a connection
	 * failure or disconnect restarts it.
	 */
	private void reconnect() {
		if (mPairedDeviceAddress != null && mReconnectTimer == null) {
			mReconnectTimer = new Timer();
			mReconnectTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Rechecked on each run because unpair and onDestroy clear the address while
					// the loop may still be scheduled.
					if (mPairedDeviceAddress != null)
						mWinkScanner.discoverPairedWink(mPairedDeviceAddress);
				}
			},0, 30 * 1000);
		}
	}

	/**
	 * Nulling the field lets a later reconnect create a new loop.
	 */
	private void stopReconnect() {
		if (mReconnectTimer != null) {
			mReconnectTimer.cancel();
			mReconnectTimer = null;
		}
	}

	/**
	 * Auto-connects when the discovered address equals the paired one, and forwards every
	 * discovery to JavaScript either way.
	 */
	WinkScanner.Listener mWinkScannerListener = new WinkScanner.Listener() {

		@Override
		public void onWinkDiscovered(String address) {
			Log.d("WinkPlugin", "Wink Discovered: " + address);

			if (mPairedDeviceAddress != null && mPairedDeviceAddress.contentEquals(address))
				mWinkApi.connectWink(mPairedDeviceAddress);

			StringEvent event = new StringEvent();
			event.Event = "winkDiscovered";
			event.Value = address;

			sendJavascript(mGson.toJson(event));
		}
	};

	WinkApi.Listener mWinkApiListener = new WinkApi.Listener() {

		@Override
		public void onConnected(String address) {

			// Marks the device connected, ends scanning and the reconnect loop, and stores this
			// address as the pairing before pushing the current time, so the 300-second sync
			// window in execute starts now.
			mIsConnected = true;
			mWinkScanner.stopDiscovery();
			stopReconnect();
			mPairedDeviceAddress = address;
			mSharedPreferences.edit().putString("pairedDeviceAddress", mPairedDeviceAddress).commit();

			mLastSyncTime = System.currentTimeMillis() / 1000;
			mWinkApi.setTime(mLastSyncTime);

			StringEvent event = new StringEvent();
			event.Event = "connected";
			event.Value = address;

			sendJavascript(mGson.toJson(event));
		}

		@Override
		public void onConnectionFailed(String address) {

			// Both failure and disconnect go back to the reconnect loop, which retries for as long
			// as a pairing is stored.
			mIsConnected = false;
			mWinkScanner.stopDiscovery();
			reconnect();

			StringEvent event = new StringEvent();
			event.Event = "connectionFailed";
			event.Value = address;

			sendJavascript(mGson.toJson(event));
		}

		@Override
		public void onDisconnected() {
			mIsConnected = false;
			// The next connection may be to a different device, so the chosen firmware is dropped
			// and has to be looked up again.
			mAvailableFirmwareVersion = null;
			reconnect();

			SimpleEvent event = new SimpleEvent();
			event.Event = "disconnected";

			sendJavascript(mGson.toJson(event));
		}

		@Override
		public void onReceiveTemperature(WinkTemp winkTemp) {

			WinkTempEvent event = new WinkTempEvent();
			event.Event = "receiveTemperature";
			event.Temperature = winkTemp.Temperature;
			event.Timestamp = winkTemp.Timestamp;
			event.PacketIndex = winkTemp.PacketIndex;

			sendJavascript(mGson.toJson(event));
		}

		@Override
		public void onReceiveStoredPacketCount(int count) {
			IntEvent event = new IntEvent();
			event.Event = "receiveStoredPacketCount";
			event.Value = count;

			sendJavascript(mGson.toJson(event));
		}

		@Override
		public void onReceiveFirmwareVersion(String version) {

			StringEvent event = new StringEvent();
			event.Event = "receiveFirmwareVersion";
			event.Value = version;

			sendJavascript(mGson.toJson(event));

			// Like the serial number, battery, unit and precision callbacks, this caches the value
			// in SharedPreferences so that the matching getter action can answer without asking
			// the device.
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putString("firmwareVersion", version);
			editor.commit();
		}

		@Override
		public void onReceiveSerialNumber(String serialNumber) {

			StringEvent event = new StringEvent();
			event.Event = "receiveSerialNumber";
			event.Value = serialNumber;

			sendJavascript(mGson.toJson(event));

			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putString("serialNumber", serialNumber);
			editor.commit();
		}

		@Override
		public void onReceiveBatteryLevel(int batteryLevel) {

			IntEvent event = new IntEvent();
			event.Event = "receiveBatteryLevel";
			event.Value = batteryLevel;

			sendJavascript(mGson.toJson(event));

			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putInt("batteryLevel", batteryLevel);
			editor.commit();
		}

		@Override
		public void onReceiveLEDState(boolean ledState) {

			BoolEvent event = new BoolEvent();
			event.Event = "receiveLEDState";
			event.Value = ledState;

			sendJavascript(mGson.toJson(event));
		}

		@Override
		public void onReceiveTemperatureUnit(int unit) {

			StringEvent event = new StringEvent();
			event.Event = "receiveTemperatureUnit";
			// Device code 0 is Fahrenheit; any other code is reported and stored as C.
			if (unit == 0)
				event.Value = "F";
			else
				event.Value = "C";

			sendJavascript(mGson.toJson(event));

			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putString("tempUnit", event.Value);
			editor.commit();
		}

		@Override
		public void onReceiveTemperaturePrecision(int precision) {

			IntEvent event = new IntEvent();
			event.Event = "receiveTemperaturePrecision";
			// Device code 0 maps to precision 2 and anything else to 1, the reverse of
			// setTempPrecision.
			if (precision == 0)
				event.Value = 2;
			else
				event.Value = 1;

			sendJavascript(mGson.toJson(event));

			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putInt("tempPrecision", event.Value);
			editor.commit();
		}

		@Override
		public void onReceiveLRAState(boolean lraState) {
			BoolEvent event = new BoolEvent();
			event.Event = "receiveLRAState";
			event.Value = lraState;

			sendJavascript(mGson.toJson(event));
		}

		@Override
		public void onOtaProgress(int offset, int percent) {
			OtaProgressEvent event = new OtaProgressEvent();
			event.Event = "otaProgress";
			event.Offset = offset;
			event.Percent = percent;

			sendJavascript(mGson.toJson(event));
		}

		@Override
		public void onOtaFinish() {
			// The device is treated as disconnected after an update, so the reconnect loop takes
			// over and any firmware choice is cleared.
			mIsConnected = false;
			mAvailableFirmwareVersion = null;
			reconnect();

			IntEvent event = new IntEvent();
			// Only the event name is set on this event.
			event.Event = "otaFinished";

			sendJavascript(mGson.toJson(event));
		}
	};
}
