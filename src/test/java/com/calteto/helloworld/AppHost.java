package com.calteto.helloworld;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.audiofx.AudioEffect;
import android.os.Looper;
import android.widget.RemoteViews;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part under Robolectric, which stands in for the device here: what Android does for
 * the app (install-time permissions, the launcher's intent, starting the activity the splash asks
 * for, creating started and bound services) and none of the app's jobs.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    public ActivityController<MainActivity> main;

    /** Launches SplashScreen as the launcher does, lets it hand over and runs MainActivity. */
    public MainActivity launch() {
        addMp3Decoder();
        // The device has a loudness enhancer (the volume booster's effect).
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_LOUDNESS_ENHANCER.toString(),
                "fe3199be-aed0-413f-87bb-11260eb63cf1", AudioEffect.EFFECT_INSERT, "Loudness Enhancer", "host"));
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WAKE_LOCK, Manifest.permission.FOREGROUND_SERVICE,
                Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, SplashScreen.class));
        Robolectric.buildActivity(SplashScreen.class, launcher).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).create();
        startServices();
        // RadioService is created as a device creates it for a bind, and its binder handed to the bind.
        ServiceController<RadioService> radio = Robolectric.buildService(RadioService.class).create();
        services.put(RadioService.class.getName(), radio);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioService.class),
                radio.get().onBind(new Intent(app, RadioService.class)));
        main.start().postCreate(null).resume().visible();
        run(1000);
        return main.get();
    }

    /** The device's MP3 decoder: each MPEG-1 Layer III frame gives 1152 stereo 16-bit samples (silent here). */
    private static void addMp3Decoder() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG);
        String name = "host.mp3.decoder";
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()).build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(8192, 4608, (in, out) -> out.put(new byte[4608])));
    }

    /** Creates the services the app started (once each) and delivers their start commands. */
    public void startServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Lets the app run for about this many milliseconds, real and looper time together. */
    public void run(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            startServices();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The device's widget host (robolectric.properties): an update for a provider reaches each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class Widgets extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }
}
