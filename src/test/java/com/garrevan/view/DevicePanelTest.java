/*
 * Builds device panels from design packages and checks what their widgets show, send and do. Each
 * test gets a fresh activity from setUp, and both globals point at it. A device is made by
 * device() and shown by showPanel; showDesign first writes a one-off design.xml to mounted
 * storage. Values are pushed through ViewManager.updateDeviceValues as JSON keyed "as", then by
 * dvid. Actions are built by with() from attribute pairs and run directly against the shown
 * container.
 */
package com.garrevan.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Environment;
import android.widget.Button;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.ImageFileHelper;
import com.garrevan.garrevan.adapter.DeviceMessageSender;
import com.garrevan.view.container.ViewManager;
import com.garrevan.view.action.AppointAction;
import com.garrevan.view.action.BaseAction;
import com.garrevan.view.action.DatabaseOperAction;
import com.garrevan.view.action.DialAction;
import com.garrevan.view.action.DialogAction;
import com.garrevan.view.action.VarAction;
import com.garrevan.view.container.XmlViewContainer;
import com.garrevan.view.custom.WaterWave;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.domain.DeviceView;
import com.garrevan.view.util.DeviceViewHelper;
import com.garrevan.view.util.ExpressionUtils;
import com.garrevan.view.util.ViewGlobal;
import com.garrevan.view.widget.CommonDialogView;
import com.garrevan.view.widget.ImageView;
import com.garrevan.view.widget.ListView;
import com.ixritec.machtalk.bean.export.Device;
import com.ixritec.machtalk.manager.DeviceCache;
import com.ixritec.machtalk.service.ServiceClient;
import com.ixritec.machtalk.util.AppSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device panel built from the demo device's XML (assets SCT_007_P06), shown the way the device
 * page shows it: loaded by ViewManager, its root view added to the page and shown.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicePanelTest {

    /**
     * Set afresh for each test in setUp; it hosts the panel and starts any activity an action
     * opens.
     */
    private Activity activity;

    /** The cloud service's side of the SDK: records what the app hands it to send. */
    private static class RecordingService extends ServiceClient {
        /**
         * Each request text in the order send was called; the switch test expects exactly one.
         */
        final List<String> sent = new ArrayList<String>();

        RecordingService(Context context) {
            super(context);
        }

        @Override
        public void send(String req) {
            sent.add(req);
        }

        /**
         * Returns true unconditionally, so any code that checks finds the backend logged in.
         */
        @Override
        public boolean isBackendLoggedIn() {
            return true;
        }
    }

    @Before
    public void setUp() {
        // A created, started and resumed plain activity gives the panels a window to attach to.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The static globals would otherwise keep a context from an earlier test, so both are set
        // to this activity.
        AppGlobals.appContext = activity;
        ViewGlobal.appContext = activity;
    }

    /**
     * Firm SCT, product 007 and model P06 form the name SCT_007_P06, the folder the switch test
     * fills. Tests that read the demo from assets pass pending true; those that write a package to
     * storage pass false.
     */
    private BaseDevice device(String deviceId, boolean pending) {
        BaseDevice device = new BaseDevice();
        device.setPending(pending);
        device.setModelId("socket");
        device.setFirmware("SCT");
        device.setProduct("007");
        device.setModel("P06");
        device.setDeviceId(deviceId);
        return device;
    }

    /**
     * The root view is attached to the activity's content before showMain, as the device page
     * does. The returned main container is what the tests query by widget name.
     */
    private XmlViewContainer showPanel(BaseDevice device) {
        DeviceView deviceView = ViewManager.loadDeviceView(device);
        FrameLayout page = new FrameLayout(activity);
        activity.setContentView(page);
        page.addView(deviceView.getMainView());
        deviceView.showMain();
        return deviceView.getMainContainer();
    }

    /** A bound model of the demo firm whose unzipped package holds just this design. */
    private XmlViewContainer showDesign(String model, String body) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // For model W01 this gives the file SCT_007_W01/design.xml under Constant.cloudWindowUrl,
        // and the device dev-W01.
        File folder = new File(Constant.cloudWindowUrl, "SCT_007_" + model);
        folder.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(folder, "design.xml"));
        out.write(("<root designWidth=\"720\" designHeight=\"1234\">" + body + "</root>").getBytes("UTF-8"));
        out.close();
        BaseDevice device = device("dev-" + model, false);
        // Replacing P06 makes the panel read the package of the test's own model.
        device.setModel(model);
        return showPanel(device);
    }

    private static String text(XmlViewContainer container, String name) {
        return ((TextView) container.findView(name).getView()).getText().toString();
    }

    /**
     * A blank PNG of size by size pixels; reading its width back later tells which of two
     * same-named files was loaded.
     */
    private static void writePng(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** An action as a design declares it: its attributes by name and value. */
    private static <T extends BaseAction> T with(T action, String... attributes) {
        // Attributes come as name and value pairs, so with(a, "type", "refresh", "index", "6")
        // sets type and index. An odd count makes attributes[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < attributes.length; i += 2) {
            action.setAttribute(attributes[i], attributes[i + 1]);
        }
        return action;
    }

    private static void idleUntil(CountDownLatch latch) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, idling the main looper each round so
        // work posted there runs. It returns early once the latch reaches zero and leaves any
        // failure to the caller's assert.
        for (int i = 0; i < 100 && latch.getCount() > 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void demoPanelLoadsWidgetsWithTheirTexts() {
        XmlViewContainer container = showPanel(device("SCT_007_P06", true));

        assertEquals("Smart socket", text(container, "title"));
        assertEquals("Switch", ((Button) container.findView("switchBtn").getView()).getText().toString());
        assertEquals("Temperature setting", text(container, "tempLabel"));
        assertEquals("Power (W)", text(container, "powerLabel"));
        assertNotNull(container.findView("tempSet"));
        // The design declares dvid 1, so its info exists before any value has arrived.
        assertNotNull(container.getDvidInfo("1"));
    }

    @Test
    public void switchTapSendsDvidAndValueThroughTheSdk() throws Exception {
        // A bound device of the demo model: its package lies unzipped in the model folder on the
        // mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = new File(Constant.cloudWindowUrl, "SCT_007_P06");
        folder.mkdirs();
        // The demo package is copied from assets into the model folder, 4096 bytes at a time,
        // until read returns no more.
        for (String name : new String[] {"design.xml", "config.xml"}) {
            InputStream in = activity.getAssets().open("SCT_007_P06/" + name);
            FileOutputStream out = new FileOutputStream(new File(folder, name));
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            in.close();
            out.close();
        }
        // The device cache gets dev-42 marked online, the SDK's service is swapped for the
        // recording one, and the view store is set to DeviceMessageSender, so a tap's message
        // lands in service.sent.
        Device bound = new Device();
        bound.setDid("dev-42");
        bound.setOnline(1);
        ArrayList<Device> devices = new ArrayList<Device>();
        devices.add(bound);
        DeviceCache.getInstance().setDevices(devices);
        RecordingService service = new RecordingService(activity);
        AppSession.service = service;
        ViewGlobal.viewStore = DeviceMessageSender.getInstance();

        BaseDevice device = device("dev-42", false);
        XmlViewContainer container = showPanel(device);
        // The switch is set to 0 first, so the tap sends the other state, 1, under dvid 1 in an
        // opt command to dev-42.
        ViewManager.updateDeviceValues(device, new JSONObject("{\"as\":{\"1\":\"0\"}}"));
        container.findView("switchBtn").getView().performClick();

        assertEquals(1, service.sent.size());
        JSONObject sent = new JSONObject(service.sent.get(0));
        assertEquals("dev-42", sent.getString("to"));
        assertEquals("opt", sent.getString("cmd"));
        assertEquals("1", sent.getJSONObject("as").getString("1"));
    }

    @Test
    public void pushedValuesChangeWhatTheWidgetsShow() throws Exception {
        BaseDevice device = device("SCT_007_P06", true);
        XmlViewContainer container = showPanel(device);

        // Dvid 1's value shows as pushed, while dvid 5's raw 2812 is shown as a tenth, 281.2.
        ViewManager.updateDeviceValues(device, new JSONObject("{\"as\":{\"1\":\"1\",\"5\":\"2812\"}}"));

        assertEquals("1", text(container, "switchState"));
        assertEquals("281.2", text(container, "powerValue"));
        assertEquals("1", container.getDvidInfo("1").getValue());
    }

    @Test
    public void malformedExpressionYieldsNoValue() throws Exception {
        BaseDevice device = device("SCT_007_P06", true);
        XmlViewContainer container = showPanel(device);
        ViewManager.updateDeviceValues(device, new JSONObject("{\"as\":{\"5\":\"2812\"}}"));

        // With {5} at 2812, the sum is 2812 + 10 = 2822, and ((2812 + 10) * 2) below gives 5644. A
        // failing expression returns null instead of throwing.
        assertEquals("2822", ExpressionUtils.evaluateExpression(container, "{5} + 10", 0, null));
        // division by zero (CalcException) and an unreadable hex operand (ExpressionException)
        assertNull(ExpressionUtils.evaluateExpression(container, "{5} / 0", 0, null));
        assertNull(ExpressionUtils.evaluateExpression(container, "0xZZ + 1", 0, null));
        // an inner bracket is worked out before the one around it
        assertEquals("5644", ExpressionUtils.evaluateExpression(container, "(({5} + 10) * 2)", 0, null));
    }

    @Test
    public void waterWaveTakesDecimalValueMinAndMax() throws Exception {
        // a bound model whose panel holds a water wave with decimal bounds and value
        XmlViewContainer container = showDesign("W01", "<relation><dvid id=\"1\">"
                + "<change target=\"tank\" value=\"{1}\"/></dvid></relation><waterWave name=\"tank\""
                + " min=\"0.5\" max=\"99.5\" value=\"12.5\" width=\"720\" height=\"400\" waveWidth=\"300\" waveHeight=\"40\"/>");
        // The device the container was built for, so values pushed for it reach this panel.
        BaseDevice device = container.getPageInfo();

        WaterWave wave = (WaterWave) container.findView("tank").getView();
        // Wave sizes go through the container's scaleSize, like the design's other sizes.
        assertEquals((int) container.scaleSize("40"), (int) wave.getmWaveHeight());
        assertEquals((int) container.scaleSize("300"), (int) wave.getmWaveWidth());
        // Decimal bounds and values are cut to whole numbers: min 0.5 becomes 0, max 99.5 becomes
        // 99, value 12.5 becomes 12, and the pushed 40.5 becomes 40.
        assertEquals(0, wave.getMin());
        assertEquals(99, wave.getMax());
        assertEquals(12, (int) ReflectionHelpers.getField(wave, "progress"));
        ViewManager.updateDeviceValues(device, new JSONObject("{\"as\":{\"1\":\"40.5\"}}"));
        assertEquals(40, (int) ReflectionHelpers.getField(wave, "progress"));
    }

    @Test
    public void dialActionOpensTheDialerWithTheNumber() {
        XmlViewContainer container = showPanel(device("SCT_007_P06", true));
        DialAction dial = new DialAction();
        dial.setAttribute("value", "12345");
        dial.perform(container, activity);
        // The started activity's data is tel: followed by the action's value.
        assertEquals("tel:12345", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void closingAPageDropsOnlyItsOwnVariables() {
        // Variables are kept per name and page id, here dev-9; the removal list names only a, so b
        // stays.
        ViewGlobal.getInstance().putVariable("a", "1", "dev-9", false);
        ViewGlobal.getInstance().putVariable("b", "2", "dev-9", false);
        VarAction var = new VarAction();
        var.setAttribute("name", "a");
        ViewGlobal.getInstance().removeVariables(Collections.singletonList(var), "dev-9", false);
        assertNull(ViewGlobal.getInstance().getVariable("a", "dev-9", false));
        assertEquals("2", ViewGlobal.getInstance().getVariable("b", "dev-9", false));
    }

    @Test
    public void widgetsShowFramesImagesSearchPageAndKeepTheSelectedRow() throws Exception {
        XmlViewContainer container = showDesign("G01", "<image name=\"pic\" width=\"100\" height=\"100\"/>"
                + "<web name=\"search\" width=\"720\" height=\"400\"/>"
                + "<list name=\"rows\" width=\"720\" height=\"400\" data='[{\"n\":\"a\"},{\"n\":\"b\"},{\"n\":\"c\"}]'>"
                + "<text name=\"rowText\" width=\"720\" height=\"60\"/></list>");

        ImageView pic = (ImageView) container.findView("pic");
        // Two colour frames at 100 ms each become an AnimationDrawable set as the view's
        // background.
        pic.startFrameAnim(100, true, new Drawable[] {new ColorDrawable(Color.RED), new ColorDrawable(Color.BLUE)});
        assertEquals(2, ((AnimationDrawable) pic.getView().getBackground()).getNumberOfFrames());

        // an image named .jpg in the design is found as the .png the package holds
        File images = new File(Constant.cloudWindowUrl, "SCT_007_G01/images");
        images.mkdirs();
        assertTrue(new File(images, "icon.png").createNewFile());
        assertEquals(new File(images, "icon.png"), ImageFileHelper.findFile("SCT_007_G01/images", "icon.jpg"));
        // the same name in two folders gives each folder's own image
        writePng(new File(images, "same.png"), 10);
        writePng(new File(Constant.cloudWindowUrl, "SCT_007_G02/images/same.png"), 20);
        // The widths 10 and 20 show that each folder gave its own same.png.
        assertEquals(10, ImageFileHelper.loadBitmapFromDir("SCT_007_G01/images", "same.png").getWidth());
        assertEquals(20, ImageFileHelper.loadBitmapFromDir("SCT_007_G02/images", "same.png").getWidth());

        // a colour filling the screen shows on the page's window
        DeviceViewHelper.fillScreenColor(Color.GREEN);
        // Idling runs whatever the fill posted to the main looper before the window background is
        // read; pixel (0, 0) carries the colour.
        shadowOf(Looper.getMainLooper()).idle();
        Drawable fill = activity.getWindow().getDecorView().getBackground();
        assertEquals(Color.GREEN, ((BitmapDrawable) fill).getBitmap().getPixel(0, 0));

        // without an address the view searches on an outside page, which gets no bridge
        android.webkit.WebView web = (android.webkit.WebView) container.findView("search").getView();
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://m.baidu.com/"));
        assertNull(shadowOf(web).getJavascriptInterface("nativeJs"));
        assertNull(shadowOf(web).getJavascriptInterface("menuJs"));

        ListView rows = (ListView) container.findView("rows");
        android.widget.ListView list = (android.widget.ListView) rows.getView();
        // Waits up to about five seconds for the three rows of the data attribute to reach the
        // adapter.
        for (int i = 0; i < 100 && list.getAdapter().getCount() < 3; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        rows.removeData(); // nothing selected yet: nothing to remove
        assertEquals(3, list.getAdapter().getCount());
        // Row 1 selects b out of a, b and c; drawing row 2 must not move the selection, so getData
        // still returns b.
        rows.setCurrentItem(1);
        ListAdapter adapter = list.getAdapter();
        adapter.getView(2, null, list); // a redraw of another row
        assertEquals("b", rows.getData().getString("n"));
    }

    @Test
    public void changesReachGradientTextImagesGravityAndAChartWithDefaultColours() throws Exception {
        // dot.png exists before the panel is built, so the compound change can load it from
        // SCT_007_K01/images.
        writePng(new File(Constant.cloudWindowUrl, "SCT_007_K01/images/dot.png"), 8);
        XmlViewContainer container = showDesign("K01", "<relation><dvid id=\"1\">"
                + "<change target=\"shade\" value=\"{1}\"/>"
                + "<textCompoundChange target=\"label\" text=\"{1}\" leftImg=\"dot.png\"/></dvid></relation>"
                + "<gradient name=\"shade\" colors=\"#000000,#ffffff\" values=\"0,100\" width=\"100\" height=\"100\"/>"
                + "<text name=\"label\" width=\"300\" height=\"60\"/>"
                + "<countDown name=\"clock\" gravity=\"bottom,right\" width=\"300\" height=\"60\"/>"
                + "<chart name=\"trend\" type=\"line\" seriesColor=\"#ff0000\" width=\"720\" height=\"400\"/>");

        // a chart without grid, label, axes or fill colours is drawn with the chart's own
        assertEquals(1, ((LinearLayout) container.findView("trend").getView()).getChildCount());
        // The gravity attribute bottom,right becomes one combined Gravity value.
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, ((TextView) container.findView("clock").getView()).getGravity());

        // Pushing 50 on dvid 1 drives both changes: it becomes the gradient's value and the
        // label's text, and the label gains dot.png as its left drawable, index 0 of
        // getCompoundDrawables.
        ViewManager.updateDeviceValues(container.getPageInfo(), new JSONObject("{\"as\":{\"1\":\"50\"}}"));
        assertEquals("50", container.findView("shade").getValue());
        TextView label = (TextView) container.findView("label").getView();
        assertEquals("50", label.getText().toString());
        assertNotNull(label.getCompoundDrawables()[0]);
    }

    @Test
    public void dialogRingThatFailsDoesNotCrashAndARingStopsWithItsDialog() throws Exception {
        XmlViewContainer container = showDesign("D01", "<commonDialog name=\"ask\" playRing=\"true\" width=\"600\""
                + " height=\"300\"><text name=\"q\" width=\"600\" height=\"100\"/></commonDialog>");
        DialogAction open = with(new DialogAction(), "name", "ask");
        // as on a device, a player started before it is prepared throws
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "ASSERT");
        try {
            // the device has no ringtone to play: the dialog shows without it
            open.perform(container, activity);
            assertTrue(container.findView("ask").isShowing());

            // shown again with a ringtone, then cancelled: the ring stops and its player is freed
            final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
            // Each player created from here on is collected, so players.get(0) is the one made by
            // the second opening.
            ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
            // Media info for the default ringtone URI, 60000 ms long with no preparation delay,
            // lets that player prepare and start.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, RingtoneManager.getDefaultUri(1)),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
            open.perform(container, activity);
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
            ((CommonDialogView) container.findView("ask")).close();
            // Idling lets the close finish; END means the player was released, not just stopped.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        } finally {
            System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
        }
    }

    @Test
    public void bookingsRunningToTheEndOfTheDayAreListedAndFound() throws Exception {
        XmlViewContainer container = showPanel(device("SCT_007_P06", true));
        // the sixth byte of the day's bitmap books its last two half hours, 23:00 to 24:00
        AppointAction refresh = with(new AppointAction(), "type", "refresh", "index", "6", "data", "3");
        // Data 3 sets two bits of byte 6, the two half hours named above, and the refresh lists
        // them as one booking.
        refresh.perform(container, activity);
        assertEquals(1, new JSONArray(refresh.getValue()).length());

        AppointAction next = with(new AppointAction(), "type", "nextAppointTime", "data", "600");
        next.perform(container, activity);
        // Times are minutes of the day, 23 × 60 = 1380 to 24 × 60 = 1440, so a booking ending at
        // midnight is still found.
        assertEquals("1380_1440", next.getValue());
    }

    @Test
    public void aRecordWithMoreValuesThanNamesOrNoValuesIsReportedAsFailed() throws Exception {
        XmlViewContainer container = showPanel(device("SCT_007_P06", true));
        // One add with two values for a single name, and one update with no values at all; each
        // must report back, with the value 0.
        DatabaseOperAction[] records = {
                with(new DatabaseOperAction(), "method", "add", "params", "DATA_TYPE", "values", "1,2"),
                with(new DatabaseOperAction(), "method", "update", "params", "DATA_TYPE")};
        for (DatabaseOperAction record : records) {
            // A new latch and callback for each record, so one record's report cannot satisfy the
            // next record's wait.
            final CountDownLatch reported = new CountDownLatch(1);
            Condition callback = new Condition();
            callback.addAction(new BaseAction() {
                @Override
                public boolean perform(XmlViewContainer c, Context context, Object... params) {
                    reported.countDown();
                    return true;
                }
            });
            record.setCallbackCondition(callback);
            record.perform(container, activity);
            // idleUntil both waits and idles the main looper, so a report posted there is seen as
            // well as one made on another thread.
            idleUntil(reported);
            assertEquals(0, reported.getCount());
            // 0 is the value a record reported as failed leaves.
            assertEquals("0", record.getValue());
        }
    }
}
