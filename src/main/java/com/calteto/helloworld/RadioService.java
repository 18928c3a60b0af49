package com.calteto.helloworld;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.orhanobut.logger.Logger;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class RadioService extends Service {
    /**
     * The timer tasks below run on Timer threads and post their bodies here, so the checks and the
     * CountDownTimer they touch run on this handler's looper thread instead.
     */
    public static final Handler handler = new Handler();

    /**
     * Set in onCreate; the static createNotification and stopPlayer read resources and the builder
     * context through it, so they must not run before the service is created.
     */
    private static RadioService _radioService;
    /**
     * Replaced by initPlayer every time a new server port is bound, so other classes must re-read
     * this field instead of keeping the old reference.
     */
    public static ExoPlayer1 _player;
    private static Activity self;

    private static String appNameStr;
    private NotificationManager mNotificationManager;

    RemoteViews notificationView;

    /**
     * Set true by play and cleared by stopPlayer; stopPlayer uses it to tell a running session
     * apart from a stop request that arrives when nothing is playing.
     */
    public static boolean startedFlg = false;
    /**
     * startForeground and every later notify use this id, so each call replaces the one
     * notification instead of adding another.
     */
    public static int noteId = 1394;
    public static Boolean isPlayingSaveForCall = false;
    public static Boolean telephonyPauseFlg = false;

    /**
     * Reset to 0 by initPlay; errorHandler increments it and only the first call per session goes
     * on to stop, and stop sets it to 1 so errors raised by its own teardown are dropped.
     */
    private static Integer errorHandlerCallCount = 0;

    /**
     * From API 31 a PendingIntent must state its mutability, so FLAG_MUTABLE is used there; older
     * versions get FLAG_UPDATE_CURRENT.
     */
    private static final int pendingIntentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
    /**
     * Only one of recFile and recStream is expected to be open; writeFile writes to whichever is
     * non-null.
     */
    private static RandomAccessFile recFile = null;
    private static FileOutputStream recStream = null;
    private static String recFileName = null;
    /**
     * Survives the per-session reset: initPlay turns recordingFlg back on from it, so a recording
     * continues across a restart of play.
     */
    public static Boolean postponedRecordingFlg = false;
    public static Boolean recordingFlg = false;

    BecomingNoisyReceiver becomingNoisyReceiver;

    private Timer streamLoadingTimer;
    private Timer reconnectToStreamTimer;
    private TimerTask isStreamLoadedTask;
    private TimerTask isStreamLoadingTask;
    private TimerTask reconnectToStreamTask;
    public Timer streamLoadedTimer = null;

    private String currentPlayingUrl;
    private Integer currentPlayingBitrate;
    private Integer currentPlayingSampleRate;
    private Integer currentPlayingMode;
    private String streamType;
    private InetAddress address;
    public boolean stoppedExternalFlg = false;
    /**
     * Raised by disconnectRadioServiceFromStream and cleared at the start of socketServer; when
     * the network read returns -1 it decides between the "Normal stop" and "End of stream"
     * reports.
     */
    public boolean stoppedExternalBufOutLengthTempEqualMinusOneFlg = false;

    /** TIMERS VALUE */
    private int streamLoadingInterval = 2000;
    /**
     * Divides the stream-speed check period; at 1 the check runs once per streamLoadingInterval,
     * which initSocketServer later sets to bufferSize * 1000 ms.
     */
    private int streamLoadingIntervalFactor = 1;
    /**
     * Delay in ms before the first stream-loaded check; the check then repeats every
     * streamLoadedInterval ms.
     */
    private int streamLoadedTimeout = 5000;
    private int streamLoadedInterval = 300;
    /**
     * Overwritten before use with reconnectToStreamTime seconds converted to ms.
     */
    private int reconnectToStreamInterval = 7000;

    /** TIMERS OLD VALUE */
    private long isStreamLoadingTaskSumBufOutLengthOld = 0;
    /**
     * Byte total and whole-second time at the previous reconnect check; their differences give the
     * bytes received per elapsed interval.
     */
    private long reconnectToStreamTimerSumBufOutLengthOld = 0;
    private long reconnectToStreamTimerTimeOld = 0;

    public CountDownTimer noConnectionTimer  = null;
    private CountDownTimer connectionTimer = null;
    private long offset = 0;
    /**
     * Connect timeout 100000 on this connection works as a marker: the deliberate disconnects set
     * it first, and errorHandler ignores every error while it is present.
     */
    private HttpURLConnection cn = null;

    int allOutLength;
    private String stopString = null;
    private ServerSocket serverSocket = null;
    private Socket socket = null;
    OutputStream outputStream = null;
    private Boolean serverSocketOpenFlg = false;
    private int nullArrayLength = 18000;
    private byte[] nullArray = new byte[18000];
    private byte[] output = new byte[100000];
    private Boolean stopByTimerFlg = false;
    private Boolean fromReStartPlayFlg = false;
    private Boolean manuallyStopFlg = false;

    /** LOW BITRATE */
    private Boolean lowBitrateFlg = false;
    /**
     * Counts consecutive low-speed intervals; the speed task pauses playback once it reaches
     * lowBitrateFactor, which socketServer picks from the buffer size when playback starts.
     */
    public Integer lowBitrateIncrement = 0;
    private Integer lowBitrateFactor = 0;

    public Boolean connectToStreamFlg = false;
    int writeFilePreviousOutLength;
    byte[] writeFilePreviousOut;

    private int errorNumber = 0;
    InputStream netStream = null;
    public long bufferSizeBytes = 0;

    private List<Float> averageBitRateArrayList = new ArrayList<>();
    private Integer averageBitRateArrayListCapacity = 0;
    /**
     * Total bytes read from the network in the current session; reset by initPlay and sampled by
     * both speed-check tasks.
     */
    private long sumBufOutLength = 0;

    /**
     * Tries random ports until one binds, then builds the player on it.
     */
    private void initServerSocketAndPlayer() {
        int port;
        do {
            // Math.random() * 10000 truncates to 0..9999, so ports fall in 1775..11774; a port
            // already in use makes serverSocketInit return false and another is drawn.
            port = (int) (Math.random() * 10000) + 1775;
        } while (!serverSocketInit(port));
        initPlayer(port);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Lets a component bound in the same process call the service's methods directly through
     * getServerInstance.
     */
    IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public RadioService getServerInstance() {
            return RadioService.this;
        }
    }

    /**
     * Releases any previous player before building one bound to the new port, then reapplies the
     * stored volume; a failure while setting the volume is ignored and playback setup continues.
     */
    private void initPlayer(int port) {
        if (_player != null)
            _player.release();
        _player = null;
        _player = new ExoPlayer1(RadioService.this, port);
        try {
            StaticUtils.setSelfVolume(RadioApplication.selfVolumeSteps, false);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published before anything else, because createNotification builds through this instance.
        _radioService = this;

        appNameStr = getResources().getString(R.string.appName);

        initServerSocketAndPlayer();

        // Registered for ACTION_AUDIO_BECOMING_NOISY, broadcast when audio output is about to move
        // to the speaker; onDestroy unregisters it.
        becomingNoisyReceiver = new BecomingNoisyReceiver();
        try {
            IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            registerReceiver(becomingNoisyReceiver, intentFilter);
        } catch (Exception ignored) {
        }
    }

    /**
     * Closes any previous server socket, then binds a new one with a backlog of 1 on the loopback
     * address only, so only connections from the device itself reach it; any failure, a taken port
     * included, returns false.
     */
    private boolean serverSocketInit(int port) {
        boolean serverSocketInitFlg;
        int backlog = 1;
        try {
            address = InetAddress.getByName("127.0.0.1");
            if (serverSocket != null)
                serverSocket.close();
            serverSocket = new ServerSocket(port, backlog, address);
            serverSocketInitFlg = true;
        } catch (Exception ignored) {
            serverSocketInitFlg = false;
        }
        return serverSocketInitFlg;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        init();
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }

    public void init() {
        // Without the activity there are no resources or views to build the notification from, so
        // nothing is done.
        if (StaticUtils._activity == null)
            return;
        if (PlayerUtils.playerState == null)
            StaticUtils._activity.initPlayerUtils();
        //Создание пустого Notification
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A placeholder "loading" notification is shown at once so the service enters the
        // foreground; the worker thread below replaces it under the same id.
        Notification noti = createNotification(mNotificationManager, getString(R.string.loading), 0);
        startForeground(noteId, noti);
        //Получаем Notification
        new Thread(() -> {
            try {
                String stationName = null;
                // The greeting text is used only when a player state exists and nothing is being
                // prepared; otherwise the station name stays null and an empty text is shown.
                if (PlayerUtils.playerState != null && !PlayerUtils.playerState.get("isPreparePlaying"))
                    stationName = StaticUtils._activity.getResources().getString(R.string.currentPlayTextHello);
                Notification notification;
                // While the service runs and a station is preparing or playing, the notification
                // shows that station with state 1 (pause button and song title).
                if (RadioApplication.isRadioServiceRunning && (PlayerUtils.playerState.get("isPreparePlaying") || PlayerUtils.playerState.get("isPlaying")))
                    notification = createNotification(mNotificationManager, PlayerUtils.playerState.currentPlayingStation.name, 1);
                else
                    notification = createNotification(mNotificationManager, stationName, 0);
                //Показываем уведомление
                mNotificationManager.notify(noteId, notification);
            } catch (Exception e) {
                Logger.e("ForegroundService", "Initialization error", e);
            }
        }).start();
    }

    /**
     * Rebuilds the notification with the given text and state and, through createNotification,
     * refreshes the widget too.
     */
    public void notify(String extStationName, int notifyState) {
        if (RadioApplication.isExit) return;
        Throwable throwable = new Throwable();
        String callingMethodName = throwable.fillInStackTrace().getStackTrace()[1].getMethodName();
        String connectedToStr = StaticUtils._activity.getResources().getString(R.string.connectedTo);
        // Rewrites the "connected to" text that stop builds: for connectedTo + "Jazz" + a closing
        // quote, the prefix is removed, the last character (the quote) is dropped and the result
        // is "Jazz" followed by a space and the andConnectedTo string.
        if (extStationName.startsWith(connectedToStr)) {
            extStationName = extStationName.replaceFirst(connectedToStr, "");
            extStationName = extStationName.substring(0, extStationName.length() - 1) + " " + StaticUtils._activity.getResources().getString(R.string.andConnectedTo);
        }
        Notification noti = createNotification(mNotificationManager, extStationName, notifyState);
        mNotificationManager.notify(noteId, noti);
        RemoteViews views = new RemoteViews(StaticUtils._activity.getPackageName(), R.layout.widget);
    }

    /**
     * Builds a fresh RemoteViews each call and stores it on the activity, so the activity must
     * exist and onCreate must have run; it also pushes the same state to the home-screen widget.
     */
    public static Notification createNotification(NotificationManager mNotifyManager, String extStationName,
                                                  int notifyState) {
        Notification noti;
        String songTitleTxt;
        StaticUtils._activity.notificationView = new RemoteViews(StaticUtils._activity.getPackageName(), R.layout.notification);

        // The song title is shown only when the title toggle is on, a station text is given, and
        // that text is not the rewritten "and connected to" form from notify.
        if (RadioApplication.songTitleToggleBtnStateFlg && extStationName != null)
            if (!extStationName.contains(StaticUtils._activity.getResources().getString(R.string.andConnectedTo)))
                songTitleTxt = RadioApplication.songTitle;
            else
                songTitleTxt = "";
        else
            songTitleTxt = "";

        showWidgetState(extStationName, songTitleTxt, notifyState);

        Intent intentPlayBtn = new Intent(StaticUtils._activity, NotifyReceiver.class);
        Intent intentNextBtn = new Intent(StaticUtils._activity, NotifyReceiver.class);
        Intent intentPrevBtn = new Intent(StaticUtils._activity, NotifyReceiver.class);
        Intent intentExitBtn = new Intent(StaticUtils._activity, NotifyReceiver.class);

        // -1 shows the history icon and 0 the play icon, both with the play action and no title; 1
        // shows the pause icon, switches the button to the stop action and shows the title only if
        // it is not empty.
        if (notifyState == -1) {
            StaticUtils._activity.notificationView.setImageViewResource(R.id.notificationPlayBtn, android.R.drawable.ic_menu_recent_history);
            intentPlayBtn.setAction(StaticUtils.Constants.ACTION.PLAY_ACTION);
            StaticUtils._activity.notificationView.setTextViewText(R.id.notificationSongTitleTxt, "");
            StaticUtils._activity.notificationView.setViewVisibility(R.id.notificationSongTitleTxt, View.GONE);
        } else if (notifyState == 0) {
            StaticUtils._activity.notificationView.setImageViewResource(R.id.notificationPlayBtn, android.R.drawable.ic_media_play);
            intentPlayBtn.setAction(StaticUtils.Constants.ACTION.PLAY_ACTION);
            StaticUtils._activity.notificationView.setTextViewText(R.id.notificationSongTitleTxt, "");
            StaticUtils._activity.notificationView.setViewVisibility(R.id.notificationSongTitleTxt, View.GONE);
        } else if (notifyState == 1) {
            StaticUtils._activity.notificationView.setImageViewResource(R.id.notificationPlayBtn, android.R.drawable.ic_media_pause);
            intentPlayBtn.setAction(StaticUtils.Constants.ACTION.STOP_ACTION);
            if (songTitleTxt == null)
                songTitleTxt = "";
            StaticUtils._activity.notificationView.setTextViewText(R.id.notificationSongTitleTxt, songTitleTxt);
            StaticUtils._activity.notificationView.setViewVisibility(R.id.notificationSongTitleTxt, songTitleTxt.isEmpty() ? View.GONE : View.VISIBLE);
        }

        StaticUtils._activity.notificationView.setTextViewText(R.id.notificationStateTxt, extStationName == null ? "" : extStationName);

        // Next and previous only make sense with at least two favorites, so they are hidden
        // otherwise.
        if (StaticUtils._activity.favorites.size() > 1) {
            StaticUtils._activity.notificationView.setViewVisibility(R.id.notificationNextBtn, View.VISIBLE);
            StaticUtils._activity.notificationView.setViewVisibility(R.id.notificationPrevBtn, View.VISIBLE);
        } else {
            StaticUtils._activity.notificationView.setViewVisibility(R.id.notificationNextBtn, View.GONE);
            StaticUtils._activity.notificationView.setViewVisibility(R.id.notificationPrevBtn, View.GONE);
        }

        intentNextBtn.setAction(StaticUtils.Constants.ACTION.NEXT_ACTION);
        intentPrevBtn.setAction(StaticUtils.Constants.ACTION.PREV_ACTION);
        intentExitBtn.setAction(StaticUtils.Constants.ACTION.EXIT_ACTION);

        Intent notificationIntent = new Intent(StaticUtils._activity, MainActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(StaticUtils._activity, 0, notificationIntent, pendingIntentFlags);

        // All four broadcasts use request code 0, but their intents carry different actions, so
        // the system keeps them as separate PendingIntents instead of merging them.
        PendingIntent pendingPlayIntent = PendingIntent.getBroadcast(StaticUtils._activity, 0, intentPlayBtn, pendingIntentFlags);
        PendingIntent pendingNextIntent = PendingIntent.getBroadcast(StaticUtils._activity, 0, intentNextBtn, pendingIntentFlags);
        PendingIntent pendingPrevIntent = PendingIntent.getBroadcast(StaticUtils._activity, 0, intentPrevBtn, pendingIntentFlags);
        PendingIntent pendingExitIntent = PendingIntent.getBroadcast(StaticUtils._activity, 0, intentExitBtn, pendingIntentFlags);

        StaticUtils._activity.notificationView.setOnClickPendingIntent(R.id.notificationPlayBtn, pendingPlayIntent);
        StaticUtils._activity.notificationView.setOnClickPendingIntent(R.id.notificationNextBtn, pendingNextIntent);
        StaticUtils._activity.notificationView.setOnClickPendingIntent(R.id.notificationPrevBtn, pendingPrevIntent);
        StaticUtils._activity.notificationView.setOnClickPendingIntent(R.id.notificationExitBtn, pendingExitIntent);

        StaticUtils._activity.notificationView.setImageViewResource(R.id.notificationImage, R.drawable.ic_launcher_old);

        // Channels exist only from Android 8.0; creating one that already exists with this id does
        // not create a duplicate, so rebuilding it on every call is harmless.
        String NOTIFICATION_CHANNEL_ID = "simpleRadioChannel1";
// Для Android версии 8.0 и выше, нужно создать канал уведомлений NotificationChannel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_NAME = "simpleRadioChannel";
            // IMPORTANCE_LOW plus no sound, vibration or badge keeps the frequent updates silent.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("simpleRadio");
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null, null);
            notificationChannel.setShowBadge(false);
            mNotifyManager.createNotificationChannel(notificationChannel);
        }
        noti = new NotificationCompat.Builder(_radioService, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_small)
                .setContentTitle(appNameStr)
                .setContentIntent(pendingIntent)
                .setContent(StaticUtils._activity.notificationView)
                .setAutoCancel(true)
                .build();
        // FLAG_NO_CLEAR stops a "clear all" from removing the notification while the service runs.
        noti.flags |= Notification.FLAG_NO_CLEAR;
        return noti;
    }

    /**
     * Applies the station text, button icon and title to every instance of WidgetProvider; the
     * update runs on the activity's UI thread, and null texts are turned into empty strings first.
     */
    public static void showWidgetState(String name, String songTitle, int state) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(StaticUtils._activity);

        final String finalStationName = (name != null) ? name : "";
        final String finalSongTitle = (songTitle != null) ? songTitle : "";
        final Context context = StaticUtils._activity;

        StaticUtils._activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
                RemoteViews views = new RemoteViews(StaticUtils._activity.getPackageName(), R.layout.widget);

                views.setTextViewText(R.id.widgetStationNameTxt, finalStationName);
                if (state == -1) {
                    views.setImageViewResource(R.id.playStopBtn, android.R.drawable.ic_menu_recent_history);
                    views.setTextViewText(R.id.widgetSongTilteTxt, "");
                } else if (state == 0) {
                    views.setImageViewResource(R.id.playStopBtn, android.R.drawable.ic_media_play);
                    views.setTextViewText(R.id.widgetSongTilteTxt, "");
                } else if (state == 1) {
                    // Unlike the notification, the widget shows a stop icon for the playing state.
                    views.setImageViewResource(R.id.playStopBtn, R.drawable.media_stop);
                    views.setTextViewText(R.id.widgetSongTilteTxt, finalSongTitle);
                }
                // The numeric state is also written into a text view of the widget layout.
                views.setTextViewText(R.id.widgetAppStateNumberTxt, String.valueOf(state));

                if (StaticUtils._activity.favorites.size() > 1) {
                    views.setViewVisibility(R.id.prevBtn, View.VISIBLE);
                    views.setViewVisibility(R.id.nextBtn, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.prevBtn, View.GONE);
                    views.setViewVisibility(R.id.nextBtn, View.GONE);
                }

                appWidgetManager.updateAppWidget(thisWidget, views);
            }
        });
    }

    /**
     * Starts a new session: drops the current connection, rebinds the socket and player on a fresh
     * port, resets the session counters, cancels the previous session's speed timers, saves state
     * and starts the worker that connects and relays the stream.
     */
    public void play(boolean initByNotify) {
        startedFlg = false;
        connectToStreamFlg = false;

        if (!startedFlg && !connectToStreamFlg) {
            startedFlg = true;

            // Disconnecting first sets the timeout marker, so the errors the previous worker's
            // read loop raises when its connection dies are ignored by errorHandler instead of
            // stopping the new session.
            disconnectRadioServiceFromStream();
            initServerSocketAndPlayer();
            initPlay();

            if (streamLoadingTimer != null)
                streamLoadingTimer.cancel();
            if (reconnectToStreamTimer != null)
                reconnectToStreamTimer.cancel();

            // A play started from the notification keeps the current song title; any other start
            // clears it.
            if (!initByNotify) {
                RadioApplication.songTitle = "";
            }

            StaticUtils._activity.saveState(false, true, true);

            // The previous worker is not joined; it is left to finish once its network read fails
            // or ends.
            thread = null;
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Gives the worker a Looper so calls on it that need one do not throw; loop()
                    // is never called, so nothing posted to this thread's looper runs.
                    Looper.prepare();
                    initRunnable();
                }
            });
            try {
                thread.start();
            } catch (IllegalThreadStateException ignored) {
            }
        }
    }

    /**
     * Resets every per-session counter and flag before the worker starts, so the timers and
     * errorHandler see a clean state, then asks the activity for audio focus.
     */
    private void initPlay() {
        sumBufOutLength = 0;
        RadioApplication.loadFirstBytes = 0;
        isStreamLoadingTaskSumBufOutLengthOld = 0;
        reconnectToStreamTimerSumBufOutLengthOld = 0;
        offset = 0;
        stopByTimerFlg = false;
        fromReStartPlayFlg = false;
        manuallyStopFlg = false;
        errorHandlerCallCount = 0;
        connectToStreamFlg = false;
        isPlayingSaveForCall = false;
        telephonyPauseFlg = false;

        // A recording requested earlier is switched back on for the new session.
        if (postponedRecordingFlg) {
            recordingFlg = true;
        }

        StaticUtils._activity.requestAudioFocus1();
    }

    /**
     * Accepts either a RandomAccessFile or a FileOutputStream, and only when no sink of that kind
     * is already open; a second call while one is open is ignored.
     */
    public void record(RandomAccessFile randomFile, FileOutputStream stream, String fileName) {
        if (randomFile != null && recFile == null) {
            recFile = randomFile;
            postponeRecord(fileName);
        } else if (stream != null && recStream == null) {
            recStream = stream;
            postponeRecord(fileName);
        }
    }

    public void postponeRecord(String fileName) {
        recFileName = fileName;
        postponedRecordingFlg = true;
        recordingFlg = true;
    }

    /**
     * Trims bufferSize seconds of audio from the end of the open sink, then closes it; an
     * IOException skips the rest of the trim and close, but the flags are still cleared through
     * postponeStopRecord.
     */
    public void stopRecord(int errorFlg) {
        if (recFile != null) {
            try {
                // Bytes per second are bitrate * 1000 / 8: at 128 kbps that is 16000, and with
                // bufferSize 5 the cut is 80000 bytes; Math.max keeps a shorter file at length 0
                // instead of going negative.
                long cutLength = (long) (RadioApplication.bufferSize * ((currentPlayingBitrate * 1000 / 8)));
                long originalLength = recFile.getChannel().size();
                long truncatedLength = Math.max(0, originalLength-cutLength);
                recFile.getChannel().truncate(truncatedLength);
                originalLength = recFile.getChannel().size();
                recFile.close();
                recFile = null;
            } catch (IOException e) {
            }

            postponeStopRecord(recFileName);
        }

        if (recStream != null) {
            try {
                long cutLength = (long) (RadioApplication.bufferSize * ((currentPlayingBitrate * 1000 / 8)));
                long originalLength = recStream.getChannel().size();
                long truncatedLength = Math.max(0, originalLength-cutLength);
                recStream.getChannel().truncate(truncatedLength);
                originalLength = recStream.getChannel().size();
                recStream.close();
                recStream = null;
                StaticUtils.closeRecStream();
            } catch (IOException e) {
            }

            postponeStopRecord(recFileName);
        }

    }

    /**
     * The dialog appears only if recording is still flagged; writeFile clears the flag after a
     * write failure, so in that case only the fields are reset.
     */
    public void postponeStopRecord(String fileName) {
        if (recordingFlg)
            StaticUtils.showStopRecordDialog(fileName);
        recordingFlg = false;
        postponedRecordingFlg = false;
        recFile = null;
        recStream = null;
    }

    public void showStreamTitle() {
        if (_player != null)
            _player.showStreamTitle();
    }

    /**
     * Stores the stop reasons for stopPlayer and for any later errorHandler call, closes the relay
     * and network connections, cancels the speed timers and hands the player a status text.
     */
    public void stop(boolean stopByTimerFlg, boolean fromReStartPlayFlg, boolean manuallyStopFlg) {
        this.stopByTimerFlg = stopByTimerFlg;
        this.fromReStartPlayFlg = fromReStartPlayFlg;
        this.manuallyStopFlg = manuallyStopFlg;

        RadioApplication.loadFirstBytes = 0;

        // A timer-driven stop during a low-speed pause or connection attempt is first reported
        // through errorHandler as a normal stop.
        if ((lowBitrateFlg || connectToStreamFlg) && !manuallyStopFlg && stopByTimerFlg) {
            errorHandler(new Exception("Normal stop"), true);
        }
        // From here on errorHandler drops every error, including those the socket shutdown below
        // provokes in the worker.
        errorHandlerCallCount = 1;
        closeSockets();

        if (streamLoadingTimer != null)
            streamLoadingTimer.cancel();
        if (reconnectToStreamTimer != null)
            reconnectToStreamTimer.cancel();

        String stationName;
        // Only errorNumber 2 (no stream) passes errorHandler's message on; every other code gets
        // the "connected to" station text, which notify later rewrites and stopPlayer may replace.
        if (errorNumber != 2) {
            stationName = (PlayerUtils.playerState.currentPlayingStation == null) ? "" : PlayerUtils.playerState.currentPlayingStation.name;
            String connectedTo = StaticUtils._activity.getResources().getString(R.string.connectedTo);
            stopPlayer(connectedTo + stationName + "\"");
        } else
            stopPlayer(stopString);
    }

    /**
     * In a running session the later checks win: offline sets code 0, a phone pause code 4, a
     * manual stop code 3 with no text, and a timer stop code 3 while keeping the text. When
     * nothing was started it still sends a manual stop with the plain stop text, ignoring any
     * exception.
     */
    private void stopPlayer(String str) {
        StaticUtils.hideLoopAnimatedConnectionProgressBar();
        if (RadioService.startedFlg) {
            startedFlg = false;
            if (!StaticUtils.isOnline()) {
                errorNumber = 0;
                str = _radioService.getResources().getString(R.string.noConnection);
            }
            if (telephonyPauseFlg) {
                errorNumber = 4;
                str = _radioService.getResources().getString(R.string.stopByPhone);
            }
            if (manuallyStopFlg) {
                errorNumber = 3;
                str = null;
            }
            if (stopByTimerFlg) {
                errorNumber = 3;
            }
            if (_player != null)
                _player.stop(str, errorNumber, stopByTimerFlg, fromReStartPlayFlg, manuallyStopFlg);
        } else {
            try {
                errorNumber = 3;
                str = getResources().getString(R.string.stop);
                if (_player != null)
                    _player.stop(str, errorNumber, false, false, true);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onDestroy() {
        // true also removes the ongoing notification.
        stopForeground(true); //true будет удалено уведомление
        // Each release step has its own try, so a receiver that was never registered or a socket
        // that is null does not skip the rest.
        try {
            unregisterReceiver(becomingNoisyReceiver);
        } catch (Exception ignored) {
        }
        try {
            serverSocket.close();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    Thread thread;

    /**
     * Runs on the worker thread: timers first, then the blocking read loop, which returns only
     * when the session ends.
     */
    private void initRunnable() {
        initSocketServer();
        socketServer();
    }

    public void initSocketServer() {
        // 1 means buffering; socketServer moves it to 2 when it starts the player and, from then
        // on, forwards each block as it arrives.
        if (_player != null) {
            _player.startPlayByDownloadStreamOrPlayFileCreatorCounter = 0;
            _player.startPlayByDownloadStreamOrPlayFileCreatorCounter++;
        }

        // Without a current station there is nothing to connect to, and socketServer will then
        // fail to connect.
        if (PlayerUtils.playerState.currentPlayingStation == null) return;
        StaticUtils.setReconnectToStreamTime(PlayerUtils.playerState.currentPlayingStation.id);
        PlayerUtils.playerState.currentPlayingURLNumber = StaticUtils.getPlayURLforAttributeStation(PlayerUtils.playerState.currentPlayingStation.id);
        PlayerUtils.cancelStreamTitleCommandsServer1();
        PlayerUtils.sendToStreamTitleCommandsServer1(PlayerUtils.playerState.currentPlayingStation.id);
        // When the station has no entry under index 1, the first URL is used instead of the one
        // the attributes picked.
        if (StaticUtils._activity.getStation(PlayerUtils.playerState.currentPlayingStation.id).streamUrls.get(1) == null)
            PlayerUtils.playerState.currentPlayingURLNumber = 0;

        // The URL, sample rate, bitrate, channel count and stream type used by the connection, the
        // buffer sizing and the headers come from this entry; if it is null the previous session's
        // values stay in place.
        StreamUrls su = PlayerUtils.playerState.currentPlayingStation.streamUrls.get(PlayerUtils.playerState.currentPlayingURLNumber);
        if (su != null) {
            currentPlayingUrl = su.url;
            currentPlayingSampleRate = su.samplerate;
            currentPlayingBitrate = su.bitrate;
            currentPlayingMode = su.channels;
            streamType = su.streamType;
        }

        // 44100 * 2 / 5.5125 is exactly 16000, so this is bufferSize * 16000 bytes, for example
        // 80000 for bufferSize 5; socketServer recomputes it per block.
        bufferSizeBytes = (int) Math.round(RadioApplication.bufferSize * 44100 * 2 / 5.5125);

        // Made on the main looper: this thread prepared a looper but never runs it
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connectionTimer != null)
                    connectionTimer.cancel();
                // Runs for bufferSize seconds plus 4 s, for example 9000 ms with bufferSize 5; if
                // playback has not started by then the session stops with a timeout message. The
                // 50 ms ticks do nothing.
                connectionTimer = new CountDownTimer(Math.round(RadioApplication.bufferSize * 1000) + 4000, 50) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        if (!PlayerUtils.playerState.get("isPlaying")) {
                            Exception exception = new Exception("Stop by connection timer");
                            errorHandler(exception, true);
                        }
                    }
                }.start();
            }
        });

        for (int i = 0; i < 10; i++) {
            averageBitRateArrayList.add((float) 128);
        }

        // Starts after streamLoadedTimeout ms and repeats every streamLoadedInterval ms until the
        // activity stops it.
        isStreamLoadedTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // loadFirstBytes becomes positive once a connection has connected, which
                        // marks the station online and ends these checks; otherwise, if the
                        // connection points elsewhere, it is dropped and the station is started
                        // again, and the station is reported offline.
                        if (RadioApplication.loadFirstBytes > 0) {
                            PlayerUtils.checkStationOnline(PlayerUtils.playerState.currentPlayingStation.id, false, false);
                            StaticUtils._activity.stopStreamLoadedTimer();
                        } else {
                            if (!getConnectionState(PlayerUtils.playerState.currentPlayingStation.streamUrls.get(PlayerUtils.playerState.currentPlayingURLNumber).url)) {
                                disconnectRadioServiceFromStream();
                                startedFlg = false;
                                StaticUtils._activity.initTabs.runStation(PlayerUtils.playerState.currentPlayingStation.id, false);
                            }
                            PlayerUtils.checkStationOnline(PlayerUtils.playerState.currentPlayingStation.id, true, true);
                        }
                    }
                });
            }
        };

        // A cancelled Timer rejects new tasks, so a fresh Timer is made before scheduling.
        try {
            if (streamLoadedTimer == null) {
                streamLoadedTimer = new Timer();
                streamLoadedTimer.scheduleAtFixedRate(isStreamLoadedTask, streamLoadedTimeout, streamLoadedInterval);
            } else {
                streamLoadedTimer.cancel();
                streamLoadedTimer = new Timer();
                streamLoadedTimer.scheduleAtFixedRate(isStreamLoadedTask, streamLoadedTimeout, streamLoadedInterval);
            }
        } catch (java.lang.IllegalStateException e) {
            streamLoadedTimer = new Timer();
        }

        // The speed check covers one buffer's worth of time: bufferSize 5 gives a 5000 ms
        // interval.
        streamLoadingInterval = Math.round(RadioApplication.bufferSize * 1000);
        isStreamLoadingTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        long sumBufOutLength = RadioService.this.sumBufOutLength;
                        long loadedLength = sumBufOutLength - isStreamLoadingTaskSumBufOutLengthOld;
                        // Bytes * 8 per millisecond equals kbit/s: 80000 bytes in 5000 ms gives 8
                        // * 80000 / 5000 = 128.
                        long streamBitRate = 8 * loadedLength / streamLoadingInterval * streamLoadingIntervalFactor;
                        StaticUtils.setStreamSpeedText(streamBitRate);

                        // Too few bytes arrived during the last interval
                        boolean lowBitrate = (float) (loadedLength * streamLoadingIntervalFactor) < streamLoadingInterval * 1500 / (streamLoadingIntervalFactor * 1000);

                        // The low-speed limit is 1.5 bytes per ms at factor 1, so with a 5000 ms
                        // interval fewer than 7500 bytes counts as low; a phone pause takes the
                        // same path.
                        if (lowBitrate || telephonyPauseFlg) {
                            // lowBitrateFactor is 0 for a buffer of 3 s or less, so the first low
                            // interval already pauses; larger buffers tolerate 60, 120 or 30000
                            // intervals first.
                            if (lowBitrateIncrement >= lowBitrateFactor || telephonyPauseFlg) {
                                if (StaticUtils.isOnline() || telephonyPauseFlg) {
                                    PlayerUtils.pauseByBitrate(telephonyPauseFlg);
                                    if (telephonyPauseFlg) {
                                        _player.pause();
                                        // Offsets the increment below, so the count does not grow
                                        // while the phone keeps playback paused.
                                        lowBitrateIncrement--;
                                    }
                                    lowBitrateFlg = true;
                                } else {
                                    // Low speed while the device is offline ends the session with
                                    // the no-connection code instead of pausing.
                                    errorNumber = 0;
                                    stop(false, false, false);
                                }
                            }
                            lowBitrateIncrement++;
                        } else {
                            // The first interval at normal speed resumes a pause caused by low
                            // speed and resets the count.
                            if (lowBitrateFlg) {
                                PlayerUtils.resumeByBitrate(PlayerUtils.playerState.currentPlayingStation.name);
                                lowBitrateFlg = false;
                            }
                            lowBitrateIncrement = 0;
                        }
                        isStreamLoadingTaskSumBufOutLengthOld = RadioService.this.sumBufOutLength;
                    }
                });
            }
        };

        // Created here but scheduled only when socketServer starts playback.
        streamLoadingTimer = new Timer();

        /** Если в интервал переоткрываетья поток */
        reconnectToStreamTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Requires at least a tenth of the nominal byte rate: bitrate * 1000 / 80
                        // is 1600 bytes per second at 128 kbps, so over 7 s fewer than 11200 bytes
                        // reconnects, and only when the reconnect setting is on.
                        long sumBufOutLength = RadioService.this.sumBufOutLength;
                        long diff = sumBufOutLength - reconnectToStreamTimerSumBufOutLengthOld;

                        // currentTimeMillis() / 1000 is integer division, so elapsed time is
                        // counted in whole seconds.
                        float diffTime = System.currentTimeMillis() / 1000 - reconnectToStreamTimerTimeOld;

                        if (RadioApplication.reconnectToStreamFlg && ((currentPlayingBitrate * 1000) / 80) * diffTime > diff) {
                            Exception e = new Exception("reconnectToStreamByLowBitrate");
                            errorHandler(e, true);
                        }

                        reconnectToStreamTimerSumBufOutLengthOld = sumBufOutLength;
                        reconnectToStreamTimerTimeOld = System.currentTimeMillis() / 1000;
                    }
                });
            }
        };

        reconnectToStreamTimer = new Timer();

    }

    /**
     * Returns false only when the current connection's URL does not contain the expected one; that
     * connection is then disconnected. Any exception leaves the result true.
     */
    public boolean getConnectionState(String url) {
        boolean connectionStateFlg = true;
        try {
            String urlS = "";
            if (cn != null) {
                if (cn.getURL() != null)
                    urlS = cn.getURL().toString();
                else urlS = null;

                if (urlS != null && !urlS.contains(url)) {
                    cn.disconnect();
                    connectionStateFlg = false;
                }
            }
            // When there is no connection or its URL does not match, a redirect lookup for the
            // previous station is requested once, guarded by getStationURLRedirectFlg.
            if (!(urlS != null && urlS.contains(url))) {
                if (!PlayerUtils.playerState.getStationURLRedirectFlg) {
                    PlayerUtils.playerState.getStationURLRedirectFlg = true;
                    PlayerUtils.getStationURLRedirect(PlayerUtils.playerState.oldPlayingStationId);
                }
            }
        }    catch (Exception ignored) {
        } return connectionStateFlg;
    }

    /**
     * Marks the end of stream as deliberate and sets the timeout marker before disconnecting, so
     * the read loop's resulting error or -1 is treated as a normal stop and errorHandler ignores
     * it.
     */
    public void disconnectRadioServiceFromStream() {
        stoppedExternalBufOutLengthTempEqualMinusOneFlg = true;
        try {
            if (cn != null) {
                cn.setConnectTimeout(100000);
                cn.disconnect();
                connectToStreamFlg = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Result of connectToStream: the icy-metaint header value, if any, and the exception; an
     * exception with an empty message means the connect succeeded.
     */
    private class StreamBegin {
        public String icyMetaintStr = null;
        public byte[] bufOut = null;
        public Exception exception = null;

        public StreamBegin(String icyMetaintStrExt, byte[] bufOutExt, Exception exceptionExt) {
            icyMetaintStr = icyMetaintStrExt;
            bufOut = bufOutExt;
            exception = exceptionExt;
        }
    }

    /**
     * Header bytes sit in a fixed 1024-byte array, so the real length is carried alongside.
     */
    private class PlayerHeaders {
        public byte[] playerHeadersBytes;
        public int playerHeadersBytesLength;

        public PlayerHeaders(byte[] playerHeadersBytesExt, int playerHeadersBytesLengthExt) {
            playerHeadersBytes = playerHeadersBytesExt;
            playerHeadersBytesLength = playerHeadersBytesLengthExt;
        }
    }

    /**
     * Drops any previous connection with the timeout marker set, opens a new one with the
     * station's user agent and referer, connects and opens the input stream; failures are returned
     * in the result instead of thrown.
     */
    private StreamBegin connectToStream() {

        String urlStr = currentPlayingUrl;
        byte[] bufOut = new byte[16384]; // Buffer for the sound data
        Exception exception = new Exception("");
        String icyMetaint = null;

        try {
            String userAgent = ""; // User-Agent for the stream
            String referer = null; // Referer for the stream

            try {
                cn.setConnectTimeout(100000);
                cn.disconnect();
            } catch (Exception ignored) {
            }
            cn = null;

            URL url = new URL(urlStr); // Stream url
            cn = (HttpURLConnection) url.openConnection();
            userAgent = PlayerUtils.playerState.currentPlayingStation.streamUrls.get(PlayerUtils.playerState.currentPlayingURLNumber).userAgent;
            referer = PlayerUtils.playerState.currentPlayingStation.streamUrls.get(PlayerUtils.playerState.currentPlayingURLNumber).referer;

            userAgent = StaticUtils.createUserAgent(userAgent);

            cn.setRequestProperty("User-Agent", userAgent);

            if (referer != null)
                if (referer.length() > 0)
                    cn.setRequestProperty("Referer", referer);

            cn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            cn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            cn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            cn.setRequestProperty("Connection", "Keep-Alive");
            // Icy-MetaData: 1 makes the server interleave metadata blocks in the audio; it is not
            // requested while recording, so the file receives audio bytes only.
            if (PlayerUtils.playerState.currentPlayingStation.isStreamTitle == 1 && !recordingFlg)
                cn.setRequestProperty("Icy-MetaData", "1");

            if (cn == null)
                exception = new Exception("cn == null");
            cn.connect();
            // Counted after a successful connect; isStreamLoadedTask treats a positive value as
            // proof the station answered.
            ++RadioApplication.loadFirstBytes;

            // Any header key containing icy-metaint supplies the metadata interval; with several
            // values the last one wins, and it is repeated to the player by getPlayerHeaders.
            if (cn.getHeaderFields() != null && cn.getHeaderFields().entrySet() != null && !cn.getHeaderFields().entrySet().isEmpty())
                for (Map.Entry<String, List<String>> entry : cn.getHeaderFields().entrySet()) {
                    for (String v : entry.getValue()) {
                        if (entry.getKey() != null)
                            if (entry.getKey().contains("icy-metaint")) {
                                icyMetaint = v;
                            }
                    }
                }

            netStream = cn.getInputStream();
            if (netStream == null)
                exception = new Exception("netStream == null");
        } catch (Exception e) {
            exception = e;
        }
        return new StreamBegin(icyMetaint, bufOut, exception);
    }

    /**
     * Fills numbered blocks from the network until the buffering threshold, then starts the
     * player, sends headers and all buffered blocks to the client, and afterwards forwards each
     * new block as it is read; it returns on end of stream, an external stop or any exception.
     */
    private void socketServer() {
        byte[] bufOut = new byte[81920]; // Buffer for the sound data
        // Byte count per block; the counter advances only while buffering, so at most one block
        // per slot is in use.
        int[] fromInputStreamLengthSum = new int[60];
        List<byte[]> bufOutList = new ArrayList<>();

        try {
            Thread.sleep(100);
            stoppedExternalBufOutLengthTempEqualMinusOneFlg = false;
        } catch (InterruptedException ee) {
            ee.printStackTrace();
        }

        // The short sleep before clearing the end-of-stream flag and connecting keeps the flag
        // raised a little longer for the previous session's loop.
        StreamBegin streamBegin = connectToStream(); // Connect to stream...

        PlayerHeaders playerHeaders = getPlayerHeaders(streamBegin.icyMetaintStr);

        // A successful connect leaves the initial exception with the empty message
        if (streamBegin.exception.getMessage() != "") {
            // The original exception's text is embedded in the message, so errorHandler's text
            // matching still classifies it.
            Exception exception = new Exception("streamBegin.exception: " + streamBegin.exception);
            errorHandler(exception, true);
            return;
        }

        try {
            long timeDiffBufferCompleted = System.currentTimeMillis();
            bufOutList.add(new byte[81920]);

            StaticUtils.progressBarStartFlg = false;
            float progressBarStartLengthSeconds = RadioApplication.bufferSize;
            StaticUtils.setProgressBarColor(R.color.lightBlue, R.color.transparent);

            int fromInputStreamLengthCounter = 0;
            while (true) { // Playing the stream...
                // streamLoadingInterval / 1000 is integer division: 5000 ms at 44100 Hz and 2
                // channels gives 5 * 44100 * 2 / 5.5125 = 80000 bytes.
                bufferSizeBytes = (int) Math.round(streamLoadingInterval / 1000 * currentPlayingSampleRate * currentPlayingMode / 5.5125);

                // During buffering a block is a thirtieth of that, 2666 bytes here, so thirty
                // blocks hold about one buffer; from block 30 on each block is 6000 bytes and the
                // threshold grows to 180000.
                if (fromInputStreamLengthCounter < 30) {
                    bufferSizeBytes = bufferSizeBytes / 30;
                } else
                bufferSizeBytes = 6000;

                fromInputStreamLengthSum[fromInputStreamLengthCounter] = 0;
                // A read may overshoot the target, so a block ends up at least bufferSizeBytes
                // long.
                while (fromInputStreamLengthSum[fromInputStreamLengthCounter] < bufferSizeBytes) { // Downloading...

                    int fromInputStreamLength = netStream.read(bufOut);

                    // -1 means the server closed the stream, or the connection was dropped by
                    // disconnectRadioServiceFromStream, whose flag makes this a normal stop.
                    if (fromInputStreamLength == -1) {
                        try {
                            Thread.sleep(70);
                        } catch (InterruptedException ee) {
                        }

                        Exception exception = new Exception(stoppedExternalBufOutLengthTempEqualMinusOneFlg ? "Normal stop" : "End of stream");
                        errorHandler(exception, true);
                        return;   // Leaving the stream: stopped here, or ended by the server
                    }

                    System.arraycopy(bufOut, 0, bufOutList.get(fromInputStreamLengthCounter), fromInputStreamLengthSum[fromInputStreamLengthCounter], fromInputStreamLength);

                    fromInputStreamLengthSum[fromInputStreamLengthCounter] += fromInputStreamLength;
                    if (stoppedExternalFlg) {
                        break;
                    }
                }

                /** Получаем длину загружаемого потока */
                sumBufOutLength += fromInputStreamLengthSum[fromInputStreamLengthCounter];
                /**Обновляем прогресс бар подклчения к радиостанции*/
                if (sumBufOutLength <= (bufferSizeBytes * 30) || StaticUtils.progressBarStartFlg)
                    StaticUtils.updateConnectionProgressBar(sumBufOutLength, (bufferSizeBytes * 30), progressBarStartLengthSeconds);

                if (stoppedExternalFlg) {
                    Exception exception = new Exception("Normal stop");
                    errorHandler(exception, true);
                    break;
                }
                // Playback starts once the total passes thirty blocks' worth while still in state
                // 1; with 2666-byte blocks that is more than 79980 bytes.
                if (sumBufOutLength > (bufferSizeBytes * 30) && _player.startPlayByDownloadStreamOrPlayFileCreatorCounter == 1) { // Play (=1 start play/=2 next block continue play)

                    _player.startPlayByDownloadStreamOrPlayFileCreatorCounter++;

                    lowBitrateIncrement = 0;
                    lowBitrateFactor = 0;
                    // A larger buffer tolerates more consecutive low-speed intervals before the
                    // speed task pauses playback.
                    if (RadioApplication.bufferSize > 8)
                        lowBitrateFactor = 30000;
                    else if (RadioApplication.bufferSize > 5)
                        lowBitrateFactor = 120;
                    else if (RadioApplication.bufferSize > 3)
                        lowBitrateFactor = 60;

                    // Both speed tasks start now so that buffering time is not counted as a slow
                    // stream.
                    streamLoadingTimer.scheduleAtFixedRate(isStreamLoadingTask, 0, streamLoadingInterval / streamLoadingIntervalFactor);

                    reconnectToStreamInterval = Math.round(RadioApplication.reconnectToStreamTime * 1000);
                    reconnectToStreamTimerTimeOld = System.currentTimeMillis() / 1000;
                    reconnectToStreamTimer.scheduleAtFixedRate(reconnectToStreamTask, 0, reconnectToStreamInterval);

                    /** СТАРТ ПЛЕЕРА */
                    PlayerUtils.stopReConnect(true);
                    // Blocks until a client connects to the server socket, so nothing is written
                    // before then.
                    playerPlay();

                    // The client first gets the synthetic HTTP response, then every buffered block
                    // in order, each also copied to the recording.
                    writeOutputStream(playerHeaders.playerHeadersBytes, playerHeaders.playerHeadersBytesLength); // write headers server->player
                    if (streamBegin.icyMetaintStr == null) {
                        streamBegin.icyMetaintStr = "0";
                    } else if (streamBegin.icyMetaintStr.length() == 0) {
                        streamBegin.icyMetaintStr = "0";
                    }

                    for (int i = 0; i <= fromInputStreamLengthCounter; ++i) {
                        writeOutputStream(bufOutList.get(i), fromInputStreamLengthSum[i]);
                        writeFile(bufOutList.get(i), fromInputStreamLengthSum[i]);
                    }

                    // Index counter is rebuilt as a fresh block and earlier slots become empty
                    // arrays, so every later block is read into and forwarded from that one index.
                    bufOutList.clear();
                    for (int i = 1; i <= fromInputStreamLengthCounter; ++i) {
                        /**Чистим массив до начала следущей сборки */
                        bufOutList.add(new byte[0]);
                    }
                    bufOutList.add(new byte[81920]);
                } else if (_player.startPlayByDownloadStreamOrPlayFileCreatorCounter == 2) {
                    writeOutputStream(bufOutList.get(fromInputStreamLengthCounter), fromInputStreamLengthSum[fromInputStreamLengthCounter]);
                    writeFile(bufOutList.get(fromInputStreamLengthCounter), fromInputStreamLengthSum[fromInputStreamLengthCounter]);
                } else {
                    // Still buffering: open the next block.
                    bufOutList.add(new byte[81920]);
                    ++fromInputStreamLengthCounter;
                }
            }
        } catch (Exception e) {
            errorHandler(e, true);
        }
    }

    /**
     * Starts the player, pauses it at once if a phone call is in progress, then waits for the
     * client connection.
     */
    private void playerPlay() {
        _player.play();
        if (telephonyPauseFlg) {
            PlayerUtils.pauseByBitrate(telephonyPauseFlg);
            _player.pause();
        }
        acceptClientSocket();
    }

    /**
     * Returns raw resource "raw/mp3_<sampleRate>_<channels>". For type 1 with a positive length it
     * builds length + 17 bytes: the first file up to length, then repeats of "raw/ingot" to fill,
     * then a 17-byte trailer whose first byte is 1. Read errors give an empty array.
     */
    private byte[] readLoopFile(int type, int lengthMusicCache) {
        byte[] initBuffArray = new byte[0];
        try {
            int id = getResources().getIdentifier("raw/mp3_" + currentPlayingSampleRate + "_" + currentPlayingMode, "raw", getPackageName());
            InputStream myFile = getResources().openRawResource(id);
            int myAvailableBytes = myFile.available();
            DataInputStream myDataInputStream = new DataInputStream(myFile);

            byte[] myBuffArray = new byte[myAvailableBytes];
            myDataInputStream.readFully(myBuffArray);
            myDataInputStream.close();

            if ((type == 1) && (lengthMusicCache > 0)) {
                int id2 = getResources().getIdentifier("raw/ingot", "raw", getPackageName());
                InputStream myFile2 = getResources().openRawResource(id2);
                int myLoopAvailableBytes = myFile2.available();
                DataInputStream myDataInputStream2 = new DataInputStream(myFile2);

                byte[] myBuffArray2 = new byte[myLoopAvailableBytes];
                myDataInputStream2.readFully(myBuffArray2);
                myDataInputStream2.close();

                initBuffArray = new byte[lengthMusicCache + 17];

                if (lengthMusicCache > myAvailableBytes) {
                    System.arraycopy(myBuffArray, 0, initBuffArray, 0, myAvailableBytes);
                    int myBuffArrayCursor = myAvailableBytes;
                    // Fill the rest with repeats of the loop file
                    while (lengthMusicCache > myBuffArrayCursor) {
                        // Example: length 10000, first file 4000 and loop file 2500 bytes: copies
                        // 4000, then 2500, 2500 and a final 1000 when only 1000 remain.
                        int localLength = lengthMusicCache - myBuffArrayCursor;
                        int updateBuffArrayLength = localLength < myLoopAvailableBytes ? localLength % myLoopAvailableBytes : myLoopAvailableBytes;
                        System.arraycopy(myBuffArray2, 0, initBuffArray, myBuffArrayCursor, updateBuffArrayLength);
                        myBuffArrayCursor += updateBuffArrayLength;
                    }
                }
                else
                {
                    System.arraycopy(myBuffArray, 0, initBuffArray, 0, lengthMusicCache);
                }

                byte bufArray[] = new byte[17];
                bufArray[0] = 1;
                System.arraycopy(bufArray, 0, initBuffArray, lengthMusicCache, bufArray.length);

            } else {
                initBuffArray = new byte[myAvailableBytes];
                System.arraycopy(myBuffArray, 0, initBuffArray, 0, myBuffArray.length);
            }
        } catch (IOException ignored) {
        }

        return initBuffArray;
    }

    /**
     * Blocks until a client connects, then sets keep-alive, no-delay and a 150 s read timeout and
     * consumes the request; an IOException leaves outputStream as it was, and the following writes
     * then fail into errorHandler.
     */
    private void acceptClientSocket() {
        try {
            socket = serverSocket.accept();        // Wait for client connection...

            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(150000);

            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String str;
            // Skip the client's request headers
            while (true) {
                // A blank line ends the HTTP request headers, and null means the client closed the
                // connection; either way the response can start.
                str = reader.readLine();
                if (str == null || str.isEmpty()) {
                    break;
                }
            }
            outputStream = socket.getOutputStream();

        }
        catch (IOException e) {
        }
    }

    /**
     * Write failures are reported with writeOutputStreamError false, which is the only case where
     * errorHandler classifies "Broken pipe" on its own.
     */
    private void writeOutputStream(byte[] buff, int len) {
        try {
            outputStream.write(buff, 0, len);
        } catch (Exception e) {
            errorHandler(e, false);
        }
    }

    /**
     * Copies a block to whichever recording sink is open; on a failure recording is switched off,
     * the sinks are closed and the error is reported, which also keeps postponeStopRecord from
     * showing its dialog later.
     */
    private void writeFile(byte[] buff, int len) {
        if (recordingFlg) {
            try {
                if (recFile != null)
                    recFile.write(buff, 0, len);
                if (recStream != null)
                    recStream.write(buff, 0, len);
            } catch (Exception exception) {
                recordingFlg = false;
                postponedRecordingFlg = false;
                try {
                    if (recFile != null)
                        recFile.close();
                    if (recStream != null) {
                        recStream.close();
                        StaticUtils.closeRecStream();
                    }
                } catch (IOException e) { }
                recFile = null;
                recStream = null;
                StaticUtils.recordingException(exception.toString());
            }
        }
    }

    /**
     * Maps the exception's lowercased text to a message and code, then closes the sockets and
     * stops with the reasons stored by the last stop call.
     */
    private void errorHandler(Exception exception, Boolean writeOutputStreamError) {
        Throwable throwable = new Throwable();
        StackTraceElement[] stackTraceElements = throwable.fillInStackTrace().getStackTrace();
        String callingMethodName = stackTraceElements[1].getMethodName();

        // The else-if chain below assigns both values again, except that the netStream == null
        // branch sets only the text, which keeps code 1 from here.
        if (cn == null) {
            stopString = _radioService.getResources().getString(R.string.playError);
            errorNumber = 1;
        }
        // The 100000 timeout marks a deliberate disconnect, so its errors are ignored.
        if (cn != null && cn.getConnectTimeout() == 100000) {
            return;
        }
         else if ((errorHandlerCallCount = errorHandlerCallCount+1) > 1) {
            return;
        } else if (exception.toString().toLowerCase().contains("Normal stop".toLowerCase())) {
            stopString = _radioService.getResources().getString(R.string.stop);
            errorNumber = 3;
        } else if (exception.toString().toLowerCase().contains("SocketTimeoutException".toLowerCase())) {
            stopString = _radioService.getResources().getString(R.string.stopByTimeout);
            errorNumber = 1;
        } else if (exception.toString().toLowerCase().contains("SocketException".toLowerCase())) {
            stopString = _radioService.getResources().getString(R.string.playError);
            errorNumber = 1;
        } else if (exception.toString().toLowerCase().contains("ETIMEDOUT".toLowerCase())) {
            stopString = _radioService.getResources().getString(R.string.playError);
            errorNumber = 1;
        } else if (exception.toString().toLowerCase().contains("ECONNRESET".toLowerCase())) {
            stopString = _radioService.getResources().getString(R.string.playError);
            errorNumber = 1;
        } else if (exception.toString().toLowerCase().contains("FileNotFound".toLowerCase()) || exception.toString().toLowerCase().contains("ConnectException".toLowerCase())) {
            // A missing resource or a refused connection means the stream is unavailable, code 2,
            // the only code whose message stop passes on.
            stopString = _radioService.getResources().getString(R.string.noStream);
            errorNumber = 2;
        } else if (exception.toString().toLowerCase().contains("netStream == null".toLowerCase())) {
            stopString = _radioService.getResources().getString(R.string.noStream);
        } else if (exception.toString().toLowerCase().contains("EPIPE".toLowerCase())) {
            stopString = _radioService.getResources().getString(R.string.reload);
            errorNumber = 1;
        } else if (exception.toString().toLowerCase().contains("EBADF".toLowerCase())) {
            stopString = _radioService.getResources().getString(R.string.reload);
            errorNumber = 1;
        } else if (exception.toString().toLowerCase().contains("Stop by connection timer".toLowerCase())) {
            stopString = _radioService.getResources().getString(R.string.stopByTimeout);
            errorNumber = 1;
        } else if (!writeOutputStreamError && exception.toString().toLowerCase().contains("Broken pipe".toLowerCase())) {
            // Only errors from writing to the client are classified as broken pipe here; the same
            // text from the read side falls through to the generic case.
            stopString = _radioService.getResources().getString(R.string.playError);
            errorNumber = 1;
        } else if (exception.toString().toLowerCase().contains("reconnectToStreamByLowBitrate".toLowerCase())) {
            stopString = _radioService.getResources().getString(R.string.reconnectToStreamByLowBitrate);
            errorNumber = 1;
        } else {
            // Anything unrecognised, "End of stream" included, is reported as a play error with
            // code 3.
            stopString = _radioService.getResources().getString(R.string.playError);
            errorNumber = 3;
        }
        closeSockets();
        stop(stopByTimerFlg, fromReStartPlayFlg, manuallyStopFlg);
    }

    /**
     * Each step has its own try, so a null or already-closed stream, socket or connection does not
     * stop the remaining steps; this disconnect does not set the timeout marker.
     */
    public void closeSockets() {
        try {
            outputStream.flush();
        } catch (Exception ignored) {
        }
        try {
            outputStream.close();
        } catch (Exception ignored) {
        }
        try {
            socket.shutdownInput();
            socket.shutdownOutput();
            socket.close();
        } catch (Exception ignored) {
        }
        try {
            cn.disconnect();
        } catch (Exception ignored) {
        }
    }

    // отправляем данные,которые хочет получить player
    private PlayerHeaders getPlayerHeaders(String icyMetaintStr) {
        // Builds an HTTP/1.0 200 response for the client with the content type of the stream; the
        // icy-metaint and icy-pub lines are included only when the station sent an icy-metaint
        // header.
        String header1 = "HTTP/1.0 200 OK\r\n";
        String header2 = "Connection: Keep-Alive\r\n";
        String header2_1 = "Keep-Alive: timeout=150, max=1\r\n";
        String header3 = "Content-Type: " + StaticUtils.getContentTypeStr(streamType) + "\r\n";
        String header3_2 = "icy-metaint: " + icyMetaintStr + "\r\n";
        String header3_3 = "icy-pub: 1\r\n";
        String header4 = "Cache-Control: no-cache\r\n";
        String header5 = "Pragma: no-cache\r\n";
        String header6 = "\r\n"; //end - 0d0a

        String playerHeaders = header1 + header2 + header2_1 + header3;
        if (icyMetaintStr != null)
            playerHeaders += header3_2 + header3_3;
        playerHeaders += header4 + header5 + header6;

        // The bytes are copied into a 1024-byte array with the actual length returned alongside,
        // and writeOutputStream sends only that many bytes.
        byte[] playerHeadersBytes = new byte[1024];
        int playerHeadersBytesLength = playerHeaders.getBytes().length;
        System.arraycopy(playerHeaders.getBytes(), 0, playerHeadersBytes, 0, playerHeaders.getBytes().length);

        return new PlayerHeaders(playerHeadersBytes, playerHeadersBytesLength);

    }

    /**
     * Copies the given header text into a 1024-byte array without returning its length.
     */
    private byte[] getPlayerHeaders1(String playerHeaders) {
        byte[] playerHeadersBytes = new byte[1024];
        System.arraycopy(playerHeaders.getBytes(), 0, playerHeadersBytes, 0, playerHeaders.getBytes().length);

        return playerHeadersBytes;
    }

    /**
     * True from play until stopPlayer handles a stop.
     */
    public boolean getRadioServiceState() {
        return startedFlg;
    }

}
