/*
 * Serves as the game's Android activity and as a set of static bridge methods for reaching
 * platform features: paths, mail, sharing, URLs, analytics, GPS, game services, sound, downloads,
 * device ID and scheduled notifications. onCreate stores the running activity in the static
 * mContext, then parses the comma-separated string returned by the native getDefines into the
 * shared mParams map. The lifecycle callbacks check that map before they drive any optional
 * helper. initApp parses a second parameter string into the same map and creates the helpers it
 * names; each creator checks mContext first, so the helpers are built only when initApp runs after
 * onCreate. Most static entry points return 0, false or an empty string when mContext or their
 * helper is null, and the ones that start activities post that work to the UI thread.
 */
package com.zenvira.library;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Each static wrapper reaches overridable behaviour through the single live instance in mContext.
 * A subclass replaces the protected underscore hooks, and the public static methods forward to
 * them.
 */
public class CoreActivity extends Cocos2dxActivity
{
    /** Final */
    private static final String TAG = CoreActivity.class.getSimpleName();

    /** Statics */
    protected static CoreActivity mContext = null;
    /**
     * When true, onCreate and onResume request immersive mode. It is static and protected, so it
     * can be changed before onCreate first reads it.
     */
    protected static boolean fullscreen = true;
    /**
     * Configuration shared by every part of this class, filled by parseParams from both getDefines
     * and initApp. A flag given without a value is stored as an empty string. Checks use either
     * containsKey or get(...) != null, and both succeed for an empty value, so a bare "gplus"
     * enables that feature.
     */
    protected static Map<String,String> mParams = new HashMap<String,String>();

    /**
     * Stays null until initSoundMixer runs, and onDestroy sets it back to null; every sound
     * wrapper returns a default while it is null.
     */
    private static SoundMixer soundMixer = null;
    /**
     * Holds the cached result of getDeviceID; the empty string means the ID has not been computed
     * yet.
     */
    private static String myID = "";

    /**
     * Starts at 1 and increases once per addNotification call; each value travels to the receiver
     * in the broadcast's extras.
     */
    private static int notificationID  = 1;
    /**
     * Set together with mGATracker by initAnalytics. The GA send methods do nothing while the
     * tracker is null.
     */
    private static String mAnalyticsId;
	private static Tracker mGATracker;
    /**
     * Created by initDownloader and cleared in onDestroy; the download wrappers fall back to
     * false, "" or no action while it is null.
     */
    private static Downloader downloader = null;
	/**
	 * Created by initGPS or by gps("start"). While it is non-null, onResume starts it and onPause
	 * stops it.
	 */
	private static GPSTracker gpsTracker = null;
    /**
     * Created by initGameServices. Every game wrapper checks it, together with mContext, before it
     * looks up a service.
     */
    private static GameServices gameServices = null;

	/** JNI */
	static public native String getDefines();

    /**
     * Splits on commas and then on '='. For example "log,facebookId=123,gplus" stores log->"",
     * facebookId->"123" and gplus->"". A segment such as "a=b=c" keeps only "b" as its value.
     * Repeated calls merge into mParams, and a later value for the same key overwrites the earlier
     * one.
     */
    private static void parseParams(String str)
    {
        // Parse params on comma separators
        String[] pairs = str.split(",");
        for (int i = 0; i < pairs.length; i++) {
            String param = pairs[i];
            // An empty segment, for example between two adjacent commas, splits into one empty
            // element, so the empty string is stored as a key.
            String[] keyValue = param.split("=");
            if (keyValue.length == 1) {
                mParams.put(keyValue[0], "");
                Log.v(TAG, "Java::initApp param: "+keyValue[0]);
            }
            else if (keyValue.length >= 2) {
                mParams.put(keyValue[0], keyValue[1]);
                Log.v(TAG, "Java::initApp param: "+keyValue[0] + " = "+ keyValue[1]);
            }
        }
    }

    /**
     * Turns logging on only when a "log" key was parsed. onCreate therefore calls this after
     * parseParams.
     */
    private void initLog()
    {
        if (mContext != null) {
            Log.init(mContext, mParams.get("log") != null);
        }
    }

    /**
     * v, d, i, w and e are static pass-throughs to Log with the caller's tag and message.
     */
    public static void v(String tag, String message)
    {
        Log.v(tag, message);
    }

    public static void d(String tag, String message)
    {
        Log.d(tag, message);
    }

    public static void i(String tag, String message)
    {
        Log.i(tag, message);
    }

    public static void w(String tag, String message)
    {
        Log.w(tag, message);
    }

    public static void e(String tag, String message)
    {
        Log.e(tag, message);
    }

    /**
     * Needs both the "facebook" flag and a non-empty "facebookId". Setup binds the helper to this
     * activity before the saved state is forwarded to its onCreate.
     */
    private void initFacebook(Bundle savedInstanceState)
    {
        // Setup Facebook Helper
        if (mContext != null && mParams.get("facebook") != null) {
            // An empty id is treated the same as an absent one and only logs an error.
            String appID = mParams.get("facebookId");
            if (appID != null && appID.length() > 0) {
                Log.d(TAG, "Java::initFacebook appID=" + appID);
                FacebookHelper.setup(appID, mContext);
                FacebookHelper.sharedHelper().onCreate(savedInstanceState);
            }
            else {
                Log.e( TAG, "Java::initFacebook app id not specified in params");
            }
        }
    }

    /**
     * storeUrl is assigned before setup and is null when "appStoreUrl" was not given.
     */
    private void initGPlus() {
        // Setup Google+ Helper
        if (mContext != null && mParams.get("gplus") != null) {
            GPlusHelper.storeUrl = mParams.get("appStoreUrl");
            GPlusHelper.sharedHelper().setup(this);
        }
    }

    /**
     * Builds <external storage>/Android/data/<package name> and creates it only when the
     * write-storage permission is granted. Without the permission it only logs.
     */
    private void createAppDataDirectory(Context ctx)
    {
        // Create app-specific data dir
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int res = ctx.checkCallingOrSelfPermission(permission);
        if (res != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "Unable to create app data directory: Need permission " + permission);
        }
        else {
            try {
                String dataDir = Environment.getExternalStorageDirectory().getAbsolutePath();
                dataDir += File.separator + "Android" + File.separator + "data" + File.separator + ctx.getPackageName();
                File dataDirFile = new File(dataDir);

                // The .nomedia marker is created only when the directory did not exist, so an
                // existing directory is left untouched. Any IOException from creating the file is
                // caught below and logged.
                if (!dataDirFile.exists()) {
                    boolean success = dataDirFile.mkdirs();
                    Log.d(TAG, "Java::createAppDataDirectory - data directory path=" + dataDir + " result=" + success);

                    // Make a .nomedia empty file in directory
                    String mediaFile = dataDir + File.separator + ".nomedia";
                    File noMediaFile = new File(mediaFile);
                    if (!noMediaFile.exists()) {
                        success = noMediaFile.createNewFile();
                        Log.d(TAG, "Java::createAppDataDirectory - .nomedia file path=" + mediaFile + " result=" + success);
                    }
                }
            }
            catch(Exception e) {
                Log.e(TAG, "Failed to register app data directory: "+e.getMessage());
            }
        }
    }

    /**
     * Adds flag bits according to the device API level. On an API 19 device all three branches
     * pass, so hide-navigation, fullscreen, layout-hide-navigation, layout-stable and the sticky
     * bit are combined.
     */
    private int getImmersiveUiFlags()
    {
        // The sticky bit is written as a local literal instead of being taken from View.
        final int SYSTEM_UI_FLAG_IMMERSIVE_STICKY = 0x00001000;

        int newUiOptions = 0;

        // Navigation bar hiding
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | // hide nav bar
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            newUiOptions |= SYSTEM_UI_FLAG_IMMERSIVE_STICKY; // immersive sticky
        }

        return newUiOptions;
    }

    /**
     * Does nothing below KitKat, even though getImmersiveUiFlags also has branches for lower
     * levels. Any failure while setting the flags is logged and swallowed, so a lifecycle callback
     * never fails because of it.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setImmersiveMode(boolean immersive)
    {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Log.d(TAG, "Java::setImmersiveMode = " + immersive);

                // The flags are set on the window's decor view. Passing SYSTEM_UI_FLAG_VISIBLE
                // clears every bit set earlier.
                View v = getWindow().getDecorView();
                if (immersive) {
                    // Set immersive mode
                    v.setSystemUiVisibility(getImmersiveUiFlags());
                }
                else {
                    // Set default mode
                    v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Failed to set immersive mode: " + e.getMessage());
        }
    }

    /**
     * Both volume keys change the music stream directly and consume the event by returning true.
     * Passing 0 as the flags means no volume panel is shown. Every other key goes to the
     * superclass, and its result is returned.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
    {
        boolean res = true;

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
        }
        else {
            res = super.onKeyDown(keyCode, keyEvent);
        }

        return res;
    }

	/**
	 * The order matters. mContext is set first because the static size getters used in the log
	 * line read it. parseParams must run before initLog, initFacebook and initGPlus, because all
	 * three read mParams.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        mContext = this;

        // Hide action and status bars
        if (fullscreen) {
            // Immersive flags are requested before super.onCreate builds the game view.
            setImmersiveMode(true);
        }

		super.onCreate(savedInstanceState);
		Log.d(TAG, "Java::onCreate " + getWidthInPixels() + " x " + getHeightInPixels());

		// Keep screen on
		mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Log.d(TAG, "Java::onCreate getDefines querying");
		// Native call made after super.onCreate. Its comma-separated result uses the same format
		// as initApp's argument.
		String def = getDefines();
        Log.d(TAG, "Java::onCreate getDefines = " + def);
		
        // Handle initial configuration
        parseParams(def);

        // Init logging
        initLog();

        // Init social helpers
        initFacebook(savedInstanceState);
        initGPlus();

        // Create app data directory
        createAppDataDirectory(this);
	}

    /**
     * Google+ sign-in handling is started only when the "gplus" flag was parsed.
     */
    @Override
    protected void onStart()
    {
        Log.d(TAG, "Java::onStart");
        super.onStart();

        if (mParams.containsKey("gplus")) {
            GPlusHelper.sharedHelper().handleOnStart(this);
        }
    }

    @Override
    protected void onStop()
    {
        Log.d(TAG, "Java::onStop");
        super.onStop();

        if (mParams.containsKey("gplus")) {
            GPlusHelper.sharedHelper().handleOnStop();
        }
    }

	/**
	 * Runs the helpers' resume steps before super.onResume. GPS is restarted only if a tracker
	 * already exists.
	 */
	@Override
	protected void onResume()
	{
		Log.d(TAG, "Java::onResume");

        // Hide action and status bars
        if (fullscreen) {
            setImmersiveMode(true);
        }

        if (gpsTracker != null) {
            gpsTracker.start();
        }

        if (mParams.containsKey("facebook")) {
            FacebookHelper.sharedHelper().onResume();
        }

        // GameCircle is configured again and re-initialized on every resume, which pairs with the
        // release call in onPause. Without the "amazon" flag the popup is disabled first, and the
        // leaderboard and achievements are enabled only by their own flags.
        if (mParams.containsKey("gamecircle"))
        {
            if (!mParams.containsKey("amazon")) {
                GameCircleHelper.sharedHelper().disablePopup();
            }

            if (mParams.containsKey("gamecircleLeaderboard")) {
                GameCircleHelper.sharedHelper().setLeaderboard();
            }

            if (mParams.containsKey("gamecircleAchievements")) {
                GameCircleHelper.sharedHelper().setAchievements();
            }

            GameCircleHelper.sharedHelper().initialize(this);
        }

        // The G+ start step is repeated here, so it runs both on start and on every resume.
        if (mParams.containsKey("gplus")) {
            GPlusHelper.sharedHelper().handleOnStart(this);
        }

		super.onResume();
	}

	/**
	 * Stops GPS updates and pauses the social and GameCircle helpers before super.onPause.
	 */
	@Override
	protected void onPause()
	{
		Log.d(TAG, "Java::onPause");

        if (gpsTracker != null) {
            gpsTracker.stop();
        }

        if (mParams.containsKey("facebook"))
            FacebookHelper.sharedHelper().onPause();

        if (mParams.containsKey("gamecircle"))
            GameCircleHelper.sharedHelper().release();

		super.onPause();
	}

    @Override
    public void onBackPressed()
    {
        Log.d(TAG, "Java::onBackPressed");
        super.onBackPressed();
    }

    /**
     * Drops the helper references without calling shutdown methods on them. Clearing mContext
     * turns every static wrapper into a no-op until a new activity runs onCreate. The sound mixer
     * and downloader come back only if initApp runs again.
     */
    @Override
	protected void onDestroy()
	{
		Log.d(TAG, "Java::onDestroy");

        if (soundMixer != null) {
            soundMixer = null;
        }

        if (downloader != null) {
            downloader = null;
        }

        if (gpsTracker != null) {
            gpsTracker = null;
        }

        if (mParams.containsKey("facebook"))
            FacebookHelper.sharedHelper().onDestroy();

        if (mParams.containsKey("gamecircle"))
            GameCircleHelper.sharedHelper().destroy();

		mContext = null;
		super.onDestroy();
	}

    /**
     * Offers the result to GPlusHelper first and stops if it handles it. Otherwise the result goes
     * to FacebookHelper, whose return value is only logged.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "Java::onActivityResult - " + requestCode);

        boolean success = false;

        if (mParams.containsKey("gplus")) {
            success = GPlusHelper.sharedHelper().handleOnActivityResult(requestCode, resultCode, data);
            if (success) {
                Log.d(TAG, "onActivityResult handled by GPlusHelper.");
                return;
            }
        }
        if (mParams.containsKey("facebook")) {
            success = FacebookHelper.sharedHelper().onActivityResult(requestCode, resultCode, data);
            if (success)
                Log.d(TAG, "onActivityResult handled by FacebookHelper.");
        }
    }

    /**
     * Lets the superclass save its state before the Facebook helper adds its own.
     */
    @Override
    public void onSaveInstanceState(Bundle icicle)
    {
        super.onSaveInstanceState(icicle);

        if (mParams.containsKey("facebook"))
            FacebookHelper.sharedHelper().onSaveInstanceState(icicle);
    }

	/**
	 * Merges params into mParams, then creates each feature whose key is present, in the order
	 * written. An exception stops the remaining steps and makes the result false. For example
	 * "gameservices,gameMatchProtocol=x,analytics" throws inside Integer.parseInt, so analytics is
	 * never set up.
	 */
	public static boolean initApp(String params)
	{
		boolean res = true;
		Log.d(TAG, "Java::initApp - " + params);

        // Handle initial configuration
        parseParams(params);

        try {
            // Handle any tasks from params
            if (mParams.get("soundmixer") != null) initSoundMixer();
            if (mParams.get("downloader") != null) initDownloader();
            if (mParams.get("gps") != null) initGPS();
            if (mParams.get("gameservices") != null) initGameServices();
            if (mParams.get("facebook") != null || mParams.get("gplus") != null) initSocialPhotos();
            if (mParams.get("tracking") != null) initTracking();
            if (mParams.get("analytics") != null) {
                String id = mParams.get("analyticsId");
                // analyticsId may be absent, in which case null is passed to initAnalytics.
                initAnalytics(id);
            }
            if (mParams.get("screenlockDisabled") != null) {
                Log.d(TAG, "Disabling screen lock");
                // FLAG_DISMISS_KEYGUARD lets the window show over a non-secure lock screen. The
                // call needs mContext, and a failure there is caught below.
                mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            }
        } catch (Exception e) {
            Log.e(TAG, "Java::initApp failed - " + e.getMessage());
            res = false;
        }

		return res;
	}
	
	/**
	 * Loads an interstitial only when the "interstitial" flag is present; the loading itself is
	 * done by a subclass hook.
	 */
	public static void activateApp()
	{
		Log.d(TAG, "Java::activateApp");

		if (mParams.containsKey("interstitial"))
			loadAdInterstitial();
	}

	/**
	 * Reads the label through its resource id. Any exception is swallowed, so a failed lookup
	 * returns "" just as a missing activity does.
	 */
	public static String getAppName() 
	{
		if (mContext == null)
			return "";
		
		String appName = "";
		try {
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			appName = mContext.getString(packageInfo.applicationInfo.labelRes);
		} catch (Exception e) {
		}
	
		return appName;
	}

	/**
	 * Gives the manifest versionName, or "" when there is no activity or the package lookup
	 * throws.
	 */
	public static String getAppVersion()
	{
		if (mContext == null)
			return "";
		
		String versionName = "";
		try {
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (Exception e) {
		}
		
		return versionName;
	}

    /**
     * Gives the OS release string from Build.VERSION.RELEASE; it falls back to "" only if reading
     * it throws.
     */
    public static String getDeviceVersion()
    {
        String version = "";
        try {
            version = Build.VERSION.RELEASE;
        }
        catch(Exception e) {
        }
        return version;
    }

    /**
     * Gives Build.MODEL, with "" as the fallback.
     */
    public static String getDeviceModel()
    {
        String model = "";
        try {
            model = Build.MODEL;
        }
        catch(Exception e) {
        }
        return model;
    }

	/**
	 * Display density factor, for example 2.0 on an xhdpi screen. Returns 0 when there is no
	 * activity, so callers should not divide by the result.
	 */
	public static float getScale()
	{
		if (mContext == null)
			return 0.0f;
		
        return mContext.getResources().getDisplayMetrics().density;
	}
	
	/**
	 * The width and height getters read the current DisplayMetrics, so their values follow the
	 * screen orientation.
	 */
	public static int getWidthInPixels() 
	{
		if (mContext == null)
			return 0;

        return mContext.getResources().getDisplayMetrics().widthPixels;
	}

    public static int getHeightInPixels()
    {
    	if (mContext == null)
    		return 0;
    	
        return mContext.getResources().getDisplayMetrics().heightPixels;
    }
    
	/**
	 * The result always ends with a separator so callers can append a file name directly; "" means
	 * no activity or no files directory.
	 */
	public static String getWritePath()
	{
		if (mContext == null)
			return "";
		
		File file = mContext.getFilesDir();
		if (file == null)
			return "";
		
		String dir = file.getAbsolutePath();
		dir += File.separatorChar;
		
		return dir;
	}

	/**
	 * Built the same way as getWritePath, but from the cache directory.
	 */
	public static String getCachePath()
	{
		if (mContext == null)
			return "";
		
		File file = mContext.getCacheDir();
		if (file == null)
			return "";
		
		String dir = file.getAbsolutePath();
		dir += File.separatorChar;
		
		return dir;
	}

	/**
	 * Targets the Pictures directory on external storage and does not check a permission first. It
	 * returns "" if storage is absent or not writable, or if the directory cannot be created. A
	 * directory that exists but is not writable also gives "", because mkdirs returns false for an
	 * existing directory.
	 */
	public static String getPublicSavePath() {
		File ext = Environment.getExternalStorageDirectory();
		if (!ext.exists() || !ext.canWrite()) {
			return "";
		}

		File pub = new File(ext.getAbsolutePath() + File.separator + Environment.DIRECTORY_PICTURES + File.separator);
		if (!pub.exists() || !pub.canWrite()) { // Directory missing or not writable
			boolean success = pub.mkdirs();
			if (!success || !pub.canWrite())
				return "";
		}

		return pub.getAbsolutePath() + File.separator;
	}

    /**
     * Returns target on success and source on any I/O failure, so callers always get a path they
     * can use. The streams are closed either way.
     */
    public static String performCopy(String source, String target)
    {
        FileInputStream istream = null;
        FileOutputStream ostream = null;
        try {
            // Perform the copy
            istream=new FileInputStream(source);
            ostream=new FileOutputStream(target);
            // Copies in 1024-byte chunks, writing only the k bytes actually read on each pass.
            byte[] buff = new byte[1024];
            int k = -1;
            while ((k = istream.read(buff)) !=-1) {
                ostream.write(buff, 0, k);
            }
            ostream.close();
            istream.close();
            // The finally block still runs after this return and closes the streams again.
            return target;
        }
        catch(FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            try { if (ostream != null) ostream.close(); } catch (IOException e) {}
            try { if (istream != null) istream.close(); } catch (IOException e) {}
        }

        // Reached after any open, read or write failure. A partly written target may remain on
        // disk.
        return source;
    }

    /**
     * Copies into <external>/Android/data/<package>/ and keeps only the file name. On every
     * failure path it returns the input path unchanged, so callers can build a URI from the result
     * either way. It returns "" only when there is no activity.
     */
    public static String copyFileToPublic(String path)
    {
        if (mContext == null)
            return "";

        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int res = mContext.checkCallingOrSelfPermission(permission);
        if (res != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "Unable to copy file to public directory: Need permission " + permission);
        }
        else {
            // Grab the file name
            String[] components = path.split("/");
            // Takes the last segment after "/". For "files/shots/pic.png" this is "pic.png"; split
            // drops trailing empty parts, so "a/b/" gives "b".
            String filenameOnly = components[components.length-1];

            // Validate storage
            File ext = Environment.getExternalStorageDirectory();
            if (!ext.exists() || !ext.canWrite()) {
                return path;
            }

            String dataDir = ext.getAbsolutePath() + File.separator + "Android" + File.separator + "data" + File.separator + mContext.getPackageName() + File.separator;
            File pub = new File(dataDir);
            // If the directory is missing it is created and then the copy is made. If it exists
            // but cannot be written, mkdirs returns false and the original path comes back without
            // a copy.
            if (!pub.exists() || !pub.canWrite()) { // Directory missing or not writable
                boolean success = pub.mkdirs();
                if (success && pub.canWrite()) {
                    return performCopy(path, dataDir + filenameOnly);
                }

                return path;
            }

            return performCopy(path, dataDir + filenameOnly);
        }

        return path;
    }

    /**
     * Checks only that the path exists, so it is also true for a directory.
     */
    public static boolean fileExists(String filepath)
    {
        Log.d(TAG, "Java::fileExists for path: " + filepath);
        File file = new File(filepath);
        return file.exists();
    }

	/**
	 * Returns at once and builds the intent on the UI thread. Any exception there is logged and
	 * shown to the user as a toast instead of being thrown.
	 */
	public static void sendMail(final String to, final String subject, final String body, final String attachment, final boolean html)
	{
		if (mContext == null)
			return;

		Log.d(TAG, "Java::sendMail to="+to+" attachment="+attachment+" html="+html);
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Intent mailIntent = new Intent(Intent.ACTION_SEND);
                    // The RFC 822 message type makes the chooser offer apps that accept email
                    // messages.
                    mailIntent.setType("message/rfc822");

                    // Add recipient
                    if (to != null && to.length() > 0) {
                        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                    }

                    // Add attachment
                    if (attachment != null && attachment.length() > 0) {
                        // The attachment is first copied to shared storage. If the copy fails the
                        // original path is used, so the URI can point at a private file.
                        String sendPath = copyFileToPublic(attachment);
                        Uri uri = Uri.fromFile(new File(sendPath));
                        mailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    }

                    mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

                    // With html set, the body is converted by Html.fromHtml into styled text
                    // before it is attached.
                    if (html)
                        mailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
                    else
                        mailIntent.putExtra(Intent.EXTRA_TEXT, body);

                    mContext.startActivity(Intent.createChooser(mailIntent, "Send Email"));
                } catch (Exception e) {
                    Log.e(TAG, "Java::Exception creating email " + e.getMessage());
                    Toast.makeText(mContext, "Error creating email", Toast.LENGTH_LONG).show();
                }
            }
        });
	}

    /**
     * Builds one explicit ACTION_SEND intent for each activity that can handle origIntent, copying
     * its subject, stream and type. The text is the message followed by the app URL, for example
     * "Hi" and "U" give "Hi U". It falls back to a plain chooser over origIntent when nothing
     * resolves or any step throws.
     */
    public static Intent createCustomChooser(Intent origIntent)
    {
        Intent chooserIntent = null;

        if (mContext == null) {
            return null;
        }

        // Grab intent extras
        String message = origIntent.getStringExtra(Intent.EXTRA_TEXT);
        String subject = origIntent.getStringExtra(Intent.EXTRA_SUBJECT);
        Uri uri = origIntent.getParcelableExtra(Intent.EXTRA_STREAM);
        String mimeType = origIntent.getType();
        // A missing or empty type becomes text/plain for every targeted intent.
        if (mimeType == null || mimeType.length() <= 0)
            mimeType = "text/plain";

        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        List<ResolveInfo> resInfo = mContext.getPackageManager().queryIntentActivities(origIntent, 0);

        // The special Facebook text is used only when the "facebookShare" flag is set.
        boolean hasFbShare = mParams.containsKey("facebookShare");

        String appUrl = "";
        // "appUniversalUrl" is preferred over "appStoreUrl", and the URL is empty when neither is
        // present.
        if (mParams.containsKey("appUniversalUrl")) {
            appUrl = mParams.get("appUniversalUrl");
        } else if (mParams.containsKey("appStoreUrl")) {
            appUrl = mParams.get("appStoreUrl");
        }

        if (!resInfo.isEmpty()) {
            try {
                for (ResolveInfo info : resInfo) {
                    String pkgName = info.activityInfo.packageName;
                    Intent targetedShare = new Intent(Intent.ACTION_SEND);
                    targetedShare.setType(mimeType);
                    targetedShare.putExtra(Intent.EXTRA_SUBJECT, subject);

                    // For the Facebook app the text becomes the app URL with the URL-encoded
                    // message as a query, for example "U?message=Hi+there".
                    if (pkgName.equalsIgnoreCase("com.facebook.katana") && hasFbShare) {
                        // specially handle facebook messages
                        String encoded = URLEncoder.encode(message, "UTF-8");
                        String url = appUrl + "?message=" + encoded;
                        targetedShare.putExtra(Intent.EXTRA_TEXT, url);
                    } else {
                        String url = message + " " + appUrl;
                        targetedShare.putExtra(Intent.EXTRA_TEXT, url);
                    }
                    if (uri != null) {
                        targetedShare.putExtra(Intent.EXTRA_STREAM, uri);
                    }
                    // setPackage makes each intent open only that app, so every chooser entry goes
                    // straight to its app.
                    targetedShare.setPackage(pkgName);
                    targetedShareIntents.add(targetedShare);
                }
                String title = "Share to:";
                // The last targeted intent becomes the chooser's main target and the rest are
                // passed as initial intents. resInfo is not empty here, so remove always has an
                // element to take.
                chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), title);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                return chooserIntent;
            }
            catch (Exception e) {
                Log.e(TAG, "Failed to create custom chooser: " + e.getMessage());
            }
        }

        chooserIntent = Intent.createChooser(origIntent, "Share to:");
        return chooserIntent;
    }

	/**
	 * Sends plain text with the app name as the subject. When a photo is given it is copied to
	 * shared storage and the type changes to image/png before the custom chooser is built.
	 */
	public static void shareMessage(final String message, final String photo)
	{
		if (mContext == null)
			return;

		Log.d(TAG, "Java::shareMessage="+message + " photo="+photo);

        mContext.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, CoreActivity.getAppName());

                    if (photo != null && photo.length() > 0) {
                        String fullPath = copyFileToPublic(photo);
                        Uri theURI = Uri.fromFile(new File(fullPath));
                        shareIntent.putExtra(Intent.EXTRA_STREAM, theURI);
                        shareIntent.setType("image/png");
                    }

                    // Use our own chooser
                    Intent share = createCustomChooser(shareIntent);
                    mContext.startActivity(share);
                } catch (Exception e) {
                    Log.e(TAG, "Java::Exception sharing message " + e.getMessage());
                    Toast.makeText(mContext, "Error sharing message", Toast.LENGTH_LONG).show();
                }
            }
        });
	}

    /**
     * Copies the photo, hands the current activity to ShareHelper, and shows a toast when
     * launchFacebook reports false. Exceptions are turned into a toast.
     */
    public static void shareMessageToFacebook(final String message, final String photo)
    {
        if (mContext == null)
            return;

        Log.d(TAG, "Java::shareMessageToFacebook: " + message + " with photo: " + photo);

        mContext.runOnUiThread(new Runnable () {
            public void run() {
                boolean result = false;
                try {
                    String newPhoto = copyFileToPublic(photo);
                    ShareHelper.sharedHelper().setActivity(mContext);
                    result = ShareHelper.sharedHelper().launchFacebook(message, newPhoto);
                    if (!result) {
                        Toast.makeText(mContext, "Facebook app was not found.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Java::Exception opening url " + e.getMessage());
                    Toast.makeText(mContext, "Error sharing with facebook", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Works the same way as the Facebook variant but calls launchTwitter.
     */
    public static void shareMessageToTwitter(final String message, final String photo)
    {
        if (mContext == null)
            return;

        Log.d(TAG, "Java::shareMessageToTwitter: " + message + " with photo: " + photo);

        mContext.runOnUiThread(new Runnable () {
            public void run() {
                boolean result = false;
                try {
                    String newPhoto = copyFileToPublic(photo);
                    ShareHelper.sharedHelper().setActivity(mContext);
                    result = ShareHelper.sharedHelper().launchTwitter(message, newPhoto);
                    if (!result) {
                        Toast.makeText(mContext, "Twitter app not found.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Java::Exception opening url " + e.getMessage());
                    Toast.makeText(mContext, "Error sharing with twitter", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

	/**
	 * A null or empty URL is ignored after the log line. Otherwise ACTION_VIEW opens the URL in
	 * whatever app handles it.
	 */
	public static void openURL(final String url)
	{
        if (mContext == null)
            return;

        Log.d(TAG, "Java::openURL " + url);

		if (url == null || url.length() <= 0)
            return;

        mContext.runOnUiThread(new Runnable () {
            public void run() {
                try {
                    Intent openintent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    mContext.startActivity(openintent);
                } catch (Exception e) {
                    Log.e(TAG, "Java::Exception opening url " + e.getMessage());
                    Toast.makeText(mContext, "Error opening browser", Toast.LENGTH_LONG).show();
                }
            }
        });
	}

	/**
	 * Default ad hooks: height 0, never paused, no banner and no interstitial. A subclass
	 * overrides the underscore methods, and the static wrappers call them through mContext.
	 */
	protected float _getAdHeight()
	{
		return 0;
	}

	/**
	 * Gives 0 when there is no activity as well as when the hook is not overridden.
	 */
	public static float getAdHeight()
	{
		return mContext == null ? 0 : mContext._getAdHeight();
	}

    /**
     * No-op tracking hook. initApp reaches it through initTracking when the "tracking" flag is
     * present.
     */
    protected void _initTracking() {
    }

    public static void initTracking() {

        if (mContext != null) {
            mContext._initTracking();
        }
    }

	/**
	 * Default answer is false, and the static wrapper below also returns false when there is no
	 * activity.
	 */
	protected boolean _isAdPaused()
	{
		return false;
	}

	public static boolean isAdPaused()
	{
		return mContext == null ? false : mContext._isAdPaused();
	}
	
	/**
	 * No-op hook that setAdPaused forwards its flag to.
	 */
	protected void _setAdPaused(boolean flag)
	{

	}

	public static void setAdPaused(boolean flag) 
	{
		if (mContext != null)
			mContext._setAdPaused(flag);
	}
	
	/**
	 * No-op hook; a subclass decides how adId is used.
	 */
	protected void _showAdBanner(String adId)
	{
	}
	
	public static void showAdBanner(String adId) 
	{
		if (mContext != null)
			mContext._showAdBanner(adId);
	}
	
	/**
	 * No-op hook called by hideAdBanner.
	 */
	protected void _hideAdBanner()
	{
	}
	
	public static void hideAdBanner()
	{
		if (mContext != null)
			mContext._hideAdBanner();
	}
	
	/**
	 * No-op hook; the identifier is only passed through.
	 */
	protected void _initAdInterstitial(String adIdentifier)
	{
	}
	
	public static void initAdInterstitial(String adIdentifier) 
	{
		if (mContext != null)
			mContext._initAdInterstitial(adIdentifier);
	}

	/**
	 * No-op hook; activateApp reaches it when the "interstitial" flag is set.
	 */
	protected void _loadAdInterstitial()  
	{	
	}
	
	public static void loadAdInterstitial()
	{
		if (mContext != null)
			mContext._loadAdInterstitial();
	}
	
	/**
	 * Returns false, so with this default showAdInterstitial never reports that an ad was shown.
	 */
	protected boolean _showAdInterstitial() 
	{
		return false;
	}
	
	public static boolean showAdInterstitial() 
	{
		return mContext == null ? false : mContext._showAdInterstitial();
	}

    /**
     * cacheMoreApps and showMoreApps are static no-ops.
     */
    public static void cacheMoreApps()
    {
    }

    public static void showMoreApps()
    {
    }
	
	/**
	 * Creates a tracker for the given id and enables advertising-id collection when the "ads" flag
	 * is present. It then places an ExceptionReporter in front of the previous default handler, so
	 * uncaught exceptions are reported and then passed on. Each further call wraps the handler one
	 * level deeper.
	 */
	protected static void initAnalytics(String identifier) {
		
		if (mContext != null) {
			Log.d(TAG, "Java::initAnalytics - id:" + identifier);
			mAnalyticsId = identifier;
			mGATracker = GoogleAnalytics.getInstance(mContext).newTracker(mAnalyticsId);
            if (mParams.containsKey("ads")) {
                mGATracker.enableAdvertisingIdCollection(true);
            }

            Thread.UncaughtExceptionHandler exceptionReporter = new ExceptionReporter(
                    mGATracker, Thread.getDefaultUncaughtExceptionHandler(), mContext);
            Thread.setDefaultUncaughtExceptionHandler(exceptionReporter);
		}
	}
	
	/**
	 * setScreenName stays on the tracker, so later event hits also carry this screen name.
	 */
	public static void sendGAView(final String screenName) {
        if (mContext != null && mGATracker != null) {
            Log.d(TAG, "Java::sendGAView - " + screenName);

            mGATracker.setScreenName(screenName);
            mGATracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
	}
	
	/**
	 * Shortcut that sends the event with value 0.
	 */
	public static void sendGAEvent(String category, String event, String label)
	{
		if (mContext != null) {
			sendGAEvent(category, event, label, 0);
		}
	}
	
	/**
	 * Builds a single event hit; nothing is sent until initAnalytics has created the tracker.
	 */
	public static void sendGAEvent(String category, String event, String label, long value) 
	{
		if (mContext != null && mGATracker != null) {
			Log.d(TAG, "Java::sendGAEvent - category="+category+" action="+event+" label="+label+" value="+value);

            Map<String,String> params = new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(event)
                    .setLabel(label)
                    .setValue(value)
                    .build();
            mGATracker.send(params);
		}
	}
	
	/**
	 * Only logs an error; the metric and value are not sent.
	 */
	public static void sendGAMetric(int metric, String value) {
		if (mContext != null && mGATracker != null) {
			Log.e(TAG, "sendGAMetric - custom metric sending not yet implemented.");
		}
	}
	
	/**
	 * Sends a transaction hit and then an item hit that share itemId. Revenue and price both equal
	 * price, quantity is 1, tax and shipping are 0 and the currency code is empty. The affiliation
	 * is the "store" param, or "iap" when it is absent.
	 */
	public static void sendGAMarketPurchase(String category, String itemId, String productId, String productName, double price) {
		
		if (mContext != null && mGATracker != null) {
			Log.d(TAG, "Java::sendGAMarketPurchase - id="+itemId+" sku="+productId+" name="+productName+" category="+category+" price="+price);

            String store = "iap";
            if (mParams.containsKey("store")) {
                store = mParams.get("store");
            }

            Map<String,String> transaction = new HitBuilders.TransactionBuilder()
                    .setTransactionId(itemId)
                    .setAffiliation(store)
                    .setRevenue(price)
                    .setTax(0.00)
                    .setShipping(0.00)
                    .setCurrencyCode("")
                    .build();
            Map<String,String> product = new HitBuilders.ItemBuilder()
                    .setTransactionId(itemId)
                    .setName(productName)
                    .setSku(productId)
                    .setCategory(category)
                    .setPrice(price)
                    .setQuantity(1)
                    .setCurrencyCode("")
                    .build();

            mGATracker.send(transaction);
            mGATracker.send(product);
		}
	}

    /** GPSTracker */

    protected static void initGPS()
    {
        // Only creates the tracker; it starts on the next onResume or on gps("start").
        if (mContext != null) {
            Log.d(TAG, "Java::initGPS");
            gpsTracker = new GPSTracker(mContext);
        }
    }

    /**
     * "device" returns 1 or 0 depending on whether the location feature is present. "get" returns
     * the tracker's distance, or -1 when there is no tracker. "reset" clears it. Any other command
     * is posted to the UI thread and returns 0 at once, so "start" and "stop" never report their
     * outcome here.
     */
    public static float gps(final String cmd)
    {
        float res = 0;

        if (cmd.equals("device")) {
            // Check whether device supports GPS
            boolean hasGPS = mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);
            if (hasGPS) {
                res = 1;
                Log.d(TAG, "Java::gps device available");
            }
            else {
                Log.d(TAG, "Java::gps device NOT available");
            }
        }
        else if (cmd.equals("get")) {
            // Return distance if started
            res = gpsTracker == null ? -1 : gpsTracker.getDistance();
        }
        else if (cmd.equals("reset")) {
            // Reset distance
            Log.d(TAG, "Java::gps " + cmd);
            if (gpsTracker != null) {
                gpsTracker.reset();
            }
        }
        else {
            // Process on UI thread
            mContext.runOnUiThread(new Runnable () {
                public void run() {
                    try {
                        if (cmd.equals("start")) {
                            Log.d(TAG, "Java::gps " + cmd);
                            // Create gpsTracker if needed
                            if (gpsTracker == null) {
                                gpsTracker = new GPSTracker(mContext);
                            }
                            // Start the tracker
                            gpsTracker.start();
                            // Check if GPS enabled
                            if (!gpsTracker.canGetLocation()) {
                                // Ask user to enable GPS in settings
                                gpsTracker.showSettingsAlert();
                            }
                        } else if (cmd.equals("stop")) {
                            Log.d(TAG, "Java::gps " + cmd);
                            if (gpsTracker != null) {
                                gpsTracker.stop();
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Java::Exception gps " + e.getMessage());
                        Toast.makeText(mContext, "GPS Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        return res;
    }

    /** Game Services */

    protected static void initGameServices()
    {
        // A "gameMatchProtocol" value that is not an integer makes parseInt throw, which initApp
        // catches and reports as failure.
        if (mContext != null) {
            Log.d(TAG, "Java::initGameServices");
            gameServices = new GameServices(mContext);
            // Pass match protocol to Google+ helper
            if (mParams.containsKey("gameMatchProtocol")) {
                String protocol = mParams.get("gameMatchProtocol");
                int version = Integer.parseInt(protocol);
                GPlusHelper.setProtocolVersion(version);
            }
        }
    }

    /** Social Photos */

    protected static void initSocialPhotos()
    {
        // Setup sizes
        if (mParams.containsKey("small")) {
            // Sets the same sizes on both social helpers. "small" gives 32 and 256, "tablet" or
            // "large" gives 128 and 1024, and otherwise 64 and 512. "small" wins when several
            // flags are present.
            FacebookHelper.thumbnailSize = 32;
            FacebookHelper.photoSize = 256;
            GPlusHelper.thumbnailSize = 32;
            GPlusHelper.photoSize = 256;
        }
        else if (mParams.containsKey("tablet") || mParams.containsKey("large")) {
            FacebookHelper.thumbnailSize = 128;
            FacebookHelper.photoSize = 1024;
            GPlusHelper.thumbnailSize = 128;
            GPlusHelper.photoSize = 1024;
        }
        else {
            FacebookHelper.thumbnailSize = 64;
            FacebookHelper.photoSize = 512;
            GPlusHelper.thumbnailSize = 64;
            GPlusHelper.photoSize = 512;
        }
    }

    /**
     * Every game wrapper below looks up the service by its system string. An unknown name, no
     * activity or no gameServices gives the default result (false, "" or 0) or no action.
     */
    public static boolean isGameAvailable(String system)
    {
        boolean res = false;
        if (mContext != null && gameServices != null) {
            Log.d(TAG, "Java::isGameAvailable - " + system);
            GameServices.GameService svc = gameServices.get(system);
            if (svc != null) {
                res = svc.available();
            }
        }
        return res;
    }

    public static void loginGame(String system, boolean silent)
    {
        if (mContext != null && gameServices != null) {
            Log.d(TAG, "Java::loginGame - " + system);
            GameServices.GameService svc = gameServices.get(system);
            if (svc != null) {
                svc.login(silent);
            }
        }
    }

    public static void logoffGame(String system, boolean silent)
    {
        if (mContext != null && gameServices != null) {
            Log.d(TAG, "Java::logoffGame - " + system);
            GameServices.GameService svc = gameServices.get(system);
            if (svc != null) {
                svc.logoff(silent);
            }
        }
    }

    public static boolean isGameAuthenticated(String system)
    {
        boolean res = false;
        if (mContext != null && gameServices != null) {
            Log.d(TAG, "Java::isGameAuthenticated - " + system);
            GameServices.GameService svc = gameServices.get(system);
            if (svc != null) {
                res = svc.authenticated();
            }
        }

        return res;
    }

    public static String getGameUser(String system)
    {
        String res = "";
        if (mContext != null && gameServices != null) {
            Log.d(TAG, "Java::getGameUser - " + system);
            GameServices.GameService svc = gameServices.get(system);
            if (svc != null) {
                res = svc.getUser();
            }
        }

        return res;
    }

    public static String getGameUserId(String system)
    {
        String res = "";
        if (mContext != null && gameServices != null) {
            Log.d(TAG, "Java::getGameUserId - " + system);
            GameServices.GameService svc = gameServices.get(system);
            if (svc != null) {
                res = svc.getUserId();
            }
        }

        return res;
    }

    /**
     * Logs only when the answer is true.
     */
    public static boolean isGameBusy(String system)
    {
        boolean res = false;
        if (mContext != null && gameServices != null) {
            GameServices.GameService svc = gameServices.get(system);
            if (svc != null) {
                res = svc.busy();
                if (res) {
                    Log.d(TAG, "Java::isGameBusy - " + "YES");
                }
            }
        }

        return res;
    }

    /**
     * Like isGameBusy, it logs only for a true result.
     */
    public static boolean isGameUpdated(String system)
    {
        boolean res = false;
        if (mContext != null && gameServices != null) {
            GameServices.GameService svc = gameServices.get(system);
            if (svc != null) {
                res = svc.updated();
                if (res) {
                    Log.d(TAG, "Java::isGameUpdated - " + "YES");
                }
            }
        }

        return res;
    }

    /**
     * reloadGameScores and getGameScores pass the id through untouched, and getGameScores gives ""
     * by default.
     */
    public static void reloadGameScores(String system, String id)
    {
        if (mContext != null && gameServices != null) {
            Log.d(TAG, "Java::reloadGameScores - " + system);
            GameServices.GameService svc = gameServices.get(system);
            if (svc != null) {
                svc.reload(id);
            }
        }
    }

    public static String getGameScores(String system, String id)
    {
        String ret = "";
        if (mContext != null && gameServices != null) {
            Log.d(TAG, "Java::getGameScores - " + system);
            GameServices.GameService svc = gameServices.get(system);
            if (svc != null) {
                ret = svc.getScores(id);
            }
        }

        return ret;
    }

    /**
     * The score is passed through as an int for the given id.
     */
    public static void submitGameScore(String system, String id, int score)
    {
        if (mContext != null && gameServices != null) {
            Log.d(TAG, "Java::submitScore - " + system + " score: " + score);
            GameServices.GameService svc = gameServices.get(system);
            if (svc != null) {
                svc.submitScore(id, score);
            }
        }
    }

    public static void showGameScores(String system, String id)
    {
        if (mContext != null && gameServices != null) {
            Log.d(TAG, "Java::showGameScores - " + system);
            GameServices.GameService svc = gameServices.get(system);
            if (svc != null) {
                svc.showScores(id);
            }
        }
    }

    public static boolean canGameMessage(String system)
    {
        boolean ret = false;

        if (mContext != null && gameServices != null) {
            GameServices.GameService svc = gameServices.get(system);
            if (svc != null) {
                ret = svc.canMessage();
            }
        }

        return ret;
    }

    /**
     * Inserts the app name and reorders the arguments: the service receives userId, appName,
     * title, message and data in that order.
     */
    public static void sendGameMessage(String system, String userId, String message, String title, String data)
    {
        if (mContext != null && gameServices != null) {
            GameServices.GameService svc = gameServices.get(system);
            if (svc != null) {
                String appName = getAppName();
                svc.sendMessage(userId, appName, title, message, data);
            }
        }
    }

    public static boolean canGameAward(String system)
    {
        boolean ret = false;

        if (mContext != null && gameServices != null) {
            GameServices.GameService svc = gameServices.get(system);
            if (svc != null) {
                ret = svc.canAward();
            }
        }

        return ret;
    }

    /**
     * The award id is passed unchanged to the service.
     */
    public static void submitGameAward(String system, String id)
    {
        if (mContext != null && gameServices != null) {
            Log.d(TAG, "Java::submitGameAward - " + system + " award: " + id);
            GameServices.GameService svc = gameServices.get(system);
            if (svc != null) {
                svc.submitAward(id);
            }
        }
    }

    public static void showGameAwards(String system)
    {
        if (mContext != null && gameServices != null) {
            Log.d(TAG, "Java::showGameAwards - " + system);
            GameServices.GameService svc = gameServices.get(system);
            if (svc != null) {
                svc.showAwards();
            }
        }
    }

    /**
     * The match wrappers that follow follow the same lookup pattern and defaults.
     */
    public static boolean canGameMatch(String system)
    {
        boolean ret = false;
        if (mContext != null && gameServices != null) {
            Log.d(TAG, "Java::canGameMatch - " + system);
            GameServices.GameService svc = gameServices.get(system);
            if (svc != null) {
                ret = svc.canMatch();
            }
        }
        return ret;
    }

    public static void newGameMatch(String system)
    {
        if (mContext != null && gameServices != null) {
            Log.d(TAG, "Java::newGameMatch - " + system);
            GameServices.GameService svc = gameServices.get(system);
            if (svc != null) {
                svc.newMatch();
            }
        }
    }

    public static void findGameMatch(String system)
    {
        if (mContext != null && gameServices != null) {
            Log.d(TAG, "Java::findGameMatch - " + system);
            GameServices.GameService svc = gameServices.get(system);
            if (svc != null) {
                svc.findMatch();
            }
        }
    }

    public static boolean haveGameMatch(String system)
    {
        boolean ret = false;
        if (mContext != null && gameServices != null) {
            Log.d(TAG, "Java::haveGameMatch - " + system);
            GameServices.GameService svc = gameServices.get(system);
            if (svc != null) {
                ret = svc.haveMatch();
            }
        }
        return ret;
    }

    /**
     * Logs the string length, so bytes must not be null even when no service matches.
     */
    public static void setGameMatch(String system, String bytes)
    {
        if (mContext != null && gameServices != null) {
            Log.d(TAG, "Java::setGameMatch - " + system + " bytes: " + bytes.length());
            GameServices.GameService svc = gameServices.get(system);
            if (svc != null) {
                svc.setMatch(bytes);
            }
        }
    }

    public static String getGameMatch(String system)
    {
        String ret = "";
        if (mContext != null && gameServices != null) {
            Log.d(TAG, "Java::getGameMatch - " + system);
            GameServices.GameService svc = gameServices.get(system);
            if (svc != null) {
                ret = svc.getMatch();
            }
        }

        return ret;
    }

    /**
     * getGameMatchCount gives 0 when no service is found.
     */
    public static int getGameMatchCount(String system)
    {
        int ret = 0;
        if (mContext != null && gameServices != null) {
            Log.d(TAG, "Java::getGameMatchCount - " + system);
            GameServices.GameService svc = gameServices.get(system);
            if (svc != null) {
                ret = svc.getMatchCount();
            }
        }

        return ret;
    }

    public static void setupGameNotificationMatch(String system)
    {
        if (mContext != null && gameServices != null) {
            Log.d(TAG, "Java::setupGameNotificationMatch - " + system);
            GameServices.GameService svc = gameServices.get(system);
            if (svc != null) {
                svc.setupNotificationMatch();
            }
        }
    }

    /**
     * Does not log, unlike the neighbouring turn-notification wrappers.
     */
    public static boolean haveGameTurnNotification(String system)
    {
        boolean ret = false;
        if (mContext != null && gameServices != null) {
            GameServices.GameService svc = gameServices.get(system);
            if (svc != null) {
                ret = svc.haveTurnNotification();
            }
        }
        return ret;
    }

    public static void deleteGameTurnNotification(String system)
    {
        if (mContext != null && gameServices != null) {
            Log.d(TAG, "Java::deleteGameTurnNotification - " + system);
            GameServices.GameService svc = gameServices.get(system);
            if (svc != null) {
                svc.deleteTurnNotification();
            }
        }
    }

    public static String getGameTurnDescription(String system)
    {
        String ret = "";
        if (mContext != null && gameServices != null) {
            Log.d(TAG, "Java::getGameTurnDescription - " + system);
            GameServices.GameService svc = gameServices.get(system);
            if (svc != null) {
                ret = svc.getTurnDescription();
            }
        }
        return ret;
    }

    /**
     * getGameNotificationId gives "" by default.
     */
    public static String getGameNotificationId(String system)
    {
        String ret = "";
        if (mContext != null && gameServices != null) {
            Log.d(TAG, "Java::getNotificationId - " + system);
            GameServices.GameService svc = gameServices.get(system);
            if (svc != null) {
                ret = svc.getNotificationId();
            }
        }

        return ret;
    }

    /** Apps IAP */

    public static void initIAP() {}
    /**
     * The store stubs report no store, never busy and no update, and their setters do nothing.
     */
    public static boolean isAppStoreAvailable() { return false; }
    public static boolean isAppStoreBusy() { return false; }
    public static boolean isAppStoreUpdated() { return false; }
    public static void addAppStoreProduct(String productId) {}
    public static void requestAppStoreInfo() {}

    /** Android SoundMixer */

    protected static void initSoundMixer()
    {
        // Created only when initApp sees the "soundmixer" flag and an activity exists.
        if (mContext != null) {
            Log.d(TAG, "Java::initSoundMixer");
            soundMixer = new SoundMixer(mContext);
        }
    }

    /**
     * The sound getters give 0, 0.0 or "" while there is no mixer, and the commands are ignored.
     */
    public static int getSoundStatus(String uri)
    {
        return soundMixer == null ? 0 : soundMixer.getSoundStatus(uri);
    }

    public static float getSoundDuration(String uri)
    {
        return soundMixer == null ? 0.0f : soundMixer.getSoundDuration(uri);
    }

    public static float getSoundPos(String uri)
    {
        return soundMixer == null ? 0.0f : soundMixer.getSoundPos(uri);
    }

    public static void stopSound(String uri)
    {
        if (soundMixer != null)
            soundMixer.stopSound(uri);
    }

    public static void stopSounds()
    {
        if (soundMixer != null) {
            soundMixer.stopSounds();
        }
    }

    public static String getSounds()
    {
        return soundMixer == null ? "" : soundMixer.getSounds();
    }

    public static void setupSound(String uri)
    {
        if (soundMixer != null)
            soundMixer.setupSound(uri);
    }

    public static void playSound(String uri)
    {
        if (soundMixer != null)
            soundMixer.playSound(uri);
    }

    public static void setSoundPos(String uri, float pos)
    {
        if (soundMixer != null)
            soundMixer.setSoundPos(uri, pos);
    }

    /** Android Downloader */

    protected static void initDownloader()
    {
        // Created only when initApp sees the "downloader" flag and an activity exists.
        if (mContext != null) {
            Log.d(TAG, "Java::initDownloader");
            downloader = new Downloader(mContext);
        }
    }

    /**
     * The download wrappers give false or "" and ignore requests while there is no downloader.
     */
    public static boolean isDownloading()
    {
        return downloader == null ? false : downloader.isDownloading();
    }

    public static boolean isDownloadUpdated()
    {
        return downloader == null ? false : downloader.isDownloadUpdated();
    }

    public static String getDownloads()
    {
        return downloader == null ? "" : downloader.getDownloads();
    }

    public static void requestDownload(String cmd, String json)
    {
        if (downloader != null) {
            downloader.requestDownload(cmd, json);
        }
    }

    public static void resetDownload(String cmd)
    {
        if (downloader != null) {
            downloader.resetDownload(cmd);
        }
    }

    /** Android MD5 */

    private final static String getMd5(final String s)
    {
        // Returns lowercase hex, two characters per digest byte. It returns "" if hashing throws,
        // and the failure is logged.
        String md5 = "";
        try {
            final String MD5 = "MD5";
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
            // getBytes uses the platform default charset, so the hash depends on that encoding.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Pads single-digit values, so a byte 0x0A becomes "0a" instead of "a", giving a
                // fixed 32-character result.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            md5 = hexString.toString();

        } catch (Exception e) {
            Log.e(TAG, "MD5 is not available for hashing");
        }
        return md5;
    }

    /**
     * Hashes the concatenation of ANDROID_ID, the Wi-Fi MAC string and a string of Build fields.
     * The result is cached in myID, so later calls return the same value. Unlike most wrappers it
     * reads mContext without checking for null.
     */
    public static String getDeviceID()
    {
        // Return cached version, if produced before
        if (myID.length() > 0) {
            return myID;
        }

        // Get main identifiers
        String aID = ""+android.provider.Settings.Secure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        String bID = ""+wm.getConnectionInfo().getMacAddress();
        // CPU_ABI and DEVICE are joined without a "-", while every other pair of fields has one.
        String cID = android.os.Build.BOARD + "-" +
            android.os.Build.BRAND + "-" +
            android.os.Build.CPU_ABI +
            android.os.Build.DEVICE + "-" +
            android.os.Build.DISPLAY + "-" +
            android.os.Build.HOST + "-" +
            android.os.Build.ID + "-" +
            android.os.Build.MANUFACTURER + "-" +
            android.os.Build.MODEL + "-" +
            android.os.Build.PRODUCT + "-" +
            android.os.Build.TAGS + "-" +
            android.os.Build.TYPE + "-" +
            android.os.Build.USER;

        String data = aID + bID + cID;
        String md5 = getMd5(data);
        Log.d(TAG, "Java::getDeviceID hashed=" + md5);

        // A failed hash gives "", which leaves the cache empty, so the next call computes the ID
        // again.
        myID = md5;
        return myID;
    }

    /** Android Notifications */

    static void removeNotifications()
    {
        // Cancels the pending broadcast whose action and request code 0 match addNotification's,
        // and then clears every posted notification of this app.
        if (mContext != null) {
            AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            Log.d(TAG, "Java::removeNotifications");
            if (am != null) {
                Intent intent = new Intent(mContext.getPackageName() + ".NOTIFICATION");
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                // PendingIntent matching ignores extras, so this finds the one alarm intent
                // however many times addNotification ran.
                PendingIntent pending = PendingIntent.getBroadcast(mContext, 0, intent, flags);
                am.cancel(pending);
            }

            if (nm != null) {
                nm.cancelAll();
            }
        }
    }

    static void addNotification(String message, String sound, int seconds)
    {
        if (mContext != null) {
            // Create alarm service
            AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            if (am == null) {
                Log.e(TAG, "Failed to find AlarmManager");
                return;
            }

            // Create intent for the notification broadcast
            Log.d(TAG, "Java::addNotification id="+notificationID+" seconds="+seconds+" message="+message + " sound=" + sound);

            // The action is the package name plus ".NOTIFICATION"; the id, message, sound, delay
            // and app name travel as extras.
            Intent intent = new Intent(mContext.getPackageName() + ".NOTIFICATION");
            intent.putExtra("notificationID", notificationID);
            intent.putExtra("message", message);
            intent.putExtra("sound", sound);
            intent.putExtra("seconds", seconds);
            intent.putExtra("appName", getAppName());
            notificationID++;

            // Create pending intent associated with intent
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // Request code 0 and FLAG_UPDATE_CURRENT reuse one PendingIntent for every call, and
            // AlarmManager.set replaces the existing alarm for it. Only the most recent
            // notification stays scheduled.
            PendingIntent pending = PendingIntent.getBroadcast(mContext, 0, intent, flags);

            // Schedule notification with system
            am.set(AlarmManager.RTC, System.currentTimeMillis() + (seconds*1000L), pending);
        }
    }
}
