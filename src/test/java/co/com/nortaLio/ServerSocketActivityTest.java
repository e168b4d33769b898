/*
 * Robolectric tests drive ServerSocketActivity through its screen: each seeds the "atributos"
 * preferences, builds the activity, then clicks views, sends broadcasts or plays a remote
 * Bluetooth device through the shadow sockets. Two pieces of state are shared by every helper. One
 * is the shadow system clock, which is moved on an hour before each test and 50 ms on each press.
 * The other is the main looper, whose queued tasks run only when a helper drains it with idle.
 * Work done on the app's worker threads is awaited by polling, for about five seconds at most, and
 * nextSocket must be called before the action that makes the app connect.
 */
package co.com.nortaLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inspector.WindowInspector;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServerSocketActivityTest {

    /**
     * A stored device entry in the "name - address" form; its address is the one nextSocket
     * connects to.
     */
    private static final String PC = "Pc - 00:11:22:33:44:55";

    @Before
    public void moveClockOn() {
        // A device's clock counts from boot; the app's click guards expect that.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
    }

    /**
     * "atributos" holds "dispositivos", the saved devices joined with "(*)" as the search test
     * shows, and "actual", the chosen device; "opciones" holds "tab".
     */
    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * The clear comes first so no earlier test's devices leak in; a null actual leaves "actual"
     * unset. setup() runs create, start and resume, and idle then runs what the activity posted
     * while starting.
     */
    private static ServerSocketActivity start(String devices, String actual) {
        prefs("atributos").edit().clear().putString("dispositivos", devices).commit();
        if (actual != null) prefs("atributos").edit().putString("actual", actual).commit();
        ServerSocketActivity app = Robolectric.buildActivity(ServerSocketActivity.class).setup().get();
        idle();
        return app;
    }

    /**
     * Tasks posted to the main thread wait in the queue until this runs them, so assertions on the
     * UI must come after a call here.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about 5 s, draining the main looper between polls
     * so results that worker threads post can land; fails if the condition still does not hold.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for a worker thread while what it posts to the main thread stays queued. */
    private static void waitQueued(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        // Unlike waitFor, nothing queued has run when this returns, so a test can act in between.
        assertTrue(done.getAsBoolean());
    }

    /**
     * findViewsWithText matches label as a case-insensitive substring of a view's text; the first
     * match is clicked, and no match throws IndexOutOfBoundsException.
     */
    private static void click(ServerSocketActivity app, String label) {
        ArrayList<View> found = new ArrayList<>();
        app.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    private static void key(ServerSocketActivity app, int id) {
        press(app, id);
        idle();
    }

    /**
     * The 50 ms step keeps consecutive presses from falling inside the window in which repeated
     * clicks are ignored; press does not drain, so what the click posts stays queued.
     */
    private static void press(ServerSocketActivity app, int id) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        app.findViewById(id).performClick();
    }

    /** The socket the app opens to the chosen device; a device makes a new one per connection. */
    private static BluetoothSocket nextSocket() throws IOException {
        // Clearing the shadow's shared static socket and then creating one here makes this object
        // the one the app's next connection gets, so the test can read what the app writes to it.
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /**
     * Waits until the app has written at least one byte, then reads only the first; one key sends
     * one character.
     */
    private static char received(BluetoothSocket socket) throws Exception {
        waitFor(() -> available(shadowOf(socket).getOutputStreamSink()) > 0);
        return (char) shadowOf(socket).getOutputStreamSink().read();
    }

    /**
     * Returning -1 on failure keeps a closed stream from throwing inside a wait condition; it just
     * reads as not done.
     */
    private static int available(InputStream in) {
        try {
            return in.available();
        } catch (IOException e) {
            return -1;
        }
    }

    /** A remote device connects to the app's listener and writes text; returns once it is read. */
    private static void send(ServerSocketActivity app, String name, String mac, String text) throws Exception {
        // The listener is opened on a worker thread after start, so it may not exist yet.
        waitFor(() -> app._serverSocket != null);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        // deviceConnected hands the app's pending accept a new socket whose remote side is device.
        BluetoothSocket socket = shadowOf(app._serverSocket).deviceConnected(device);
        shadowOf(socket).getInputStreamFeeder().write(text.getBytes("UTF-8"));
        shadowOf(socket).getInputStreamFeeder().close(); // a message ends when its sender closes
        InputStream read = socket.getInputStream();
        // No bytes left means the app has read the whole message; the sleep then gives its thread
        // time to post the display update that idle runs.
        waitFor(() -> available(read) == 0);
        Thread.sleep(100);
        idle();
    }

    private static String receivedText(ServerSocketActivity app) {
        return ((TextView) app.findViewById(R.id.txtReceive)).getText().toString();
    }

    @Test
    public void startTurnsBluetoothOnAsksDiscoverableSelectsSavedDeviceAndListens() throws Exception {
        // Disabling first lets the test show that the app turns Bluetooth back on.
        BluetoothAdapter.getDefaultAdapter().disable();
        // PC sits at index 1 of the two saved entries, so restoring the saved choice selects
        // position 1.
        ServerSocketActivity app = start("A - 00:00:00:00:00:01(*)" + PC, PC);

        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        Intent discoverable = shadowOf(app).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
        // The extra is in seconds, so 3600 asks for an hour.
        assertEquals(3600, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        Spinner devices = app.findViewById(R.id.spDevices);
        assertEquals(2, devices.getCount());
        assertEquals(1, devices.getSelectedItemPosition());
        waitFor(() -> app._serverSocket != null);
    }

    @Test
    public void receivedTextShowsWithItsSenderAndTheDeviceIsSaved() throws Exception {
        ServerSocketActivity app = start("", null);

        send(app, "Ana", "00:11:22:33:44:66", "Ana:hola, que tal");

        assertEquals("Received Text From: \nName: Ana\nAddress: 00:11:22:33:44:66", ShadowToast.getTextOfLatestToast());
        assertEquals("Ana:hola, que tal", receivedText(app).trim());
        Spinner devices = app.findViewById(R.id.spDevices);
        // The list refreshes after the message is shown, hence the wait; the sender is stored in
        // the same "name - address" form as PC.
        waitFor(() -> devices.getCount() == 1 && "Ana - 00:11:22:33:44:66".equals(devices.getItemAtPosition(0)));
    }

    @Test
    public void receivedTextIsColouredByPositionThrottledAndShownWithoutMarkup() throws Exception {
        ServerSocketActivity app = start("A - 00:00:00:00:00:01(*)B - 00:00:00:00:00:02(*)" + PC, PC);

        // The "<" checks that the text is shown literally rather than read as markup.
        send(app, "Ana", "00:11:22:33:44:66", "Ana:a<b");
        Spanned shown = (Spanned) ((TextView) app.findViewById(R.id.txtReceive)).getText();
        // Spans over the first four characters, the "Ana:" prefix, which at this point is the only
        // message.
        ForegroundColorSpan[] sender = shown.getSpans(0, 4, ForegroundColorSpan.class);
        assertEquals(0xFF00FF00, sender[0].getForegroundColor()); // position 2 is green

        // send never moves the shadow clock, so this arrives in the same instant as Ana's.
        send(app, "Bob", "00:11:22:33:44:77", "Bob:late"); // within 100 ms: dropped
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        send(app, "Cy", "00:11:22:33:44:88", "plain");

        // Newest first: "plain" sits above Ana's line, and Bob's dropped message is absent.
        assertEquals("plain\nAna:a<b", receivedText(app).trim());
    }

    @Test
    public void searchSavesFoundDevicesAndCountsThem() throws Exception {
        ServerSocketActivity app = start("", null);
        Spinner devices = app.findViewById(R.id.spDevices);

        // Search shows a progress dialog and starts discovery; the click does not advance the
        // clock.
        click(app, "Search");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Search Devices.....", shadowOf((ProgressDialog) progress).getMessage().toString());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        found(app, "Old", "00:00:00:00:00:01");
        // Each found device is saved, so the list grows as broadcasts arrive.
        waitFor(() -> devices.getCount() == 1);
        found(app, "Old", "00:00:00:00:00:01"); // the same again: not stored twice
        found(app, "Tv", "00:00:00:00:00:02");
        waitFor(() -> devices.getCount() == 2);
        found(app, "New", "00:00:00:00:00:01"); // a known address under a new name: renamed in place
        waitFor(() -> "New - 00:00:00:00:00:01".equals(devices.getItemAtPosition(0)));
        assertEquals("New - 00:00:00:00:00:01(*)Tv - 00:00:00:00:00:02",
                prefs("atributos").getString("dispositivos", ""));

        // Addresses 03 to 09 are announced with no wait between, so seven list updates overlap.
        for (int i = 3; i < 10; i++) { // found at once: the list refreshes in quick succession
            announce(app, "D" + i, "00:00:00:00:00:0" + i);
        }
        // Two from before plus seven new ones gives 9.
        waitFor(() -> devices.getCount() == 9);

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertFalse(progress.isShowing());
        assertEquals("Total Devices Found: 9", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Drains once for the broadcast, waits for the app's background refresh, then drains again so
     * the refreshed list shows.
     */
    private static void found(ServerSocketActivity app, String name, String mac) throws Exception {
        announce(app, name, mac);
        idle();
        Thread.sleep(100);
        idle();
    }

    private static void announce(ServerSocketActivity app, String name, String mac) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    @Test
    public void searchFindingNothingSaysSoAndASecondTapWithin2sIsIgnored() {
        ServerSocketActivity app = start("", null);

        click(app, "Search");
        Dialog progress = ShadowDialog.getLatestDialog();
        // No clock step between the two clicks, so the second falls within 2 s and no new dialog
        // is made.
        click(app, "Search");
        assertSame(progress, ShadowDialog.getLatestDialog());

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertFalse(progress.isShowing());
        // With nothing found the message ends in ": " and carries no count.
        assertEquals("No Devices Found: ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void choosingADeviceSavesItButNeverABlankEntry() {
        // An empty list offers no real device, so starting selects nothing that may be saved.
        start("", null);
        assertNull(prefs("atributos").getString("actual", null));

        ServerSocketActivity app = start("A - 00:00:00:00:00:01(*)" + PC, null);
        ((Spinner) app.findViewById(R.id.spDevices)).setSelection(1);
        idle();

        assertEquals(PC, prefs("atributos").getString("actual", ""));
    }

    @Test
    public void keySendsItsLetterToTheChosenDevice() throws Exception {
        ServerSocketActivity app = start(PC, PC);

        BluetoothSocket socket = nextSocket();
        key(app, R.id.btnz);

        assertEquals('z', received(socket));

        // A send that ends while the next one is connecting closes only its own socket.
        BluetoothSocket first = nextSocket();
        press(app, R.id.btnq);
        // Waits until 'q' has been written and the main looper holds queued work from that send,
        // so the first send has not yet finished on the main thread.
        waitQueued(() -> available(shadowOf(first).getOutputStreamSink()) > 0 && !shadowOf(Looper.getMainLooper()).isIdle());
        BluetoothSocket second = nextSocket();
        // The second socket's connect now blocks, keeping the 'w' send mid-connect while the first
        // send's queued work runs.
        shadowOf(second).blockConnect();
        press(app, R.id.btnw);
        waitQueued(second::isConnected);
        // Runs the first send's queued finishing work while the second connection is still
        // pending; 'w' then arriving shows that work left the second socket open.
        idle();
        shadowOf(second).unblockConnect();
        assertEquals('w', received(second));
    }

    @Test
    public void keyWithoutADeviceAsksForOneAndRepeatedClicksWithin50msAreIgnored() {
        ServerSocketActivity app = start("", null);

        // With no chosen device the key shows an alert instead of connecting.
        key(app, R.id.btnq);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please select a Remote Device", shadowOf(dialog).getMessage().toString());
        // No clock step since the last press, so this click is within 50 ms and no second alert
        // appears.
        app.findViewById(R.id.btnq).performClick();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void caseButtonSwitchesUpperCaseUntilPressedAgain() throws Exception {
        ServerSocketActivity app = start(PC, PC);

        // Caps stays on for every later key until clicked again; each send uses a fresh socket,
        // hence nextSocket before each key.
        click(app, "Caps");
        BluetoothSocket socket = nextSocket();
        key(app, R.id.btnq);
        assertEquals('Q', received(socket));

        click(app, "Caps");
        socket = nextSocket();
        key(app, R.id.btnq);
        assertEquals('q', received(socket));
    }

    @Test
    public void connectKeyWantsADeviceThenSendsQ() throws Exception {
        ServerSocketActivity none = start("", null);
        click(none, "Connect");
        assertEquals("Please Search or Select Device", ShadowToast.getTextOfLatestToast());

        ServerSocketActivity app = start(PC, PC);
        BluetoothSocket socket = nextSocket();
        click(app, "Connect");
        assertEquals("***** Connecting Please Wait A Moment *****", ShadowToast.getTextOfLatestToast());
        assertEquals('q', received(socket));
    }

    @Test
    public void optionsMenuOpensSettingsAsksDiscoverableAndExits() throws Exception {
        ServerSocketActivity app = start("", null);
        // Discards the discoverable request made at start, so later calls return only what the
        // menu starts.
        shadowOf(app).getNextStartedActivity();

        click(app, "Menu");
        // The menu opens in its own window, which is the last one in the global window list.
        List<View> windows = WindowInspector.getGlobalWindowViews();
        ArrayList<View> exit = new ArrayList<>();
        windows.get(windows.size() - 1).findViewsWithText(exit, "Exit", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, exit.size()); // the menu shows in a window of its own

        shadowOf(app).clickMenuItem(R.id.btnConfig);
        assertEquals("android.settings.BLUETOOTH_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app).clickMenuItem(R.id.btnMakeDiscoverable);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(app).clickMenuItem(R.id.btnExit);
        // Declining exit leaves the activity running with its listener still open.
        answerExit(app, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(app.isFinishing());
        waitFor(() -> app._serverSocket != null);

        shadowOf(app).clickMenuItem(R.id.btnExit);
        answerExit(app, AlertDialog.BUTTON_POSITIVE);
        assertTrue(app.isFinishing());
        assertListenerClosed(app);
    }

    /**
     * Checks that the latest alert is the exit prompt, clicks the given button, then drains so the
     * result is applied.
     */
    private static void answerExit(ServerSocketActivity app, int button) {
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * A 1 ms accept on a closed listener throws "Socket closed"; any other IOException fails the
     * message check, and a returned socket fails with an AssertionError.
     */
    private static void assertListenerClosed(ServerSocketActivity app) {
        try {
            app._serverSocket.accept(1);
        } catch (IOException e) {
            assertEquals("Socket closed", e.getMessage());
            return;
        }
        throw new AssertionError("the listener accepted");
    }

    @Test
    public void backKeyAsksToExit() {
        ServerSocketActivity app = start("", null);

        // A full press, down then up, as a real back key sends it.
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        answerExit(app, AlertDialog.BUTTON_POSITIVE);

        assertTrue(app.isFinishing());
    }

    @Test
    public void stopClosesTheListener() throws Exception {
        ServerSocketActivity app = start("", null);
        waitFor(() -> app._serverSocket != null);

        click(app, "Stop");

        assertListenerClosed(app);
    }

    @Test
    public void restartSavesTabStartsTheLauncherInANewTaskAndExits() {
        ServerSocketActivity app = start("", null);
        // Discards the discoverable request made at start so the next started activity is the
        // restart intent.
        shadowOf(app).getNextStartedActivity();
        // The manager allows every permission but turns System.exit into a SecurityException, so
        // the test JVM keeps running; it is removed in finally whatever happens.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            click(app, "Restart");
            throw new AssertionError("no exit");
        } catch (IllegalStateException e) { // the layout's onClick wraps what the method throws
            // The first cause is the wrapper from the reflective call of the layout's onClick
            // method; the second is the SecurityException that checkExit raised for status 0.
            assertEquals("exit 0", e.getCause().getCause().getMessage());
        } finally {
            System.setSecurityManager(null);
        }

        assertEquals("mouse", prefs("opciones").getString("tab", ""));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(ServerSocketActivity.class.getName(), restart.getComponent().getClassName());
        int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking with both flags checks that both are set while ignoring any others.
        assertEquals(newTask, restart.getFlags() & newTask);
    }

    @Test
    public void publicHelpers() {
        ServerSocketActivity app = start("", null);

        // split keeps a trailing empty piece, unlike String.split, and an empty input still yields
        // one element.
        assertEquals(2, app.split("a(*)b", "(*)").length);
        assertEquals("b", app.split("a(*)b", "(*)")[1]);
        assertEquals(1, app.split("", "(*)").length);
        assertEquals("", app.split("a(*)", "(*)")[1]);
        assertEquals("a.b", app.split("a.b", ".*")[0]); // literal, not a regular expression
        assertEquals("\r\n", ServerSocketActivity.enter());

        ServerSocketActivity.vibratePhone(app);
        // vibratePhone vibrates for 1000 ms.
        assertEquals(1000, shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        Button button = app.findViewById(R.id.btnq);
        button.setBackground(new ColorDrawable(Color.GRAY));
        // The effect reacts to touches: ACTION_DOWN puts a colour filter on the background and
        // ACTION_UP removes it.
        ServerSocketActivity.buttonEffect(button);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertNotNull(button.getBackground().getColorFilter());
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertNull(button.getBackground().getColorFilter());

        ((TextView) app.findViewById(R.id.txtSend)).setText("typed");
        // showText adds the "> " prefix and clears the send field.
        app.showText("hi");
        assertEquals("> hi", receivedText(app).trim());
        assertEquals("", ((TextView) app.findViewById(R.id.txtSend)).getText().toString());
    }
}
