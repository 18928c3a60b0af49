/*
 * Main screen of a streaming radio player. onCreate wires the bottom player controls, the volume
 * and booster slider, the now-playing panels, receivers and audio-focus handling. onStart restores
 * settings from the "mainActivitySave" preferences, builds the selected tab, and binds or queries
 * RadioService; onPause and exit write the state back through StaticUtils.save. Play and stop
 * requests go through startPlayer and stopPlayer to PlayerManager and the bound service's static
 * player, while PlayerUtils.playerState, RadioApplication and StaticUtils hold state shared with
 * other classes. Audio focus, call state and a polling timer stop playback during calls and
 * restart it when RadioApplication.stopByPhoneFlg is set.
 */
package com.calteto.helloworld;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.EdgeToEdge;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.orhanobut.logger.Logger;
import com.calteto.helloworld.ads.AdsUtils;
import com.yandex.mobile.ads.banner.BannerAdView;

import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public class MainActivity extends FragmentActivity {

//    Load the native library
    static {
        // The static block runs once, when the class is first initialised, so the library is
        // loaded before any native method can be called; System.loadLibrary throws
        // UnsatisfiedLinkError if the library cannot be found, and the activity class then fails
        // to load.
        System.loadLibrary("program");
    }

//    Native methods
    public native String stringFromJNI();
    /**
     * Implemented in the native library loaded by the static block above.
     */
    public native Object[] nativeSign(Context context, long param1, long param2, long param3, long param4, long param5, long param6, byte[] data, boolean flag);

    /**
     * Log tag passed to Logger.d in sendToMainCommandsServer.
     */
    public static final String TAG = "** MainActivity **";

//    Static variables:
    private static Context context;
    /**
     * Static views and timers are shared by every instance of this activity and outlive a
     * recreated one; a static view also keeps the context that inflated it.
     * showNoStreamLoadedDialogCheckBox is kept in step with the checkbox inside
     * showNoStreamLoadedDialog.
     */
    static SeekBar bufferSeekBar;
    static TextView bufferSizeText;
    static Button buyAllBtn;
    static Button buySongTitleToggleBtn;
    static Button diverseCommentBtn;
    static CheckBox playOnHeadphonesPluggedCheckBox;
    static Button powerSaveModeHelpBtn;
    static CheckBox reconnectToStreamCheckBox;
    static Button settingsCommentBtn;
    static TextView settingsNoteTextView;
    static CheckBox showNoStreamLoadedDialogCheckBox;
    static CheckBox showSelfVolumeSeekBarCheckBox;
    static CountDownTimer sleepTimer;
    static TextView sleepTimerDurationText;
    static SeekBar sleepTimerSeekBar;
    static ToggleButton songTitleToggleBtn;
    static CheckBox stopByBecomingNoisyCheckBox;
    static Switch themeSwitch;
    static Button updateApplicationBtn;
    static CountDownTimer updateRestartProgressBarTimer;
    /**
     * Taken once per process in onCreate: because the field is static, a recreated activity finds
     * it non-null and acquires no second lock.
     */
    static PowerManager.WakeLock wakeLock;

//    App Components:
    Context self;
    /**
     * Obtained from the application context in onCreate; onKeyDown compares its music-stream
     * volume with the stream's maximum.
     */
    public AudioManager audioManager;
    TelephonyManager telephony;
    NotificationManager mNotifyMgr;
    public MediaSessionCompat mediaSessionCompat;
    private MediaMetadataRetriever metaRetriver;
    RemoteViews notificationView;
    Billing billing;
    Billing1 billing1;
    InitTabs initTabs;
    PlayerManager playerManager;
    ControlCommandsServer controlCommandsServer;
    MainCommandsServer mainCommandsServer;
    SleepTimer sleepTimerInstance;
    SeekBar.OnSeekBarChangeListener sleepTimerSeekBarChangeListener;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; every use checks for null,
     * because calls can arrive before binding completes or after unbinding.
     */
    public RadioService radioService = null;
    /**
     * True between onServiceConnected and an unbind; exit and onDestroy call unbindService only
     * when it is set, then clear it, so the service is never unbound twice.
     */
    private boolean mBounded;
    Intent intentRadioService;
    Intent intentRecentService;
    BecomingNoisyReceiver becomingNoisyReceiver;
    IntentFilter intentFilterAudioBecomingNoisy;
    MusicIntentReceiver musicIntentReceiver;
    /**
     * MEDIA_BUTTON receiver and its filter; onResume unregisters and re-registers them, and
     * onDestroy unregisters them.
     */
    private RemoteControlReceiver headsetReceiver = new RemoteControlReceiver();
    private IntentFilter mediaFilterHeadsetReceiver = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
    /**
     * Display density read in onCreate; setCurrentPlayInfoHolderParams divides pixel sizes by it
     * to get the scaled units that setTextSize expects.
     */
    float density;

//    Main tabs Interface elements:
    Button mainTab0Btn; // Stations tab button
    Button mainTab1Btn; // Favorites tab button
    Button mainTab2Btn; // Settings tab button
    Button mainTab3Btn; // Diverse tab button
    ViewPager mViewPager;

//    Bottom Holder Interface Elements:
    Button stopBtn;
    Button playBtn;
    ToggleButton favoritesBtn;
    Drawable favoritesBtnDefaultDrawable;
    Button buyFunctionsBtn;
    Button updateApplicationBottomBtn;
    ToggleButton recBtn;
    Button exitBtn;
    LinearLayout bottomInfoHolder;
    LinearLayout playInfoTextHolder;
    TextView streamSpeedText;
    TextView songTitleText;
    LinearLayout songTitleHolderHolder;
    RelativeLayout songTitleHolder;
    TextView songTitleTestFunctionText;
    LinearLayout streamingAdHolder;
    TextView streamingAdAppealText;

    ProgressBar progressBar;
    TextView progressBarText;
    LinearLayout playImageDownloadProgressBarHolder;
    ProgressBar playImageDownloadProgressBar;
    RelativeLayout updateStationsProgressBarHolder;
    TextView updateStationsDownloadText;
    TextView updateStationsParsingText;
    ProgressBar updateStationsDownloadProgressBar;
    ProgressBar updateStationsParsingProgressBar;

    RelativeLayout currentPlayTextHolder;
    TextView currentPlayText;
    String currentPlayingText;
    TextView versionTxt; // Bottom TextView for display current application version

    LinearLayout mainHolder; // Holder for the tab layouts
    View rootView;
    ListView listView;

//    volumeHolder
    RelativeLayout volumeHolder;
    SeekBar volumeSeekBar;
    LinearLayout volumeBackgroundHolder;
    LinearLayout volumeBoosterCheckBoxHolder;
    CheckBox volumeBoosterCheckBox;
    /**
     * At most one label-collapse animation runs at a time: a new checkbox change cancels the
     * running timer before starting its own, and the timer nulls this field when it finishes.
     */
    CountDownTimer volumeBoosterCheckBoxCountDownTimer = null;
    /**
     * Thumb drawable chosen in onProgressChanged. It stays null until the first progress change;
     * the touch hit-test meets that case through its exception handler.
     */
    Drawable volumeSeekBarThumb = null;
    /**
     * Count volume-up presses made while the system volume is already at maximum; onKeyDown uses
     * them to step the app's own gain or volume on only some of those presses.
     */
    int gainVolumeUpPressedCount = 0;
    int volumeVolumeUpPressedCount = 0;

    // Big image holder:
    FrameLayout currentPlayBigImageHolder;
    ImageView currentPlayBigImage;
    TextView playInfoSongTitleText;
    TextView playInfoSingerText;
    TextView playInfoAlbumText;
    Button currentPlayInfoHolderMinimizeBtn;

    StrokedTextView streamPlayInfoSongTitleText;

    // Small image holder:
    RelativeLayout currentPlayInfoHolder;
    RelativeLayout playInfoTextHolderHolder;
    LinearLayout streamPlayInfoHolder;
    RelativeLayout currentPlayImageHolderHolder;
    RelativeLayout currentPlayImageHolder;
    ImageView currentPlayImageMask;
    ImageView currentPlayImage;
    OutlineTextView currentPlayAlbumTitleText;
    Button currentPlayImageHolderMaximizeBtn;

//    tab0 - stations
    EditText searchStationEditText;
    ListView searchStationsListView;
    LinearLayout searchStationEditTextHolder;
    Button searchStationBtn;
    StationsList stationsList = new StationsList();
    ExpandableListView stationsListView = null;
    /**
     * Restored from preferences with -1 as the default and written back by saveState.
     */
    Integer stationListExpandedGroupNumber;
    /**
     * Updated by the layout listener in detectSoftKeyboardState, only while the stations tab is
     * shown; switchMainTab0 copies it to RadioApplication.isSearchKeyboardShow before hiding the
     * keyboard.
     */
    Boolean isSearchKeyboardListenerShow = false;

//    tab1 - favorites
    ArrayList<Integer> favorites;
    ListView favoritesListView = null;
    TextView buyAnnouncement;
    TextView buyAnnouncementPreview;
    int buyAnnouncementHolderHeight;

//    tab3 - diverse
    Button youtubeToggleViewBtn;

    /**
     * Set in loadState from StaticUtils.detectPowerSaveMode, unless
     * RadioApplication.saveShowPowerSaveModeDialogFlg is already set.
     */
    Boolean showPowerSaveModeDialogFlg = false;
    /**
     * Read and written by initExperimentalFunctionUntilDate; onStart resets it to false, so the
     * until-date check runs again on every start.
     */
    Boolean runOnceInitExperimentalFunctionUntilDateFlg = false;
    /**
     * Set by exit, so that the onPause that follows does not save the state a second time.
     */
    Boolean doNotSaveStateFromPause = false;

    AlertDialog createPlayFileDialog;
    /**
     * Created by showNoConnectionDialog; while it is non-null, later calls return without building
     * another dialog.
     */
    AlertDialog noConnectionDialog = null;

    /**
     * Timers of the call-polling logic in audioFocusChangeStartStopPlayerOnTimer.
     * stopByIsCallActiveFlg makes the stop happen once per active call instead of on every 250 ms
     * tick.
     */
    CountDownTimer isNotCallActiveStartPlayerTimer;
    CountDownTimer onAudioFocusChangeStartPlayerTimer;
    boolean stopByIsCallActiveFlg = false;

    /**
     * Registered in onResume and unregistered in onPause, so connectivity changes are tracked only
     * while the activity is in the foreground.
     */
    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getActiveNetworkInfo returns null when no network is active; appIsOnline receives
            // that value unchanged.
            NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            StaticUtils.appIsOnline(networkInfo);
        }};

    /**
     * Bridges the binding to the activity: on connect it takes the service instance from the local
     * binder, and on disconnect it clears the reference and the bound flag.
     */
    ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBounded = false;
            radioService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBounded = true;
            RadioService.LocalBinder localBinder = (RadioService.LocalBinder) service;
            radioService = localBinder.getServerInstance();
            // The booster UI is rebuilt and saved once the service exists, because
            // switchVolumeOrGain acts only when radioService and its player are set.
            initVolumeBoosterInterface(true);
            // Auto-play: loadState only marks isPreparePlaying. Playback starts here when the
            // service is not already playing, using the station restored by loadState.
            if (!getRadioServiceState() && PlayerUtils.playerState.get("isPreparePlaying")) {
                PlayerUtils.playerState.currentRunStationPlayingStationId = PlayerUtils.playerState.currentPlayingStation.id;
                playerManager.play(false);
            }
            // The record button is wired only after binding, so restoring a running recording
            // cannot trigger recBtnChangeListener.
            initRecBtn();
        }
    };

    /**
     * True only when onCreate actually registered a call-state listener. onDestroy unregisters
     * only then, so the telephony field, which is set in that same branch, is never used while
     * null.
     */
    private boolean callStateListenerRegistered = false;

    /**
     * Exactly one of callStateListener and phoneStateListener is non-null: the TelephonyCallback
     * form on API 31 and later, and the older PhoneStateListener below it. Both forward the call
     * state to phoneStateDetect.
     */
    private CallStateListener callStateListener = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new CallStateListener() {
        @Override
        public void onCallStateChanged(int state) {
            phoneStateDetect(state);
        }
    } : null;

    private PhoneStateListener phoneStateListener = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            phoneStateDetect(state);
        }
    } : null;

    /**
     * Reacts to focus gains by restarting playback stopped by a phone event, and to losses by
     * stopping playback or handing over to the call-polling timer.
     */
    public AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus callbacks in the first 600 ms after onResume are ignored; the timer started in
        // onResume clears the flag.
        if (RadioApplication.isAppAfterResume600ms) return;

        // AUDIOFOCUS_NONE (0) needs no action; positive values are gains and negative values are
        // losses.
        if (focusChange == AudioManager.AUDIOFOCUS_NONE) {
            // Nothing to do
        } else
                    if (focusChange > 0) { // AUDIOFOCUS_GAIN = 1, AUDIOFOCUS_GAIN_TRANSIENT = 2, AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK = 3
                        // On any gain, playback restarts only if it is stopped and stopByPhoneFlg
                        // is set; focus is then requested again for every gain.
                        if (!PlayerUtils.playerState.get("isPlaying")) {
                            if (RadioApplication.stopByPhoneFlg) {
                                startPlayer();
                                RadioApplication.stopByPhoneFlg = false; } }
            requestAudioFocus1();
        } else
                if (focusChange >= -2) { // AUDIOFOCUS_LOSS = -1, AUDIOFOCUS_LOSS_TRANSIENT = -2
                    AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                    // The audio mode is sampled 100 ms after the loss rather than when the
                    // callback fires.
                    new CountDownTimer(100, 50) { /* wait 100ms */
                            @Override public void onTick(long l) {}
                            @Override public void onFinish() { int mode = audioManager.getMode(); /* MODE_NORMAL = 0, MODE_RINGTONE = 1, MODE_IN_CALL = 2, MODE_IN_COMMUNICATION = 3 */
                                // A transient loss stops playback, unless it is already stopping,
                                // and marks it as stopped by phone, so that the next gain restarts
                                // it.
                                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                                    if (!PlayerUtils.playerState.get("isStopping")) {
                                        stopPlayer(getResources().getString(R.string.stopByPhone), true, true);
                                        RadioApplication.stopByPhoneFlg = true;
                                    }
                                } else {
                                    // A permanent loss while ringing or in a call stops playback,
                                    // marks it and requests focus again. In MODE_IN_COMMUNICATION,
                                    // or in any other mode, the call-polling timer takes over and
                                    // decides from isCallActive.
                                    if (!PlayerUtils.playerState.get("isStopping") && (mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_RINGTONE || mode == AudioManager.MODE_IN_COMMUNICATION)) {
                                        if (mode != AudioManager.MODE_IN_COMMUNICATION) {
                                            /** PHONE CALLING */
                                            stopPlayer(getResources().getString(R.string.stopByPhone), true, true);
                                            RadioApplication.stopByPhoneFlg = true;
                                            requestAudioFocus2();
                                        } else audioFocusChangeStartStopPlayerOnTimer();
                                    } else audioFocusChangeStartStopPlayerOnTimer();
                                }
                            }}.start(); }}};

    /**
     * Order matters: EdgeToEdge before super.onCreate, once-per-process setup while
     * RadioApplication.isAppStarted is false, and the theme before setContentView, then view
     * lookups and listeners. Restoring the player and binding the service happen later, in
     * onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // The decor fits the system windows on a fresh start or below API 35. When the activity is
        // recreated from saved state on API 35+, it draws edge to edge and the insets listener
        // below pads the layout instead.
        WindowCompat.setDecorFitsSystemWindows(window, savedInstanceState == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM);
        context = getApplicationContext();
        self = this;
        try {
            // Asks Google Play services to update the security provider, then builds a TLS 1.2
            // SSLContext. Each of the listed failures is swallowed, so startup continues with the
            // platform defaults.
            ProviderInstaller.installIfNeeded(getApplicationContext());
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, null);
            sslContext.createSSLEngine();
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException | NoSuchAlgorithmException | KeyManagementException ignored) {}
        density = getResources().getDisplayMetrics().density;
        // A partial wake lock keeps the CPU running while the screen is off; one is held per
        // process, so a recreated activity takes no further one. On API 23 devices from one
        // manufacturer the tag is replaced with a fixed string.
        String wakeLockTag = getPackageName() + ":LOCK";
        wakeLockTag = Build.VERSION.SDK_INT == Build.VERSION_CODES.M && Build.MANUFACTURER.equals("Huawei") ? "AudioDirectOut" : wakeLockTag;
        if (wakeLock == null) (wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag)).acquire();
        StaticUtils.checkInstaller(this);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ MediaPlaybackService is started through startForegroundService; older
            // versions have no such method and use startService.
            startForegroundService(new Intent(this, MediaPlaybackService.class));
        } else {
            startService(new Intent(this, MediaPlaybackService.class));
        }
        // Setup meant to run once per process start: folders, station files, save data, the
        // telephony listener and audio focus. onPause sets isAppStarted to false, so this block
        // runs again when the activity is next created.
        if (!RadioApplication.isAppStarted) {
            StaticUtils.Create(this, this);
            StaticUtils.initFolders();
            StationsFileManager.Create(this);
            StationsFileManager.createStationFilesAndFolders();
            String saveDataFilePath = StaticUtils.saveDataFolderName + StaticUtils.fileSeparator + StaticUtils.saveDataFileName;
            // Load source 1 reads the save-data file; when the file does not exist, loadSaveData
            // first copies the data folders from assets.
            loadSaveData(saveDataFilePath, StaticUtils.isFileExists(saveDataFilePath), 1, false);
            // If the file could not be parsed, an error report (code 89) is sent, the data is
            // reloaded from assets with source 2, and a forced online station update is started.
            if (RadioApplication.saveData == null) {
                String errorMessage = "stations object not loading, rewrite stations object files from Assets to file: " + saveDataFilePath;
                sendToControlCommandsServer(1, new StaticUtils.ErrorSendToServer(89, errorMessage));
                loadSaveData(saveDataFilePath, false, 2, true);
                updateStations(true, true);
            }
            if (!RadioApplication.isUpdateSaveData) {
                // Report code 96 when the save data is still null and 97 when it loaded; a
                // successful load gives 1 + 96 = 97.
                int errorCode = (RadioApplication.saveData == null ? 0 : 1) + 96;
                String errorMessage = "Load stations object totally successfully: " + (RadioApplication.saveData != null) +
                        ", saveDataFilePath: " + saveDataFilePath;
                sendToControlCommandsServer(1, new StaticUtils.ErrorSendToServer(errorCode, errorMessage));
            }
            telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The API 31+ callback needs READ_PHONE_STATE granted; the older listener needs none.
            callStateListenerRegistered = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
            // Registers the listener that matches the API level; onDestroy undoes the same branch.
            if (callStateListenerRegistered) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) telephony.registerTelephonyCallback(getMainExecutor(), callStateListener);
                else telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
            if (audioManager != null) {
                // Full music audio focus is requested at process start; the returned grant result
                // is not used.
                requestAudioFocus1();
            }
        }
        favorites = new ArrayList<>();
        initTabs = new InitTabs(this, this);
        // Demo builds export all shared preferences; a full build imports them unless the
        // importPreferencesFromDemo flag in mainActivitySave is already true.
        if (!RadioApplication.fullVersionFlg) {
            StaticUtils.exportAllSharedPreferences();
        } else if (!getSharedPreferences("mainActivitySave", Context.MODE_PRIVATE).getBoolean("importPreferencesFromDemo", false)) {
            StaticUtils.importAllSharedPreferences();
        }
        // The theme is loaded and applied before setContentView, so the views inflated next use
        // it.
        RadioApplication.theme = StaticUtils.loadTheme(this);
        StaticUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_main);
        // Pads mainLayout2 top and bottom by the system-bar insets and consumes them, so its child
        // views receive no further insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainLayout2), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(v.getPaddingLeft(), insets.top, v.getPaddingRight(), insets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        BannerAdView bannerAdView = findViewById(R.id.hw_banner_view);
        // Shows the banner ad in hw_banner_view; onDestroy releases it through
        // AdsUtils.onDestroyBanner.
        AdsUtils.INSTANCE.displayBannerWithoutCached(bannerAdView, this, true);
        recBtn = findViewById(R.id.RecBtn);
        // While this flag is false, recBtnChangeListener only shows the "press play first" dialog;
        // the listener itself is attached later, in initRecBtn.
        RadioApplication.recBtnSetEnabled = false;
        playBtn = findViewById(R.id.PlayBtn);
        // Play, stop, favorites and record each give AdsUtils a chance to show an interstitial
        // before acting.
        playBtn.setOnClickListener(v -> {
            AdsUtils.displayInterstitial(this);
            startPlayer();
        });
        stopBtn = findViewById(R.id.StopBtn);
        stopBtn.setEnabled(false);
        stopBtn.setOnClickListener(v -> {
            AdsUtils.displayInterstitial(this);
            stopPlayer(getResources().getString(R.string.stop), true, true);
        });
        updateApplicationBottomBtn = findViewById(R.id.updateApplicationBottomBtn);
        updateApplicationBottomBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens this app's own store page, trying the market scheme first and falling back
                // to the web page.
                downloadOfficialApplication(context.getPackageName());
            }
        });
        buyFunctionsBtn = findViewById(R.id.buyFunctionsBtn);
        buyFunctionsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StaticUtils.showBuyFunctionsDialog();
            }
        });
        versionTxt = findViewById(R.id.VersionTxt);
        versionTxt.setText("v" + RadioApplication.currentAppVersion);
        favoritesBtn = findViewById(R.id.FavoritesBtn);
        favoritesBtn.setOnCheckedChangeListener(favoritesBtnChangeListener);
        // The original background is kept so that setFavoritesBtn can restore it before applying
        // the highlight.
        favoritesBtnDefaultDrawable = favoritesBtn.getBackground();
        exitBtn = findViewById(R.id.ExitBtn);
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });
        currentPlayText = findViewById(R.id.CurrentPlayText);
        currentPlayText.setText(R.string.currentPlayTextHello);
        currentPlayImageHolderHolder = findViewById(R.id.currentPlayImageHolderHolder);
        currentPlayImageHolder = findViewById(R.id.currentPlayImageHolder);
        currentPlayImage = findViewById(R.id.currentPlayImage);
        currentPlayImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the small image and the maximize button both pass state 2 to
                // StaticUtils.switchPlayImageAndInfoState; the minimize button passes state 1.
                StaticUtils.switchPlayImageAndInfoState(2, null, true);
            }
        });
        currentPlayImageHolderMaximizeBtn = findViewById(R.id.currentPlayImageHolderMaximizeBtn);
        currentPlayImageHolderMaximizeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StaticUtils.switchPlayImageAndInfoState(2, null, true);
            }
        });
        currentPlayAlbumTitleText = findViewById(R.id.currentPlayAlbumTitleText);
        currentPlayAlbumTitleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StaticUtils.albumTitleClickHandler();
            }
        });
        streamSpeedText = findViewById(R.id.streamSpeedText);
        songTitleHolder = findViewById(R.id.songTitleHolder);
        songTitleHolderHolder = findViewById(R.id.songTitleHolderHolder);
        songTitleText = findViewById(R.id.songTitleText);
        songTitleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StaticUtils.songTitleClickHandler();
            }
        });
        songTitleTestFunctionText = findViewById(R.id.songTitleTestFunctionText);
        streamingAdHolder = findViewById(R.id.streamingAdHolder);
        streamingAdAppealText = findViewById(R.id.streamingAdAppealText);
        // The appeal text is two string resources joined together and parsed as HTML.
        streamingAdAppealText.setText(Html.fromHtml(getResources().getString(R.string.streamingAdAppealBegin) + getResources().getString(R.string.streamingAdAppealEnd)));
        streamingAdAppealText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StaticUtils.streamingAdAppealTextClickHandler();
            }
        });
        currentPlayInfoHolder = findViewById(R.id.currentPlayInfoHolder);
        currentPlayBigImageHolder = findViewById(R.id.currentPlayBigImageHolder);
        currentPlayBigImage = findViewById(R.id.currentPlayBigImage);
        currentPlayBigImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StaticUtils.currentPlayBigImageClickHandler();
            }
        });
        currentPlayInfoHolderMinimizeBtn = findViewById(R.id.currentPlayInfoHolderMinimizeBtn);
        currentPlayInfoHolderMinimizeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StaticUtils.switchPlayImageAndInfoState(1, null, true);
            }
        });
        streamPlayInfoHolder = findViewById(R.id.streamPlayInfoHolder);
        streamPlayInfoSongTitleText = findViewById(R.id.streamPlayInfoSongTitleText);
        playInfoTextHolderHolder = findViewById(R.id.playInfoTextHolderHolder);
        playInfoTextHolder = findViewById(R.id.playInfoTextHolder);
        playInfoTextHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StaticUtils.playInfoTextClickHandler();
            }
        });
        streamPlayInfoSongTitleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StaticUtils.streamPlayInfoSongTitleTextClickHandler();
            }
        });
        playInfoSingerText = findViewById(R.id.playInfoSingerText);
        playInfoAlbumText = findViewById(R.id.playInfoAlbumText);
        playInfoSongTitleText = findViewById(R.id.playInfoSongTitleText);
        playImageDownloadProgressBarHolder = findViewById(R.id.playImageDownloadProgressBarHolder);
        playImageDownloadProgressBar = findViewById(R.id.playImageDownloadProgressBar);
        updateStationsProgressBarHolder = findViewById(R.id.updateStationsProgressBarHolder);
        updateStationsDownloadText = findViewById(R.id.updateStationsDownloadText);
        updateStationsParsingText = findViewById(R.id.updateStationsParsingText);
        updateStationsDownloadProgressBar = findViewById(R.id.updateStationsDownloadProgressBar);
        updateStationsParsingProgressBar = findViewById(R.id.updateStationsParsingProgressBar);
        // PlayerManager is created after the player views have been looked up and before the
        // progress bar setup.
        playerManager = new PlayerManager(this);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBarText = findViewById(R.id.progressBarText);
        // The progress bar starts transparent on top of
        // RadioApplication.progressBarBackgroundColor; loadState turns it light blue at 100 when
        // playback was running.
        StaticUtils.setProgressBarColor(R.color.transparent, RadioApplication.progressBarBackgroundColor);
        StaticUtils.setProgressBarAnimation(RadioApplication.theme);
        volumeBoosterCheckBox = findViewById(R.id.volumeBoosterCheckBox);
        // Handles the booster checkbox: it explains the function on first use, updates the label
        // and its collapse animation, and applies the booster state.
        volumeBoosterCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only user touches are handled. Programmatic setChecked calls, such as those from
                // setCheckedVolumeBoosterCheckBox, arrive with isPressed false and return here.
                if (!buttonView.isPressed()) return;
                // On first use an explanation is shown, and the booster is applied only from the
                // dialog's OK callback, which sets volumeBoosterInitFlg, saves and applies the
                // state. Cancel leaves the booster unchanged, though the label animation below
                // still runs.
                if (!RadioApplication.volumeBoosterInitFlg) {
                    // The until-date sentence is added only when appConfiguration is 0 or 1.
                    String untilDateMessage = RadioApplication.appConfiguration <= 1 ?
                            getResources().getString(RadioApplication.fullVersionFlg ? R.string.volumeBoosterFunctionMessage2FullVersion : R.string.volumeBoosterFunctionMessage2) + " " + RadioApplication.experimentalFunction2UntilDateStr + "."
                            : "";
                    showCustomDialog(getResources().getString(R.string.volumeBoosterFunctionEndingTitle),
                            getResources().getString(R.string.volumeBoosterFunctionMessage1) + untilDateMessage,
                            new RecClassInterface() {
                                @Override
                                public void function() {
                                    RadioApplication.volumeBoosterInitFlg = true;
                                    saveState(false, PlayerUtils.playerState.get("isPlaying"), true);
                                    setCheckedVolumeBoosterCheckBox(isChecked, buttonView.isPressed());
                                }
                            }, new RecClassInterface() {
                                @Override
                                public void function() {}
                            }, R.string.ok, R.string.cancel, true, true, 0, 0);
                }
                // When appConfiguration is 0 or 1 and experimentalFunction2WorkFlg is false, a
                // notice with the until date is shown; the label change below still goes ahead.
                if (RadioApplication.appConfiguration <= 1 && !RadioApplication.experimentalFunction2WorkFlg) {
                    showCustomDialog(getResources().getString(R.string.volumeBoosterFunctionEndingTitle),
                            getResources().getString(RadioApplication.fullVersionFlg ? R.string.volumeBoosterFunctionMessage3FullVersion : R.string.volumeBoosterFunctionMessage3) + " " + RadioApplication.experimentalFunction2UntilDateStr + ".",
                            new RecClassInterface() {
                                @Override
                                public void function() {}
                            }, new RecClassInterface() {
                                @Override
                                public void function() {}
                            }, R.string.ok, R.string.cancel, true, true, 0, 0);
                }
                int checkBoxTextResId;
                int volumeBoosterCheckBoxLengthFinal;
                // The label is widened to 106 dp for the boost text or 76 dp for "off", then
                // collapsed to 26 dp by the timer.
                if (isChecked) {
                    checkBoxTextResId = R.string.volumeBoost;
                    volumeBoosterCheckBoxLengthFinal = 106;
                } else {
                    checkBoxTextResId = R.string.off;
                    volumeBoosterCheckBoxLengthFinal = 76;
                }
                volumeBoosterCheckBox.setText(checkBoxTextResId);
                volumeBoosterCheckBox.setTextColor(StaticUtils.getIntFromColor(255, 250, 250, 250));
                LinearLayout.LayoutParams volumeBoosterCheckBoxLayoutParams = (LinearLayout.LayoutParams) volumeBoosterCheckBox.getLayoutParams();
                volumeBoosterCheckBoxLayoutParams.width = StaticUtils.convertDp2Px(volumeBoosterCheckBoxLengthFinal);
                volumeBoosterCheckBox.setLayoutParams(volumeBoosterCheckBoxLayoutParams);
                if (volumeBoosterCheckBoxCountDownTimer != null) {
                    volumeBoosterCheckBoxCountDownTimer.cancel();
                    volumeBoosterCheckBoxCountDownTimer = null;
                }
                // Collapse the checkbox label during the last 200 ms
                volumeBoosterCheckBoxCountDownTimer = new CountDownTimer(1500, 12) {
                    int alpha = 255;
                    float width = volumeBoosterCheckBoxLengthFinal;

                    @Override
                    public void onTick(long l) {
                        if (l <= 200) {
                            volumeBoosterCheckBoxLayoutParams.width = StaticUtils.convertDp2Px(width);
                            volumeBoosterCheckBox.setLayoutParams(volumeBoosterCheckBoxLayoutParams);
                            volumeBoosterCheckBox.setTextColor(StaticUtils.getIntFromColor(alpha, 250, 250, 250));
                            // Worked example for 106 dp: each tick in the last 200 ms removes (106
                            // - 26) / 12.6 ≈ 6.35 dp of width and round(255 / 12.6) = 20 of alpha,
                            // so about 12.6 steps would reach 26 dp. onFinish sets the final 26 dp
                            // in any case.
                            width -= (volumeBoosterCheckBoxLengthFinal - 26) / 12.6f;
                            alpha -= (int) Math.round(255 / 12.6);
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Ends the animation: empty text, 26 dp width and a transparent
                        // background. The field is then nulled, so the next change starts a fresh
                        // timer.
                        volumeBoosterCheckBox.setText("");
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) volumeBoosterCheckBox.getLayoutParams();
                        layoutParams.width = StaticUtils.convertDp2Px(26f);
                        volumeBoosterCheckBox.setLayoutParams(layoutParams);
                        volumeBoosterCheckBox.setBackgroundColor(getResources().getColor(R.color.transparent));
                        volumeBoosterCheckBoxCountDownTimer.cancel();
                        volumeBoosterCheckBoxCountDownTimer = null;
                    }
                };
                volumeBoosterCheckBoxCountDownTimer.start();
                // Once the first-use dialog has been accepted, each change is applied right away.
                if (RadioApplication.volumeBoosterInitFlg) {
                    setCheckedVolumeBoosterCheckBox(isChecked, buttonView.isPressed());
                }
            }
        });
        volumeSeekBar = findViewById(R.id.volumeSeekBar);
        // Custom touch handling for the volume bar: only drags that start on the thumb move it,
        // release saves the level, and the first touch shows an explanation.
        volumeSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The hit area extends one fifteenth of the bar width beyond each side of the
                // thumb; a 450 px bar gives a 30 px margin.
                int thumbTouchMargin = volumeSeekBar.getWidth() / 15;
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Only allow dragging that starts on the thumb
                    try {
                        // A move outside the thumb's bounds (plus the margin horizontally) is
                        // consumed, so the bar ignores drags that did not start on the thumb; a
                        // move on the thumb is passed to the SeekBar. While volumeSeekBarThumb is
                        // still null, the bounds call throws and the event is passed on as well.
                        if (!(event.getX() >= volumeSeekBarThumb.getBounds().left - thumbTouchMargin)
                                || !(event.getX() <= volumeSeekBarThumb.getBounds().right + thumbTouchMargin)
                                || !(event.getY() <= volumeSeekBarThumb.getBounds().bottom)
                                || !(event.getY() >= volumeSeekBarThumb.getBounds().top)) {
                            return true;
                        }
                        volumeSeekBar.setProgress(volumeSeekBar.getProgress());
                        return false;
                    } catch (Exception e) {
                        return false;
                    }
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Releasing saves the new level. With appConfiguration 0 and
                    // experimentalFunction2WorkFlg off, an ending notice follows. The up event is
                    // consumed.
                    saveState(false, PlayerUtils.playerState.get("isPlaying"), true);
                    if (RadioApplication.appConfiguration <= 0 && !RadioApplication.experimentalFunction2WorkFlg) {
                        showCustomDialog(getResources().getString(R.string.selfVolumeFunctionEndingTitle),
                                getResources().getString(R.string.selfVolumeFunctionMessage3) + " " + RadioApplication.experimentalFunction2UntilDateStr + "." + getResources().getString(R.string.selfVolumeFunctionMessage4),
                                new RecClassInterface() {
                                    @Override
                                    public void function() {}
                                }, new RecClassInterface() {
                                    @Override
                                    public void function() {}
                                }, R.string.ok, R.string.cancel, true, true, 0, 0);
                    }
                    return true;
                }
                // The first press on the bar shows an explanation, and only its OK callback sets
                // isSelfVolumeInitFlg and saves. The down event is consumed either way, as is
                // every event not handled above.
                if (event.getAction() == MotionEvent.ACTION_DOWN && !RadioApplication.isSelfVolumeInitFlg) {
                    String untilDateMessage = RadioApplication.appConfiguration <= 0 ?
                            getResources().getString(R.string.selfVolumeFunctionMessage2) + " " + RadioApplication.experimentalFunction2UntilDateStr + "."
                            : "";
                    showCustomDialog(getResources().getString(R.string.selfVolumeFunctionEndingTitle),
                            getResources().getString(R.string.selfVolumeFunctionMessage1) + untilDateMessage,
                            new RecClassInterface() {
                                @Override
                                public void function() {
                                    RadioApplication.isSelfVolumeInitFlg = true;
                                    saveState(false, PlayerUtils.playerState.get("isPlaying"), true);
                                }
                            }, new RecClassInterface() {
                                @Override
                                public void function() {}
                            }, R.string.ok, R.string.cancel, true, true, 0, 0);
                }
                return true;
            }
        });
        // Every progress change, from the user or from setProgress, picks a thumb image and passes
        // the level to StaticUtils.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // In booster mode the bar runs 0..12 and the thumb image changes at 8 and at 3
                // (12..8, 7..3, 2..0). In volume mode it runs 0..600 and changes above 400 and
                // above 120; 500 gives knob_volume_1 and 120 gives knob_volume_3.
                if (RadioApplication.volumeBoosterFlg) {
                    if (progress >= 8) {
                        volumeSeekBarThumb = getResources().getDrawable(R.drawable.knob_volume_1);
                    } else if (progress >= 3) {
                        volumeSeekBarThumb = getResources().getDrawable(R.drawable.knob_volume_2);
                    } else if (progress >= 0) {
                        volumeSeekBarThumb = getResources().getDrawable(R.drawable.knob_volume_3);
                    }
                    StaticUtils.setVolumeBoosterGain(progress, fromUser);
                } else {
                    if (progress > 400) {
                        volumeSeekBarThumb = getResources().getDrawable(R.drawable.knob_volume_1);
                    } else if (progress > 120) {
                        volumeSeekBarThumb = getResources().getDrawable(R.drawable.knob_volume_2);
                    } else if (progress >= 0) {
                        volumeSeekBarThumb = getResources().getDrawable(R.drawable.knob_volume_3);
                    }
                    StaticUtils.setSelfVolume(progress, fromUser);
                }
                // The colour filter is applied to the new thumb after setThumb installs it.
                seekBar.setThumb(volumeSeekBarThumb);
                setShowSelfVolumeColor(RadioApplication.volumeBoosterFlg);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // Both layout methods wait for the next global layout pass before measuring, so they can
        // be called before the views have a size.
        setVolumeHolderParams();
        setCurrentPlayInfoHolderParams();
        if (!RadioApplication.isAppStarted) {
            // PlayerUtils is created only on the once-per-process path, under the same
            // isAppStarted guard as the setup above.
            initPlayerUtils();
        }
        detectSoftKeyboardState();
        intentFilterAudioBecomingNoisy = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        becomingNoisyReceiver = new BecomingNoisyReceiver();
        // A failed registration is ignored. The headset-plug, media-button and network receivers
        // are registered later, in onResume.
        try { registerReceiver(becomingNoisyReceiver, intentFilterAudioBecomingNoisy); } catch (Exception ignored) {}
        // Created here but registered in onResume with the ACTION_HEADSET_PLUG filter.
        musicIntentReceiver = new MusicIntentReceiver();
        try {
            // Tells WidgetProvider that the app is on; any failure is ignored.
            Intent intentWidgetOn = new Intent(context, WidgetProvider.class);
            intentWidgetOn.setAction(WidgetProvider.PUBLIC_UPDATE_ON);
            context.sendBroadcast(intentWidgetOn);
        } catch (Exception ignored) {}
        billing = new Billing(this);
        // The second billing helper exists only when installerPackageName is 2; onActivityResult
        // forwards results to it only in that case.
        if (RadioApplication.installerPackageName == 2) {
            billing1 = new Billing1(this);
        }
    }

    private void showAdsMediationDebugger(View view) {
        AdsUtils.INSTANCE.showAdsMediationDebugger(this);
    }

    /**
     * Restores the tab index before switchMainTab0 builds its layout. Setting tabLast to the same
     * value makes switchMainTab0 save the scroll state of the restored tab rather than a stale
     * one.
     */
    private void loadState0() {
        ListScrollTop.tab = getSharedPreferences("mainActivitySave", Context.MODE_PRIVATE).getInt("tab",0);
        ListScrollTop.tabLast = ListScrollTop.tab;
    }

    /**
     * Leaving a tab, this hides the search keyboard if the search holder was open, saves the
     * stations list's expanded group and scroll position or the favorites list's position, then
     * replaces mainHolder's content with the layout for ListScrollTop.tab.
     */
    private View switchMainTab0() { // Always called before switchMainTab1(rootView) because switchMainTab1 uses the view created here

        if (RadioApplication.searchHolderViewState == 1 && ListScrollTop.tab != 0) {
            RadioApplication.isSearchKeyboardShow = isSearchKeyboardListenerShow;
            initTabs.switchKeyboardState(searchStationEditText,false);
        }

        if (ListScrollTop.tabLast == 0 && stationsListView != null) {
            StaticUtils.saveStationsListExpandedGroupNumber(0);
            StaticUtils.saveStationsListScrollPosition();
        }

        if (ListScrollTop.tabLast == 1 && favoritesListView != null) {
            // When leaving the Favorites tab.
            ListScrollTop.favoritesListScrollTop = favoritesListView.getFirstVisiblePosition();
            View v = favoritesListView.getChildAt(0);
            // The offset is the first child's top minus the list padding, or 0 when the list has
            // no children; together with the row index it restores the exact scroll position.
            ListScrollTop.favoritesListScrollTopIndex = (v == null) ? 0 : (v.getTop() - favoritesListView.getPaddingTop());
        }

        // Indexes 0..3 map to stations, favorites, settings and diverse; any other value keeps the
        // stations layout.
        int mainTabViewLayout = R.layout.stations_list;
        switch (ListScrollTop.tab) {
            case 0:
                mainTabViewLayout = R.layout.stations_list;
                break;
            case 1:
                mainTabViewLayout = R.layout.favorites_list;
                break;
            case 2:
                mainTabViewLayout = R.layout.settings;
                break;
            case 3:
                mainTabViewLayout = R.layout.diverse;
                break;
        }
        ViewGroup group = this.findViewById(R.id.mainHolder);
        // Failures from removeAllViews are ignored. inflate uses the group only for layout params,
        // and addView attaches the result.
        try {group.removeAllViews(); } catch (Exception e) {}
        View view = getLayoutInflater().inflate(mainTabViewLayout, group, false);
        group.addView(view);
        return view;
    }

    /**
     * Highlights the button of the current tab, fills the inflated view through InitTabs, and
     * records the tab as tabLast for the next switchMainTab0.
     */
    private void switchMainTab1(View view) {
        switch (ListScrollTop.tab) {
            case 0:
                mainTab0Btn.setBackgroundResource(R.drawable.transparent_background); // background active
                mainTab1Btn.setBackgroundResource(R.drawable.gray_transparent_background);
                mainTab2Btn.setBackgroundResource(R.drawable.gray_transparent_background);
                mainTab3Btn.setBackgroundResource(R.drawable.gray_transparent_background);
                initTabs.initStationsTab(view);
                break;
            case 1:
                mainTab0Btn.setBackgroundResource(R.drawable.gray_transparent_background);
                mainTab1Btn.setBackgroundResource(R.drawable.transparent_background); // background active
                mainTab2Btn.setBackgroundResource(R.drawable.gray_transparent_background);
                mainTab3Btn.setBackgroundResource(R.drawable.gray_transparent_background);
                initTabs.initFavoritesTab(view);
                break;
            case 2:
                mainTab0Btn.setBackgroundResource(R.drawable.gray_transparent_background);
                mainTab1Btn.setBackgroundResource(R.drawable.gray_transparent_background);
                mainTab2Btn.setBackgroundResource(R.drawable.transparent_background); // background active
                mainTab3Btn.setBackgroundResource(R.drawable.gray_transparent_background);
                initTabs.initSettingsTab(view);
                break;
            case 3:
                mainTab0Btn.setBackgroundResource(R.drawable.gray_transparent_background);
                mainTab1Btn.setBackgroundResource(R.drawable.gray_transparent_background);
                mainTab2Btn.setBackgroundResource(R.drawable.gray_transparent_background);
                mainTab3Btn.setBackgroundResource(R.drawable.transparent_background); // background active
                initTabs.initDiverseTab(view);
            break;
        }
        // From here on, tabLast names the tab whose scroll state the next switch will save.
        ListScrollTop.tabLast = ListScrollTop.tab;
    }

    /**
     * Builds the file name as "[song title, ]station, timestamp.ext", confirms it in a dialog, and
     * only on OK opens the target and hands it to the service. Cancel unchecks the record button
     * with its listener detached, so no stop is triggered.
     */
    private void startRecording() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd, HH.mm.ss");
        String timeStr = sdf.format(new Date());
        // Slashes become spaces and square or curly brackets become round ones: "A/B [Live]" turns
        // into "A B (Live)".
        String songTitle = RadioApplication.songTitleOld.replaceAll("[\\\\/]"," ").replaceAll("[\\[\\{]","(").replaceAll("[\\]\\}]",")");
        // The title is used only when the song-title toggle is on and it has more than 3
        // characters; "abc" is dropped.
        if (!RadioApplication.songTitleToggleBtnStateFlg || (songTitle.length() <= 3)) {
            songTitle = ""; // don't begin the file name with a too short song title
        } else {
            songTitle = songTitle + ", "; // begin the file name with the song title
        }
        // After cutting to 200 characters, everything except letters, digits, '.', ',', '-', '_',
        // '(', ')', '|' and space is removed, so the trailing ", " survives.
        songTitle = songTitle.substring(0, Math.min(songTitle.length(), 200)).replaceAll("[^\\p{L}0-9\\.\\,\\-\\_\\(\\)\\| ]", "");
        // The extension is the stream type of the URL being played: "vorbis" becomes ogg, "aac+"
        // becomes aac, and any other type is kept as it is, cut to 10 characters.
        String ext = PlayerUtils.playerState.currentPlayingStation.streamUrls.get(PlayerUtils.playerState.currentPlayingURLNumber).streamType;
        if (ext.contentEquals("vorbis")) { ext = "ogg";}
        if (ext.contentEquals("aac+")) { ext = "aac";}
        String fileName = songTitle + PlayerUtils.playerState.currentPlayingStation.name.replaceAll("[\\\\/]"," ") + ", " + timeStr + "." + ext.substring(0, Math.min(ext.length(), 10));
        // When recording is not permanently enabled, the dialog also shows the end date of the
        // trial period.
        Boolean useRecordingPermanently = RadioApplication.useRecordingPermanentlyFlg;
        showCustomDialog(getResources().getString(useRecordingPermanently ? R.string.recordingFunctionTitle : R.string.experimentalFunctionTitle),
                (!useRecordingPermanently ?
                    getResources().getString(R.string.experimentalFunctionMessage1) + " " + RadioApplication.experimentalFunction1UntilDateStr + "." +
                    getResources().getString(R.string.br)
                : "") +
                getResources().getString(R.string.experimentalFunctionMessage2) + " " + StaticUtils.getMusicDirectoryPath(true) + StaticUtils.fileSeparator + fileName +
                getResources().getString(R.string.experimentalFunctionMessage3),
                new RecClassInterface() {
                    @Override
                    public void function() {
                        // The recording state is set before the target is opened.
                        PlayerUtils.playerState.set("isRecoding");
                        RandomAccessFile file = null;
                        FileOutputStream stream = null;
                        // Up to API 28 the recording goes to a RandomAccessFile; later versions
                        // get an output stream created for the stream's content type.
                        if (RadioApplication.sdkVersion <= Build.VERSION_CODES.P) {
                            file = StaticUtils.createRecFile(fileName);
                        } else {
                            String contentType = StaticUtils.getContentTypeStr(PlayerUtils.playerState.currentPlayingStation.streamUrls.get(PlayerUtils.playerState.currentPlayingURLNumber).streamType);
                            stream = StaticUtils.createRecStream(fileName, contentType);
                        }
                        // The service receives the target and its full path only when a file or
                        // stream was created; playback then restarts unless a restart is already
                        // in progress.
                        if ((file != null) || (stream != null)) {
                            radioService.record(file, stream, StaticUtils.getMusicDirectoryPath(false) + StaticUtils.fileSeparator + fileName);
                            if (!PlayerUtils.playerState.get("isRestarting")) {
                                    PlayerUtils.playerState.set("isRestarting");
                                playerManager.reStartPlay();
                            }
                        }
                    }
                }, new RecClassInterface() {
                    @Override
                    public void function() {
                        // The button is reset with its listener detached, so unchecking it does
                        // not run stopRecording.
                        recBtn.setOnCheckedChangeListener(null);
                        recBtn.setChecked(false);
                        recBtn.setOnCheckedChangeListener(recBtnChangeListener);
                    }
                });
    }

    /**
     * Stops recording with argument 0, then restarts playback unless a restart is already marked
     * with isRestarting.
     */
    private void stopRecording() {
        PlayerUtils.stopRecord(0);
        if (!PlayerUtils.playerState.get("isRestarting")) {
            PlayerUtils.playerState.set("isRestarting");
            playerManager.reStartPlay();
        }
    }

    /**
     * Returns true when the permission is already granted. Otherwise it shows the explanation
     * dialog, whose OK requests the permission, and returns false; the answer arrives in
     * onRequestPermissionsResult.
     */
    public boolean checkPermission(String strPermission,int requestCode){
        boolean requestRes = true;
        if (ContextCompat.checkSelfPermission(this, strPermission) == PackageManager.PERMISSION_DENIED) {
            showAboutWriteExternalStorageAlertDialog1(strPermission,requestCode);
            requestRes=false;
        }
        return requestRes;
    }

    /**
     * Only request code 1 is handled: a grant starts the recording that was waiting for it, and a
     * denial or cancelled request stops recording and explains why.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 2, used for the notification permission, has no case here.
        switch (requestCode) {
            case 1: { // WRITE_EXTERNAL_STORAGE
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    startRecording();
                } else {
                    stopRecording();
                    showAboutWriteExternalStorageAlertDialog2();
                }
            }
            break;
        }
    }

    /**
     * Sizes the volume holder, its seek bar and its background from mainHolder after the next
     * layout pass, taking into account whether the booster checkbox and the current-play text are
     * visible.
     */
    private void setVolumeHolderParams() {
        if ((volumeBoosterCheckBoxHolder == null) ||
            (mainHolder                  == null) ||
            (volumeHolder                == null) ||
            (volumeSeekBar               == null) ||
            (volumeBackgroundHolder      == null) )
        {
            // On the first call from onCreate the holders are not cached yet, so all of them are
            // looked up here, including currentPlayTextHolder.
            volumeBoosterCheckBoxHolder = findViewById(R.id.volumeBoosterCheckBoxHolder);
                         mainHolder = findViewById(R.id.mainHolder);
            currentPlayTextHolder    = findViewById(R.id.currentPlayTextHolder);
                      volumeHolder    = findViewById(R.id.volumeHolder);
                      volumeSeekBar   = findViewById(R.id.volumeSeekBar);
            volumeBackgroundHolder    = findViewById(R.id.volumeBackgroundHolder);
        }
        volumeHolder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself, so the sizing runs once per call, on the first
                // layout after it.
                volumeHolder.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // A current-play text holder that is not visible counts as 0 height.
                int currentPlayTextHolderHeight = currentPlayTextHolder.getMeasuredHeight();
                    currentPlayTextHolderHeight = currentPlayTextHolder.getVisibility() == View.VISIBLE ?
                    currentPlayTextHolderHeight : 0;
                // The booster row counts as its measured height plus 8 dp; 51 dp is reserved below
                // it and the seek bar margin starts at 39 dp.
                int volumeBoosterElementsHeight = (volumeBoosterCheckBoxHolder.getMeasuredHeight() + StaticUtils.convertDp2Px(8));
                int statusBarHeight = StaticUtils.convertDp2Px(51);
                int topMargin = 0;
                int bottomMargin = 0;
                int seekBarMargin = StaticUtils.convertDp2Px(39);
                // With the booster checkbox hidden, its height is dropped, fixed margins of 39 dp
                // (bottom) and 32 dp (top) apply, and seekBarMargin changes sign.
                if (volumeBoosterCheckBoxHolder.getVisibility() != View.VISIBLE) {
                    volumeBoosterElementsHeight = 0; // hidden, so it takes no space
                    bottomMargin = StaticUtils.convertDp2Px(39);
                    topMargin = StaticUtils.convertDp2Px(32);
                    seekBarMargin = -seekBarMargin;
                }
                // Example at density 1 with the booster shown: mainHolder 600, booster row 40 + 8
                // = 48, text holder 30 gives holderHeight 600 - 48 - 51 = 501, a holder height of
                // 549, and a top margin of -(600 + 30 - 51) = -579.
                int holderHeight = mainHolder.getMeasuredHeight() - volumeBoosterElementsHeight - statusBarHeight + topMargin;
                int holderTopMargin = mainHolder.getMeasuredHeight() + currentPlayTextHolderHeight - statusBarHeight + topMargin;

                LinearLayout.LayoutParams holderHeightParams = (LinearLayout.LayoutParams) volumeHolder.getLayoutParams();
                holderHeightParams.height = holderHeight + volumeBoosterElementsHeight;
                holderHeightParams.setMargins(0, -holderTopMargin, 0, currentPlayTextHolderHeight);
                volumeHolder.setLayoutParams(holderHeightParams);

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) volumeSeekBar.getLayoutParams();
                // The seek bar's width is taken from the holder's height. Continuing the example:
                // width 501, top margin 250 - 48 = 202, right margin -501 / 2 = -250 in integer
                // division.
                params.width = holderHeight - topMargin;
                int seekBarTopMargin = params.width / 2 - volumeBoosterElementsHeight;
                params.setMargins(0, seekBarTopMargin, (-holderHeight + topMargin) / 2, 0);
                volumeSeekBar.setLayoutParams(params);

                LinearLayout.LayoutParams paramsBackground = (LinearLayout.LayoutParams) volumeBackgroundHolder.getLayoutParams();
                paramsBackground.height = holderHeightParams.height - bottomMargin;
                // The background is pulled up by the seek bar's height, the signed seekBarMargin
                // and the bar's top margin.
                paramsBackground.setMargins(0, -params.height - seekBarMargin - seekBarTopMargin, 0, 0);
                volumeBackgroundHolder.setLayoutParams(paramsBackground);

                setVolumeHolderBackground();
            }
        });
    }

    /**
     * Picks one of six backgrounds: theme 0 is dark and any other theme light, then "without
     * boost" when the checkbox holder is hidden, otherwise the booster-enabled or plain variant.
     */
    private void setVolumeHolderBackground() {
        if (RadioApplication.theme == 0) {
            // Set background for Dark theme
            if (volumeBoosterCheckBoxHolder.getVisibility() != View.VISIBLE) {
                volumeBackgroundHolder.setBackgroundResource(R.drawable.volume_background_dark_without_boost);
            } else {
                if (RadioApplication.volumeBoosterFlg) {
                    volumeBackgroundHolder.setBackgroundResource(R.drawable.volume_background_dark_booster_enabled);
                } else {
                    volumeBackgroundHolder.setBackgroundResource(R.drawable.volume_background_dark);
                }
            }
        } else {
            // Set background for Light theme
            if (volumeBoosterCheckBoxHolder.getVisibility() != View.VISIBLE) {
                volumeBackgroundHolder.setBackgroundResource(R.drawable.volume_background_light_without_boost);
            } else {
                if (RadioApplication.volumeBoosterFlg) {
                    volumeBackgroundHolder.setBackgroundResource(R.drawable.volume_background_light_booster_enabled);
                } else {
                    volumeBackgroundHolder.setBackgroundResource(R.drawable.volume_background_light);
                }
            }
        }
    }

    /**
     * The thumb is tinted (227, 144, 0) in booster mode and cleared otherwise; the holder
     * background is then refreshed to match.
     */
    public void setShowSelfVolumeColor(boolean volumeBoosterFlg) {
        if (volumeBoosterFlg) {
            volumeSeekBar.getThumb()       .setColorFilter(StaticUtils.getIntFromColor(255, 227, 144,  0), PorterDuff.Mode.SRC_IN);
        } else {
                        volumeSeekBar.getThumb().clearColorFilter();
        }
        setVolumeHolderBackground();
    }

    /**
     * Applies a booster state to the checkbox colours, the global flag and the seek bar range.
     * buttonPressedFlg distinguishes a user press from a programmatic call.
     */
    public void setCheckedVolumeBoosterCheckBox(boolean volumeBoosterFlg, boolean buttonPressedFlg) {
        if (volumeBoosterFlg) {
            // Turning the booster on first sets the app's own volume to its maximum of 600 steps.
            StaticUtils.setSelfVolume(600, false);
            volumeBoosterCheckBox.setBackgroundColor(getResources().getColor(R.color.orange));
        } else {
            volumeBoosterCheckBox.setBackgroundColor(getResources().getColor(R.color.opacityLightBlue));
        }
        // For programmatic calls the highlight is dropped and the checked state set directly; the
        // checkbox listener ignores this because the box is not pressed.
        if (!buttonPressedFlg) {
            volumeBoosterCheckBox.setBackgroundColor(getResources().getColor(R.color.transparent));
            volumeBoosterCheckBox.setChecked(volumeBoosterFlg);
        }
        // The global flag is written before switchVolumeOrGain switches the bar to the matching
        // range.
        RadioApplication.volumeBoosterFlg = volumeBoosterFlg;
        switchVolumeOrGain(RadioApplication.volumeBoosterFlg);
    }

    /**
     * Runs on the UI thread: resets the own volume to 600, turns the booster off, shows or hides
     * the whole volume holder, and lays it out again.
     */
    public void showSelfVolumeHolder(boolean showSelfVolumeSeekBarFlg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RadioApplication.selfVolumeSteps = 600;
                StaticUtils.setSelfVolume(RadioApplication.selfVolumeSteps, false);
                RadioApplication.volumeBoosterFlg = false;
                setCheckedVolumeBoosterCheckBox(RadioApplication.volumeBoosterFlg, false);
                if (showSelfVolumeSeekBarFlg) {
                    volumeHolder.setVisibility(View.VISIBLE);
                } else {
                    volumeHolder.setVisibility(View.GONE);
                }
                setVolumeHolderParams();
            }
        });
    }

    /**
     * Does nothing for 600 ms after onRestart. Otherwise, once the service and its player exist,
     * it turns the booster on or off in the player and switches the bar between 0..12 gain steps
     * and 0..600 volume steps.
     */
    public void switchVolumeOrGain(boolean volumeBoosterFlg) {
        if (RadioApplication.isAppAfterRestart600ms) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (radioService != null && RadioService._player != null) {
                    RadioService._player.enableVolumeBooster(volumeBoosterFlg);
                    // setMax reports the old progress to the bar's listener, which stores it as
                    // the level, so the level to show is read first.
                    int steps = volumeBoosterFlg ? RadioApplication.gainSteps : RadioApplication.selfVolumeSteps;
                    // For example, switching to booster mode with gainSteps 9 gives a bar of max
                    // 12 showing 9, tinted orange.
                    if (volumeBoosterFlg) {
                        volumeSeekBar.setMax(12);
                        setShowSelfVolumeColor(volumeBoosterFlg);
                        volumeSeekBar.setProgress(steps);
                    } else {
                        volumeSeekBar.setMax(600);
                        volumeSeekBar.getThumb()       .clearColorFilter();
                        volumeSeekBar.getProgressDrawable().clearColorFilter();
                        volumeSeekBar.setProgress(steps);
                    }
                }
            }
        });
    }

    /**
     * Asks before turning the booster function off. The cancel button is shown and the dialog
     * cannot be dismissed by back or outside taps.
     */
    public void showDisableVolumeBoosterCustomDialog(boolean isSaveFlg) {
        showCustomDialog(getResources().getString(R.string.volumeBoosterFunctionEndingTitle),
                getResources().getString(R.string.volumeBoosterFunctionMessage4),
                new RecClassInterface() {
                    @Override
                    public void function() {
                        disableVolumeBooster(isSaveFlg);
                    }
                }, new RecClassInterface() {
                    @Override
                    public void function() {
                    }
                }, R.string.ok, R.string.cancel, true, false, 0, 0);
    }

    /**
     * Hides the booster checkbox, lays out the holder again, clears both booster flags, resets the
     * checkbox and, when asked, saves with isExit set to true.
     */
    public void disableVolumeBooster(boolean isSaveFlg) {
        if (volumeBoosterCheckBoxHolder == null) volumeBoosterCheckBoxHolder = findViewById(R.id.volumeBoosterCheckBoxHolder);
        volumeBoosterCheckBoxHolder.setVisibility(View.GONE);
        setVolumeHolderParams();
        RadioApplication.enableVolumeBoosterFlg = false;
        RadioApplication.volumeBoosterFlg = false;
                         setCheckedVolumeBoosterCheckBox(false, false);
        if (isSaveFlg) { saveState(true); }
    }

    /**
     * Shows or hides the booster checkbox from enableVolumeBoosterFlg; when the function is
     * disabled, the booster itself is switched off as well. onServiceConnected calls this with
     * saving on.
     */
    public void initVolumeBoosterInterface(boolean isSaveFlg) {
        if (volumeBoosterCheckBoxHolder == null) volumeBoosterCheckBoxHolder = findViewById(R.id.volumeBoosterCheckBoxHolder);
        if (RadioApplication.enableVolumeBoosterFlg) {
            volumeBoosterCheckBoxHolder.setVisibility(View.VISIBLE);
        } else {
            volumeBoosterCheckBoxHolder.setVisibility(View.GONE);
            RadioApplication.volumeBoosterFlg = false;
        }
        setVolumeHolderParams();
                         setCheckedVolumeBoosterCheckBox(RadioApplication.volumeBoosterFlg, false);
        if (isSaveFlg) { saveState(true); }
    }

    /**
     * Only the layout-dependent sizes are recomputed on a configuration change, each after the
     * next layout pass.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setVolumeHolderParams();
        setCurrentPlayInfoHolderParams();
    }

    /**
     * Reads the saved settings, favorites, station and play state from mainActivitySave into
     * RadioApplication, StaticUtils, PlayerUtils and ListScrollTop, and marks playback for
     * auto-start when the saved conditions allow it.
     */
    public void loadState(boolean startPlay) {
        Boolean isExit;
        Boolean fromPlayerState;

        SharedPreferences mainActivitySave = getSharedPreferences("mainActivitySave", Context.MODE_PRIVATE);
        isExit = mainActivitySave.getBoolean("isExit", false);
        fromPlayerState = mainActivitySave.getBoolean("fromPlayerState",false);
        // Missing keys fall back to the defaults given here, e.g. booster function enabled, 12
        // gain steps, 600 volume steps, a 3 s buffer.
        StaticUtils.startCount = mainActivitySave.getInt("startCount",0);
        RadioApplication.showNotificationCounter = mainActivitySave.getInt("showNotificationCounter",0);
        StaticUtils.newAppVersion = mainActivitySave.getFloat("newAppVersion", 0.0f);
        RadioApplication.volumeBoosterInitFlg = mainActivitySave.getBoolean("volumeBoosterInit", false);
        RadioApplication.enableVolumeBoosterFlg = mainActivitySave.getBoolean("enableVolumeBooster", true);
        RadioApplication.volumeBoosterFlg = mainActivitySave.getBoolean("volumeBooster", false);
        RadioApplication.gainSteps = mainActivitySave.getInt("gainSteps", 12);
        RadioApplication.volumeBoosterGain = StaticUtils.gainSteps2BoosterGain(RadioApplication.gainSteps);
        RadioApplication.isSelfVolumeInitFlg = mainActivitySave.getBoolean("selfVolumeInit", false);
        RadioApplication.selfVolumeSteps = mainActivitySave.getInt("selfVolumeSteps", 600);
        RadioApplication.showNoStreamLoadedDialogFlg = mainActivitySave.getBoolean("showNoStreamLoadedDialog", false);
        // Both step counts are clamped to their bar ranges, gain to 0..12 and own volume to
        // 0..600; a stored 700 becomes 600 and -5 becomes 0.
        RadioApplication.gainSteps = RadioApplication.gainSteps < 0 ? 0 : RadioApplication.gainSteps;
        RadioApplication.gainSteps = RadioApplication.gainSteps <= 12 ? RadioApplication.gainSteps : 12;
        RadioApplication.selfVolumeSteps = RadioApplication.selfVolumeSteps < 0 ? 0 : RadioApplication.selfVolumeSteps;
        RadioApplication.selfVolumeSteps = RadioApplication.selfVolumeSteps <= 600 ? RadioApplication.selfVolumeSteps : 600;
        // The bar is updated only when the view already exists.
        if (volumeSeekBar != null) {
            switchVolumeOrGain(RadioApplication.volumeBoosterFlg);
            StaticUtils.setSelfVolume(RadioApplication.selfVolumeSteps, false);
        }

        RadioApplication.lastJsonStationsUpdateDateMinutes = mainActivitySave.getLong("lastJsonStationsUpdateDateMinutes", 0L);
        RadioApplication.youtubeViewStateFlg = mainActivitySave.getBoolean("youtubeViewState", true);

        // The notification-permission explanation is offered while the service is not running and
        // it has been shown fewer than 3 times.
        if (!RadioApplication.isRadioServiceRunning && RadioApplication.showNotificationCounter < 3) showAboutPostNotificationsAlertDialog();

        // Asks for an online station update; the call returns at once and the request runs on a
        // worker thread.
        updateStations(true, false);

        // Station 1 is the default. If the saved id maps to no station, updateStreamsStation
        // supplies one, so later code can read a name and an id.
        StaticUtils.currentLoadingPlayingStationId = mainActivitySave.getInt("currentPlayingStationId", 1);
        StaticUtils.currentLoadingPlayingStation = getStation(StaticUtils.currentLoadingPlayingStationId);
        PlayerUtils.playerState.currentPlayingStation = StaticUtils.currentLoadingPlayingStation;
        if (PlayerUtils.playerState.currentPlayingStation == null) {
                            PlayerUtils.playerState.currentPlayingStation = StaticUtils.updateStreamsStation();
        }

        // "3,7,12" gives [3, 7, 12]. An empty preference splits into one empty string, which is
        // skipped and leaves the list empty; a non-numeric entry makes Integer.parseInt throw out
        // of loadState.
        String favoritesStr = mainActivitySave.getString("favorites", "");
        String[] favoritesStrFiltered = favoritesStr.split(",");
        favorites.clear();
        for (int i = 0; i < favoritesStrFiltered.length; i++) {
            String favoritesStrTemp = favoritesStrFiltered[i];
            if (!favoritesStrTemp.isEmpty()) {
                favorites.add(Integer.parseInt(favoritesStrTemp));
            }
        }

        // -1 is the default for the expanded station group.
        stationListExpandedGroupNumber = mainActivitySave.getInt("stationListExpandedGroupNumber", -1);

        currentPlayingText = PlayerUtils.playerState.currentPlayingStation.name;
        // The bottom text shows the station name only while playing; otherwise it shows the
        // greeting string.
        if (!PlayerUtils.playerState.get("isPlaying")) {
            currentPlayingText = getResources().getString(R.string.currentPlayTextHello);
        } else {
            progressBar.setProgress(100);
            StaticUtils.setProgressBarColor(R.color.lightBlue, R.color.transparent); }
        // The buffer is at least 3 seconds even if a smaller value was saved.
        RadioApplication.bufferSize              = mainActivitySave.getFloat("bufferSizeSeconds",3f);

        if (RadioApplication.bufferSize < 3f) RadioApplication.bufferSize = 3f; // Minimum buffer size

        // Example: a 3 s buffer gives 2.25 s, raised to 11 s; a 20 s buffer gives 15 s.
        RadioApplication.reconnectToStreamTime   = RadioApplication.bufferSize*3f/4f; // 3/4 of bufferSize, but at least 11 seconds

        if (RadioApplication.reconnectToStreamTime < 11f) RadioApplication.reconnectToStreamTime = 11f;

        RadioApplication.reconnectToStreamFlg    = mainActivitySave.getBoolean("reconnectToStream",true);
        RadioApplication.stopByBecomingNoisyFlg  = mainActivitySave.getBoolean("stopByBecomingNoisy",true);
        RadioApplication.playOnHeadphonesPluggedFlg = mainActivitySave.getBoolean("playOnHeadphonesPlugged",false);
        RadioApplication.showSelfVolumeSeekBarFlg = mainActivitySave.getBoolean("showSelfVolumeSeekBar",true);
        // Only the hidden case is applied here, through showSelfVolumeHolder(false).
        if (!RadioApplication.showSelfVolumeSeekBarFlg) showSelfVolumeHolder(RadioApplication.showSelfVolumeSeekBarFlg);
        RadioApplication.playInfoState = mainActivitySave.getInt("playInfoState", 2);
        ListScrollTop.stationsListScrollTop      = mainActivitySave.getInt("stationsListScrollTop", 0);
        ListScrollTop.stationsListScrollTopIndex = mainActivitySave.getInt("stationsListScrollTopIndex", 0);
        ListScrollTop.favoritesListScrollTop      = mainActivitySave.getInt("favoritesListScrollTop", 0);
        ListScrollTop.favoritesListScrollTopIndex = mainActivitySave.getInt("favoritesListScrollTopIndex", 0);

        RadioApplication.isReconnectFlg = mainActivitySave.getBoolean("isReconnect",true);
        RadioApplication.experimentalFunction1UntilDateStr = mainActivitySave.getString("experimentalFunction1UntilDateStr", getString(R.string.experimentalFunction1UntilDateString));
         // The until dates are stored transformed by StaticUtils.xorString with StaticUtils.k3;
         // saveState applies the same call before writing.
         RadioApplication.experimentalFunction1UntilDate    = StaticUtils.xorString(mainActivitySave.getString("experimentalFunction1UntilDate",""), StaticUtils.k3);
        RadioApplication.experimentalFunction2UntilDateStr = mainActivitySave.getString("experimentalFunction2UntilDateStr",getString(R.string.experimentalFunction2UntilDateString));
         RadioApplication.experimentalFunction2UntilDate    = StaticUtils.xorString(mainActivitySave.getString("experimentalFunction2UntilDate",""), StaticUtils.k3);
        RadioApplication.initShowStreamTitleFlg = mainActivitySave.getBoolean("initShowStreamTitle", true); // Billing
        RadioApplication.showStreamTitleBillingFlg = mainActivitySave.getBoolean("showStreamTitle", false); // Billing
        RadioApplication.promo1StationId = mainActivitySave.getInt("promo1StationId",-1);
        RadioApplication.videoState = mainActivitySave.getInt("videoState",   1);
        RadioApplication.videoId    = mainActivitySave.getString("videoId",   RadioApplication.videoIdDefault);
        RadioApplication.videoNoteText = mainActivitySave.getString("videoNoteText",   "");

        // When offline, both the live play flag and the saved one are cleared; a newer app version
        // (currentAppVersion below newAppVersion) also cancels auto-play and shows the update
        // dialog.
        if (!StaticUtils.isOnline()) PlayerUtils.playerState.set("isPlaying", false);
        Boolean isPlaying = mainActivitySave.getBoolean("isPlaying", false);
        if (!StaticUtils.isOnline()) isPlaying = false;
        if (RadioApplication.currentAppVersion < StaticUtils.newAppVersion) {
            showPleaseUpdateDialog();
            isPlaying = false;
        }
        // The live flag is always cleared here; auto-play below relies only on the saved flag.
        PlayerUtils.playerState.set("isPlaying", false);
        currentPlayText.setText(currentPlayingText);

        //****** AUTO PLAY SECTION *****///
        if (StaticUtils.isFreeSpace() &&
                (isPlaying && (isExit || fromPlayerState) && StaticUtils.isOnline() && startPlay) && !RadioApplication.isRadioServiceRunning) {
                        // Auto-play marks the state as preparing only with free space, a saved
                        // playing state, an exit or fromPlayerState save, a connection, startPlay
                        // set, and the service not yet running; onServiceConnected starts playback
                        // from this mark.
                        PlayerUtils.playerState.set("isPreparePlaying");
        }

        // Power-save detection runs only while the dialog has not been marked as saved.
        if (!RadioApplication.saveShowPowerSaveModeDialogFlg) showPowerSaveModeDialogFlg = StaticUtils.detectPowerSaveMode();

        StaticUtils.setSongTitleToggleBtn(true);

        // The until-date check and the configuration switch run only when the flag is still false;
        // onStart clears it before calling loadState.
        if (!runOnceInitExperimentalFunctionUntilDateFlg) {
            initExperimentalFunctionUntilDate(false);
            StaticUtils.switchAppConfiguration(RadioApplication.appConfiguration);
        }
    }

    /**
     * Runs only while the field flag is false and then stores the argument in it: passing true
     * turns later calls into no-ops, and passing false keeps them running. The trial message is
     * shown when experimentalFunction2WorkFlg is set and cleared with null otherwise.
     */
    public void initExperimentalFunctionUntilDate(boolean runOnceInitExperimentalFunctionUntilDateFlg) {
        if (!this.runOnceInitExperimentalFunctionUntilDateFlg) {
            this.runOnceInitExperimentalFunctionUntilDateFlg = runOnceInitExperimentalFunctionUntilDateFlg;
            Date now = new Date(System.currentTimeMillis());
            // now.compareTo(date) < 0 means the current time is before the first until date; both
            // work flags are only ever set here, never cleared.
            if (now.compareTo(StaticUtils.convertStringToDate(RadioApplication.experimentalFunction1UntilDate)) < 0) RadioApplication.experimentalFunction1WorkFlg = true;
            if (now.compareTo(StaticUtils.convertStringToDate(RadioApplication.experimentalFunction1UntilDate)) < 0) RadioApplication.experimentalFunction2WorkFlg = true;
            String experimentalFunction2Message1 = null;
            if (RadioApplication.experimentalFunction2WorkFlg) experimentalFunction2Message1 = getResources().getString(R.string.experimentalFunction2Message1) + " " + RadioApplication.experimentalFunction2UntilDateStr + ".";
            songTitleTestFunctionText.setText(experimentalFunction2Message1);
        }
    }

    /**
     * Copies the bundled data and logos from assets when the file is missing, then loads the
     * station object unless an update is in progress, and reports the result with code 95.
     */
    private void loadSaveData(String saveDataFilePath, Boolean isSaveDataFilePathExists, int loadSaveDataCallSource, boolean loadSaveDataFromAssets) {
        // When the file is missing, the bundled data is copied from assets first, so the load
        // below reads the copy.
        if (!isSaveDataFilePathExists) {
            StaticUtils.copyAssets("data");
            StaticUtils.copyAssets("data/logo");
        } // Stations objects from Assets to SaveData file
        // During a save-data update nothing is loaded or reported, and RadioApplication.saveData
        // keeps its value.
        if (!RadioApplication.isUpdateSaveData) {
            RadioApplication.saveData = StationsFileManager.loadStationsObjectFromFile(saveDataFilePath, loadSaveDataCallSource, loadSaveDataFromAssets);
            String errorMessage = "Load stations object successfully?: " + (RadioApplication.saveData != null) +
                    ", isSaveDataFilePathExists: " + isSaveDataFilePathExists +
                    ", saveDataFilePath: " + saveDataFilePath +
                    ", loadSaveDataCallSource: " + loadSaveDataCallSource;
                     sendToControlCommandsServer(1, new StaticUtils.ErrorSendToServer(95, errorMessage));
        }
    }

    /**
     * From API 19 the system call clears all of the app's data; older versions run "pm clear" for
     * the package. Any failure is ignored.
     */
    private void clearAppData() {
        try { if (Build.VERSION_CODES.KITKAT <= RadioApplication.sdkVersion) {
            ((ActivityManager)getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData();
        } else {
            String packageName = getApplicationContext().getPackageName();
            Runtime runtime = Runtime.getRuntime();
            runtime.exec("pm clear "+packageName);
        } } catch (Exception ignored) {}
    }

    /**
     * Updates the favorites toggle without showing a toast.
     */
    public void setFavoritesBtn(Integer currentPlayingStationId, Boolean favoriteState) {
        setFavoritesBtn(currentPlayingStationId, favoriteState, false);
    }

    /**
     * Sets the favorites toggle for the given station and, when addedToFavorites is true, shows a
     * toast about the change; the toast text always uses the name of the current playing station.
     */
    public void setFavoritesBtn(Integer currentPlayingStationId, Boolean favoriteState, Boolean addedToFavorites) {
        String text = "";
        if (favoriteState) {
            favoritesBtn.setOnCheckedChangeListener(null);
            // The listener is detached while setting the checked state, so this programmatic
            // change does not run favoritesBtnChangeListener.
            favoritesBtn.setChecked(favorites.contains(currentPlayingStationId));
            favoritesBtn.setOnCheckedChangeListener(favoritesBtnChangeListener);
     favoritesBtn.setBackgroundDrawable(favoritesBtnDefaultDrawable);
    favoritesBtn.setBackgroundResource(R.drawable.highlight);
            text = getString(R.string.favorites) + " " + PlayerUtils.playerState.currentPlayingStation.name + " " + getString(R.string.addToFavorites);
        } else {
            favoritesBtn.setOnCheckedChangeListener(null);
            favoritesBtn.setChecked(false);
            favoritesBtn.setOnCheckedChangeListener(favoritesBtnChangeListener);
            favoritesBtn.setBackgroundDrawable(favoritesBtnDefaultDrawable);
            text = getString(R.string.favorites) + " " + PlayerUtils.playerState.currentPlayingStation.name + " " + getString(R.string.removeFromFavorites);
        }
        // The toast is shown at the bottom, 170 px up from the edge.
        if (addedToFavorites) {
            Toast msg = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
            msg.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 170);
            msg.show();
        }
    }

    /**
     * Adds the current station to favorites on check, or asks before removing it. Each change
     * updates the button, rebuilds the favorites tab if it is visible, and saves.
     */
    CompoundButton.OnCheckedChangeListener favoritesBtnChangeListener = (toggleButton, isChecked) -> {
        AdsUtils.displayInterstitial(this);
        // Nothing happens until station data and a current station exist.
        if (RadioApplication.saveData == null || PlayerUtils.playerState.currentPlayingStation == null) return;
        if (toggleButton.isPressed()) {
            // The button is unchecked at once, and setFavoritesBtn then sets its final look from
            // the favorites list; CompoundButton does not call the listener again from inside its
            // own callback.
            favoritesBtn.setChecked(false);
            int currentPlayingStationId = PlayerUtils.playerState.currentPlayingStation.id;
            Boolean favoriteState = favorites.contains(currentPlayingStationId);
            // Checking a station not yet in favorites appends it. Any other press, whether
            // unchecking or checking a station already listed, asks for confirmation before
            // removing it.
            if (isChecked && !favoriteState) {
                favorites.add(favorites.size(), currentPlayingStationId);
                setFavoritesBtn(PlayerUtils.playerState.currentPlayingStation.id, true, true);
                // When the favorites tab is visible, it is rebuilt from the window's content view.
                if (ListScrollTop.tab == 1) initTabs.initFavoritesTab(getWindow().getDecorView().findViewById(android.R.id.content));
                saveState(false, PlayerUtils.playerState.get("isPlaying"), true);
            } else {
                    showCustomDialog(getResources().getString(R.string.deleteFromFavoritesTitle),
                            getResources().getString(R.string.deleteFromFavoritesMessage1)+" \""+ PlayerUtils.playerState.currentPlayingStation.name +"\" "+getResources().getString(R.string.deleteFromFavoritesMessage2),
                            new RecClassInterface() {
                                @Override
                                public void function() {
                                    // Integer.valueOf makes remove drop the id value rather than
                                    // the element at that index.
                                    favorites.remove(Integer.valueOf(currentPlayingStationId));
                                    setFavoritesBtn(PlayerUtils.playerState.currentPlayingStation.id, false, true);
                                    if (ListScrollTop.tab == 1) initTabs.initFavoritesTab(getWindow().getDecorView().findViewById(android.R.id.content));
                                    saveState(false, PlayerUtils.playerState.get("isPlaying"), true);
                                }
                            }, new RecClassInterface() {
                                @Override
                                public void function() {
                                }
                            }, R.string.exclude, R.string.cancel, false, true, 0, 0); //****** REMOVE FROM FAVORITES *****///
            }
        }
    };

    /**
     * Builds one group, titled favoritesSectionSubTitle, holding the stations in favorites order;
     * an id with no station gives a null entry.
     */
    public HashMap<String, List<Station>> prepareFavoritesListData() {
        List<String> favoritesGroupTitle = new ArrayList<String>();
        HashMap<String, List<Station>> favoritesListData = new HashMap<String, List<Station>>();

        List<List<Station>> favoritesSection = new ArrayList<List<Station>>();
        favoritesSection.add(new ArrayList<Station>());

        favoritesGroupTitle.add(getResources().getString(R.string.favoritesSectionSubTitle));

        for (int i = 0; i < favorites.size() ; i++) {
            Station station = getStation(favorites.get(i));
            favoritesSection.get(0).add(station);
        }
        favoritesListData.put(favoritesGroupTitle.get(0), favoritesSection.get(0));
        return favoritesListData;
    }

    /**
     * Returns the station for the id from the loaded save data, or null when the data, its station
     * map or the station is missing.
     */
    public Station getStation(int stationId) {
        Station station = RadioApplication.saveData != null && RadioApplication.saveData.stations != null && RadioApplication.saveData.stations.get(stationId) != null ? RadioApplication.saveData.stations.get(stationId) : null;
        // The id 1000000 always gives StaticUtils.updateStreamsStation(), whatever the save data
        // holds.
        if (stationId == 1000000) return StaticUtils.updateStreamsStation();
        return station;
    }

    /**
     * Returns the application context stored in onCreate, or null before the first onCreate.
     */
    public static Context getAppContext() {
        return MainActivity.context;
    }

    public void exit() {
        exit(false);
    }
    /**
     * Saves with isExit set, stops playback, unbinds and stops the service, unregisters receivers,
     * switches the widget off, and ends the process after a short delay.
     */
    public void exit(Boolean showPleaseUpdateMessage) {
        int timerMillis = 200; // Standard delay for exit
        // The delay is 200 ms normally and 2000 ms when the "please update" toast has to stay
        // readable.
        if (showPleaseUpdateMessage) {
            Toast.makeText(this, R.string.exitPleaseUpdate, Toast.LENGTH_SHORT).show();
            timerMillis = 2000; // Wait while the "please update" message is on the screen
        }
        // isExit is stored before saving, so the next start can tell that the app was closed
        // through exit.
        RadioApplication.isExit = true;
        saveState(true);
        // Suppresses the save in the onPause that follows.
        doNotSaveStateFromPause = true;
        if (PlayerUtils.playerState.get("isPlaying")) playerManager.stop("", false, true);
        try {
            // Each cleanup block ignores its own failures, so a receiver that is not registered
            // does not stop the remaining steps.
            if (mBounded) { unbindService(mConnection); mBounded = false; }
            stopService(intentRadioService);
            unregisterReceiver(becomingNoisyReceiver);
        } catch (Exception ignored) {}
        try {
            disableWidget();
        } catch (Exception ignored) {}
        if (PlayerUtils.playerState.get("isPlaying")) PlayerUtils.playerState.set("isPlaying");
        try { unregisterReceiver(musicIntentReceiver); } catch (Exception ignored) {}

        // When the timer finishes, System.exit ends the process.
        new CountDownTimer(timerMillis, 100) {
            @Override
            public void onTick(long l) {}

            @Override
            public void onFinish() { System.exit(0); finish(); }
        }.start();
    }

    /**
     * Pushes an "off" layout to every instance of WidgetProvider: the prev and next buttons are
     * hidden, the station text says turned off, and the play button shows a note icon.
     */
    public Intent disableWidget() {
        AppWidgetManager widgetMgr = AppWidgetManager.getInstance(context);
        ComponentName widgetComp = new ComponentName(context, WidgetProvider.class);
        RemoteViews updateViews = new RemoteViews(getPackageName(), R.layout.widget);
        updateViews.setViewVisibility(R.id.prevBtn, View.GONE);
        updateViews.setViewVisibility(R.id.nextBtn, View.GONE);
        updateViews.setTextViewText(R.id.widgetStationNameTxt, getString(R.string.turnedOff));
        updateViews.setTextViewText(R.id.widgetSongTilteTxt, "");
        updateViews.setImageViewResource(R.id.playStopBtn, R.drawable.ic_baseline_audiotrack_24);
        Intent intent = new Intent(context, WidgetProvider.class);
        intent.setAction(WidgetProvider.PUBLIC_UPDATE_OFF);
        widgetMgr.updateAppWidget(widgetComp, updateViews);
        // The intent carrying PUBLIC_UPDATE_OFF is returned to the caller and not broadcast here.
        return intent;
    }

    /**
     * Cancels the service's stream-loaded timer when the service is bound and the timer exists,
     * then clears the reference.
     */
    public void stopStreamLoadedTimer() {
        if (radioService != null && radioService.streamLoadedTimer != null) {
            radioService.streamLoadedTimer.cancel();
            radioService.streamLoadedTimer = null;
        }
    }

    /**
     * Shows a dialog that cannot be dismissed with the required and free space in MB; its only
     * button opens the system application settings.
     */
    public void showNotEnoughSpaceDialog(int freeSpaceMegabytes) {
        // Math.round(10f) + 1 requires 11 MB.
        int requiredFreeSpaceMegabytes = Math.round(10f) + 1;
        String notEnoughSpaceTitle = getResources().getString(R.string.notEnoughSpaceTitle1) +
                " " + requiredFreeSpaceMegabytes +
                " " + getResources().getString(R.string.notEnoughSpaceTitle2);
        String notEnoughSpaceMessage1a = getResources().getString(R.string.notEnoughSpaceMessage1a);
        String notEnoughSpaceMessage1b = getResources().getString(R.string.notEnoughSpaceMessage1b);
        String notEnoughSpaceMessage2 = getResources().getString(R.string.notEnoughSpaceMessage2);
        // With 4 MB free, the message and the button both show 11 - 4 = 7 MB still needed.
        int requiredAdditionalFreeSpaceMegabytes = requiredFreeSpaceMegabytes - freeSpaceMegabytes;
        String notEnoughSpaceMessage =
                notEnoughSpaceMessage1a +
                " " + requiredFreeSpaceMegabytes +
                " " + notEnoughSpaceMessage1b +
                " " + freeSpaceMegabytes +
                " " + notEnoughSpaceMessage2 +
                " " + requiredAdditionalFreeSpaceMegabytes +
                " " + getResources().getString(R.string.notEnoughSpaceMessage3);
        String notEnoughSpacePositiveButton =
                getResources().getString(R.string.notEnoughSpacePositiveButton1) +
                " " + requiredAdditionalFreeSpaceMegabytes +
                " " + getResources().getString(R.string.notEnoughSpacePositiveButton2);

        TextView titleView = new TextView(this); titleView.setText(notEnoughSpaceTitle); titleView.setPadding(6, 6, 6, 6); titleView.setGravity(Gravity.CENTER); titleView.setTextSize(16);
        new AlertDialog.Builder(this)
                .setCustomTitle(titleView)
                .setMessage(Html.fromHtml(notEnoughSpaceMessage))
                .setCancelable(false)
                .setPositiveButton(notEnoughSpacePositiveButton,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
                                startActivityForResult(intent, 0);
                            }
                        }
                ).show();
    }

    /**
     * Explains why storage access is needed; OK requests the permission with the caller's request
     * code, and the answer arrives in onRequestPermissionsResult.
     */
    public void showAboutWriteExternalStorageAlertDialog1(String strPermission,int requestCode) {
        showCustomDialog(getResources().getString(R.string.recordingFunctionTitle),
                         getResources().getString(R.string.recordingWriteExternalStorageMessage1),
                            new RecClassInterface() {
                                @Override
                                public void function() {
                                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{strPermission}, requestCode);
                                }
                            }, new RecClassInterface() {
                                @Override
                                public void function() {}
                            }, R.string.ok, R.string.cancel, true, false, 0, 0);
    }

    /**
     * Shows the notification-permission explanation on API 33+ while the permission is not granted
     * and the counter is at most 2; the count of remaining prompts appears in the text.
     */
    public void showAboutPostNotificationsAlertDialog() {
        if (RadioApplication.showNotificationCounter <= 2 && !(ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Remaining prompts = 2 - counter: counter 0 shows "2" with message3, counter 1 shows
            // "1" with message4, and counter 2 switches to message5.
            String postNotificationsMessagePart2 = getResources().getString(R.string.postNotificationsMessage2) + " " + (2 - RadioApplication.showNotificationCounter) + " " + (2 - RadioApplication.showNotificationCounter != 1 ? getResources().getString(R.string.postNotificationsMessage3) : getResources().getString(R.string.postNotificationsMessage4));
            String postNotificationsRemovedMarketing = getResources().getString(R.string.postNotificationsMessage5);
            String postNotificationsMessage = (2 - RadioApplication.showNotificationCounter == 0 ? postNotificationsRemovedMarketing : postNotificationsMessagePart2) + getResources().getString(R.string.postNotificationsMessage1);
            showCustomDialog(getResources().getString(R.string.postNotificationsTitle),
                    postNotificationsMessage,
                    new RecClassInterface() {
                        @Override
                        public void function() {}
                    }, new RecClassInterface() {
                        @Override
                        public void function() {}
                    }, 2, true);
        }
    }

    public void showAboutWriteExternalStorageAlertDialog2() {
        showCustomDialog(getResources().getString(R.string.recordingFunctionTitle),
                getResources().getString(R.string.recordingWriteExternalStorageMessage2),
                new RecClassInterface() {
                    @Override
                    public void function() {}
                }, new RecClassInterface() {
                    @Override
                    public void function() {}
                }, R.string.ok, R.string.cancel, true, false, 0, 0);
    }

    /**
     * Static, so the selected tab and list positions survive recreation of the activity. loadState
     * and loadState0 read these values and saveState writes them.
     */
    public static class ListScrollTop {
        static int tab;
        static int tabLast;
        static int stationsListScrollTop = 0;
        static int stationsListScrollTopIndex = 0;
        static int favoritesListScrollTop = 0;
        static int favoritesListScrollTopIndex = 0;
    }

    /**
     * Shows a non-cancelable information dialog; the single-space button just closes it, and the
     * message is then centred at text size 12.
     */
    public void showCreatePlayFileDialog() {
        TextView titleView = new TextView(this); titleView.setText(R.string.createPlayFileTitle); titleView.setPadding(6,6,6,6); titleView.setGravity(Gravity.CENTER); titleView.setTextSize(20);
        String createPlayFileMessage = getResources().getString(RadioApplication.fullVersionFlg ? R.string.createPlayFileMessageFullVersion : R.string.createPlayFileMessage);
        createPlayFileDialog = new AlertDialog.Builder(this)
            .setCustomTitle(titleView)
            .setMessage(Html.fromHtml(createPlayFileMessage))
            .setCancelable(false)
            .setPositiveButton(" ",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                }
            ).show();

        TextView messageText = createPlayFileDialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        messageText.setTextSize(12);
    }

    /**
     * Builds the no-connection dialog at most once per activity instance, stopping playback first
     * when a connection is present.
     */
    public void showNoConnectionDialog() {
        // Once created, the dialog is never rebuilt.
        if (noConnectionDialog != null) return;
        // Playback is stopped only when StaticUtils.isOnline() reports a connection.
        if (StaticUtils.isOnline()) playerManager.stop(getString(R.string.stop), false, true);
        TextView titleView = new TextView(self); titleView.setText(R.string.noConnectionTitle); titleView.setGravity(Gravity.CENTER); titleView.setTextSize(16); titleView.setTextColor(getResources().getColor(R.color.lightBlue)); titleView.setPadding(10,6,10,6);
        noConnectionDialog = new AlertDialog.Builder(this).setCustomTitle(titleView).setMessage(Html.fromHtml(getResources().getString(R.string.noConnectionMessage))).setCancelable(false).setNegativeButton(getString(R.string.cancel) + "   ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Cancel also stops PlayerManager's pending reconnect timer when one exists;
                    // OK only closes the dialog.
                    if (playerManager.reConnectTimer != null) {
                        playerManager.reConnectTimer.cancel();
                    }
                }
            }
        ).setPositiveButton(getResources().getString(R.string.ok),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (dialogInterface != null) {
                        dialogInterface.cancel();
                    }
                }
            }
        ).create();
        try { noConnectionDialog.show(); } catch (Exception e) {}
        TextView messageText = noConnectionDialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.LEFT);
        messageText.setTextSize(12);
    }

    /**
     * Both buttons end the app through exit(true); the positive one first opens this app's store
     * page, using the market scheme and falling back to the web page.
     */
    public void showPleaseUpdateDialog() {
        showCustomDialog(getResources().getString(R.string.pleaseUpdateTitle),
                StaticUtils.changeAppStore(getResources().getString(R.string.pleaseUpdateMessage)),
                new RecClassInterface() {
                    @Override
                    public void function() {
                        // The update message goes through StaticUtils.changeAppStore before it is
                        // shown.
                        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            self.startActivity(myAppLinkToMarket);
                        } catch (ActivityNotFoundException e) {
                            self.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                        }
                        exit(true); }}, new RecClassInterface() {
                    @Override
                    public void function() {
                        exit(true);
                    }
                }, false);
    }

    /**
     * Shorthand: OK and Cancel labels, a cancelable plain-text dialog.
     */
    public void showCustomDialog(String title, String text, RecClassInterface functionPositive, RecClassInterface functionNegative) {
        showCustomDialog(title, text, functionPositive, functionNegative, R.string.ok, R.string.cancel, true);
    }

    public void showCustomDialog(String title, String text, RecClassInterface functionPositive, RecClassInterface functionNegative, boolean showCloseButtonFlg) {
        showCustomDialog(title, text, functionPositive, functionNegative, R.string.ok, R.string.cancel, showCloseButtonFlg);
    }

    /**
     * Picks a layout-based dialog by dialogType, with the cancel button shown and default button
     * height.
     */
    public void showCustomDialog(String title, String text, RecClassInterface functionPositive, RecClassInterface functionNegative, int dialogType, boolean showCloseButtonFlg) {
        showCustomDialog(title, text, functionPositive, functionNegative, R.string.ok, R.string.cancel, false, showCloseButtonFlg, 0, dialogType);
    }

    /**
     * Plain-text dialog with custom button labels and the cancel button shown.
     */
    public void showCustomDialog(String title, String text, RecClassInterface functionPositive, RecClassInterface functionNegative, int okString, int cancelString, boolean showCloseButtonFlg) {
        showCustomDialog(title, text, functionPositive, functionNegative, okString, cancelString, false, showCloseButtonFlg, 0, 0);
    }

    /**
     * dialogType 0 builds a plain HTML text dialog; 1 and 2 inflate the recording or notification
     * layout. invisibleNegative drops the cancel button, and buttonHeightDp above 0 resizes both
     * buttons after showing.
     */
    public void showCustomDialog(String title, String text, RecClassInterface functionPositive, RecClassInterface functionNegative, int okString, int cancelString, boolean invisibleNegative, boolean showCloseButtonFlg, int buttonHeightDp, int dialogType) {
        TextView titleView = new TextView(self); titleView.setText(title); titleView.setGravity(Gravity.LEFT); titleView.setTextSize(16); titleView.setTextColor(getResources().getColor(R.color.lightBlue)); titleView.setPadding(30,6,10,6);
        AlertDialog customDialog = null;
        // Only the plain dialog applies showCloseButtonFlg, as its cancelable setting.
        if (dialogType == 0) {
            TextView messageTextView = new TextView(self);
                messageTextView.setTextColor(getResources().getColor(R.color.black));
                messageTextView.setPadding(StaticUtils.convertDp2Px(8),StaticUtils.convertDp2Px(8),StaticUtils.convertDp2Px(8),StaticUtils.convertDp2Px(8));
            // Text containing "<img src=" is parsed with StaticUtils.imageGetter so that images
            // are loaded; links in the message are clickable.
            messageTextView.setText(text.contains("<img src=") ? Html.fromHtml(text, StaticUtils.imageGetter, null) : Html.fromHtml(text));
            messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
            AlertDialog.Builder customDialogBuilder = new AlertDialog.Builder(this)
                    .setCustomTitle(titleView)
                    .setView(messageTextView)
                    .setCancelable(showCloseButtonFlg)
                    .setPositiveButton(Html.fromHtml(StaticUtils.changeAppStore(getString(okString))),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    functionPositive.function(); }});
                    // With invisibleNegative true no cancel button is added, so the negative
                    // callback can never run.
                    if (!invisibleNegative) { customDialogBuilder.setNegativeButton(Html.fromHtml(StaticUtils.changeAppStore(getString(cancelString))),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                    functionNegative.function(); }});
                    }
            customDialog = customDialogBuilder.create();
        } else {
            // Layout and view ids for the two layout-based dialog types.
            int aboutFunctionView = 0, dialogTitle = 0, dialogMessage = 0;
            switch (dialogType) {
                case 1:
                    aboutFunctionView = R.layout.about_recording;
                    dialogTitle = R.id.aboutRecordingTitle;
                    dialogMessage = R.id.aboutRecordingMessage;
                    break;
                case 2:
                    aboutFunctionView = R.layout.about_notification;
                    dialogTitle = R.id.postNotificationsTitle;
                    dialogMessage = R.id.postNotificationsMessage;
                    break;
            }
            AlertDialog.Builder customBuilder = new AlertDialog.Builder(this);
            LayoutInflater inflater = LayoutInflater.from(this);
            View messageLayout = inflater.inflate(aboutFunctionView, null);
            TextView messageTextView = messageLayout.findViewById(dialogMessage);
            messageTextView.setText(Html.fromHtml(text));
            messageTextView.setTextColor(getResources().getColor(R.color.black));
            messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
            TextView layoutTitleView = messageLayout.findViewById(dialogTitle);
            layoutTitleView.setText(Html.fromHtml(title));
            customBuilder.setView(messageLayout);
            // The type is copied into a final local so the button listeners can read it.
            int finalDialogType = dialogType;
            customBuilder.setNeutralButton(getString(okString), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // For the notification dialog, the first OK asks for the permission with
                    // request code 2; later ones open the app's system details page, since the
                    // request may no longer be shown.
                    if (finalDialogType == 2) {
                        if (RadioApplication.showNotificationCounter == 0) {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2);
                        } else {
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.parse("package:" + getApplicationContext().getPackageName());
                            intent.setData(uri);
                            startActivity(intent);
                        }
                        // Each OK on the notification dialog raises the counter and saves it, so
                        // after three answers showAboutPostNotificationsAlertDialog stops
                        // offering.
                        RadioApplication.showNotificationCounter = RadioApplication.showNotificationCounter + 1;
                        saveState(false, PlayerUtils.playerState.get("isPlaying"), true);
                    }
                }});
                if (!invisibleNegative) {
                    customBuilder.setNegativeButton(Html.fromHtml(StaticUtils.changeAppStore(getString(cancelString))),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                    functionNegative.function();
                                    // Cancel also raises the counter for the notification dialog,
                                    // but does not save it.
                                    if (finalDialogType == 2) {
                                        RadioApplication.showNotificationCounter = RadioApplication.showNotificationCounter + 1;
                                    }
                                }});
                }
            customDialog = customBuilder.create();
        }
        // Failures when showing the dialog are ignored.
        try { customDialog.show(); } catch (Exception e) {}
        // The height is dp × density + 0.5, truncated: 48 dp at density 2.75 gives 132 px. Each
        // button takes half the screen width.
        if (buttonHeightDp > 0) {
            final int width = getWindowManager().getDefaultDisplay().getWidth();
            final int BUTTONS_HEIGHT = (int) (buttonHeightDp * getResources().getDisplayMetrics().density + 0.5f);
            Button positiveButton = customDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setHeight(BUTTONS_HEIGHT);
            positiveButton.setWidth(width / 2);
            positiveButton.setPadding(10, 12, 10, 12);
            Button negativeButton = customDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negativeButton.setHeight(BUTTONS_HEIGHT);
            negativeButton.setWidth(width / 2);
            negativeButton.setPadding(10, 12, 10, 12);
        }
    }

    /**
     * Builds the dialog shown when a station's stream is not playing; the buttons cancel, open the
     * station website, retry, or send a report. It returns null if the dialog cannot be shown.
     */
    public AlertDialog showNoStreamLoadedDialog(int stationId, String titleText, String messageText1, String messageText2, String messageText3, String userMessageEditTextHint, int cancelBtnText1, int cancelBtnText2, int openURLBtnText, int sendToDeveloperBtnText, int sendToStationBtnText, int playNextStationTimerMillis, boolean cancelableFlg) throws Exception {
        View noStreamLoadedDialogView = getLayoutInflater().inflate(R.layout.no_stream_loaded_dialog, null);
        TextView titleTextView = noStreamLoadedDialogView.findViewById(R.id.titleText);
        TextView text1TextView = noStreamLoadedDialogView.findViewById(R.id.messageText1);
        TextView text2TextView = noStreamLoadedDialogView.findViewById(R.id.messageText2);
        TextView text3TextView = noStreamLoadedDialogView.findViewById(R.id.messageText3);
        CheckBox showNoStreamLoadedDialog1CheckBox = noStreamLoadedDialogView.findViewById(R.id.showNoStreamLoadedDialog1CheckBox);
        // The checkbox reflects and changes RadioApplication.showNoStreamLoadedDialogFlg.
        showNoStreamLoadedDialog1CheckBox.setChecked(RadioApplication.showNoStreamLoadedDialogFlg);
        showNoStreamLoadedDialog1CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RadioApplication.showNoStreamLoadedDialogFlg = isChecked;
                try {
                    // Keep the settings tab checkbox in sync
                    MainActivity.showNoStreamLoadedDialogCheckBox.setChecked(RadioApplication.showNoStreamLoadedDialogFlg);
                } catch (Exception e) {}
            }
        });
        // EditText: show and hide soft keyboard
        EditText userMessageEditText = noStreamLoadedDialogView.findViewById(R.id.userMessageEditText);
        // A tap on the message field calls switchKeyboardState with true.
        userMessageEditText.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { initTabs.switchKeyboardState(userMessageEditText, true); }});
        // Gaining focus calls switchKeyboardState with false after 40 ms.
        userMessageEditText.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) { if (hasFocus) {
                new CountDownTimer(40, 20) {
                    @Override
                    public void onTick(long millisUntilFinished) {}
                    @Override
                    public void onFinish() { initTabs.switchKeyboardState(userMessageEditText, false); }
        }.start(); }}});
        Button cancelBtn = noStreamLoadedDialogView.findViewById(R.id.cancelBtn);
        Button openStationURLBtn = noStreamLoadedDialogView.findViewById(R.id.openStationURLBtn);
        Button sendToStationBtn = noStreamLoadedDialogView.findViewById(R.id.sendToStationBtn);
        Button sendToDeveloperBtn = noStreamLoadedDialogView.findViewById(R.id.sendToDeveloperBtn);

        AlertDialog.Builder noStreamLoadedDialog1Builder = new AlertDialog.Builder(this).setCancelable(cancelableFlg);
        noStreamLoadedDialog1Builder.setView(noStreamLoadedDialogView);
        // Dismissing stops the alert sound, stops the stream-loaded timer only if the current
        // station is still this dialog's station, and resets the last checked station id.
        noStreamLoadedDialog1Builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Any failure in this cleanup is ignored.
                try { StaticUtils.alertPlayer.stop(); if (PlayerUtils.playerState.currentPlayingStation.id == stationId) stopStreamLoadedTimer(); PlayerUtils.checkStationOnlineLastStationId = 0; dialogInterface.dismiss(); } catch (Exception e) {}
            }});
        AlertDialog customDialog = null;
        // Texts and button labels are filled only after show, on views of the layout inflated
        // above.
        try { customDialog = noStreamLoadedDialog1Builder.show(); } catch (Exception e) { return null; }
        titleTextView.setText(titleText);
        text1TextView.setText(Html.fromHtml(messageText1));
        text2TextView.setText(Html.fromHtml(messageText2));
        text3TextView.setText(Html.fromHtml(messageText3));
        userMessageEditText.setHint(userMessageEditTextHint);
        cancelBtn.setText(cancelBtnText1);
        openStationURLBtn.setText(openURLBtnText);
        sendToStationBtn.setText(sendToStationBtnText);
        sendToDeveloperBtn.setText(sendToDeveloperBtnText);
        // Blinks the second message: alpha 0 to 1 over 650 ms after a 650 ms offset, reversing
        // forever.
        Animation hyperlink = new AlphaAnimation(0.0f, 1.0f);
        hyperlink.setDuration(650);hyperlink.setStartOffset(650);hyperlink.setRepeatMode(Animation.REVERSE);
        hyperlink.setRepeatCount(Animation.INFINITE);
        text2TextView.startAnimation(hyperlink);

        final AlertDialog customDialogFinal = customDialog;
        // Runs 500 ms less than playNextStationTimerMillis, e.g. 9500 ms for 10000. Each 100 ms
        // tick dismisses the dialog once playback starts; when time runs out, the cancel button
        // switches to its second label.
        new CountDownTimer(playNextStationTimerMillis - 500, 100) {
            @Override
            public void onTick(long l) {
                try {
                    if (PlayerUtils.playerState.get("isPlaying")) {
                                customDialogFinal.dismiss();
                        this.cancel();
                    }
                } catch (Exception e) {}
            }

            @Override
            public void onFinish() {
                cancelBtn.setText(cancelBtnText2);
            }
        }.start();
        // Shared listener for all four buttons.
        View.OnClickListener showStationErrorSendListenerbtnListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            // Buttons carry their number as hint text: 0 cancel, 1 website, 2 retry, 3 send. The
            // first cancel press while the first label is showing only switches the label and
            // stops the alert sound.
            int buttonNumber = Integer.parseInt(((Button) view).getHint().toString());
            if ((buttonNumber == 0) && cancelBtn.getText().equals(getResources().getString(cancelBtnText1))) {
                cancelBtn.setText(cancelBtnText2);
                StaticUtils.alertPlayer.stop();
                return;
            }
            String userMessage = userMessageEditText.getText().toString();
            // An empty message becomes "none" and a longer one is cut to 150 characters.
            userMessage = userMessage.length() > 0 ? userMessage.substring(0, userMessage.length() > 150 ? 150 : userMessage.length()) : "none";
            String errorMessage = "stream with stationId \"" + stationId + "\" and name \"" + RadioApplication.saveData.stations.get(stationId).name + "\" not playing! Button \u2116 " + buttonNumber + " pressed, user message: " + userMessage.substring(0,(userMessage.length() <= 150 ? userMessage.length() : 150 ));
            sendToControlCommandsServer(1,new StaticUtils.ErrorSendToServer(61, errorMessage));
            StaticUtils.alertPlayer.stop();
            stopStreamLoadedTimer();
            PlayerUtils.checkStationOnlineLastStationId = 0;
            stopPlayer(getResources().getString(R.string.stop), true, true);
            // hide keeps the dialog object and does not run the dismiss listener.
            customDialogFinal.hide();
            if ((buttonNumber == 0) && !cancelBtn.getText().equals(getResources().getString(cancelBtnText1))) {
                // Cancel pressed after the countdown finished: nothing more to do
            } else {
                // Button 1 opens the station's website.
                if (buttonNumber == 1) {runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        self.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(RadioApplication.saveData.stations.get(stationId).stationWebsiteURL)));
                    }
                });}
                // Button 2 retries the station with loadFirstBytes set to -1.
                if (buttonNumber == 2) {
                    RadioApplication.loadFirstBytes = -1;
                    initTabs.runStation(stationId, false);
                }
                // Button 3 confirms the sent report 700 ms later.
                if (buttonNumber == 3) {
                    new CountDownTimer(700, 50) {
                        @Override
                        public void onTick(long l) {
                        }

                        @Override
                        public void onFinish() {
                                    showCustomDialog(getResources().getString(R.string.userMessageSendTitle),
                                            getResources().getString(R.string.userMessageSendMessage1) + " \"" + RadioApplication.saveData.stations.get(stationId).name + "\" " + getResources().getString(R.string.userMessageSendMessage2),
                                            new RecClassInterface() {
                                                @Override
                                                public void function() {
                                                }
                                            }, new RecClassInterface() {
                                                @Override
                                                public void function() {
                                                }
                                            }, R.string.ok, R.string.cancel, true, true, 0, 0);
                        }
                    }.start();
                }
            }
        }};
        cancelBtn        .setOnClickListener(showStationErrorSendListenerbtnListener);
        openStationURLBtn.setOnClickListener(showStationErrorSendListenerbtnListener);
        sendToStationBtn .setOnClickListener(showStationErrorSendListenerbtnListener);
        sendToDeveloperBtn.setOnClickListener(showStationErrorSendListenerbtnListener);
        return customDialog;
    }

    /**
     * Opens the store page for the given package, trying the market scheme first and falling back
     * to the web page if no activity handles it.
     */
    public void downloadOfficialApplication(String officialPackageName) {
        Uri uri = Uri.parse("market://details?id=" + officialPackageName);
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            self.startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            self.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + officialPackageName)));
        }
    }

    /**
     * Opens the URL in any activity that handles ACTION_VIEW; ActivityNotFoundException is not
     * caught here.
     */
    public void openUrl(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        this.self.startActivity(browserIntent);
    }

    /**
     * Pauses the service's player while the phone rings or a call is active, remembering whether
     * playback was running; on idle it resumes.
     */
    private void phoneStateDetect(int state) {
        // OFFHOOK and RINGING are handled the same way; playback is paused only if it was playing
        // or preparing.
        if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            if (radioService != null) {
                RadioService.isPlayingSaveForCall = PlayerUtils.playerState.get("isPlaying") || PlayerUtils.playerState.get("isPreparePlaying");
                if (RadioService.isPlayingSaveForCall) {
                    RadioService.telephonyPauseFlg = true;
                    PlayerUtils.pauseByBitrate(RadioService.telephonyPauseFlg);
                    RadioService._player.pause();
                }
            }
        }
        if (state == TelephonyManager.CALL_STATE_RINGING) {
            if (radioService != null) {
                RadioService.isPlayingSaveForCall = PlayerUtils.playerState.get("isPlaying") || PlayerUtils.playerState.get("isPreparePlaying");
                if (RadioService.isPlayingSaveForCall) {
                    RadioService.telephonyPauseFlg = true;
                    PlayerUtils.pauseByBitrate(RadioService.telephonyPauseFlg);
                    RadioService._player.pause();
                }
            }
        }
        // Idle resumes the player whenever the service is bound, whether or not an earlier pause
        // happened.
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            if (radioService != null) {
                RadioService._player.resume();
                PlayerUtils.resumeByBitrate(PlayerUtils.playerState.currentPlayingStation.name);
                RadioService.telephonyPauseFlg = false;
            }
        }
    }

    /**
     * Polls isCallActive every 250 ms for up to 1,000,000 ms, about 16.7 minutes: it stops
     * playback once when a call appears and restarts it 1750 ms after the call ends.
     */
    void audioFocusChangeStartStopPlayerOnTimer() {
        isNotCallActiveStartPlayerTimer = null;
        stopByIsCallActiveFlg = false;
        // Each call starts a new polling timer in this field.
        onAudioFocusChangeStartPlayerTimer = new CountDownTimer(1000000, 250) {
            @Override
            public void onTick(long l) {
                // The stop happens once per call because stopByIsCallActiveFlg stays set until a
                // restart.
                if (isCallActive() && !stopByIsCallActiveFlg) {
                    if (!PlayerUtils.playerState.get("isStopping")) {
                        stopPlayer(getResources().getString(R.string.stopByMessenger), true, true);
                        RadioApplication.stopByPhoneFlg = true;
                        requestAudioFocus2();
                    } else {
                        RadioApplication.stopByPhoneFlg = false;
                    }
                    stopByIsCallActiveFlg = true;
                    if (isNotCallActiveStartPlayerTimer != null) {
                        isNotCallActiveStartPlayerTimer.cancel();
                        isNotCallActiveStartPlayerTimer = null;
                    }
                }
                // A 1750 ms check runs only when none is pending, so a brief gap in the call does
                // not restart playback at once.
                if (!isCallActive() && (isNotCallActiveStartPlayerTimer == null)) {
                    isNotCallActiveStartPlayerTimer = new CountDownTimer(1750, 250) {
                        @Override
                        public void onTick(long l) {}

                        @Override
                        public void onFinish() {
                            // Restarts only if the call is still over, nothing is playing, and the
                            // stop came from the phone logic.
                            if (!isCallActive() && !PlayerUtils.playerState.get("isPlaying") && RadioApplication.stopByPhoneFlg) {
                                startPlayer();
                                requestAudioFocus2();
                                RadioApplication.stopByPhoneFlg = false;
                                stopByIsCallActiveFlg = false;
                            }
                            if (isNotCallActiveStartPlayerTimer != null) {
                                isNotCallActiveStartPlayerTimer.cancel();
                                isNotCallActiveStartPlayerTimer = null;
                            }
                        }
                    }.start();
                }
            }

            // After the full polling period the phone flag is cleared and focus is requested
            // again.
            @Override
            public void onFinish() {
                RadioApplication.stopByPhoneFlg = false;
                requestAudioFocus2();
            }
        }.start();
    }

    /**
     * Does nothing without station data. Otherwise it marks the state as preparing, records the
     * current station as the run station, and starts playback through PlayerManager.
     */
    public void startPlayer() {
        if (RadioApplication.saveData == null) return;
        PlayerUtils.playerState.set("isPreparePlaying");
        PlayerUtils.playerState.currentRunStationPlayingStationId = PlayerUtils.playerState.currentPlayingStation.id;
        playerManager.play(false);
    }

    /**
     * Hides the connection animation, stops the alert sound and the stream-loaded timer, ends
     * reconnecting, stops through PlayerManager, and finally stops the service player at once.
     */
    public void stopPlayer(String appCurrentPlayText, boolean reset, boolean reStartPlay) {
        StaticUtils.hideLoopAnimatedConnectionProgressBar();
        try {
            if (StaticUtils.alertPlayer != null) {
                StaticUtils.alertPlayer.stop();
            }
        } catch (Exception e) {}
        stopStreamLoadedTimer();
        // With reStartPlay set, the player is told not to start again before PlayerManager stops
        // it.
        if (reStartPlay) {
            if (radioService != null && RadioService._player != null) {
                RadioService._player.stopAndDoNotPlayAgain();
            }
        }
        PlayerUtils.stopReConnect(false);
        playerManager.stop(appCurrentPlayText, false, reset);
        // The immediate stop runs only when the service and its player exist.
        if ((radioService != null) && (RadioService._player != null)) {
            RadioService._player.stopImmediately();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Releases the bindings, receivers and call listener that this activity registered.
     */
    @Override
    public void onDestroy() {
        // Interstitial ads and this activity's banner are released before the activity is torn down.
        AdsUtils.onDestroyInterstitial();
        AdsUtils.onDestroyBanner(findViewById(R.id.hw_banner_view));
        super.onDestroy();
        // Unbinds only while bound, then unregisters each receiver, ignoring errors for receivers
        // that are not registered.
        if (mBounded) { unbindService(mConnection); mBounded = false; }
        try { unregisterReceiver(headsetReceiver); } catch (Exception ignored) {}
        try { unregisterReceiver(becomingNoisyReceiver); } catch (Exception ignored) {}
        try { unregisterReceiver(musicIntentReceiver); } catch (Exception ignored) {}
        // Unregisters the call listener with the same API-level branch used to register it.
        if (callStateListenerRegistered) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) telephony.unregisterTelephonyCallback(callStateListener);
            else telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            callStateListenerRegistered = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Handles the record button: it refuses before playback has enabled it, shows the trial-ended
     * dialog when the trial is over and recording is not permanent, and otherwise starts or stops
     * recording.
     */
    CompoundButton.OnCheckedChangeListener recBtnChangeListener = (toggleButton, isChecked) -> {
        AdsUtils.displayInterstitial(this);
        // These early returns leave the button in the state the user toggled it to.
        if (!RadioApplication.recBtnSetEnabled) {
            showCustomDialog(getResources().getString(R.string.pressPlayBeforeRecordingTitle),
                getResources().getString(R.string.pressPlayBeforeRecordingMessage),
                new RecClassInterface() {
                    @Override
                    public void function() {}
                }, new RecClassInterface() {
                    @Override
                    public void function() {}
                }, R.string.ok, R.string.cancel, true, true, 0, 0);
            return;
        }
        // Without an active trial and without permanent recording, only the trial-ended dialog is
        // shown.
        if (!RadioApplication.experimentalFunction1WorkFlg && !RadioApplication.useRecordingPermanentlyFlg) {
            StaticUtils.showExperimentalFunction1DialogAfterUntilDate();
            return;
        }
        if (isChecked) {
            // API 23 to 28 need the runtime storage permission; if it is missing, the recording
            // starts from onRequestPermissionsResult after a grant. Other versions record
            // directly.
            if ((RadioApplication.sdkVersion >= Build.VERSION_CODES.M) &&
                (RadioApplication.sdkVersion <= Build.VERSION_CODES.P)) {
                final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1;
                if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE_REQUEST_CODE)) {
                    startRecording();
                }
            } else {
                startRecording();
            }
        } else {
            stopRecording();
        }
    };

    /**
     * Creates PlayerUtils for this activity; onCreate calls it on the once-per-process path.
     */
    public void initPlayerUtils() {
            PlayerUtils.Create(this);
    }

    /**
     * Sizes the big now-playing image, its overlaid text block and the minimize button from
     * mainHolder's size after the next layout, and may reload the big image.
     */
    public void setCurrentPlayInfoHolderParams() {

        // The caller's method name is read from the stack; the big image is reloaded only when the
        // caller is onConfigurationChanged or onCreate.
        final String functionName = new Throwable().fillInStackTrace().getStackTrace()[1].getMethodName();
        final int orientation = getResources().getConfiguration().orientation; // 1 - portrait, 2 - landscape

        mainHolder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int mainHolderHeight = mainHolder.getHeight();
                int mainHolderWidth = mainHolder.getWidth();
                mainHolder.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                double scaleImageSize = 0;
                float additional = 0;
                // The square side is based on mainHolder's shorter side: 90% minus 30 dp in
                // portrait, 95% in landscape. A 1080 × 1500 portrait holder at density 3 gives 972
                // - 90 = 882 px, assuming convertDp2Px scales by density.
                int min = mainHolderHeight > mainHolderWidth ? mainHolderWidth : mainHolderHeight;
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    scaleImageSize = min * 0.9;
                    additional = 30;
                } else {
                    scaleImageSize = min * 0.95;
                    additional = 0;
                }
                final int bigPlayImageHolderHeight = (int) (scaleImageSize - StaticUtils.convertDp2Px(additional));
                // In landscape the square is kept 54 dp away from the right edge.
                int holderRightMargin = orientation == Configuration.ORIENTATION_PORTRAIT ? 0 : StaticUtils.convertDp2Px(54);

                LinearLayout .LayoutParams bigImageHolderParams = (LinearLayout.LayoutParams) currentPlayBigImageHolder.getLayoutParams();
                bigImageHolderParams.height = bigPlayImageHolderHeight;
                bigImageHolderParams.width = bigPlayImageHolderHeight;
                bigImageHolderParams.rightMargin = holderRightMargin;

                currentPlayBigImageHolder.setLayoutParams(bigImageHolderParams);

                LinearLayout .LayoutParams params = (LinearLayout.LayoutParams) playInfoTextHolderHolder.getLayoutParams();
                params.height = bigPlayImageHolderHeight ;
                params.width = bigPlayImageHolderHeight ;
                params.topMargin = -bigPlayImageHolderHeight ;
                params.rightMargin = holderRightMargin;
                playInfoTextHolderHolder.setLayoutParams(params);

                RelativeLayout .LayoutParams bigImageMinimizeBtnMargins = (RelativeLayout.LayoutParams) currentPlayInfoHolderMinimizeBtn.getLayoutParams();
                bigImageMinimizeBtnMargins.bottomMargin = bigPlayImageHolderHeight - StaticUtils.convertDp2Px(4);
                bigImageMinimizeBtnMargins.rightMargin = holderRightMargin + StaticUtils.convertDp2Px(10);
                currentPlayInfoHolderMinimizeBtn.setLayoutParams(bigImageMinimizeBtnMargins);

                // The info text starts at 13 dp's pixels divided by density and is capped at side
                // / (density × 22); an 882 px side at density 3 caps it at about 13.4.
                float textPx = StaticUtils.convertDp2Px(13) / density;
                    float maxTextPx = (float) bigPlayImageHolderHeight / (density * 22f);
                    textPx = textPx > maxTextPx ? maxTextPx : textPx;

                 playInfoSingerText    .setTextSize(textPx);
                 playInfoSongTitleText .setTextSize(textPx);
                 playInfoAlbumText     .setTextSize(textPx);
                    float streamPlayInfoSongTitleTextSizeFloat = StaticUtils.convertDp2Px(26) / density;
                    int streamPlayInfoSongTitleTextLength = 10;
                    // The stream title size is capped at side / (density × 10), e.g. 882 / 30 =
                    // 29.4, and otherwise comes from 26 dp; its side padding is 5% of the square.
                    float streamPlayInfoSongTitleTextHeightFloat = (float) bigPlayImageHolderHeight / (density * streamPlayInfoSongTitleTextLength);
                    streamPlayInfoSongTitleText.setStrokeWidth(2);
                    streamPlayInfoSongTitleTextHeightFloat = streamPlayInfoSongTitleTextSizeFloat > streamPlayInfoSongTitleTextHeightFloat ? streamPlayInfoSongTitleTextHeightFloat : streamPlayInfoSongTitleTextSizeFloat;
                 streamPlayInfoSongTitleText.setTextSize(streamPlayInfoSongTitleTextHeightFloat);
                 streamPlayInfoSongTitleText.setPadding((int) Math.round(bigPlayImageHolderHeight*0.05),0,(int) Math.round(bigPlayImageHolderHeight*0.05),0);

                //RE-LOAD BIG PLAY IMAGE
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) &&
                    (functionName.equals("onConfigurationChanged") || functionName.equals("onCreate"))) {
                    // The image view's current height serves as the previous fingerprint.
                    int currentPlayBigImageFpPrevious = 0;
                    try {currentPlayBigImageFpPrevious = currentPlayBigImage.getHeight(); } catch (Exception ignored) {}
                    int bigPlayImageByteArrayLength = RadioApplication.bigPlayImageByteArray.length;
                    // The bitmap is decoded again only when the big holder is visible, the stored
                    // image has more than 1 byte, and its fingerprint differs from that height.
                    if ((currentPlayBigImageHolder.getVisibility() == View.VISIBLE) &&
                        (bigPlayImageByteArrayLength > 1) && (RadioApplication.bigPlayImageFingerPrint != currentPlayBigImageFpPrevious)) {
                        currentPlayBigImage.setImageBitmap(BitmapFactory.decodeByteArray(RadioApplication.bigPlayImageByteArray, 0, bigPlayImageByteArrayLength));
                        currentPlayBigImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    }
                }
            }
        });
    }

    /**
     * Volume keys step the app's own volume or gain once the system music volume is at maximum,
     * then flash the thumb. Back clears the video-holder flag, and media play/pause toggles
     * playback; every key also reaches the default handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Without the bar, volume keys return false at once, so the system handles them.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (volumeSeekBar == null) return false;
            // System volume is at maximum: continue with the app's own volume or gain
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC))) {
                // Only volume-up at the maximum system volume changes the app level; volume-down
                // just flashes the thumb.
                if (!RadioApplication.volumeBoosterFlg) {
                    // count % 3 / 2 is 1 only when the count modulo 3 is 2, so presses 0, 1, 2 add
                    // 0, 0 and 60 steps, capped at 600.
                    int selfVolume = volumeSeekBar.getProgress() + Math.round(volumeVolumeUpPressedCount % 3 / 2) * 60;
                    if (selfVolume > 600) selfVolume = 600;
                    volumeSeekBar.setProgress(selfVolume);
                    StaticUtils.setSelfVolume(selfVolume, true);
                    volumeVolumeUpPressedCount++;
                } else {
                    // count % 12 / 11 is 1 only when the count modulo 12 is 11, so one gain step
                    // is added per 12 presses, capped at 12.
                    int gain = volumeSeekBar.getProgress() + gainVolumeUpPressedCount % 12 / 11;
                    if (gain > 12) gain = 12;
                    volumeSeekBar.setProgress(gain);
                    StaticUtils.setVolumeBoosterGain(gain, true);
                    gainVolumeUpPressedCount++;
                }
            }
            // For 125 ms the thumb colour is refreshed every 10 ms with alpha rising by 21 from 0,
            // then the normal tint is restored.
            new CountDownTimer(125, 10) {
                int alpha = 0;
                @Override
                public void onTick(long l) {
                    if (RadioApplication.volumeBoosterFlg) {
                        volumeSeekBar.getThumb().setColorFilter(StaticUtils.getIntFromColor(alpha, 227, 144,  0), PorterDuff.Mode.SRC_IN);
                    } else {
                        volumeSeekBar.getThumb().setColorFilter(StaticUtils.getIntFromColor(alpha,  79, 165, 213), PorterDuff.Mode.DST_IN);
                    }
                    alpha = alpha + 21;
                }

                @Override
                public void onFinish() {
                    volumeSeekBar.getThumb().clearColorFilter();
                    setShowSelfVolumeColor(RadioApplication.volumeBoosterFlg);
                }
            }.start();
        }
        // Back clears isYoutubeHolderLoaded before the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            RadioApplication.isYoutubeHolderLoaded = false;
            super.onBackPressed();
        }
        // Play/pause starts playback when the player is stopping or stopped, and stops it
        // otherwise.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (PlayerUtils.playerState.get("isStopping")) {
                playOnButtonPress();
            } else {
                stopOnButtonPress();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Closes the no-stream dialog, then starts playback through StaticUtils._activity when online;
     * offline, it shows a no-connection notice through the service.
     */
    public void playOnButtonPress() {
        StaticUtils.stopAndHideNoStreamLoadedDialog();
        if (StaticUtils.isOnline()) {
            StaticUtils._activity.startPlayer();
        } else {
            // This branch needs a bound service; radioService is used here without a null check.
            StaticUtils._activity.radioService.notify(StaticUtils._activity.getResources().getString(R.string.noConnection), 0);
        }
    }

    public void stopOnButtonPress() {
        StaticUtils.stopAndHideNoStreamLoadedDialog();
        StaticUtils._activity.stopPlayer(StaticUtils._activity.getResources().getString(R.string.stop), true, true);
    }

    /**
     * Tracks whether the soft keyboard is open while the stations tab is shown, so that
     * switchMainTab0 can restore it later.
     */
    private void detectSoftKeyboardState() {
        final ViewGroup contentView = findViewById(android.R.id.content);
        ViewGroup activityRootView = (ViewGroup) contentView.getChildAt(0);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The keyboard counts as open when more than 15% of the root height is hidden:
                // with a height of 2000 and a visible bottom of 1400, 600 > 300.
                final double scrRelDiffThres = 0.15;
                Rect visibleBounds = new Rect();
                activityRootView.getWindowVisibleDisplayFrame(visibleBounds);
                int currentHeight = (activityRootView.getRootView()).getHeight();
                // Keyboard is considered open when it hides more than 15% of the screen
                if (currentHeight - visibleBounds.bottom > currentHeight * scrRelDiffThres) {
                    // Only the stations tab updates the flag; on other tabs it keeps its last
                    // value.
                    if (ListScrollTop.tab == 0) {isSearchKeyboardListenerShow = true;}
                } else {
                    if (ListScrollTop.tab == 0) {isSearchKeyboardListenerShow  = false;}
                }
            }
        });
    }

    /**
     * Restores the tab and saved state, builds the tab content, wires the tab buttons, and then
     * binds the service or reads its state.
     */
    @Override
    public void onStart() {
        // The tab index must be known before switchMainTab0 chooses a layout.
        loadState0();
        // switchMainTab0 inflates the layout now; switchMainTab1 fills it once loadState has
        // restored favorites and positions.
        rootView = switchMainTab0();
        // Cleared so that loadState runs the until-date check on every start.
        runOnceInitExperimentalFunctionUntilDateFlg = false;
        RadioApplication.isRadioServiceRunning = isServiceRunning(RadioService.class);
        // During a save-data update no state is loaded, so the tab is built without restored
        // settings.
        if (!RadioApplication.isUpdateSaveData) loadState(true);

        mainTab0Btn = this.findViewById(R.id.mainTab0Btn);                  // Stations tab #0
        mainTab1Btn = this.findViewById(R.id.mainTab1Btn);                 // Favorites tab #1
        mainTab2Btn = this.findViewById(R.id.mainTab2Btn);                   // Settings tab #2
        mainTab3Btn = this.findViewById(R.id.mainTab3Btn);                     // Diverse tab #3
        // The tab buttons must be looked up first, because switchMainTab1 sets their backgrounds.
        switchMainTab1(rootView);
        View.OnClickListener mainTabListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tab button's hint holds its index as text; a non-numeric hint would throw
                // NumberFormatException from the click.
                ListScrollTop.tab = Integer.parseInt(((Button) v).getHint().toString());
                View fragmentview = switchMainTab0();
                try { switchMainTab1(fragmentview); } catch (Exception e) {}
                mainTab0Btn.setBackgroundResource(R.drawable.gray_transparent_background);
                mainTab1Btn.setBackgroundResource(R.drawable.gray_transparent_background);
                mainTab2Btn.setBackgroundResource(R.drawable.gray_transparent_background);
                mainTab3Btn.setBackgroundResource(R.drawable.gray_transparent_background);
                v.setBackgroundResource(R.drawable.transparent_background);
            }
        };
        mainTab0Btn.setOnClickListener(mainTabListener);
        mainTab1Btn.setOnClickListener(mainTabListener);
        mainTab2Btn.setOnClickListener(mainTabListener);
        mainTab3Btn.setOnClickListener(mainTabListener);
        //***** radioService BINDING *****//
        if (RadioApplication.isUpdateSaveData) {
            // super.onStart is still called before returning, as the framework requires of every
            // onStart.
            super.onStart();
            return;}

        // A running service that is already bound only has its state read; in every other case it
        // is bound again.
        if (RadioApplication.isRadioServiceRunning) {
            if (radioService != null) {
                getRadioServiceState();
            } else radioServiceBinding();
        } else radioServiceBinding();
        super.onStart();
    }

    /**
     * Online and not locked, it asks the control server for a station update; offline, it can show
     * the "turn on the internet" dialog.
     */
    public void updateStations(boolean updateOnline, boolean showDialog) {
        if (StaticUtils.isOnline()) {
            if (!RadioApplication.updateStationsCommandsServerLockFlg) {
                // Resetting the last update time to 0 makes the period check in
                // sendToMainCommandsServer let a station update through.
                if (updateOnline) RadioApplication.lastJsonStationsUpdateDateMinutes = 0;
                sendToControlCommandsServer(0,null);
            }
        } else {
            if (updateOnline && showDialog) StaticUtils.showPleaseTurnOnInternetConnectionForUpdateStationsDialog(updateOnline);
        }
    }

    /**
     * Sends a command or error report to ControlCommandsServer on a new thread per call.
     */
    public void sendToControlCommandsServer(int commandType, StaticUtils.ErrorSendToServer errorSendToServer) {
        MainActivity activity = this;
        // Looper.prepare gives the new thread a message queue before ControlCommandsServer is
        // built and executed; any exception ends the thread silently.
        new Thread(new Runnable() { public void run() { try {Looper.prepare();
            controlCommandsServer = new ControlCommandsServer(activity, commandType, errorSendToServer);
            controlCommandsServer.execute("");
        } catch (Exception ignored) {} }}).start();
    }

    /**
     * Starts a main-server request on a worker thread; command type 0 is the station update and is
     * rate-limited.
     */
    public void sendToMainCommandsServer(int commandType, ArrayList errorStackTraceString, StaticUtils.ErrorSendToServer errorSendToServer) {
        final long timeNow = System.currentTimeMillis();
        // Type 0 returns while locked or while the last update is within the period: with a
        // 60-minute period at minute 1000, a last update at minute 950 satisfies 950 ≥ 940 and
        // returns.
        if ((commandType == 0 && RadioApplication.updateStationsCommandsServerLockFlg) || (commandType == 0 && RadioApplication.lastJsonStationsUpdateDateMinutes >= timeNow / 1000 / 60 - RadioApplication.JsonStationsUpdatePeriodMinutes)) return;
         MainActivity activity = this;
         Thread temporaryMainCommandsServerThread = new Thread(new Runnable() { public void run() { Looper.prepare();
             Logger.d(TAG, "sendToMainCommandsServer() execute, time: " + new SimpleDateFormat("ss.SSS").format(new Date()) + ", commandType: "+commandType+", RadioApplication.updateStationsCommandsServerLockFlg: "+RadioApplication.updateStationsCommandsServerLockFlg);
             Executors.newSingleThreadExecutor().submit(new Runnable() { public void run() {
                 mainCommandsServer = new MainCommandsServer(activity, commandType, errorStackTraceString, errorSendToServer);
             mainCommandsServer.execute("");
         } }); } });
        // The two-minute lock is set on the calling thread before the worker starts, so a second
        // type-0 call within that time returns at the first check.
        if(commandType == 0) {
            RadioApplication.updateStationsCommandsServerLockFlg = true;
            RadioApplication.updateStationsLockTimer = new CountDownTimer(120000, 250) { // Unlock station updates after 2 minutes
                @Override public void onTick(long l) {}
                @Override public void onFinish() { RadioApplication.updateStationsCommandsServerLockFlg = false; } } ;
            RadioApplication.updateStationsLockTimer.start(); }
        // The request thread starts only after the lock is in place.
        temporaryMainCommandsServerThread.start(); }

    /**
     * requestAudioFocus1 and requestAudioFocus2 both ask for full focus on the music stream with
     * the shared listener and return the grant result.
     */
    int requestAudioFocus1() {
                        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    int requestAudioFocus2() {
                        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Returns 0 without requesting focus.
     */
    int requestAudioFocus3() {
        return 0;
    }

    /**
     * Asks only for transient focus on the music stream.
     */
    int requestAudioFocus4() {
                        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    /**
     * True for any audio mode other than MODE_NORMAL within -2..6, such as ringtone, in-call or
     * in-communication.
     */
    public boolean isCallActive() {
                     AudioManager manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        return manager.getMode() != AudioManager.MODE_NORMAL && manager.getMode() >= -2 && manager.getMode() <= 6;
    }

    /**
     * Binds RadioService through mConnection and starts it; every failure is ignored.
     */
    private void radioServiceBinding() {
        try {
            // The service class is resolved by name, and setClassName then sets the same component
            // in this package.
            intentRadioService = new Intent(getBaseContext(), Class.forName("com.calteto.helloworld.RadioService"));
                                 intentRadioService.setClassName(MainActivity.this,"com.calteto.helloworld.RadioService");
            // On API 34+ the bind uses flag 0x200, named BIND_ALLOW_ACTIVITY_STARTS here, without
            // BIND_AUTO_CREATE, so the bind alone does not create the service; the foreground
            // start below does, if both foreground-service permissions are granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                final int BIND_ALLOW_ACTIVITY_STARTS = 0x00000200;
                bindService(intentRadioService, mConnection, BIND_ALLOW_ACTIVITY_STARTS);
            } else {
                bindService(intentRadioService, mConnection, Context.BIND_AUTO_CREATE); }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.FOREGROUND_SERVICE             ) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK) == PackageManager.PERMISSION_GRANTED) {
                    PendingIntent.getBroadcast(this, 3000, intentRadioService, PendingIntent.FLAG_IMMUTABLE);
                    startForegroundService(intentRadioService);
                }
            } else { startService(intentRadioService); }
        } catch (Exception ignored) {}
    }

    /**
     * Returns whether the bound service reports playback, and when it does, sets isPlaying and has
     * the service show the stream title; without a service it returns false.
     */
    private boolean getRadioServiceState() {
        boolean radioServiceState = false;
        if (radioService != null) {
            radioServiceState = radioService.getRadioServiceState();
            if (radioServiceState) {
                PlayerUtils.playerState.set("isPlaying");
                radioService.showStreamTitle();
            }
        }
        return radioServiceState;
    }

    /**
     * Restores the checked state of a running recording before attaching the listener, so the
     * restore does not start a new recording.
     */
    private void initRecBtn() {
        if (RadioService.recordingFlg) {
            recBtn.setChecked(true);
            PlayerUtils.playerState.set("isRecoding");
        }
        // The listener is attached on every service connection.
        recBtn.setOnCheckedChangeListener(recBtnChangeListener);
    }

    /**
     * Every 5000 ms, starting at once, a Timer thread creates an IcyStreamMeta for a fixed stream
     * URL, ignoring any exception.
     */
    public void startIcyStreamMetThread() {
                        new Timer().schedule(new TimerTask() { @Override public void run() {
                            try { URL url = new URL("http://server03.hostingradio.ru:8040/radio7128.mp3");
                                new IcyStreamMeta(url);
                            } catch (Exception ignored) {}}}, 0, 5000); }

    /**
     * Marks the first 600 ms after a restart.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        // switchVolumeOrGain returns without action while this flag is set.
        RadioApplication.isAppAfterRestart600ms = true;
        new CountDownTimer(600, 200) { @Override public void onTick(long l) {} @Override public void onFinish() { RadioApplication.isAppAfterRestart600ms = false; } }.start();
    }

    /**
     * Marks the first 600 ms after a resume, during which audio-focus callbacks are ignored, and
     * registers the receivers that are active while the activity is in the foreground.
     */
    @Override
    public void onResume() {
        RadioApplication.isAppAfterResume600ms = true;
        new CountDownTimer(600, 200) { @Override public void onTick(long l) {} @Override public void onFinish() { RadioApplication.isAppAfterResume600ms = false; } }.start();
        // Paired with the unregister in onPause.
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
         // Unregistering first keeps a repeated onResume from registering the receiver twice; the
         // error when it is not registered is ignored.
         try { unregisterReceiver(headsetReceiver); } catch (Exception ignored) {}
        // MEDIA_BUTTON is not a protected broadcast: from API 34 its receiver must say that other apps may send it (flag from 33).
        try {   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(headsetReceiver, mediaFilterHeadsetReceiver, Context.RECEIVER_EXPORTED);
                else registerReceiver(headsetReceiver, mediaFilterHeadsetReceiver); } catch (Exception ignored) {}
        // The headset-plug receiver is re-registered the same way.
        try { unregisterReceiver(musicIntentReceiver); } catch (Exception ignored) {}
        try { IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
              registerReceiver(musicIntentReceiver, intentFilter); } catch (Exception ignored) {}
        super.onResume();
    }

    /**
     * Marks the process for setup again, stops network tracking, and saves the state unless exit
     * already did.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Clearing isAppStarted lets the once-per-process block in onCreate run again the next
        // time the activity is created.
        RadioApplication.isAppStarted = false;
        try { unregisterReceiver(networkStateReceiver); } catch (Exception ignored) {}
        // exit sets doNotSaveStateFromPause after its own save, so the state is written only once.
        if (!doNotSaveStateFromPause) { saveState(false); }
    }

    /**
     * Reports whether a service of the given class appears among the running services; any failure
     * counts as not running.
     */
    public boolean isServiceRunning(Class<?> serviceClass) {
        try { ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Matching uses the class name; from API 26, getRunningServices lists only the caller's
        // own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
            return true; }}
        } catch (Exception ignored) { }
        return false; }

    /**
     * Saves with the current live play state and with list positions.
     */
    public void saveState(Boolean isExit) {
        saveState(isExit, PlayerUtils.playerState.get("isPlaying"), true);
    }

    /**
     * Captures the visible list's scroll position, serialises the favorites, and writes every
     * persisted setting in one StaticUtils.save call; any failure is ignored.
     */
    public void saveState(Boolean isExit, Boolean isPlaying, Boolean saveStationsListPosition) {
        try {
            if (ListScrollTop.tab == 0) {
                ListScrollTop.stationsListScrollTop = stationsListView.getFirstVisiblePosition();
                View v = stationsListView.getChildAt(0);
                ListScrollTop.stationsListScrollTopIndex = (v == null) ? 0 : (v.getTop() - stationsListView.getPaddingTop());
            }
            if (ListScrollTop.tab == 1) {
                ListScrollTop.favoritesListScrollTop = favoritesListView.getFirstVisiblePosition();
                View v = favoritesListView.getChildAt(0);
                ListScrollTop.favoritesListScrollTopIndex = (v == null) ? 0 : (v.getTop());
            }
        } catch (Exception ignored) {}
        try {
            // Favorites [3, 7, 12] become "3,7,12": each id is followed by a comma and the last
            // comma is removed, the format loadState splits again.
            String favoritesStr = "";
            int iCount = 0;
            for (Integer favoriteStationId : favorites) {
                favoritesStr += favoriteStationId.toString() + ",";
                iCount++;
            }
            if (iCount > 0) {
                favoritesStr = favoritesStr.substring(0, favoritesStr.length()-1);
            }

            // The expanded group is saved through StaticUtils before the main save.
            StaticUtils.saveStationsListExpandedGroupNumber(0);
            int stationIdForSave = PlayerUtils.playerState.currentPlayingStation.id;

            // The until dates pass through xorString with k3, the same call loadState applies when
            // reading.
            StaticUtils.save(this, isExit, saveStationsListPosition, StaticUtils.startCount, RadioApplication.showNotificationCounter, RadioApplication.saveShowPowerSaveModeDialogFlg, StaticUtils.newAppVersion, RadioApplication.shouldShowAds, isPlaying, stationIdForSave, RadioApplication.bufferSize, RadioApplication.volumeBoosterInitFlg, RadioApplication.enableVolumeBoosterFlg, RadioApplication.volumeBoosterFlg, RadioApplication.gainSteps, RadioApplication.isSelfVolumeInitFlg, RadioApplication.selfVolumeSteps, RadioApplication.isReconnectFlg, RadioApplication.reconnectToStreamFlg, RadioApplication.stopByBecomingNoisyFlg, RadioApplication.playOnHeadphonesPluggedFlg, RadioApplication.showNoStreamLoadedDialogFlg, RadioApplication.showSelfVolumeSeekBarFlg, RadioApplication.playInfoState
                    ,ListScrollTop.stationsListScrollTop
                    ,ListScrollTop.stationsListScrollTopIndex
                    ,ListScrollTop.favoritesListScrollTop
                    ,ListScrollTop.favoritesListScrollTopIndex
                    ,ListScrollTop.tab, favoritesStr, stationListExpandedGroupNumber, RadioApplication.experimentalFunction1UntilDateStr, StaticUtils.xorString(RadioApplication.experimentalFunction1UntilDate, StaticUtils.k3), RadioApplication.experimentalFunction2UntilDateStr, StaticUtils.xorString(RadioApplication.experimentalFunction2UntilDate, StaticUtils.k3), RadioApplication.lastJsonStationsUpdateDateMinutes, RadioApplication.promo1StationId, RadioApplication.youtubeViewStateFlg, RadioApplication.videoState, RadioApplication.videoId, RadioApplication.videoNoteText);
        } catch (Exception ignored) {}
    }

    /**
     * Activity results go to the second billing helper only when it was created in onCreate.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (billing1 != null) {
            billing1.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Callback for a dialog button; the showCustomDialog overloads call it from their button click
     * listeners.
     */
    interface RecClassInterface {
        void function();
    }

    /**
     * Joins TelephonyCallback with its CallStateListener interface so that one anonymous class can
     * be passed to registerTelephonyCallback; it is only instantiated on API 31 and later.
     */
    private abstract static class CallStateListener extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        public abstract void onCallStateChanged(int state);
    }
}
