package valsalor.com.charge;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import valsalor.com.AppCase;
import valsalor.com.activity.MainActivity;

/** Opens a page in MainActivity as the app does (the last one is closed after the test) and reads its texts. */
abstract class PageCase extends AppCase {
    private ActivityController<MainActivity> controller;
    protected MainActivity main;

    protected MainActivity open(String title) {
        if (controller != null) {
            controller.destroy();
        }
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("chargingFunDetail", title)).setup();
        return main = controller.get();
    }

    @After
    public void leave() {
        controller.destroy();
    }

    protected String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** A text of row i of a list. */
    protected String row(int listId, int i, int textId) {
        ListView list = (ListView) main.findViewById(listId);
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString();
    }
}
