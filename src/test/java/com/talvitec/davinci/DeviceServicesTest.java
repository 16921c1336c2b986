/*
 * Drives MainActivity under Robolectric to check how device services reach the engine. The shadows
 * at the top replace the native engine, particle and callback entry points, and each call appends
 * one text line to SEEN. Each test feeds platform events through the shadowed system services:
 * sensor readings, locations, rotations, NSD listener calls, media player states and permission
 * results. It then compares the SEEN lines picked out by their first word. launch() rebuilds the
 * activity, engine and audio handles and clears SEEN before each test, so tests share only static
 * shadow setup.
 */
package com.talvitec.davinci;

import static android.content.pm.ActivityInfo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.*;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.hardware.*;
import android.location.*;
import android.net.*;
import android.net.nsd.*;
import android.os.*;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.*;
import com.talvitec.davinci.audio.AudioService;
import com.talvitec.davinci.discovery.*;
import com.talvitec.davinci.engine.ShadowDaVinci;
import com.talvitec.davinci.forkParticle.ForkParticleAPI;
import com.talvitec.davinci.host.Launch;
import com.talvitec.davinci.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.InetAddress;
import java.util.*;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceServicesTest.Engine.class, DeviceServicesTest.Particles.class, DeviceServicesTest.Found.class,
        DeviceServicesTest.Resolved.class, DeviceServicesTest.Answer.class})
public class DeviceServicesTest {
    // Synchronized because the particle and advertising-id checks poll while other threads may
    // append. seen() still locks it while streaming, since iterating a synchronized list needs the
    // caller to hold its lock.
    static final List<String> SEEN = Collections.synchronizedList(new ArrayList<>());
    // Readings are multiplied by this before delivery, and the expected lines show 1.0 for a
    // reading of 1 × G, so readings reach the engine in units of g.
    static final float G = SensorManager.GRAVITY_EARTH;

    @Implements(DaVinci.class)
    public static class Engine extends ShadowDaVinci {
        /**
         * Formats id and axes to one decimal under the root locale, so 1.0 never prints as 1,0.
         * The timestamp is dropped, so interval checks rest only on which readings appear and in
         * what order.
         */
        @Implementation protected static void NativeOnAccelerometerUpdate(int id, double t, double x, double y, double z) {
            SEEN.add(String.format(Locale.ROOT, "acc %d %.1f %.1f %.1f", id, x, y, z));
        }
        /**
         * Only id and latitude are kept, so the geolocation test tells its fixes apart by latitude
         * alone.
         */
        @Implementation protected static void NativeOnGeolocationUpdate(int id, double lat, double lon, double alt,
                double h, double v, double s, double hd, double t) {
            SEEN.add("geo " + id + " " + lat);
        }
        /**
         * Provider and status are joined into one line, such as "gps disabled", so the status
         * check can filter on the provider name.
         */
        @Implementation protected static void NativeOnStatus(String provider, String status) { SEEN.add(provider + " " + status); }
        @Implementation protected static void NativeOnOrientation(int rotation) { SEEN.add("rot " + rotation); }
    }

    @Implements(ForkParticleAPI.class)
    public static class Particles {
        /**
         * Records whether an asset manager arrived and the width and height passed in, which the
         * last test compares with the display size.
         */
        @Implementation protected void onCreateNative(AssetManager assets, int x, int y) {
            SEEN.add("particles " + (assets != null) + " " + x + "x" + y);
        }
    }

    @Implements(ServiceFoundCallback.class)
    public static class Found {
        @RealObject ServiceFoundCallback self;
        /**
         * Callbacks of a subclass would get a "wrapper " marker. None of the expected lines have
         * it, so the tests require that the plain ServiceFoundCallback they passed is the object
         * called back.
         */
        private void add(String s) { SEEN.add("nsd " + (self.getClass() == ServiceFoundCallback.class ? "" : "wrapper ") + s); }
        @Implementation protected void onServiceFound(String name) { add("found " + name); }
        @Implementation protected void onServiceLost(String name) { add("lost " + name); }
        @Implementation protected void onDiscoveryStopped(int code) { add("stopped " + code); }
    }

    @Implements(ServiceResolvedCallback.class)
    public static class Resolved {
        @Implementation protected void onServiceResolved(String name, String ip, int port) {
            SEEN.add("nsd resolved " + name + " " + ip + ":" + port);
        }
    }

    @Implements(PlatformRequestCallback.class)
    public static class Answer {
        /**
         * Permission and dialog answers land here, and the permission test reads them back by the
         * "answer" prefix.
         */
        @Implementation protected void onResult(boolean success, String message) { SEEN.add("answer " + success + " " + message); }
    }

    // Filled by the create listener in launch() in creation order, so index 0 is the first player
    // made and last() is the newest.
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DaVinci dv;
    private AudioService audio;

    // Marks Play Services available and binds the store before the activity is built through the
    // full setup sequence. The final idle runs work that startup posted to the main looper.
    @Before
    public void launch() {
        SEEN.clear();
        GooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
        // Every media source gets a 1500 ms duration with no preparation delay, which the audio
        // tests read back as 1.5 seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Launch.bindStore(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        dv = activity.getDaVinci();
        audio = dv.getAudio();
        idle();
    }

    private static void idle() { ShadowLooper.idleMainLooper(); }

    // The argument is a regex alternation such as "rot|acc". It must match a whole first word
    // followed by a space, so "acc" does not pick up a line starting "accel".
    private static List<String> seen(String prefixes) {
        synchronized (SEEN) {
            return SEEN.stream().filter(s -> s.matches("(" + prefixes + ") .*")).collect(Collectors.toList());
        }
    }

    // Unchecked cast to whatever type the caller assigns, so a wrong type fails with
    // ClassCastException at the call site.
    private <T> T service(String name) { return (T) activity.getSystemService(name); }
    private ShadowSensorManager sensors() { return shadowOf((SensorManager) service(Context.SENSOR_SERVICE)); }
    private ShadowLocationManager locations() { return shadowOf((LocationManager) service(Context.LOCATION_SERVICE)); }
    private ShadowNsdManager nsd() { return shadowOf((NsdManager) service(Context.NSD_SERVICE)); }

    // Adds an accelerometer to the shadow sensor manager before registering engine id 1, so
    // support checks and listener counts see a sensor.
    private void accelerometer() {
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        dv.registerAccelerometer(1);
    }

    // Sends one reading to every registered listener with accuracy 3. The millisecond time is
    // converted to the nanoseconds sensor events carry, and each axis is scaled by G so that a
    // value of 1 stands for one g.
    private void accel(long ms, float x, float y, float z) {
        sensors().sendSensorEventToListeners(new SensorEvent(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), 3,
                ms * 1_000_000L, new float[] {x * G, y * G, z * G}));
    }

    // Sets both the wall-clock time and the elapsed-realtime nanoseconds from the same millisecond
    // value, so the fix is consistent whichever clock the interval logic reads. Then it idles so
    // work posted by the delivery runs before the caller asserts.
    private void locate(long ms, double lat) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setTime(ms);
        l.setElapsedRealtimeNanos(ms * 1_000_000L);
        l.setLatitude(lat);
        locations().simulateLocation(l);
        idle();
    }

    // Changes the display rotation and then sends a configuration change; the engine receives the
    // rotation and the new axis mapping at that point.
    private void rotate(int rotation) {
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(rotation);
        controller.configurationChange();
    }

    // Starts discovery through the engine's discovery API and returns the first NSD listener
    // registered for that type, so the test can play the platform's part.
    private NsdManager.DiscoveryListener discover(String type) {
        dv.getDiscovery().startDiscovery(type, new ServiceFoundCallback());
        return nsd().getDiscoveryListeners(type).get(0);
    }

    // Writes 3072 zero bytes as tone.mp3 in dir, creating the folder first, then loads the file as
    // a sample. The content is never decoded, since the media info provider supplies the duration.
    // Idling lets the load finish before the id is used.
    private int sample(File dir) throws IOException {
        File f = new File(dir, "tone.mp3");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[3072]);
        }
        int id = audio.createSampleFromFile(f.getPath(), false);
        idle();
        return id;
    }

    // Installs the given active network, or none for null, and returns type and subtype as one
    // string, for instance "wifi unknown".
    private String network(NetworkInfo active) {
        shadowOf((ConnectivityManager) service(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(active);
        return dv.getPlatformInfo().getNetworkType() + " " + dv.getPlatformInfo().getNetworkSubtype();
    }

    private ShadowMediaPlayer last() { return players.get(players.size() - 1); }

    // Id 1 keeps the default interval while id 2 asks for 500 ms. Readings at 1000, 1300 and 1600
    // ms all reach id 1, but id 2 gets only 1000 and 1600, since 1300 is just 300 ms after its
    // last delivery. Each reading goes to id 1 before id 2, and unregistering both ids must leave
    // no sensor listener.
    @Test
    public void accelerometerReachesEngineInGPerIdAtItsInterval() {
        accelerometer();
        assertTrue(dv.isAccelerometerSupported());
        assertFalse(dv.isAccelerometerMuted());
        dv.registerAccelerometer(2);
        dv.setAccelerometerInterval(2, 500);
        accel(1000, 1, 2, -1);
        accel(1300, 1, 1, 1);
        accel(1600, 0, 0, 1);
        assertEquals(List.of("acc 1 1.0 2.0 -1.0", "acc 2 1.0 2.0 -1.0", "acc 1 1.0 1.0 1.0",
                "acc 1 0.0 0.0 1.0", "acc 2 0.0 0.0 1.0"), seen("acc"));
        dv.unregisterAccelerometer(1);
        dv.unregisterAccelerometer(2);
        assertTrue(sensors().getListeners().isEmpty());
    }

    // In landscape, ROTATION_90 is reported as 1 and maps (1, 2, 3) to (-2, 1, 3). ROTATION_270 is
    // reported as 3 and maps the same reading to (2, -1, 3). So x and y swap, their signs flip
    // between the two rotations, and z is untouched.
    @Test
    public void rotationReachesEngineAndLandscapeSignsAxesBy270Against90() {
        accelerometer();
        RuntimeEnvironment.setQualifiers("+land");
        rotate(Surface.ROTATION_90);
        accel(1000, 1, 2, 3);
        rotate(Surface.ROTATION_270);
        accel(2000, 1, 2, 3);
        assertEquals(List.of("rot 1", "acc 1 -2.0 1.0 3.0", "rot 3", "acc 1 2.0 -1.0 3.0"), seen("rot|acc"));
    }

    // Id 7 asks for a 20000 ms interval and id 8 keeps the default. With fixes at 100000, 106000
    // and 121000 ms, id 8 gets all three. Id 7 skips 106000, only 6000 ms later, and takes 121000,
    // 21000 ms after its last fix.
    @Test
    public void geolocationReachesEnginePerIdWithProviderStatus() {
        String gps = LocationManager.GPS_PROVIDER;
        assertTrue(dv.isGeolocationSupported());
        assertFalse(dv.isGeolocationMuted());
        dv.registerGeolocation(7);
        dv.setGeolocationInterval(7, 20000);
        dv.registerGeolocation(8);
        locate(100000, 1);
        locate(106000, 3);
        locate(121000, 5);
        assertEquals(List.of("geo 7 1.0", "geo 8 1.0", "geo 8 3.0", "geo 7 5.0", "geo 8 5.0"), seen("geo"));
        // Status and enable changes are driven through the first location listener and must come
        // out as gps lines in the order they happened.
        locations().getLocationUpdateListeners(gps).get(0).onStatusChanged(gps, LocationProvider.AVAILABLE, null);
        locations().setProviderEnabled(gps, false);
        locations().setProviderEnabled(gps, true);
        idle();
        assertEquals(List.of("gps available", "gps disabled", "gps enabled"), seen("gps"));
        dv.unregisterGeolocation(7);
        dv.unregisterGeolocation(8);
        assertTrue(locations().getLocationUpdateListeners().isEmpty());
    }

    // Pausing must release both the sensor and the location listeners, and resuming must restore
    // them. Exactly one sensor listener after resume shows the accelerometer is not registered
    // twice.
    @Test
    public void pauseLetsSensorsGoAndResumeTakesThemUp() {
        accelerometer();
        dv.registerGeolocation(1);
        controller.pause();
        assertTrue(sensors().getListeners().isEmpty());
        assertTrue(locations().getLocationUpdateListeners().isEmpty());
        controller.resume();
        assertEquals(1, sensors().getListeners().size());
        assertFalse(locations().getLocationUpdateListeners().isEmpty());
    }

    // Memory figures come straight from ActivityManager.MemoryInfo. Once checkActivities(true) is
    // on, starting an activity that nothing resolves throws in the shadow, so the unresolvable URL
    // must start nothing without the exception escaping OpenURL.
    @Test
    public void memoryFromActivityManagerAndUrlsOpenAViewIntent() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = 1000;
        info.totalMem = 4000;
        shadowOf((ActivityManager) service(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        assertEquals(1000, dv.getAvailableMemory());
        assertEquals(4000, dv.getTotalMemory());
        dv.OpenURL("https://example.com/promo");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/promo", started.getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        dv.OpenURL("nohandler://x");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // The player used to load the sample is released (END) once the duration is known. playSample
    // with true leaves the new channel paused until pause(ch, false) starts it.
    @Test
    public void samplesPlayOnChannelsTheEngineControls() throws IOException {
        int s = sample(activity.getFilesDir());
        assertEquals(1.5f, audio.getDuration(s), 0);
        assertEquals(END, players.get(0).getState());
        int ch = audio.playSample(s, true);
        idle();
        ShadowMediaPlayer p = last();
        assertEquals(PAUSED, p.getState());
        audio.pause(ch, false);
        assertEquals(STARTED, p.getState());
        assertTrue(audio.isPlaying(ch));
        audio.setPosition(ch, 700);
        idle();
        assertEquals(700, audio.getPosition(ch), 0);
        audio.setVolume(ch, .5f);
        assertEquals(.5f, audio.getVolume(ch), 0);
        // After loop(ch, -1, 0), a completion ends that player while the channel still counts as
        // playing. After stop, the newest player is ended as well.
        audio.loop(ch, -1, 0);
        idle();
        p.invokeCompletionListener();
        assertEquals(END, p.getState());
        assertTrue(audio.isPlaying(ch));
        audio.stop(ch);
        assertEquals(END, last().getState());
        assertFalse(audio.isPlaying(ch));
        audio.playVibration();
        // Vibration runs for 400 ms.
        assertEquals(400, shadowOf((Vibrator) service(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(audio.isVibrationSupported());
    }

    // A path under /sdcard is read from external storage, so the file written there loads twice
    // under two ids, each counting 3072 bytes total and loaded. A bare name such as spin.mp3 comes
    // from the app's assets, and a path with no such asset makes createSampleFromFile return -1
    // instead of an id.
    @Test
    public void sdcardSamplesLoadFromExternalStorageOthersFromAssetsAndCountTheirBytesMissingAssetsFail() throws IOException {
        int file = sample(Environment.getExternalStorageDirectory());
        int sd = audio.createSampleFromFile("/sdcard/tone.mp3", false);
        idle();
        assertEquals(1.5f, audio.getDuration(sd), 0);
        for (int id : new int[] {file, sd}) {
            assertEquals(3072, audio.getBytesTotal(id));
            assertEquals(3072, audio.getBytesLoaded(id));
        }
        int asset = audio.createSampleFromFile("spin.mp3", false);
        idle();
        assertEquals(1.5f, audio.getDuration(asset), 0);
        assertEquals(3072, audio.getBytesTotal(asset));
        assertEquals(-1, audio.createSampleFromFile("v10_assets/tone.mp3", false));
    }

    // Sixteen channels can play at once: the loop adds fifteen after the first, the seventeenth
    // gets -1, and stopping one frees a slot. Unknown sample or channel ids give -1 for play and
    // duration, false for playing, and zero for volume, position and bytes loaded.
    @Test
    public void seventeenthChannelRefusedAndUnknownIdsAnswerDefaults() throws IOException {
        int s = sample(activity.getFilesDir());
        int first = audio.playSample(s, false);
        for (int i = 1; i < 16; i++) assertNotEquals(-1, audio.playSample(s, false));
        assertEquals(-1, audio.playSample(s, false));
        audio.stop(first);
        assertNotEquals(-1, audio.playSample(s, false));
        assertEquals(-1, audio.playSample(-5, false));
        assertEquals(-1, audio.getDuration(-5), 0);
        assertFalse(audio.isPlaying(-5));
        assertEquals(0, audio.getVolume(-5) + audio.getPosition(-5) + audio.getBytesLoaded(-5), 0);
    }

    // Pan 0.5 keeps the right side at 1 and halves the left. Muting zeroes the output. After
    // unmuting, a master volume of 0.5 scales both sides, giving 0.25 left and 0.5 right.
    @Test
    public void mutedChannelsAreSilentAndUnmutedFollowVolumeAndPan() throws IOException {
        int ch = audio.playSample(sample(activity.getFilesDir()), false);
        ShadowMediaPlayer p = last();
        audio.setPan(ch, .5f);
        assertEquals(.5f, p.getLeftVolume(), 0);
        assertEquals(1f, p.getRightVolume(), 0);
        audio.mute(true);
        assertEquals(0f, p.getRightVolume(), 0);
        audio.mute(false);
        audio.setMasterVolume(.5f);
        assertEquals(.25f, p.getLeftVolume(), 0);
        assertEquals(.5f, p.getRightVolume(), 0);
    }

    // Both an app pause and a loss of window focus must pause the player, and resume or regained
    // focus must start it again.
    @Test
    public void channelsPauseWithAppOrFocusAndPlayOnResume() throws IOException {
        audio.playSample(sample(activity.getFilesDir()), false);
        idle();
        ShadowMediaPlayer p = last();
        controller.pause();
        assertEquals(PAUSED, p.getState());
        controller.resume();
        assertEquals(STARTED, p.getState());
        activity.onWindowFocusChanged(false);
        assertEquals(PAUSED, p.getState());
        activity.onWindowFocusChanged(true);
        assertEquals(STARTED, p.getState());
    }

    @Test
    public void platformInfoReportsTimeAdidNetworkAndBattery() throws Exception {
        PlatformInfoAPI info = dv.getPlatformInfo();
        assertTrue(info.getTime().matches("\\d\\d:\\d\\d:\\d\\d"));
        TimeZone zone = TimeZone.getDefault();
        // Picks a whole-hour offset that puts local time at 15:00. With UTC hour 10 the offset is
        // (15 - 10 + 24) % 24 = 5, so GMT+05:00. 16 is also accepted in case the hour turns over
        // between the two reads. The zone is restored in finally so the zone id check sees the
        // original.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT+%02d:00",
                (15 - java.time.LocalTime.now(java.time.ZoneOffset.UTC).getHour() + 24) % 24)));
        try {
            assertTrue(new PlatformInfoAPI(activity).getTime().matches("1[56]:.*"));
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals(TimeZone.getDefault().getID(), info.getTimeZoneId());
        // The advertising id is empty until it arrives, so the test polls up to 100 times, 20 ms
        // apart, before comparing it with the id the client library returns.
        for (int i = 0; i < 100 && info.getADID().isEmpty(); i++) Thread.sleep(20);
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), info.getADID());
        // A connected mobile LTE network reads as "data 4G". Wi-Fi has no subtype, and no active
        // network reads as "none unknown".
        assertEquals("data 4G", network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, true)));
        assertEquals("wifi unknown", network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true)));
        assertEquals("none unknown", network(null));
        // Battery charge is level over scale as a percentage, so 50 of 200 gives 25.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 200));
        assertEquals(25f, info.getBatteryCharge(), 0);
    }

    // Indexes 0, 1 and 2 request full-user, sensor-landscape and sensor-portrait orientation in
    // that order. showStatusBar(true) must clear FLAG_FULLSCREEN, and closeApp shows a dialog with
    // the given message whose negative button leaves the activity running.
    @Test
    public void platformInfoSetsOrientationStatusBarAsksBeforeClosing() {
        PlatformInfoAPI info = dv.getPlatformInfo();
        int[] requested = {SCREEN_ORIENTATION_FULL_USER, SCREEN_ORIENTATION_SENSOR_LANDSCAPE, SCREEN_ORIENTATION_SENSOR_PORTRAIT};
        for (int i = 0; i < 3; i++) {
            info.setOrientation(i);
            assertEquals(requested[i], activity.getRequestedOrientation());
        }
        info.showStatusBar(true);
        idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        info.closeApp(new PlatformRequestCallback(), "Leave?", "OK", "Stay");
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Leave?", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
    }

    // No answer is sent while the system request is pending. The result grants read and denies
    // write, and only the granted one then checks true.
    @Test
    public void permissionsAnswerAfterTheUserAndDeniedStayUnchecked() {
        PlatformInfoAPI info = dv.getPlatformInfo();
        String read = "READ_EXTERNAL_STORAGE", write = "WRITE_EXTERNAL_STORAGE";
        assertFalse(info.checkPermission(read));
        info.requestPermissions(new PlatformRequestCallback(), List.of(read, write, "CAMERA"));
        idle();
        assertTrue(seen("answer").isEmpty());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the storage permissions reach the system, each with the android.permission. prefix,
        // so CAMERA never appears in the request.
        assertEquals(List.of("android.permission." + read, "android.permission." + write),
                Arrays.asList(request.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission." + read);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(info.checkPermission(read));
        assertFalse(info.checkPermission(write));
        assertFalse(info.checkPermission("CAMERA"));
        PermissionsChecker checker = activity.getPermissionsChecker();
        // Two distinct but equal strings must map to the same index, so the lookup goes by string
        // content.
        assertEquals(checker.getIndexForPermissionName(new String("android.permission." + read)),
                checker.getIndexForPermissionName(new String("android.permission." + read)));
        // With read granted and CAMERA left out, the second request answers false with "All
        // permissions already approved.". That answer follows the true answer sent by the first
        // request's result.
        info.requestPermissions(new PlatformRequestCallback(), List.of(read, "CAMERA"));
        idle();
        assertEquals(List.of("answer true Permissions requested.", "answer false All permissions already approved."),
                seen("answer"));
    }

    // Only services of the started type are reported, so the printer is dropped, and a name found
    // twice is reported twice. resolveService looks services up by name and uses the latest info
    // found for it, which is why the resolve listener belongs to fresh and not to the first table
    // object. Each resolution reports name, host and port, and stopping reports code 0.
    @Test
    public void discoveryReportsServicesOfItsTypeResolvesAndStops() throws IOException {
        String type = "_casino._tcp";
        NsdManager.DiscoveryListener listener = discover(type);
        NsdServiceInfo fresh = new NsdServiceInfo("table", type + ".");
        listener.onServiceFound(new NsdServiceInfo("table", type + "."));
        listener.onServiceFound(new NsdServiceInfo("printer", "_ipp._tcp."));
        listener.onServiceFound(fresh);
        NsdServiceInfo chair = new NsdServiceInfo("chair", type + ".");
        listener.onServiceFound(chair);
        dv.getDiscovery().resolveService("table", new ServiceResolvedCallback());
        dv.getDiscovery().resolveService("chair", new ServiceResolvedCallback());
        NsdManager.ResolveListener resolver = nsd().getResolveListeners(fresh).get(0);
        assertSame(fresh, nsd().getResolveListenerServiceInfo(resolver));
        fresh.setHost(InetAddress.getByName("10.0.0.5"));
        fresh.setPort(8080);
        resolver.onServiceResolved(fresh);
        chair.setHost(InetAddress.getByName("10.0.0.6"));
        chair.setPort(8081);
        nsd().getResolveListeners(chair).get(0).onServiceResolved(chair);
        dv.getDiscovery().stopDiscovery();
        idle();
        assertEquals(List.of("nsd found table", "nsd found table", "nsd found chair", "nsd resolved table 10.0.0.5:8080",
                "nsd resolved chair 10.0.0.6:8081", "nsd stopped 0"), seen("nsd"));
    }

    // Once a service is lost, resolving its name asks NSD for nothing, so no resolve listener
    // exists for it. A failed start and a failed stop both arrive as onDiscoveryStopped with the
    // platform's failure code.
    @Test
    public void lostServiceIsNotResolvedAndFailedStartOrStopReportsItsCode() {
        String type = "_lost._tcp";
        NsdManager.DiscoveryListener listener = discover(type);
        NsdServiceInfo table = new NsdServiceInfo("table", type + ".");
        listener.onServiceFound(table);
        listener.onServiceLost(table);
        dv.getDiscovery().resolveService("table", new ServiceResolvedCallback());
        assertNull(nsd().getResolveListeners(table));
        listener.onStartDiscoveryFailed(type, NsdManager.FAILURE_MAX_LIMIT);
        listener.onStopDiscoveryFailed(type, NsdManager.FAILURE_OPERATION_NOT_RUNNING);
        idle();
        assertEquals(List.of("nsd found table", "nsd lost table", "nsd stopped 4", "nsd stopped 5"), seen("nsd"));
    }

    // The particle system is created later than the activity, so the test polls up to 100 times,
    // 20 ms apart. It must have received a non-null asset manager and the default display's size.
    @Test
    public void particlesGetAssetsAndScreenSizeOnceServicesAreUp() throws InterruptedException {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        for (int i = 0; i < 100 && seen("particles").isEmpty(); i++) Thread.sleep(20);
        assertTrue(seen("particles").contains("particles true " + size.x + "x" + size.y));
    }
}
