package cn.com.jallatec.xiaoka.base;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.robolectric.Robolectric;
import org.robolectric.TestLifecycleApplication;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import cn.com.jallatec.xiaoka.iflytek.IflytekManager;
import cn.com.jallatec.xiaoka.music.service.AudioHelpService;

import com.elvavo.connect.impl.ConnectionManager;
import com.m800.phoneverification.api.M800VerificationManager;
import com.m800.phoneverification.impl.connect.M800VerificationConfig;
import com.m800.sdk.M800SDK;

/**
 * The app under Robolectric (which picks "Test" + the manifest's application class by name).
 * Robolectric records startService and bindService but runs no service; this does what Android
 * does for the app's own in-process services: the first start or bind creates the service, a
 * bind hands its binder to the connection, a start delivers onStartCommand, each on the main
 * thread. Its clock starts as a device's that has run a while. Its media player loops a looping
 * sound as a device's does (ShadowDeviceMediaPlayer, registered in robolectric.properties). Its
 * microphone records at the pace of the rate asked for (Microphone), also through a MediaRecorder
 * (ShadowDeviceMediaRecorder, registered there), the running tasks show the app's top screen while
 * one is resumed, as Android reports them, and the MP3 encoder of util.NativesMethods is
 * ShadowNativesMethods (registered in robolectric.properties). After each test it takes back what
 * the start configured in the messaging SDK's singletons and statics (they outlive the test in
 * Robolectric's shared class loader).
 */
public class TestBaseApplication extends BaseApplication implements TestLifecycleApplication {
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int startId;
    /** Robolectric's binders by intent, which answer binds through any other context. */
    private Map<Object, Object> binders;
    /** The app's resumed screens, the latest last. */
    private final List<Activity> resumed = new ArrayList<>();

    @Override
    public void onCreate() {
        // a device's clock has run since boot, Robolectric's starts near 0 each test: the SDK's limit
        // of one forced reconnect in ten seconds (ConnectionManager) would refuse the first one
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // a device plays the app's sounds and the media it is given; Robolectric's player only what it is told the length of
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(length(source), 0));
        // a device's microphone records in time, Robolectric's hands back at once whatever is asked
        Microphone.install();
        // Android reports the app's task on top while one of its screens is resumed; Robolectric reports none
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                resumed.remove(activity);
                resumed.add(activity);
                showTasks();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                resumed.remove(activity);
                showTasks();
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        // AudioPlayService binds its helper through its own context
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(new Intent(this, AudioHelpService.class),
                new ComponentName(this, AudioHelpService.class),
                Robolectric.buildService(AudioHelpService.class).get().onBind(new Intent(this, AudioHelpService.class)));
        // a bind to one of the app's own services that finds no binder there creates the service first
        try {
            Object shadow = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            Field table = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
            table.setAccessible(true);
            binders = new HashMap<Object, Object>((Map<?, ?>) table.get(shadow)) {
                @Override
                public Object getOrDefault(Object key, Object otherwise) {
                    ComponentName name = ((Intent.FilterComparison) key).getIntent().getComponent();
                    if (name != null && name.getPackageName().equals(getPackageName()) && !containsKey(key)) {
                        service(name);
                    }
                    return super.getOrDefault(key, otherwise);
                }
            };
            table.set(shadow, binders);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    @Override
    public boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
        final ComponentName name = intent.getComponent();
        if (name == null || !name.getPackageName().equals(getPackageName())) {
            return super.bindService(intent, connection, flags);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                connection.onServiceConnected(name, service(name).get().onBind(intent));
            }
        });
        return true;
    }

    @Override
    public ComponentName startService(final Intent intent) {
        ComponentName started = super.startService(intent);
        final ComponentName name = intent.getComponent();
        if (name != null && name.getPackageName().equals(getPackageName())) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    service(name).withIntent(intent).startCommand(0, ++startId);
                }
            });
        }
        return started;
    }

    /** The app's task with its latest resumed screen on top, or no task of the app. */
    private void showTasks() {
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        if (!resumed.isEmpty()) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = resumed.get(resumed.size() - 1).getComponentName();
            task.baseActivity = task.topActivity;
            tasks.add(task);
        }
        shadowOf((ActivityManager) getSystemService(ACTIVITY_SERVICE)).setTasks(tasks);
    }

    private ServiceController<? extends Service> service(ComponentName name) {
        ServiceController<? extends Service> controller = services.get(name.getClassName());
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // kept before create(), which runs the main looper and with it the next queued start or bind
            services.put(name.getClassName(), controller);
            controller.create();
        }
        // binds through other contexts read the binder from this table, also those made while create() ran the main looper
        Intent bind = new Intent().setComponent(name);
        if (!binders.containsKey(new Intent.FilterComparison(bind))) {
            shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(bind, name, controller.get().onBind(bind));
        }
        return controller;
    }

    /** The playing time of a sound (a WAV's frames at its rate: a raw resource, a file or a URL); of what can't be read, a song's. */
    private int length(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            Uri uri = Uri.parse((String) field.get(source));
            InputStream in;
            if ("android.resource".equals(uri.getScheme())) {
                in = getResources().openRawResource(Integer.parseInt(uri.getLastPathSegment()));
            } else if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                in = new FileInputStream(uri.getPath());
            } else {
                java.net.URLConnection connection = new java.net.URL(uri.toString()).openConnection();
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(2000);
                in = connection.getInputStream();
            }
            try (AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(in))) {
                return (int) (audio.getFrameLength() * 1000 / audio.getFormat().getFrameRate());
            }
        } catch (Exception e) {
            return 180000;
        }
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        // the start configures the SDK on a background task; its last step adds these addresses
        for (int i = 0; i < 50 && !M800VerificationConfig.baseUrls.contains("https://ivs.elvavo.com"); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        M800VerificationConfig.baseUrls.clear();
        // as in a new process, the next verification reads the strings' fallback into them again
        setStatic(M800VerificationConfig.class, "initialized", false);
        clearStatic(M800SDK.class, "INSTANCE");
        // the voice engine's speech and listening end on the main looper, whose queue the test's end drops: a
        // listening left open would stay open for every later test, so the next start makes a new engine, as a new process does
        clearStatic(IflytekManager.class, "instance");
        clearStatic(M800SDK.class, "_configuration");
        clearStatic(M800VerificationManager.class, "sInstance");
        setStatic(ConnectionManager.class, "lastForcedReconnectTime", -1L);
    }

    private static void clearStatic(Class<?> owner, String name) {
        setStatic(owner, name, null);
    }

    private static void setStatic(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
