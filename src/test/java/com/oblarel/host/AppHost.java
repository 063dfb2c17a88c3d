package com.oblarel.host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblarel.location.LocationCenter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the app under Robolectric: a device with a mounted storage card and
 * a video decoder, the app's server played by a MockWebServer, the launcher that starts the app,
 * and a user who waits and taps.
 */
public final class AppHost {

    private AppHost() {
    }

    /** The activities started so far, which keep their timers running until they are closed. */
    private static final List<ActivityController<? extends Activity>> STARTED = new ArrayList<>();

    /** A small PNG picture (4 x 3 blue pixels), what the server answers for any image file. */
    private static final byte[] PICTURE = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAADCAIAAAA7ljmRAAAAEElEQVR4nGMwTjsDRww4OQA/XBC9QOaw3gAAAABJRU5ErkJggg==");

    /**
     * Serves the app's API: a request whose path starts with a key gets that key's JSON (keys are
     * tried in the map's order), a photo uploaded as to Qiniu gets Qiniu's answer, a request for a
     * .jpg or .png file gets a small picture, any other gets an empty object. The app's server
     * setting points every request here.
     */
    public static MockWebServer serve(final Map<String, String> jsonByPath) throws IOException {
        return serve(jsonByPath, 0);
    }

    /** As serve, over a network where every answer takes the given time to arrive. */
    public static MockWebServer serve(final Map<String, String> jsonByPath, final long latencyMillis) throws IOException {
        closeAll();
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request).setHeadersDelay(latencyMillis, TimeUnit.MILLISECONDS);
            }

            private MockResponse answer(RecordedRequest request) {
                for (Map.Entry<String, String> entry : jsonByPath.entrySet()) {
                    if (request.getPath().startsWith(entry.getKey())) {
                        return new MockResponse().setHeader("Content-Type", "application/json").setBody(entry.getValue());
                    }
                }
                if (request.getPath().equals("/") && "POST".equals(request.getMethod())) {
                    // Qiniu's form upload, which answers with the key the file is stored under.
                    Matcher key = Pattern.compile("name=\"key\"\r\n(?:[^\r]+\r\n)*\r\n([^\r]*)").matcher(request.getBody().clone().readUtf8());
                    return new MockResponse().setHeader("Content-Type", "application/json")
                            .setBody("{\"key\":\"" + (key.find() ? key.group(1) : "") + "\"}");
                }
                String file = request.getPath().replaceFirst("\\?.*", "");
                if (file.endsWith(".jpg") || file.endsWith(".png")) {
                    return new MockResponse().setBody(new Buffer().write(PICTURE));
                }
                return new MockResponse().setBody("{}");
            }
        });
        server.start();
        System.setProperty("oblarel.server", server.url("/").toString());
        return server;
    }

    /** A server on a network that fails: it drops every connection once it has read the request. */
    public static MockWebServer serveDroppedConnections() throws IOException {
        MockWebServer server = serve(Collections.<String, String>emptyMap());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
            }
        });
        return server;
    }

    /** The first request the app sent to the path, skipping the others (background requests among them). */
    public static RecordedRequest requestTo(MockWebServer server, String path) throws InterruptedException {
        RecordedRequest request;
        while ((request = server.takeRequest(1, TimeUnit.SECONDS)) != null) {
            if (request.getPath().startsWith(path)) {
                return request;
            }
        }
        throw new AssertionError("no request to " + path);
    }

    /** A device with a mounted storage card of 400 MB free and a decoder for any video. */
    public static void prepareDevice() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200000, 100000, 100000);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /** The device knows where it is: satellite and network fixes at the place, location permission granted. */
    public static void locate(double latitude, double longitude) {
        forgetLocations();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(locationManager).setProviderEnabled(provider, true);
            Location fix = new Location(provider);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            fix.setTime(System.currentTimeMillis());
            shadowOf(locationManager).simulateLocation(fix);
        }
    }

    /**
     * Starts the app's location center afresh, as a new process does: the one an earlier test made
     * keeps that test's fixes and follows that test's location manager.
     */
    public static void forgetLocations() {
        ReflectionHelpers.setStaticField(LocationCenter.class, "instance", null);
    }

    /** Starts the activity the manifest marks as launcher, as the home screen does. */
    public static Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return start(intent);
    }

    /** Starts the activity an intent names and brings it to the front. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            STARTED.add(controller);
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Pauses the activities that earlier tests left running, so their timers call no later test's server. */
    private static void closeAll() {
        for (ActivityController<? extends Activity> controller : STARTED) {
            try {
                controller.pause();
            } catch (RuntimeException appGone) {
                // the earlier test's application is gone, so unregistering its receivers fails;
                // the screens cancel their timers before that
            }
        }
        STARTED.clear();
    }

    /** Opens a link as the system does when the user taps it: the activity whose filter takes it starts. */
    public static Activity open(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        return start(intent);
    }

    /** Starts the activity that the given one started last, or returns null when it started none. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : start(next);
    }

    /** Lets time pass on the main thread while background work (network, AsyncTasks) goes on. */
    public static void wait(int millis) {
        for (int passed = 0; passed < millis; passed += 100) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * The display shows the surfaces of an activity: their holders' callbacks learn it, and the
     * listeners of texture views get their surface texture.
     */
    public static void showSurfaces(View view) {
        if (view instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) view;
            for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(surfaceView.getHolder());
            }
        } else if (view instanceof TextureView) {
            TextureView textureView = (TextureView) view;
            if (textureView.getSurfaceTextureListener() != null) {
                textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0),
                        textureView.getWidth(), textureView.getHeight());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                showSurfaces(group.getChildAt(i));
            }
        }
    }

    /** The shown text view whose text contains the given words, as a user spots it; null when none shows it. */
    public static TextView findText(Activity activity, String words) {
        return findText(activity.getWindow().getDecorView(), words);
    }

    private static TextView findText(View view, String words) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(words)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), words);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The activity's class and the texts a user sees on it, one per line. */
    public static String describe(Activity activity) {
        StringBuilder text = new StringBuilder(activity.getClass().getName()).append('\n');
        collectTexts(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectTexts(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), text);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void savePicture(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
