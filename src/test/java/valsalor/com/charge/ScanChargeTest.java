/*
 * Tests of scan-to-charge, from the scan button on the home footbar through to the terminal page.
 * When logged in with the camera granted, the button starts the scan page, which asks the ZXing
 * scanner for a result. A scanned id of "102" becomes AppConfig.terminalId and brings up the
 * terminal page, while a cancelled scan closes the page. When logged out, the button leads to
 * login. An unregistered user sees a dialog and no page is started.
 */
package valsalor.com.charge;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import valsalor.com.activity.FunctionHomeActivity;
import valsalor.com.activity.MainActivity;
import valsalor.com.util.AppConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScanChargeTest extends ChargeCase {

    @Test
    public void scannedIdOpensThatTerminal() {
        login("1");
        // The camera permission is granted up front, so the scan path proceeds without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppConfig.checkOnResume = false;
        FunctionHomeActivity home = start(FunctionHomeActivity.class, null);
        click(home.findViewById(R.id.scan_footbar_img));
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals("扫 码 充 电", page.getStringExtra("chargingFunDetail"));

        MainActivity main = open("扫 码 充 电");
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        // The test feeds the scan result back as though the scanner had returned it, with
        // SCAN_RESULT holding the terminal id.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "102"));
        assertEquals("102", AppConfig.terminalId);
        assertEquals("充 电 终 端", text(main, R.id.midle_title));

        MainActivity cancelled = open("扫 码 充 电");
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // A RESULT_CANCELED reply with no data finishes the scan page.
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void loggedOutGoesToLogInAndUnregisteredSeesTheProtocolFirst() {
        AppConfig.checkOnResume = false;
        FunctionHomeActivity home = start(FunctionHomeActivity.class, null);
        click(home.findViewById(R.id.scan_footbar_img));
        assertEquals("您还未登录，请先登录！", toast());
        assertEquals("登　　录", shadowOf(home).getNextStartedActivity().getStringExtra("chargingFunDetail"));

        // The user is marked unregistered before login, so the scan button shows a dialog instead
        // of starting a page.
        server.find("users", "id", "1").put("regflg", "0");
        login("1");
        FunctionHomeActivity unregistered = start(FunctionHomeActivity.class, null);
        click(unregistered.findViewById(R.id.scan_footbar_img));
        assertTrue(dialog().isShowing());
        assertEquals(null, shadowOf(unregistered).getNextStartedActivity());
    }
}
