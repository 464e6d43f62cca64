/*
 * Checks that MainActivity shows the page named by its chargingFunDetail extra as its title and
 * finishes on back, and that BaseActivity.finishAllActivities finishes each registered activity
 * except the one under the excepted key.
 */
package valsalor.com.activity;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import valsalor.com.AppCase;
import valsalor.com.charge.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppCase {

    @Test
    public void opensTheTitledPageAndBackLeavesIt() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("chargingFunDetail", "联 系 客 服");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals("联 系 客 服", ((TextView) main.findViewById(R.id.midle_title)).getText().toString());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void finishingAllRegisteredActivitiesSparesTheExceptedOne() {
        // Both activities start without the extra; only their registration keys matter to this
        // test.
        MainActivity kept = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        BaseActivity.registerActivity(kept, "kept");
        BaseActivity.registerActivity(other, "other");
        // With kept as the excepted key, only other is finished.
        BaseActivity.finishAllActivities("kept");
        assertFalse(kept.isFinishing());
        assertTrue(other.isFinishing());
    }
}
