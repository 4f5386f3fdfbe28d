/*
 * Runs a native engine inside an Android activity and lets that engine reach platform services.
 * onCreate builds the engine view, a native view host, a hidden edit box and the sound maps, then
 * calls JEngine.activityCreated; most other members assume this setup has already run. Many public
 * methods can be called from any thread: they check IsUiThread and either act directly or post the
 * work to the main looper, in which case they return before the work happens. Results and platform
 * events go back to the engine through static JEngine callbacks. Calendar and alarm flows store
 * their request ids in fields at launch and read them back in onActivityResult or
 * onRequestPermissionsResult. Static flags stop keyboard and text-watcher events from reaching the
 * engine while the code changes the edit box itself.
 */
package com.quavimex.rlib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.net.ParseException;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.quavimex.rlib.billing.BillingManager;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.androidpublisher.AndroidPublisher;
import com.google.api.services.androidpublisher.AndroidPublisherScopes;
import com.google.api.services.androidpublisher.model.SubscriptionPurchase;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class JMainActivity extends AppCompatActivity {

	private static String TAG = "JMainActivity";

	private enum RIntentType
	{
		RINTENT_NONE,
		RINTENT_CALENDAR
	}

	private RIntentType pendingIntent = RIntentType.RINTENT_NONE;

	/**
	 * Engine drawing surface and the activity's content view. The keyboard, selection and
	 * screen-rect code all read it, so none of it may run before onCreate.
	 */
	public JView mView = null;

	/**
	 * Overlay added on top of mView in onCreate. It receives the activity's pause and resume
	 * calls.
	 */
	public JNativeViewHost mNativeViewHost = null;

	/**
	 * Edit box that receives soft-keyboard input while kept outside the visible area. textWatcher
	 * reports its edits to the engine.
	 */
	private JEditText editBox = null;

	/**
	 * Created on first use by _CreateWebViewIfNeeded and null until then. For this reason
	 * HideWebView, EvaluateWebViewJavaScript and the back handler all null-check it or its
	 * container.
	 */
	private WebView mWebView = null;

	private FrameLayout mWebViewContainer = null;

	private Button mWebViewCloseButton = null;

	/**
	 * Cache for GetInstallationID. Null means not loaded yet; an empty string means reading or
	 * writing the file failed, and that empty value stays cached.
	 */
	String sInstallationID = null;
	/**
	 * Name of the file in the app's private files directory that holds the installation id.
	 */
	private static final String INSTALLATION = "INSTALLATION";
	/**
	 * True from _ShowKeyboard until _HideKeyboard. While it is true, dispatchKeyEvent, onKeyDown
	 * and onKeyUp stop forwarding keys to the engine. It is static, so it is shared by every
	 * instance in the process.
	 */
	private static boolean bIgnoreKeyboardMessages = false;
	/**
	 * Re-entry guard for textWatcher. It is set while code changes the edit box, and while a
	 * watcher callback is talking to the engine, so that the engine is not told about its own
	 * edits.
	 */
	private static boolean bIgnoreTextChanges = false;
	/**
	 * Music-stream volume recorded the first time mAudioManager is obtained. onDestroy restores
	 * this value.
	 */
	private int originalVolume;
	private AudioManager mAudioManager = null;
	/**
	 * Selection clause used by the calendar queries so that rows marked as deleted are not
	 * counted.
	 */
	public static final String WHERE_NOTDELETED = "(deleted=0)";
	/**
	 * Maps sound handles to prepared players. LoadSound issues handles from 1 to 999, so 0 is free
	 * to mean failure.
	 */
	private HashMap<Integer, MediaPlayer> players;
	/**
	 * Holds the same keys as players. Each is set to 1.0 on load and removed on unload.
	 */
	private HashMap<Integer, Float> volumes;
	/**
	 * Null until onCreate creates it, so IsKeyboardOpen needs onCreate to have run first.
	 * _UpdateKeyboardState rewrites it on every layout pass.
	 */
	private static AtomicBoolean bKeyboardOpen = null;

	/**
	 * Text of the edit box as last reported to the engine. onTextChanged2 receives it as the old
	 * text, and every place that sets the text in code resets it.
	 */
	private String sLastTextChangeInput = "";

	public static int getAndroidBuildVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Upper-cases the first letter of the string and the first letter after each whitespace.
	 * Non-letters do not use up the pending capital: "1plus x" becomes "1Plus X". Other characters
	 * keep their case, and null or empty input is returned unchanged.
	 */
	private static String capitalize(String s) {
		if (TextUtils.isEmpty(s)) {
			return s;
		}
		char[] arr = s.toCharArray();
		boolean capitalizeNext = true;
		StringBuilder phrase = new StringBuilder();
		for (char c : arr) {
			if (capitalizeNext && Character.isLetter(c)) {
				phrase.append(Character.toUpperCase(c));
				capitalizeNext = false;
				continue;
			} else if (Character.isWhitespace(c)) {
				capitalizeNext = true;
			}
			phrase.append(c);
		}

		return phrase.toString();
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * The model is used alone when it already begins with the manufacturer string; the match is
	 * case-sensitive. Example: manufacturer "acme" with model "X10" gives "Acme X10", while "ACME
	 * X10" with "ACME" gives "ACME X10". The model itself is never capitalized.
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	public static String getSystemVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Finds the VERSION_CODES constant whose value equals the running SDK level and returns its
	 * name. The first match in reflection order wins, and the result is an empty string when
	 * nothing matches.
	 */
	public static String getSystemName()
	{
		Field[] fields = Build.VERSION_CODES.class.getFields();
		for (Field field : fields) {
			String fieldName = field.getName();
			// Starting at -1 means a field that cannot be read never matches SDK_INT.
			int fieldValue = -1;

			try {
				// The fields are static, so getInt ignores the object passed to it.
				fieldValue = field.getInt(new Object());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			if (fieldValue == Build.VERSION.SDK_INT) {
				return fieldName;
			}
		}
		return "";
	}

	/**
	 * Synchronized so that two threads calling it for the first time cannot both create the file.
	 * On first use it writes a random UUID and then reads the file back; later calls return the
	 * cached string.
	 */
	public synchronized String GetInstallationID() {
		if (sInstallationID == null) {
			try {
				File installation = new File(this.getApplicationContext().getFilesDir(), INSTALLATION);
				if (!installation.exists())
					writeInstallationFile(installation);
				sInstallationID = readInstallationFile(installation);
			} catch (Exception e) {
				sInstallationID = "";
			}
		}
		return sInstallationID;
	}

	/**
	 * Sizes the buffer from the file length and reads all of it, decoding with the platform
	 * default charset.
	 */
	private String readInstallationFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}

	/**
	 * Writes the 36-character UUID text with the default charset and no line terminator, so
	 * readInstallationFile gets back exactly that string.
	 */
	private void writeInstallationFile(File installation) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		String id = UUID.randomUUID().toString();
		out.write(id.getBytes());
		out.close();
	}

	/**
	 * Looper.myLooper() is null on plain threads, so this returns false on any thread other than
	 * the main one.
	 */
	public boolean IsUiThread() {
		return Looper.getMainLooper().equals(Looper.myLooper());
	}

	/**
	 * Hides only the navigation bar and leaves the status bar alone. With the chosen behavior, a
	 * swipe shows the bars for a short time and they hide again by themselves.
	 */
	public void HideNavigation() {
		final WindowInsetsControllerCompat windowInsetsController =
				new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
		// Configure the behavior of the hidden system bars
		windowInsetsController.setSystemBarsBehavior(
				WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
		);
		windowInsetsController.hide(WindowInsetsCompat.Type.navigationBars());


	}

	private void ShowNavigation() {

		final WindowInsetsControllerCompat windowInsetsController =
				new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
		windowInsetsController.show(WindowInsetsCompat.Type.navigationBars());

	}

	/**
	 * Splits on a literal pipe; the character class is needed because a bare "|" is regex
	 * alternation. "a|b" becomes two SKUs, and an empty string becomes a one-element array holding
	 * an empty string, which is passed on as is.
	 */
	void _IAPQueryInventoryData(String sProductSKUs, String sSubscriptionSKUs)
	{
		String[] products = sProductSKUs.split("[|]");
		String[] subscriptions = sSubscriptionSKUs.split("[|]");
		BillingManager.getInstance(this).initializeSKUs(products, subscriptions, null);
	}

	/**
	 * Billing calls must run on the main thread. Off it, the work is posted and this method
	 * returns before the query starts.
	 */
	void IAPQueryInventoryData(String _sProductSKUs, String _sSubscriptionSKUs)
	{
		if (IsUiThread())
		{
			_IAPQueryInventoryData(_sProductSKUs, _sSubscriptionSKUs);
		}
		else
		{
			Handler mainHandler = new Handler(Looper.getMainLooper());
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					JMainActivity.this._IAPQueryInventoryData(_sProductSKUs, _sSubscriptionSKUs);
				}
			};
			mainHandler.post(runnable);
		}
	}

	void _IAPPurchaseProduct(String sProductSKU, String sBasePlanId, boolean subscription)
	{
		BillingManager.getInstance(this).launchBillingFlow(this, sProductSKU, sBasePlanId, subscription);
	}

	/**
	 * Same thread hop as IAPQueryInventoryData. The purchase flow is launched with this activity
	 * as its host.
	 */
	void IAPPurchaseProduct(String _sProductSKU, String sBasePlanId, boolean subscription)
	{
		if (IsUiThread())
		{
			_IAPPurchaseProduct(_sProductSKU, sBasePlanId, subscription);
		}
		else
		{
			Handler mainHandler = new Handler(Looper.getMainLooper());
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					JMainActivity.this._IAPPurchaseProduct(_sProductSKU, sBasePlanId, subscription);
				}
			};
			mainHandler.post(runnable);
		}
	}

	void _IAPConsumeProduct(String sProductSKU)
	{
		BillingManager.getInstance(this).consumeInAppPurchase(sProductSKU);
	}

	/**
	 * Same thread hop as the other billing wrappers.
	 */
	void IAPConsumeProduct(String _sProductSKU)
	{
		if (IsUiThread())
		{
			_IAPConsumeProduct(_sProductSKU);
		}
		else
		{
			Handler mainHandler = new Handler(Looper.getMainLooper());
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					JMainActivity.this._IAPConsumeProduct(_sProductSKU);
				}
			};
			mainHandler.post(runnable);
		}
	}

	/**
	 * Checks a subscription against the store's server API on a new worker thread, so the engine
	 * callback also runs on that thread. It sends 1 when an expiry time exists and is already
	 * past, 0 when the expiry is in the future or missing, and 2 with the exception text on any
	 * failure. Example: expiry 1000 ms and now 2000 ms gives 1. The service-account credentials
	 * are read from the asset at keyPath.
	 */
	void _IAPVerifyProductActiveInStore(String appName, String keyPath, String sku,
										String purchaseToken, int callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Service account key JSON file should be added into your Android
					// 'assets' folder
					String applicationName = appName;
					NetHttpTransport httpTransport = GoogleNetHttpTransport.newTrustedTransport();
					JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
					InputStream jsonCredentials = JMainActivity.this.getAssets().open(keyPath);


					GoogleCredentials credential = GoogleCredentials.fromStream(jsonCredentials).
							createScoped(Collections.singleton(AndroidPublisherScopes.ANDROIDPUBLISHER));

					AndroidPublisher androidPublisher = new AndroidPublisher.Builder(
							httpTransport, jsonFactory, new HttpCredentialsAdapter(credential))
							.setApplicationName(applicationName).build();

					AndroidPublisher.Purchases purchases = androidPublisher.purchases();
					AndroidPublisher.Purchases.Subscriptions.Get subscriptionsGet =
							purchases.subscriptions().get(getPackageName(), sku, purchaseToken);


					SubscriptionPurchase subscription = subscriptionsGet.execute();
					if (subscription.getExpiryTimeMillis() != null &&
							System.currentTimeMillis() > subscription.getExpiryTimeMillis()) {
						JEngine.onProductVerificationResult(1, sku, purchaseToken, "", callback);
					} else {
						JEngine.onProductVerificationResult(0, sku, purchaseToken, "", callback);
					}
				} catch (GeneralSecurityException gse) {
					JEngine.onProductVerificationResult(2, sku, purchaseToken,
							"GeneralSecurityException: " + gse.getMessage(), callback);
				} catch (IOException ioe) {
					JEngine.onProductVerificationResult(2, sku, purchaseToken,
							"IOException: " + ioe.getMessage(), callback);
				} catch (Exception e) {
					JEngine.onProductVerificationResult(2, sku, purchaseToken,
							"Exception: " + e.getMessage(), callback);
				}
			}
		}).start();
	}

	/**
	 * No thread hop is needed here, because the worker thread started inside already keeps network
	 * work off the caller's thread.
	 */
	void IAPVerifyProductActiveInStore(String appName, String keyPath, String sku,
									String purchaseToken, int callback) {
		_IAPVerifyProductActiveInStore(appName, keyPath, sku, purchaseToken, callback);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// FileUtils adds its own state to the bundle before the framework saves the activity's
		// state.
		FileUtils.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	@SuppressLint("WrongConstant")
	@Override
	protected void onCreate(Bundle saved)
	{
		// FileUtils.initialize gets the saved bundle, so it can restore what onSaveInstanceState
		// stored, before any view exists.
		super.onCreate(saved);

		Log.w(TAG, "creating Activity...");

		FileUtils.initialize(this, getApplicationContext(), saved);

		// Replaced on every create, so the keyboard state starts closed for each new activity.
		JMainActivity.bKeyboardOpen = new AtomicBoolean(false);

		// The window feature has to be requested before content is set, so this must stay ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mView = new JView(getApplication(), false, 8, 8);
		setContentView(mView);
		mNativeViewHost = new JNativeViewHost(this, mView, false);
		addContentView(mNativeViewHost, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Recomputes whether the keyboard is open after every layout pass, because the soft
		// keyboard changes the visible frame. IsKeyboardOpen depends on this.
		mView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						_UpdateKeyboardState();
					}
				});

		// The edit box is added last of the three views, so it sits above the engine view and the
		// host view.
		editBox = new JEditText(this, this, mView);
		editBox.setText("");
		sLastTextChangeInput = "";
		addContentView(editBox, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		editBox.addTextChangedListener(textWatcher);

		// The wide box at a large negative Y stays far outside the visible area. _SetSelection and
		// _SetEditText move it back there after each change.
		editBox.setWidth(4000);
		editBox.setHeight(70);
		editBox.setX(0);
		editBox.setY(-10000);

		// Stops the IME from opening its full-screen extract editor, which would show the hidden
		// box's text.
		editBox.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

		players = new HashMap<Integer, MediaPlayer>();
		volumes = new HashMap<Integer, Float>();

		// Runs after the sound maps exist, so the engine can load sounds from inside this
		// callback.
		JEngine.activityCreated(JMainActivity.this);

		HideKeyboard();

		// Back presses are handled in this order: close a visible WebView, otherwise close an open
		// keyboard, otherwise ask the engine. The activity only finishes when the engine returns
		// true.
		OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
			@Override
			public void handleOnBackPressed() {

				Log.w(TAG, "onBackPressed ");

				if (JMainActivity.this.mWebViewContainer != null && 
					JMainActivity.this.mWebViewContainer.getVisibility() == View.VISIBLE) 
				{
					JMainActivity.this.HideWebView();
					return;
				}
				if (IsKeyboardOpen())
				{
					HideKeyboard();
				}
				else
				{
					boolean bTerminateViaNavigation = JEngine.onBackButton();
					if (bTerminateViaNavigation)
					{
						finish();
					}
				}
			}
		};

		getOnBackPressedDispatcher().addCallback(this, callback);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Passes the launch intent through the same onNewIntent path as later intents, so
		// FileUtils sees both.
		onNewIntent(getIntent());
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		Log.w(TAG, "destroying Activity...");
		// Stops and releases each player one by one, ignoring any failure, so one broken player
		// cannot stop the rest from being released.
		for (Map.Entry<Integer, MediaPlayer> mp : players.entrySet())
		{
			try {
				players.get(mp.getKey()).stop();
				players.get(mp.getKey()).release();
			} catch (Exception e) {}
		}
		players.clear();
		volumes.clear();
		// Puts back the music volume recorded before SetVolume or playback first used the audio
		// manager.
		if (mAudioManager != null)
		{
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
			mAudioManager = null;
		}
		JEngine.dispose();
		FileUtils.dispose();
		// Ends the whole process after cleanup. Static state such as the keyboard flags therefore
		// does not survive into a later launch.
		System.exit(0);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Lets the engine view and the native host pause their own work along with the activity.
		mView.onPause();
		mNativeViewHost.onActivityPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		mView.onResume();
		mNativeViewHost.onActivityResume();

		// Reconnects billing if the connection dropped while the app was in the background.
		BillingManager.getInstance(this).retryIfNotConnected();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		FileUtils.onNewIntent(intent);
	}

	/**
	 * Tries the store app's market: link first. If no activity handles it, the store's web page
	 * opens in a browser instead.
	 */
	public void LaunchAppUpdate()
	{
		final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (android.content.ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
		}
	}

	public void ShutDown()
	{
		finish();
	}

	/**
	 * Does nothing when no app can open the subscriptions page.
	 */
	public void OpenSubscriptionSettings()
	{
		try {
			Uri uri = Uri.parse("https://play.google.com/store/account/subscriptions");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}

	// Return the available screen client rect, taking into account the 
	// screen cutouts for notches etc. - 0,0,screenwidth,screenheight if 
	// should be all.
	public Rect GetVisibleScreenRect()
	{
		// The insets path returns absolute edges; the fallback path returns an origin-based size.
		// Example for insets: a 1080x2400 view with a top bar of 120, a bottom bar of 60 and a
		// keyboard bottom of 800 gives (0,120,1080,1600).
		Rect rect = new Rect();

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
		{
			DisplayCutout cutout = getWindow().getDecorView().
					getRootWindowInsets().getDisplayCutout();
			if (cutout == null)
			{
				// No notch.
			}
			else
			{
				List<Rect> boundingBoxes = cutout.getBoundingRects();

				if (boundingBoxes.isEmpty())
				{
					// No bounding boxes
				}
				else
				{
					// Takes the insets from mView, so the result is in that view's coordinates.
					WindowInsetsCompat windowInsets = ViewCompat.getRootWindowInsets(mView);
					if (windowInsets == null)
					{

					}
					else
					{
						// Use the window insets to work out how big the usable screen area is.
						rect.right = mView.getWidth();
						rect.bottom = mView.getHeight();

						Insets insets_system = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
						Insets insets_ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());

						// Each edge uses the larger of the bar and keyboard insets, so the area
						// stays clear of whichever reaches further in.
						rect.right -= Math.max(insets_system.right,insets_ime.right);
						rect.bottom -= Math.max(insets_system.bottom,insets_ime.bottom);
						rect.left = Math.max(insets_system.left,insets_ime.left);
						rect.top = Math.max(insets_system.top,insets_ime.top);
						return rect;
					}
				}
			}
		}

		if (mView == null)
			return rect;

		// Without usable cutout data, the visible display frame is used. Example: a frame of
		// (0,100,1080,2300) becomes (0,0,1080,2200).
		mView.getWindowVisibleDisplayFrame(rect);
		// Right and bottom become width and height before left and top are set to zero.
		rect.right -= rect.left;
		rect.bottom -= rect.top;

		rect.left = 0;
		rect.top = 0;

		return rect;
	}

	// function to check permission
	private boolean checkForPermission(String permission)
	{
		int result = ContextCompat.checkSelfPermission(this, permission);

		// if permission is granted returning true
		if (result == PackageManager.PERMISSION_GRANTED)
			return true;

		return false;
	}

	// function to request permission
	private static final int PERMISSION_RQ_CALENDAR = 102;
	/**
	 * The request is asynchronous, and its answer arrives in onRequestPermissionsResult with the
	 * same request code.
	 */
	private void requestForPermissions(String[] requiredPermissions, int requestCode) {
		ActivityCompat.requestPermissions(this, requiredPermissions, requestCode);
	}

	// This function gets called after user responce
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// FileUtils gets the first chance at the result; when it claims it, calendar handling is
		// skipped.
		if (FileUtils.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
			// Do nothing right now.
			return;
		}

		switch (requestCode)
		{
			case PERMISSION_RQ_CALENDAR: {
				// Only the first result is checked. DoesCalendarPermissionExist(int) lists
				// READ_CALENDAR first, so this is the read permission, and the stored
				// iMsgCalendarId tells the engine which request it was.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					JEngine.onCalendarPermissionSuccess(iMsgCalendarId);
				}
				else {
					JEngine.onCalendarPermissionFailure(iMsgCalendarId);
				}

				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	// ClipBoard
	public boolean SetTextInClipboard(String text) {
		// Always returns true. From other threads the copy and the toast happen later, on the main
		// thread.
		if (!IsUiThread()) {
			Handler mainHandler = new Handler(Looper.getMainLooper());
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("text label", text);
					clipboard.setPrimaryClip(clip);

					Toast toast = Toast.makeText(getApplicationContext(), "Text Copied", Toast.LENGTH_SHORT);
					toast.show();

				}
			};
			mainHandler.post(runnable);
		} else {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("text label", text);
			clipboard.setPrimaryClip(clip);

			Toast toast = Toast.makeText(getApplicationContext(), "Text Copied", Toast.LENGTH_SHORT);
			toast.show();
		}

		return true;
	}

	/**
	 * Accepts only plain-text or HTML clips and sends the chosen item's text to
	 * JEngine.onGetClipboardText with windowID. An index past the end is clamped to the last item:
	 * with 3 items, index 5 reads item 2. Failures such as an item with no text are caught and
	 * logged, and nothing is sent.
	 */
	public void _GetTextFromClipboard(int iTextIndex, int windowID) {

		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

		try {
			if (clipboard != null) {
				if (clipboard.hasPrimaryClip()) {

					try {

						int clipCount = clipboard.getPrimaryClip().getItemCount();
						if (clipCount > 0 && 
						(  clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
						|| clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML))) {

							ClipData.Item item = clipboard.getPrimaryClip().getItemAt(iTextIndex >= clipCount ? clipCount - 1 : iTextIndex);

							if (item != null) {
								JEngine.onGetClipboardText(item.getText().toString(), windowID);
							}
						}
					} catch (Exception e) {
						Log.w(TAG, e.getMessage());
					}
				}
			}
		} catch (Exception e) {
			Log.w(TAG, e.getMessage());
		}

	}

	/**
	 * Always goes through the main thread. Results come back through the engine callback, not as a
	 * return value.
	 */
	public void GetTextFromClipboard(final int iTextIndex, final int windowID) {
		if (!IsUiThread()) {
			Handler mainHandler = new Handler(Looper.getMainLooper());
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					_GetTextFromClipboard(iTextIndex, windowID);
				}
			};
			mainHandler.post(runnable);
		} else {
			_GetTextFromClipboard(iTextIndex, windowID);
		}
	}

	/**
	 * Off the main thread this returns 1 without looking at the clipboard. On it, the method
	 * returns the item count for text or HTML clips and 0 otherwise.
	 */
	public int GetTextItemCountClipboard() {

		if (!IsUiThread())
			return 1;

		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

		try {

			if (clipboard.hasPrimaryClip() &&
					(clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) ||
							clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML))) {

				return clipboard.getPrimaryClip().getItemCount();
			}
		} catch (Exception e) {
			Log.w(TAG, e.getMessage());
		}

		return 0;
	}

	// Audio
	public int LoadSound(String loadFileName) {

		// Gives the lowest free handle from 1 to 999 to a newly created player for the file path.
		// Only the first free slot is tried: a null URI or a failed MediaPlayer.create returns 0
		// rather than trying the next slot. When all slots are taken, it also returns 0.
		Log.w(TAG, "LoadSound");

		Log.w(TAG, loadFileName);


		for (int i = 1; i < 1000; i++) {
			if (!players.containsKey(i)) {
				try {
					File file = new File(loadFileName);
					Uri uri = null;
					MediaPlayer mp = null;
					try {
						uri = Uri.fromFile(file);
						if (uri == null) {
							return 0;
						}
					} catch (Exception e) {
						return 0;
					}
					try {
						// MediaPlayer.create prepares the player before it returns, so PlaySound
						// can start it right away.
						mp = MediaPlayer.create(this, uri);
						if (mp == null) {
							return 0;
						}
						players.put(i, mp);
						volumes.put(i, 1.0f);
						return i;
					} catch (Exception e) {
						Log.w(TAG, e.getMessage());
						return 0;
					}

				} catch (Exception e) {
					Log.w(TAG, e.getMessage());
					return i;
				}
			}
		}
		return 0;
	}

	/**
	 * Stop and release errors are ignored, and the handle is removed from both maps either way.
	 * Returns false only for a handle that is not loaded.
	 */
	public boolean UnloadSound(int iAudioHandle) {

		Log.w(TAG, "UnloadSound");

		if (players.containsKey(iAudioHandle)) {

			try {
				players.get(iAudioHandle).stop();
				players.get(iAudioHandle).release();
			} catch (Exception e) {
			}
			players.remove(iAudioHandle);
			volumes.remove(iAudioHandle);

			return true;
		}
		return false;
	}

	/**
	 * Returns false for an unknown handle. The first playback records the current music volume so
	 * onDestroy can restore it. Without bFromStart, start resumes from where StopSound paused.
	 */
	public boolean PlaySound(int iAudioHandle, boolean bLoop, boolean bFromStart) {

		Log.w(TAG, "PlaySound");

		if (players.containsKey(iAudioHandle)) {

			if (mAudioManager == null) {
				mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				originalVolume = mAudioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
			}

			// Only change the looping flag when it differs from the requested one.
			if (players.get(iAudioHandle).isLooping() != bLoop) {
				players.get(iAudioHandle).setLooping(bLoop);
			}

			if (bFromStart) {
				players.get(iAudioHandle).seekTo(0);
			}

			players.get(iAudioHandle).start();

			return true;
		}
		return false;
	}

	/**
	 * Pauses rather than stops, so the player stays prepared and PlaySound can resume or seek
	 * without loading again. An unknown handle returns false.
	 */
	public boolean StopSound(int iAudioHandle) {

		Log.w(TAG, "StopSound");

		if (players.containsKey(iAudioHandle)) {

			if (players.get(iAudioHandle).isPlaying()) {
				players.get(iAudioHandle).pause();
			}

			return true;
		}

		if (mAudioManager != null)
		{
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
			mAudioManager = null;
		}

		return false;
	}


	public boolean IsLooping(int iAudioHandle) {

		Log.w(TAG, "IsLooping");

		if (players.containsKey(iAudioHandle)) {

			return players.get(iAudioHandle).isLooping();
		}
		return false;
	}

	public boolean IsPlaying(int iAudioHandle) {

		Log.w(TAG, "IsPlaying");

		if (players.containsKey(iAudioHandle)) {

			return players.get(iAudioHandle).isPlaying();
		}
		return false;
	}

	/**
	 * Position is in milliseconds, and an unknown handle is ignored.
	 */
	public void SetSoundPosition(int iAudioHandle, int iMilliseconds) {

		Log.w(TAG, "SetSoundPosition");

		if (players.containsKey(iAudioHandle)) {

			players.get(iAudioHandle).seekTo(iMilliseconds);
		}

	}

	/**
	 * Returns milliseconds, or 0 for an unknown handle.
	 */
	public int GetSoundPosition(int iAudioHandle) {

		Log.w(TAG, "GetSoundPosition");

		if (players.containsKey(iAudioHandle)) {

			return players.get(iAudioHandle).getCurrentPosition();
		}

		return 0;
	}

	public int GetSoundTotalDuration(int iAudioHandle) {

		Log.w(TAG, "GetSoundTotalDuration");

		if (players.containsKey(iAudioHandle)) {

			return players.get(iAudioHandle).getDuration();
		}

		return 0;
	}

	/**
	 * Sets both the player's volume and the device music-stream volume, scaled to the stream
	 * maximum and truncated. Example: maximum 15 and fVolume 0.5 give 7.5, which becomes 7.
	 */
	public boolean SetVolume(int iAudioHandle, float fVolume) {

		Log.w(TAG, "SetVolume");

		if (players.containsKey(iAudioHandle)) {

			players.get(iAudioHandle).setVolume(fVolume, fVolume);

			if (mAudioManager == null) {
				mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				originalVolume = mAudioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
			}

			float maxVolume = mAudioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

			int newVolume = (int) (fVolume * maxVolume);

			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);

			return true;
		}
		return false;
	}

	/**
	 * Ignores the handle and reports the music-stream level as a fraction of its maximum. Example:
	 * 7 of 15 gives about 0.467. A maximum of 0 or less returns 1.0 instead of dividing.
	 */
	public float GetVolume(int iAudioHandle) {

		Log.w(TAG, "GetVolume");

		if (mAudioManager == null) {
			mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			originalVolume = mAudioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
		}

		float maxVolume = mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		if (maxVolume <= 0.0f) {
			return 1.0f;
		}

		float curVolume = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);

		return curVolume / maxVolume;
	}

	public String GetDeviceLanguageCode() {
		String lang = Locale.getDefault().getLanguage();
		Log.w(TAG, "Device Lang=" + lang);
		return lang;
	}

	/**
	 * Called on each global layout. It treats the keyboard as open when the gap below the visible
	 * frame is more than 15% of the root height. Example: with a root of 2400, a visible bottom of
	 * 1500 gives 900, more than 360, so open; a bottom of 2280 gives 120, so closed.
	 */
	private void _UpdateKeyboardState() {

		Rect r = new Rect();
		mView.getWindowVisibleDisplayFrame(r);
		//r.bottom is the position above soft keypad or device button.
		//if keypad is shown, the r.bottom is smaller than that before.
		int keypadHeight = mView.getRootView().getHeight() - r.bottom;

		Log.d(TAG, "keypadHeight = " + keypadHeight);

		if (keypadHeight > mView.getRootView().getHeight() * 0.15) {
			// 0.15 ratio is perhaps enough to determine keypad height.

			// keyboard is opened
			if (!bKeyboardOpen.get()) {
				bKeyboardOpen.set(true);
			}
		} else {
			// keyboard is closed
			if (bKeyboardOpen.get()) {
				bKeyboardOpen.set(false);
			}
		}
	}

	/**
	 * Shows the state from the last layout pass, so just after a show or hide call it can still
	 * report the old state.
	 */
	public boolean IsKeyboardOpen() {
		return bKeyboardOpen.get();
	}

	/**
	 * Returns false off the main thread. Keys stop reaching the engine even when the keyboard is
	 * already open. The input type is OR-ed into the current one, so flags build up across calls
	 * until the full overload sets a fresh type.
	 */
	private boolean _ShowKeyboard(int iInputType) {

		if (!IsUiThread())
			return false;

		bIgnoreKeyboardMessages = true;

		if (IsKeyboardOpen()) {
			return true;
		}

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// This is a toggle, so the early return for an open keyboard is what keeps it from closing
		// the keyboard instead.
		imm.toggleSoftInputFromWindow(mView.getWindowToken(), 0, 0);

		editBox.setInputType(iInputType | editBox.getInputType());

		return true;
	}

	public boolean ShowKeyboard(int iInputType) {

		if (IsUiThread()) {

			return _ShowKeyboard(iInputType);

		} else {

			Handler mainHandler = new Handler(Looper.getMainLooper());

			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					// Checks the keyboard state again when the post runs, because it may have
					// opened after this call was queued.
					if (!IsKeyboardOpen()) {
						_ShowKeyboard(iInputType);
					}
				}
			};
			mainHandler.post(runnable);
			return true;
		}
	}

	/**
	 * Must run on the main thread. While text changes are suppressed, it resets filters, sets the
	 * input type and text, focuses the box, shows the keyboard and applies the selection, and only
	 * then lets edits reach the engine again. An iMaxCharacters of 0 or less means no length
	 * limit; 20 allows at most 20 characters.
	 */
	private boolean _ShowKeyboard(String sText, int iSelectionStart, int iSelectionEnd, boolean bMultiline, int iMaxCharacters, int iInputType) {


		if (!IsUiThread())
			return false;

		bIgnoreKeyboardMessages = true;
		bIgnoreTextChanges = true;

		InputFilter[] lenFilter = null;

		if (iMaxCharacters > 0) {
			lenFilter = new InputFilter[] {new InputFilter.LengthFilter(iMaxCharacters)};
		}


		// Filters are cleared first so a limit from an earlier call does not carry over when this
		// call has none.
		editBox.setFilters(new InputFilter[]{});
		if (lenFilter != null) {
			editBox.setFilters(lenFilter);
		}

		if (bMultiline) {
			editBox.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		} else {
			editBox.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		}

		editBox.setText(sText);
		// Keeps the old-text baseline in step, so the first edit the user makes is compared with
		// the text the engine supplied.
		sLastTextChangeInput = sText;
		editBox.requestFocus();

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		imm.showSoftInput(editBox, 0);

		// Runs straight away because this is the main thread, while text changes are still
		// suppressed.
		SetSelection(iSelectionStart, iSelectionEnd);

		bIgnoreTextChanges = false;

		editBox.setInputType(iInputType | editBox.getInputType());


		return true;
	}

	/**
	 * Unlike the int overload, the posted version runs whether or not the keyboard is open, so the
	 * text and selection are always replaced.
	 */
	public boolean ShowKeyboard(String sText, int iSelectionStart, int iSelectionEnd, boolean bMultiline, int iMaxCharacters, int iInputType) {

		if (IsUiThread()) {

			return _ShowKeyboard(sText, iSelectionStart, iSelectionEnd, bMultiline, iMaxCharacters, iInputType);

		} else {

			Handler mainHandler = new Handler(Looper.getMainLooper());

			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					_ShowKeyboard(sText, iSelectionStart, iSelectionEnd, bMultiline, iMaxCharacters, iInputType);
				}
			};
			mainHandler.post(runnable);
			return true;
		}
	}

	/**
	 * Lets hardware keys reach the engine again and sets the window mode so the keyboard stays
	 * hidden.
	 */
	private boolean _HideKeyboard() {
		if (!IsUiThread()) {
			return false;
		}

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		bIgnoreKeyboardMessages = false;

		imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		return true;
	}

	public boolean HideKeyboard() {

		if (IsUiThread()) {
			return _HideKeyboard();
		} else {
			Handler mainHandler = new Handler(Looper.getMainLooper());
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					// When posted from another thread, this only hides the keyboard if it is open
					// when the post runs; a direct call on the main thread hides it
					// unconditionally.
					if (IsKeyboardOpen()) {
						_HideKeyboard();
					}
				}
			};
			mainHandler.post(runnable);
			return true;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Every key event goes to the engine before normal dispatch, unless the soft keyboard is
		// in use. super still runs, so the edit box receives keys.
		if (!bIgnoreKeyboardMessages) {

			JEngine.dispatchKeyEvent(event.getAction(), RUtilities.getModifiers(event), event.getUnicodeChar());
		}

		return super.dispatchKeyEvent(event);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Volume keys notify the engine only when JEngine.isVolumeControlOut is true, and they are
		// never passed to onKeyDown. Returning false leaves the event unhandled by this activity.
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			if (JEngine.isVolumeControlOut())
			{
				JEngine.onVolumeButton(keyCode == KeyEvent.KEYCODE_VOLUME_UP);
			}
			return false;
		}

		if (!bIgnoreKeyboardMessages) {

			JEngine.onKeyDown(event.getAction(), RUtilities.getModifiers(event), keyCode);
		}

		// Returns true for every key except BACK without calling super. BACK goes to super, which
		// routes it to the back-pressed dispatcher.
		return keyCode != KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// Volume key releases never reach the engine, and false is returned just as in onKeyDown.
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			if (JEngine.isVolumeControlOut())
			{
			}
			return false;
		}

		if (!bIgnoreKeyboardMessages) {

			JEngine.onKeyUp(event.getAction(), RUtilities.getModifiers(event), keyCode);
		}

		// Same BACK rule as onKeyDown.
		return keyCode != KeyEvent.KEYCODE_BACK || super.onKeyUp(keyCode, event);
	}

	public void SetSelection(final int iSelectStart, final int iSelectEnd) {
		if (IsUiThread()) {
			_SetSelection(iSelectStart, iSelectEnd);
		} else {
			Handler mainHandler = new Handler(Looper.getMainLooper());
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					_SetSelection(iSelectStart, iSelectEnd);
				}
			};
			mainHandler.post(runnable);
		}
	}

	/**
	 * Moves the box on screen and enlarges it while it takes focus and the selection is applied,
	 * then sends it back off screen.
	 */
	private void _SetSelection(int iSelectStart, int iSelectEnd) {
		if (!IsUiThread())
			return;

		editBox.setX(0);
		editBox.setY(0);
		editBox.setWidth(4000);
		editBox.setHeight(700);

		editBox.requestFocus();

		// Clamp the selection to the bounds of the current text
		int iStart = iSelectStart;
		int iEnd = iSelectEnd;
		if (iStart < 0) {
			iStart = 0;
		}
		if (iEnd < 0) {
			iEnd = 0;
		}

		// Example: text length 5 with a request of (7,-2) clamps to start 5 and end 0. The
		// reversed pair is then applied as (0,5).
		if (iStart > editBox.length()) {
			iStart = editBox.length();
		}

		if (iEnd > editBox.length()) {
			iEnd = editBox.length();
		}

		if (iStart > iEnd) {
			editBox.setSelection(iEnd, iStart);
		} else {
			editBox.setSelection(iStart, iEnd);
		}

		editBox.setX(0);
		editBox.setY(-10000);

	}

	public void SetEditText(final String sText) {
		if (IsUiThread()) {
			_SetEditText(sText);
		} else {

			Handler mainHandler = new Handler(Looper.getMainLooper());

			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					_SetEditText(sText);
				}
			};
			mainHandler.post(runnable);
		}
	}

	/**
	 * Saves and restores the suppression flag instead of clearing it, so a call made from inside a
	 * watcher callback stays suppressed until that callback finishes.
	 */
	private void _SetEditText(String sText) {

		if (!IsUiThread())
			return;

		editBox.setWidth(4000);
		editBox.setHeight(700);

		boolean bIgnoreTextChangesOld = JMainActivity.bIgnoreTextChanges;

		JMainActivity.bIgnoreTextChanges = true;

		editBox.setText(sText);
		// The engine-supplied text becomes the baseline for the next onTextChanged2 diff.
		sLastTextChangeInput = sText;

		JMainActivity.bIgnoreTextChanges = bIgnoreTextChangesOld;

		editBox.setX(0);
		editBox.setY(-10000);
	}

	/**
	 * Each callback returns early while changes are suppressed. It also sets the flag during its
	 * own engine call, so edits the engine makes in response do not come back into the watcher.
	 */
	private final TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			if (bIgnoreTextChanges)
				return;

			bIgnoreTextChanges = true;

			JEngine.onBeforeTextChanged(s, start, count, after);

			bIgnoreTextChanges = false;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			if (bIgnoreTextChanges)
				return;

			bIgnoreTextChanges = true;

			// Sends the full old and new text with the selection. Example: "ab" plus a typed "c"
			// at the end gives onTextChanged2("ab", "abc", 3, 3).
			String sText = editBox.getText().toString();
			int iSelectionStart = editBox.getSelectionStart();
			int iSelectionEnd = editBox.getSelectionEnd();
			JEngine.onTextChanged2(sLastTextChangeInput, sText, iSelectionStart, iSelectionEnd);
			sLastTextChangeInput = sText;

			bIgnoreTextChanges = false;
		}

		@Override
		public void afterTextChanged(Editable editable) {

			if (bIgnoreTextChanges)
				return;

			bIgnoreTextChanges = true;

			JEngine.onAfterTextChanged(editable, editBox.getSelectionStart(), editBox.getSelectionEnd());

			bIgnoreTextChanges = false;
		}
	};

	// calendar
	private long iMsgCalendarEventID = 0;
	/**
	 * Highest event id recorded before the insert editor opens. onActivityResult compares it with
	 * the new highest id to tell whether an event was added.
	 */
	private long iMsgCalendarLastEventIDBeforeIntent = 0;
	/**
	 * Id supplied by the caller and echoed in calendar callbacks. Only one request can be pending,
	 * because a new launch overwrites it.
	 */
	private int iMsgCalendarId = 0;
	/**
	 * Id supplied by the caller and echoed in alarm callbacks; a later launch overwrites it.
	 */
	private int iMsgAlarmId = 0;

	/**
	 * Needs both read and write permission, and never prompts the user.
	 */
	public boolean DoesCalendarPermissionExist() {
		return checkForPermission(Manifest.permission.WRITE_CALENDAR) &&
				checkForPermission(Manifest.permission.READ_CALENDAR);
	}

	/**
	 * Prompts when permission is missing and returns false at once. The user's answer reaches the
	 * engine later through onRequestPermissionsResult, tagged with msgCalendarId.
	 */
	public boolean DoesCalendarPermissionExist(int msgCalendarId) {

		// Permission Exists
		if (checkForPermission(Manifest.permission.WRITE_CALENDAR) &&
				checkForPermission(Manifest.permission.READ_CALENDAR)) {
			return true;
		}

		// If permission don't exist then we request permission
		iMsgCalendarId = msgCalendarId;
		requestForPermissions(new String[]{Manifest.permission.READ_CALENDAR,
				Manifest.permission.WRITE_CALENDAR}, PERMISSION_RQ_CALENDAR);

		// And return false till user respond on it
		return false;
	}

	/**
	 * Inserts an all-day event with an alarm flag straight into the provider, without showing any
	 * UI. It returns the new row id as text, for example "42" from a URI ending in /events/42. It
	 * returns an empty string when permission is missing or the insert returns null.
	 */
	public String AddCalendarEvent(String sTitle, long iBeginTime, long iEndTime) {

		Log.w(TAG, "AddCalendarEvent");

		if (!DoesCalendarPermissionExist()) {
			return "";
		}

		ContentResolver cr = getContentResolver();

		ContentValues values = new ContentValues();
		values.put(CalendarContract.Events.CALENDAR_ID, 1);
		values.put(CalendarContract.Events.TITLE, sTitle);
		values.put(CalendarContract.Events.DTSTART, iBeginTime);
		values.put(CalendarContract.Events.DTEND, iEndTime);
		values.put(CalendarContract.Events.ALL_DAY, 1);  // 0 for false, 1 for true
		values.put(CalendarContract.Events.HAS_ALARM, 1); // 0 for false, 1 for true
		values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());


		Uri uriEvents = cr.insert(Uri.parse("content://com.android.calendar/events"), values);
		if (uriEvents == null) {
			return "";
		}

		// get the event ID that is the last element in the Uri
		long eventID = Long.parseLong(uriEvents.getLastPathSegment());

		return Long.toString(eventID);
	}

	/**
	 * Deletes only ids that exist as non-deleted events. It returns true after issuing the delete
	 * without checking how many rows it removed.
	 */
	public boolean RemoveCalendarEvent(String sID) {

		Log.w(TAG, "RemoveCalendarEvent");

		if (!DoesCalendarPermissionExist()) {
			return false;
		}

		if (sID.isEmpty() || !DoesCalendarEventIDExist(sID)) {
			return false;
		}

		long eventID = Long.parseLong(sID);

		ContentResolver cr = getContentResolver();
		Uri eventsUri = CalendarContract.Events.CONTENT_URI;
		Uri eventUri = ContentUris.withAppendedId(eventsUri, eventID);


		cr.delete(eventUri, null, null);

		return true;
	}

	/**
	 * True when the provider returns a non-deleted row for the id. Query errors give false.
	 */
	public boolean DoesCalendarEventIDExist(String sID) {

		Log.w(TAG, "DoesCalendarEventIDExist sID" + sID);

		if (!DoesCalendarPermissionExist()) {
			return false;
		}

		if (sID == null) {
			return false;
		}

		if (sID.isEmpty()) {
			return false;
		}

		long eventID = Long.parseLong(sID);

		ContentResolver cr = getContentResolver();
		Uri eventsUri = CalendarContract.Events.CONTENT_URI;
		Uri eventUri = ContentUris.withAppendedId(eventsUri, eventID);

		String[] projection =
				new String[]{
						CalendarContract.Events._ID
				,};

		try {
			// Query for event
			Cursor cursor = cr.query(eventUri, projection, WHERE_NOTDELETED, null, null);

			if (cursor == null) {
				return false;
			}

			// do we have a result?
			boolean found = cursor.moveToFirst();
			cursor.close();
			return found;
		} catch (Exception e) {
			Log.w(TAG, "DoesCalendarEventIDExist exception");
			return false;
		}
	}

	/**
	 * Tries the legacy calendar authority first, then the current one. It returns the matching
	 * base with a trailing slash, or null when neither query returns a cursor.
	 */
	private String GetCalendarUriBase() {

		String calendarUriBase = null;
		Uri calendars = Uri.parse("content://calendar/calendars");
		Cursor managedCursor = null;
		try {
			managedCursor = getContentResolver().query(calendars, null, null, null, null);
		} catch (Exception e) {
			Log.w(TAG, "GetCalendarUriBase exception");
		}
		if (managedCursor != null) {
			calendarUriBase = "content://calendar/";
			managedCursor.close();
		} else {
			calendars = Uri.parse("content://com.android.calendar/calendars");
			try {
				managedCursor = getContentResolver().query(calendars, null, null, null, null);
			} catch (Exception e) {
				Log.w(TAG, "GetCalendarUriBase exception");
			}
			if (managedCursor != null) {
				calendarUriBase = "content://com.android.calendar/";
				managedCursor.close();
			}
		}
		return calendarUriBase;
	}

	// Returns 0 if no event id exists.
	private long GetLastCalendarEventId() {
		try {
			Uri uri = Uri.parse(GetCalendarUriBase() + "events");
			// The MAX(_id) aggregate returns a single row. Taking the maximum with 0 falls back to
			// column 0 if the alias is not found.
			Cursor cursor = getContentResolver().query(uri, new String[]{"MAX(_id) as max_id"}, null, null, "_id");
			cursor.moveToFirst();
			// Any failure, including a base URI that does not resolve, is caught and gives 0, the
			// value onActivityResult reads as nothing added.
			long lastId = cursor.getLong(Math.max(0, cursor.getColumnIndex("max_id")));
			cursor.close();
			return lastId;
		} catch (Exception e) {
			Log.w(TAG, "GetLastCalendarEventId exception");
			return 0;
		}
	}

	/**
	 * Scans every non-deleted event and compares titles exactly, including case. It returns true
	 * at the first match, and query errors give false.
	 */
	public boolean DoesCalendarEventTitleExist(String sTitle) {

		Log.w(TAG, "DoesCalendarEventTitleExist sTitle:" + sTitle);

		if (!DoesCalendarPermissionExist()) {
			return false;
		}

		if (sTitle == null) {
			return false;
		}

		if (sTitle.isEmpty()) {
			return false;
		}

		ContentResolver cr = getContentResolver();
		Uri eventUri = Uri.parse("content://com.android.calendar/events");

		try {
			// Query for event
			Cursor cursor = cr.query(eventUri,
					new String[]{CalendarContract.Events._ID, CalendarContract.Events.TITLE}, WHERE_NOTDELETED, null, null);

			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					do {
						String title = cursor.getString(1);
						if (title.equals(sTitle)) {
							cursor.close();
							return true;
						}
					} while (cursor.moveToNext());
				}
			}
			cursor.close();
		} catch (Exception e) {
			Log.w(TAG, "DoesCalendarEventTitleExist exception");
			return false;
		}
		return false;
	}

	/**
	 * Request codes for startActivityForResult. onActivityResult switches on them after FileUtils
	 * and the sign-in helper have passed on the result.
	 */
	private static final int INTENT_CALENDAR_ADD = 6;
	private static final int INTENT_CALENDAR_EDIT = 7;
	private static final int INTENT_ALARM = 8;
	private static final int INTENT_PURCHASE = 10;

	/**
	 * Returns without any engine callback when calendar permission is missing. The highest id is
	 * recorded before the editor opens so that an added event can be noticed even if the editor
	 * reports a cancel.
	 */
	public void LaunchCreateCalendarEventIntent(String sTitle, long iBeginTime, long iEndTime, int msgCalendarId) {

		Log.w(TAG, "LaunchCreateCalendarEventIntent");

		if (!DoesCalendarPermissionExist()) {
			return;
		}

		iMsgCalendarId = msgCalendarId;
		iMsgCalendarLastEventIDBeforeIntent = GetLastCalendarEventId();
		Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
				.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, iBeginTime)
				.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, iEndTime)
				.putExtra(CalendarContract.Events.TITLE, sTitle);

		startActivityForResult(intent, INTENT_CALENDAR_ADD);
	}

	public void LaunchEditCalendarEventIntent(String sID, String sTitle, long iBeginTime, long iEndTime, int msgCalendarId) {

		Log.w(TAG, "LaunchEditCalendarEventIntent:" + sID);

		if (!DoesCalendarPermissionExist()) {
			return;
		}

		// An id that is unknown or deleted falls back to opening the create editor with the same
		// details.
		if (!DoesCalendarEventIDExist(sID)) {
			LaunchCreateCalendarEventIntent(sTitle, iBeginTime, iEndTime, msgCalendarId);
		} else {
			iMsgCalendarId = msgCalendarId;
			iMsgCalendarEventID = Long.parseLong(sID);
			Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, iMsgCalendarEventID);
			Intent intent = new Intent(Intent.ACTION_EDIT)
					.setData(uri)
					.putExtra(CalendarContract.Events.TITLE, sTitle);

			startActivityForResult(intent, INTENT_CALENDAR_EDIT);
		}
	}

	/**
	 * The outcome reaches the engine through onActivityResult, tagged with the stored alarm id.
	 */
	public void LaunchAlarmIntent(String sMsg, long iBeginTime, int msgAlarmId) {
		Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);
		intent.putExtra(AlarmClock.EXTRA_MESSAGE, sMsg);
		intent.putExtra(AlarmClock.EXTRA_HOUR, 10);
		intent.putExtra(AlarmClock.EXTRA_MINUTES, 30);
		iMsgAlarmId = msgAlarmId;

		startActivityForResult(intent, INTENT_ALARM);
	}

	// Handling RTC values
	// TODO: result is not yet used

	private String getDateTime(long pRTCValueToFormatInMS) {
		String dateStrReturn = "";
		android.icu.util.TimeZone timeZone = android.icu.util.Calendar.getInstance().getTimeZone();
		android.icu.text.SimpleDateFormat simpleDateFormatInUS = new android.icu.text.SimpleDateFormat("dd/MM/yyyy hh:mm a");
		simpleDateFormatInUS.setTimeZone(timeZone);
		String dateString = simpleDateFormatInUS.format(pRTCValueToFormatInMS);

		// parse the string into Date object
		Date date = new Date();

		try {
			date = simpleDateFormatInUS.parse(dateString);
		} catch (ParseException | java.text.ParseException e) {
			e.printStackTrace();
		}

		return date.toString();

	}

	@Override
	protected void onActivityResult(int requestCode, final int resultCode,
									Intent data) {
		Log.w(TAG, String.format("onActivityResult requestCode:%d resultCode:%d", requestCode, resultCode));

		// Hides the keyboard first, because returning from another activity can leave the hidden
		// box focused.
		HideKeyboard();

		if (FileUtils.onActivityResult(requestCode, resultCode, data)) {
			// Do nothing right now.
			return;
		}

		if (GoogleSignIn.onActivityResult(requestCode, resultCode, data)) {
			// Do nothing right now.
			return;
		}

		boolean bRunCalEvent = false;

		// A non-OK result can still mean a calendar change. The ADD case compares highest ids: 41
		// before and 42 after is taken as a new event 42, while an unchanged 41, or 0, is reported
		// as cancelled. EDIT always reads the event back.
		if (resultCode != RESULT_OK) {

			switch (requestCode) {

				case INTENT_CALENDAR_ADD: {
					Log.w(TAG, "INTENT_CALENDAR_ADD (resultCode != RESULT_OK)");

					long lastEventId = GetLastCalendarEventId();
					if (lastEventId == 0 || iMsgCalendarLastEventIDBeforeIntent == lastEventId) {
						// Nothing was added
						JEngine.onCalendarCanceled(iMsgCalendarId);
						return;
					} else {
						iMsgCalendarEventID = lastEventId;
						bRunCalEvent = true;
					}
					break;
				}
				case INTENT_CALENDAR_EDIT: {
					Log.w(TAG, "INTENT_CALENDAR_EDIT (resultCode != RESULT_OK)");
					bRunCalEvent = true;
					break;
				}
				case INTENT_ALARM: {
					JEngine.onAlarmCanceled(iMsgAlarmId);
					return;
				}
				case INTENT_PURCHASE: {
					Log.w(TAG, "INTENT_PURCHASE Purchase failed");
					return;
				}
				default: {
					return;
				}
			}

		}

		// ADD looks up the newest id and then falls through to EDIT, which reads that event's
		// title, start and end and reports them with the stored calendar id.
		if (resultCode == RESULT_OK || bRunCalEvent) {
			switch (requestCode) {
				case INTENT_CALENDAR_ADD: {
					Log.w(TAG, "INTENT_CALENDAR_ADD");
					iMsgCalendarEventID = GetLastCalendarEventId();
				}
				// falls through to read back the added event
				case INTENT_CALENDAR_EDIT: {

					ContentResolver cr = getContentResolver();
					Uri eventsUri = CalendarContract.Events.CONTENT_URI;
					Uri eventUri = ContentUris.withAppendedId(eventsUri, iMsgCalendarEventID);

					if (eventUri == null) {
						break;
					}

					final String[] Events_LIST = {
							CalendarContract.Events._ID, CalendarContract.Events.TITLE,
							CalendarContract.Events.DESCRIPTION, CalendarContract.Events.DTSTART,
							CalendarContract.Events.DTEND, CalendarContract.Events.EVENT_TIMEZONE,
							CalendarContract.Events.EVENT_LOCATION};

					// Indexes into Events_LIST: 1 is TITLE, 3 is DTSTART and 4 is DTEND.
					final int eventNAME = 1;
					final int eventBEGINTIME = 3;
					final int eventFINISHTIME = 4;

					try {
						Cursor cursor = cr.query(eventUri, Events_LIST, null, null, null);

						if (cursor != null) {
							if (cursor.moveToFirst()) {

								final String id = Long.toString(iMsgCalendarEventID);
								final String name = cursor.getString(eventNAME);
								final long begintime = cursor.getLong(eventBEGINTIME);
								final long finishtime = cursor.getLong(eventFINISHTIME);

								JEngine.onCalendarSet(id, name, begintime, finishtime, iMsgCalendarId);

							}
							cursor.close();
						}
					} catch (Exception e) {
						Log.w(TAG, "INTENT_CALENDAR_ADD or INTENT_CALENDAR_EDIT exception");
					}

					Log.w(TAG, "INTENT_CALENDAR_EDIT:" + Long.toString(iMsgCalendarEventID));

					break;
				}
				case INTENT_ALARM: {
					// An accepted alarm is reported with an empty label and zero time; only the
					// stored id identifies it.
					JEngine.onAlarmSet("", 0, iMsgAlarmId);
					break;
				}
				case INTENT_PURCHASE: {
					break;
				}
			}
		}
		// Reached only on paths that did not return early.
		super.onActivityResult(requestCode, resultCode, data);
	}

	public float GetScreenDpiX() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Physical pixels per inch along the horizontal axis.
		return metrics.xdpi;
	}

	public float GetScreenDpiY() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		return metrics.ydpi;
	}

	/**
	 * Runs the engine's thread entry on a new thread named after pData in decimal. It asks for an
	 * 8 MiB stack (8,388,608 bytes); the platform treats stack size as a hint.
	 */
	public void StartNewThread(final long pData) {
		Thread myThread = new Thread(null, new Runnable() { // Subthread to do the dirty work...
			@Override
			public void run() {
				JEngine.onThreadStart(pData);
			}
		}, Long.toString(pData), 8 * 1024 * 1024);
		myThread.start();
	}


	public void BringAppToFront() {
		Intent intent = new Intent(this, JMainActivity.class);
		// With SINGLE_TOP, an instance already at the top of the task gets onNewIntent instead of
		// a new instance being created.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	public AssetManager GetAssetManager() {
		try {
			return getAssets();
		} catch (Exception e) {
			return null;
		}
	}

	// mem stuff
	public long GetAvailableMemory() {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);

		// Bytes of memory available to the whole system, as reported by ActivityManager.
		return mi.availMem;
	}

	@Override
	public void onUserLeaveHint() {
		Log.i("miMind", "User is leaving the app.");
		// Tells the engine first, then blocks the calling thread for one second before super runs.
		// An interrupt ends the wait early and sets the interrupt flag again.
		JEngine.onHomeButton();

			try {
				Thread.sleep(1000);
			}
			catch (InterruptedException x)
			{
				Thread.currentThread().interrupt();
			}
			

        super.onUserLeaveHint();
	}

	public boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		// Only the mounted state counts as writable; mounted read-only does not.
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	public boolean isDeviceChromeBook() {

		// The regex must match the whole device name: either something followed by "_cheets", or
		// "cheets_" followed by something. "eve_cheets" matches, while "cheets" alone does not.
		if (Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isDeviceWatch() {
		return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);

	}

	public boolean isDeviceTV() {
		UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
		// True only when the current UI mode type is television.
		if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
			return true;
		}
		return false;
	}

	/**
	 * The duration is in milliseconds. Any exception, such as a missing service, is logged and
	 * gives false.
	 */
	public boolean VibrateDevice(long pulseDuration) {
		try {
			Vibrator vibrator = (Vibrator) this.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

			vibrator.vibrate(pulseDuration);
			return true;
		} catch (Exception e) {
			Log.i("VibrateDevice() failed: ", e.getMessage());
		}
		return false;
	}

	/**
	 * Builds the overlay only once: a black container, a full-size WebView with JavaScript, DOM
	 * storage and autoplay enabled, a bridge object for page messages, and a 40 dp close button at
	 * the top right. At a density of 2.75, the button is 110 px. The container is added as content
	 * last, so it sits above all other views.
	 */
	private void _CreateWebViewIfNeeded() {
		if (mWebViewContainer == null) {
			mWebViewContainer = new FrameLayout(this);
			mWebViewContainer.setBackgroundColor(0xFF000000);

			mWebView = new WebView(this);
			mWebView.setWebViewClient(new WebViewClient());
			
			WebSettings settings = mWebView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setDomStorageEnabled(true);
			settings.setMediaPlaybackRequiresUserGesture(false);
			
			// Page scripts call onMessage on this bridge object to send text to the engine.
			mWebView.addJavascriptInterface(new MiMindPlayerInterface(), "miMindPlayer");
			
			mWebViewContainer.addView(mWebView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			
			mWebViewCloseButton = new Button(this);
			mWebViewCloseButton.setText("X");
			mWebViewCloseButton.setTextColor(Color.WHITE);
			mWebViewCloseButton.setBackgroundColor(Color.TRANSPARENT);
			mWebViewCloseButton.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 18);
			
			int buttonSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
			FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
			buttonParams.gravity = Gravity.TOP | Gravity.RIGHT;
			mWebViewContainer.addView(mWebViewCloseButton, buttonParams);
			
			mWebViewCloseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HideWebView();
				}
			});

			addContentView(mWebViewContainer, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * Bridge methods are called on a WebView background thread, not the main thread. The message
	 * reaches the engine unchanged.
	 */
	private class MiMindPlayerInterface {
		@JavascriptInterface
		public void onMessage(String message) {
			JEngine.onWebViewMessage(message);
		}
	}

	/**
	 * Reposts itself to the main thread when needed. It fills the screen, and each call replaces
	 * the page; baseUrl resolves relative links in the HTML.
	 */
	public void ShowWebViewHTML(final String html, final String baseUrl) {
		if (!IsUiThread()) {
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					ShowWebViewHTML(html, baseUrl);
				}
			});
			return;
		}

		_CreateWebViewIfNeeded();
		
		mWebViewContainer.setVisibility(View.VISIBLE);
		mWebViewContainer.setX(0);
		mWebViewContainer.setY(0);

		ViewGroup.LayoutParams lp = mWebViewContainer.getLayoutParams();
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		mWebViewContainer.setLayoutParams(lp);

		mWebView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
		mWebView.requestFocus();
	}

	/**
	 * Example: (100,200,500,800) places a 400 by 600 overlay at x 100, y 200.
	 */
	public void ShowWebViewHTMLInRect(final String html, final String baseUrl, final int left, final int top, final int right, final int bottom) {
		if (!IsUiThread()) {
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					ShowWebViewHTMLInRect(html, baseUrl, left, top, right, bottom);
				}
			});
			return;
		}

		_CreateWebViewIfNeeded();
		
		mWebViewContainer.setVisibility(View.VISIBLE);

		mWebViewContainer.setX(left);
		mWebViewContainer.setY(top);

		ViewGroup.LayoutParams lp = mWebViewContainer.getLayoutParams();
		lp.width = right - left;
		lp.height = bottom - top;
		mWebViewContainer.setLayoutParams(lp);

		mWebView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
		mWebView.requestFocus();
	}

	/**
	 * Does nothing before the WebView has been created. The script's result is discarded.
	 */
	public void EvaluateWebViewJavaScript(final String js) {
		if (!IsUiThread()) {
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					EvaluateWebViewJavaScript(js);
				}
			});
			return;
		}

		if (mWebView != null) {
			mWebView.evaluateJavascript(js, null);
		}
	}

	/**
	 * Hides the overlay and loads a blank page so the old page's scripts and media stop. It then
	 * sends "close" through the same engine channel page messages use, whether the X button or
	 * Back closed the overlay.
	 */
	public void HideWebView() {
		if (!IsUiThread()) {
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					HideWebView();
				}
			});
			return;
		}

		if (mWebViewContainer != null) {
			mWebViewContainer.setVisibility(View.GONE);
			if (mWebView != null) {
				mWebView.loadUrl("about:blank");
			}
			JEngine.onWebViewMessage("close");
		}
	}

}
