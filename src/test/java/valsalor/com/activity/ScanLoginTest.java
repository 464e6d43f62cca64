/*
 * Covers the scan button in the home footer. A logged-out user gets a log-in-first toast and is
 * sent to the login page; a logged-in user who has not agreed the protocol is asked first, and
 * agreeing records regflg 1 on the server before the scan page opens.
 */
package valsalor.com.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import valsalor.com.AppCase;
import valsalor.com.charge.R;
import valsalor.com.util.AppConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScanLoginTest extends AppCase {

    @Test
    public void scanLoggedOutLeadsToLogIn() {
        FunctionHomeActivity home = Robolectric.buildActivity(FunctionHomeActivity.class).setup().get();
        click(home.findViewById(R.id.scan_footbar_img));
        // The toast asks the user to log in first; the next started activity carries the login
        // page title.
        assertEquals("您还未登录，请先登录！", toast());
        assertEquals("登　　录", shadowOf(home).getNextStartedActivity().getStringExtra("chargingFunDetail"));
    }

    @Test
    public void scanBeforeTheProtocolAsksForItAndAgreeingOpensTheScan() {
        // regflg 0 marks user 1 as not yet agreed.
        server.find("users", "id", "1").put("regflg", "0");
        login("1");
        // Camera permission is granted up front, so the protocol dialog is what the click runs
        // into.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FunctionHomeActivity home = Robolectric.buildActivity(FunctionHomeActivity.class).setup().get();
        click(home.findViewById(R.id.scan_footbar_img));
        // The protocol prompt is the latest dialog Robolectric saw; the cast to the support
        // AlertDialog reaches its buttons.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        click(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
        waitUntil(AppConfig::isRegistered);
        // The server's user row now holds regflg 1, and the next activity is the scan-to-charge
        // page.
        assertEquals("1", server.find("users", "id", "1").getString("regflg"));
        assertEquals("扫 码 充 电", shadowOf(home).getNextStartedActivity().getStringExtra("chargingFunDetail"));
    }
}
