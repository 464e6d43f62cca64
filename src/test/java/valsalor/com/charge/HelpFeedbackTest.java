/*
 * Covers the feedback tab of FunctionHomeActivity and the help, feedback-submission and
 * customer-service pages of MainActivity against the server. Tests log user 1 in when needed, type
 * into fields and click, then check toasts, views, the current fragment tag, and the server's
 * feedbacks table and recorded calls. For photo uploads, Gallery is registered as the "media"
 * content provider and returns one file path, and FileDecoder lets ImageDecoder read that picture
 * file. writePicture puts a real JPEG at each path the app will read, and Gallery.path is set
 * before the app queries the provider.
 */
package valsalor.com.charge;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;

import valsalor.com.AppCase;
import valsalor.com.bean.HelpBean;
import valsalor.com.activity.FunctionHomeActivity;
import valsalor.com.activity.MainActivity;
import valsalor.com.util.ApiClient;
import valsalor.com.util.AppConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HelpFeedbackTest extends AppCase {

    /**
     * Builds MainActivity on the page named by the title extra.
     */
    private MainActivity open(String title) {
        return Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MainActivity.class).putExtra("chargingFunDetail", title)).setup().get();
    }

    /**
     * Reaches the feedback tab by checking community_btn, then lets the switch and the first load
     * run through settle.
     */
    private FunctionHomeActivity feedbackTab() {
        FunctionHomeActivity home = Robolectric.buildActivity(FunctionHomeActivity.class).setup().get();
        ((RadioButton) home.findViewById(R.id.community_btn)).setChecked(true);
        settle(100);
        return home;
    }

    /**
     * Counts recorded requests with that name; 0 shows a request was never sent.
     */
    private long calls(String name) {
        return server.calls.stream().filter(c -> name.equals(c.get("name"))).count();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Button dialogButton(String text) {
        // findViewsWithText matches views whose text contains the given text, ignoring case, and
        // the first match is taken; it throws if none is found.
        ViewGroup buttons = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        buttons.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return (Button) found.get(0);
    }

    @Test
    public void feedbackTabListsTheUsersFeedbackAndASubmittedTextJoinsIt() {
        login("1");
        FunctionHomeActivity home = feedbackTab();
        ListView list = home.findViewById(R.id.stop_que_list);
        // The server starts with one feedback from user 1, so a submitted text makes two.
        waitUntil(() -> list.getCount() == 1);

        ((TextView) home.findViewById(R.id.que_con_edit)).setText("希望增加夜间优惠");
        click(home.findViewById(R.id.stop_sug_submit));
        waitUntil(() -> list.getCount() == 2);
        // The new row is at index 1 of the feedbacks table; feedback sent from the tab has type 1.
        assertEquals("希望增加夜间优惠", server.table("feedbacks").getJSONObject(1).getString("request"));
        assertEquals(1, server.table("feedbacks").getJSONObject(1).getIntValue("type"));
        // The edit box is cleared after a successful submit.
        assertEquals("", text(home, R.id.que_con_edit));
    }

    @Test
    public void emptyTextIsRefusedAndLoggedOutSubmitLeadsToLogin() {
        login("1");
        FunctionHomeActivity home = feedbackTab();
        // Empty text is refused locally, so the toast is asserted without waiting.
        click(home.findViewById(R.id.stop_sug_submit));
        assertEquals("请输入内容", toast());

        // Clearing userInfo logs the user out; the submit then opens login and no addfeedback call
        // is recorded.
        AppConfig.userInfo.clear();
        ((TextView) home.findViewById(R.id.que_con_edit)).setText("x");
        click(home.findViewById(R.id.stop_sug_submit));
        assertEquals("您还未登录，请先登录！", toast());
        assertEquals("登　　录", shadowOf(home).getNextStartedActivity().getStringExtra("chargingFunDetail"));
        assertEquals(0, calls("addfeedback"));
    }

    @Test
    public void serverDownShowsTheEmptyListAndTheSubmitFails() {
        login("1");
        server.stop();
        FunctionHomeActivity home = feedbackTab();
        // A failed list load shows 无数据 and the no_que_con empty marker.
        waitUntil(() -> "无数据".equals(toast()));
        assertEquals(View.VISIBLE, home.findViewById(R.id.no_que_con).getVisibility());

        ((TextView) home.findViewById(R.id.que_con_edit)).setText("x");
        click(home.findViewById(R.id.stop_sug_submit));
        // The submit also fails, with the 提交失败 toast.
        waitUntil(() -> "提交失败".equals(toast()));
    }

    @Test
    public void anUnreadableFeedbackListShowsTheEmptyListAndTheErrorMarker() {
        login("1");
        // A non-JSON getfeedback answer is treated as no data on the tab, while the help page
        // shows ApiClient.errorMessage.
        server.on("getfeedback", (p, f) -> "not json");
        FunctionHomeActivity home = feedbackTab();
        waitUntil(() -> "无数据".equals(toast()));
        assertEquals(View.VISIBLE, home.findViewById(R.id.no_que_con).getVisibility());

        open("帮助反馈");
        waitUntil(() -> ApiClient.errorMessage.equals(toast()));
    }

    @Test
    public void contentMovedForTheKeyboardComesBackAfterTheUserReturns() {
        login("1");
        org.robolectric.android.controller.ActivityController<FunctionHomeActivity> controller =
                Robolectric.buildActivity(FunctionHomeActivity.class).setup();
        ((RadioButton) controller.get().findViewById(R.id.community_btn)).setChecked(true);
        settle(100);
        View content = controller.get().findViewById(R.id.stop_que_con);
        // Simulates content shifted up 300 pixels for the keyboard; after pause, stop, restart,
        // resume and a layout pass it must be back at 0.
        content.setTranslationY(-300);
        controller.pause().stop().restart().resume();
        // The reset happens on a global layout, so one is dispatched by hand.
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(0f, content.getTranslationY(), 0f);
    }

    @Test
    public void serviceButtonOpensTheCallDialogWhichDials() {
        FunctionHomeActivity home = feedbackTab();
        click(home.findViewById(R.id.ac_sys_kf));
        // The service button shows a dialog whose 呼叫 button starts an ACTION_CALL intent.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        click(dialogButton("呼叫"));
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0000-00000001", call.getDataString());
    }

    @Test
    public void helpListsTheCommonQuestionsAndMineWhoseRowOpensItsDetail() {
        login("1");
        MainActivity main = open("帮助反馈");
        ListView list = main.findViewById(R.id.listview_message);
        // The two common questions load for anyone; head_right_btn, which opens 反馈提交, is visible
        // only when logged in.
        waitUntil(() -> list.getCount() == 2);
        assertEquals("如何开始充电？", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.help_item_request)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.head_right_btn).getVisibility());

        // The click is retried inside the wait until the mine list shows the user's one feedback.
        waitUntil(() -> {
            click(main.findViewById(R.id.my_feedback_layout));
            return list.getCount() == 1;
        });
        // The row opens 帮助明细 with 问：/答： prefixes, the station and the tag; image_two is shown
        // while image_three stays hidden.
        list.performItemClick(null, 0, 0);
        settle(100);
        assertEquals("帮助明细", MainActivity.currFragTag);
        assertEquals("问：泉城广场充电站1号桩无法启动", text(main, R.id.help_request));
        assertEquals("答：已安排维修，感谢反馈。", text(main, R.id.help_answer));
        assertEquals("泉城广场充电站", text(main, R.id.station_name));
        assertEquals("问题", text(main, R.id.tv_tag));
        assertEquals(View.VISIBLE, main.findViewById(R.id.image_two).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.image_three).getVisibility());
        // Tapping an image opens a dialog that holds show_image.
        click(main.findViewById(R.id.image_one));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.show_image) != null);
    }

    @Test
    public void loggedOutHelpHasNoMineTabAndServerDownShowsTheErrorMarker() {
        MainActivity main = open("帮助反馈");
        ListView list = main.findViewById(R.id.listview_message);
        waitUntil(() -> list.getCount() == 2);
        // When logged out, the mine tab is GONE and the add button is INVISIBLE.
        assertEquals(View.GONE, main.findViewById(R.id.my_feedback_layout).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.head_right_btn).getVisibility());

        // The server is stopped before logging in, so the second page's load fails with
        // ApiClient.errorMessage and the list stays empty.
        server.stop();
        login("1");
        MainActivity down = open("帮助反馈");
        waitUntil(() -> ApiClient.errorMessage.equals(toast()));
        assertEquals(0, ((ListView) down.findViewById(R.id.listview_message)).getCount());
    }

    /** The device's gallery: one picture, its file path in the DATA column. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so the test can set it on the class after the provider is created and before the
         * app queries it.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns one row with the DATA column set to path, whatever the uri,
            // projection or selection.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Reports every uri as JPEG.
            return "image/jpeg";
        }

        @Override
        public android.content.res.AssetFileDescriptor openTypedAssetFile(Uri uri, String type, android.os.Bundle opts)
                throws java.io.FileNotFoundException {
            // Always throws, so this provider hands out no file descriptor; the picture is reached
            // only through the path in the DATA column.
            throw new java.io.FileNotFoundException("read it as a stream");
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The device decodes a picture file for an ImageView; Robolectric's legacy graphics reads only streams. */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
    public static class FileDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean animated, ImageDecoder.Source src) {
            // Reopens the descriptor as a FileInputStream and hands it to the stream-based nCreate
            // with an 8192-byte buffer.
            return nCreate(new FileInputStream(fd), new byte[8192], animated, src);
        }
    }

    /** A real JPEG, as the device's camera or gallery holds. */
    private static void writePicture(File file) throws Exception {
        // Makes the folders first, because a camera output path may sit in a folder that does not
        // exist yet; the picture is a 40 by 30 RGB image of zero pixels.
        file.getParentFile().mkdirs();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30,
                java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", file);
    }

    @Test
    @Config(shadows = FileDecoder.class)
    public void feedbackWithAGalleryAndACameraPhotoAppearsInMineWithItsImages() throws Exception {
        login("1");
        // An empty selectedStationId leaves no station chosen, so one is picked from the spinner.
        AppConfig.selectedStationId = "";
        MainActivity main = open("帮助反馈");
        click(main.findViewById(R.id.head_right_btn));
        // The fragment is fetched by its tag so the test can hand it activity results directly.
        HelpAddFragment page = (HelpAddFragment) main.getFragmentManager().findFragmentByTag("反馈提交");
        click(main.findViewById(R.id.type_problem));
        Spinner stations = main.findViewById(R.id.station_select);
        // Waits for the spinner's 4 entries to load; index 1 is sent as 高新区充电站.
        waitUntil(() -> stations.getCount() == 4);
        stations.setSelection(1);
        settle(100);
        ((TextView) main.findViewById(R.id.request_text)).setText("2号站无法扫码");

        Robolectric.buildContentProvider(Gallery.class).create("media");
        Gallery.path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "g.jpg").getPath();
        writePicture(new File(Gallery.path));
        ShadowActivity device = shadowOf(main);
        click(main.findViewById(R.id.add_pic_one));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.picker_gallery));
        ShadowActivity.IntentForResult pick = device.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Request code 2 carries the gallery pick; the page resolves the uri through Gallery to
        // Gallery.path.
        page.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        // Filling the first picture slot reveals the second.
        assertEquals(View.VISIBLE, main.findViewById(R.id.add_pic_two).getVisibility());
        click(main.findViewById(R.id.add_pic_two));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.picker_camera));
        Intent shoot = device.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.getAction());
        // The test writes the JPEG at the EXTRA_OUTPUT path the page asked for, then returns
        // request code 1 with no data.
        writePicture(new File(((Uri) shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        page.onActivityResult(1, Activity.RESULT_OK, null);

        click(main.findViewById(R.id.bn_submit));
        waitUntil(() -> "提交成功".equals(toast()));
        // Index 1 is the new row after the feedback already on the server; a problem has type 2,
        // and the two pictures are joined by ";" in imgSrc.
        JSONObject sent = server.table("feedbacks").getJSONObject(1);
        assertEquals(2, sent.getIntValue("type"));
        assertEquals("高新区充电站", sent.getString("stationName"));
        assertEquals(2, sent.getString("imgSrc").split(";").length);

        // After submitting, the page goes back to the help list.
        assertEquals("帮助反馈", MainActivity.currFragTag);
        ListView list = main.findViewById(R.id.listview_message);
        // Retried until the mine list shows both feedbacks, with the new one second.
        waitUntil(() -> {
            click(main.findViewById(R.id.my_feedback_layout));
            return list.getCount() == 2 && "2号站无法扫码".equals(((HelpBean) list.getItemAtPosition(1)).getRequest());
        });
        list.performItemClick(null, 1, 1);
        settle(100);
        assertEquals("问：2号站无法扫码", text(main, R.id.help_request));
        assertEquals(View.VISIBLE, main.findViewById(R.id.image_two).getVisibility());
    }

    @Test
    public void noTextOrAProblemWithoutStationIsRefusedAndServerDownShowsTheMarker() {
        login("1");
        AppConfig.selectedStationId = "";
        server.stop();
        MainActivity main = open("反馈提交");
        // settle lets the station load fail with the server down before the first click.
        settle(300);
        click(main.findViewById(R.id.bn_submit));
        // The checks run in order: text first, then a station for a problem; a suggestion needs no
        // station and reaches the stopped server.
        assertEquals("请输入要反馈的问题！", toast());

        ((TextView) main.findViewById(R.id.request_text)).setText("桩坏了");
        click(main.findViewById(R.id.type_problem));
        click(main.findViewById(R.id.bn_submit));
        assertEquals("请选择问题电站！", toast());

        click(main.findViewById(R.id.type_suggest));
        click(main.findViewById(R.id.bn_submit));
        waitUntil(() -> ApiClient.errorMessage.equals(toast()));
        assertEquals("反馈提交", MainActivity.currFragTag);
    }

    @Test
    public void openedFromAStationPageItIsAProblemForThatStation() {
        login("1");
        // Station id "3" preselects that station: the page opens as a problem with the station row
        // visible and spinner position 2, which is sent as 西客站充电站.
        AppConfig.selectedStationId = "3";
        MainActivity main = open("反馈提交");
        Spinner stations = main.findViewById(R.id.station_select);
        waitUntil(() -> stations.getCount() == 4);
        settle(50);
        assertTrue(((RadioButton) main.findViewById(R.id.type_problem)).isChecked());
        assertEquals(View.VISIBLE, main.findViewById(R.id.station_select_layout).getVisibility());
        assertEquals(2, stations.getSelectedItemPosition());
        ((TextView) main.findViewById(R.id.request_text)).setText("桩坏了");
        click(main.findViewById(R.id.bn_submit));
        waitUntil(() -> "提交成功".equals(toast()));
        assertEquals("西客站充电站", server.table("feedbacks").getJSONObject(1).getString("stationName"));
    }

    @Test
    public void contactNumbersCallAndEachAgreementLinkOpensItsType() {
        MainActivity main = open("联 系 客 服");
        click(main.findViewById(R.id.service_phone));
        // The first number is dialed through the started intent's data; the second also uses
        // ACTION_CALL.
        assertEquals("tel:0000-00000000", shadowOf(main).getNextStartedActivity().getDataString());
        click(main.findViewById(R.id.service_phone_two));
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0000-00000001", call.getDataString());

        // Each agreement button opens 用户服务协议 with the WebView URL ending in its protocolType;
        // handleBack returns to the contact page between them.
        click(main.findViewById(R.id.btn_rent_service));
        settle(50);
        assertEquals("用户服务协议", MainActivity.currFragTag);
        assertTrue(shadowOf((android.webkit.WebView) main.findViewById(R.id.service_web_view)).getLastLoadedUrl()
                .endsWith("protocolType=rent"));
        main.handleBack();
        settle(50);
        click(main.findViewById(R.id.btn_charging_service));
        settle(50);
        assertTrue(shadowOf((android.webkit.WebView) main.findViewById(R.id.service_web_view)).getLastLoadedUrl()
                .endsWith("protocolType=charging"));
    }
}
