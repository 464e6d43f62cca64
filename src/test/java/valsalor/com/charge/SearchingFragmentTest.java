/*
 * Robolectric tests for the station list page inside MainActivity's drop-down filter menu. Helpers
 * find views by position: the list is the first child of the menu's third child, and each filter
 * tab's choice list sits under that same container. `names(n)` waits until n `searchstation` calls
 * are recorded, then reads the row titles. Tests change filters, change server data, or hold an
 * answer back, and check both the rows shown and the `selectType`/`selectVal` sent. Location and
 * search type are static AppConfig values that are reset before each test.
 */
package valsalor.com.charge;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import valsalor.com.activity.MainActivity;
import valsalor.com.ui.DropDownMenu;
import valsalor.com.util.AppConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SearchingFragmentTest extends PageCase {
    @Before
    public void nearTheSecondStation() {
        // Longitude comes first. This point is the position of the station shown at longitude
        // 117.13, so distances are measured from there.
        AppConfig.setLocation("117.130000", "36.678000");
        // These are static values shared with the map page, so they are cleared to keep one test's
        // filter from leaking into the next.
        AppConfig.searchType = "";
        AppConfig.searchValue = "";
    }

    private DropDownMenu menu() {
        return (DropDownMenu) main.findViewById(R.id.dropDownMenu);
    }

    /** The station list: the page's ListView that shows StationBean rows. */
    private ListView list() {
        // The menu's third child holds the station list at index 0 and, at index 2, the container
        // of choice lists.
        return (ListView) ((ViewGroup) menu().getChildAt(2)).getChildAt(0);
    }

    /** The names in the list once the searchstation call numbered n has been answered. */
    private List<String> names(int calls) {
        waitUntil(() -> searches().size() == calls);
        // The call count rises when the request is sent, so a short pause lets the answer reach
        // the adapter.
        settle(300);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            names.add(((TextView) list().getAdapter().getView(i, null, list()).findViewById(R.id.row_title)).getText().toString());
        }
        return names;
    }

    private List<Map<String, String>> searches() {
        return server.calls.stream().filter(c -> "searchstation".equals(c.get("name"))).collect(Collectors.toList());
    }

    /** Opens filter tab k and picks its row. */
    private void pick(int tab, int row) {
        // Tab headers sit at even positions, so tab k is child 2k. For example, tab 3 is child 6.
        click(((ViewGroup) menu().getChildAt(0)).getChildAt(tab * 2));
        ListView choices = (ListView) ((ViewGroup) ((ViewGroup) menu().getChildAt(2)).getChildAt(2)).getChildAt(tab);
        // A null view is passed because only the position matters to the choice list's click
        // handler.
        choices.performItemClick(null, row, row);
    }

    @Test
    public void listShowsTheStationsAndDistanceSortsNearestFirst() {
        open("充电桩列表");
        assertEquals(4, names(1).size());
        // With no filter chosen, the first request sorts by price.
        assertEquals("price", searches().get(0).get("selectType"));

        pick(1, 4);
        assertFalse(menu().isMenuOpen());
        // Choosing row 4 of tab 1 reloads the list with three stations, nearest first, measured
        // from the location set in the setup.
        assertEquals("[高新区充电站, 泉城广场充电站, 西客站充电站]", names(2).toString());
        View row = list().getAdapter().getView(1, null, list());
        // The extra line ends with two spaces and a distance with two decimals, for example "
        // 9.95km". Only the leading 9.9 is fixed.
        assertTrue(((TextView) row.findViewById(R.id.row_extra)).getText().toString().matches(".*  9\\.9\\dkm"));

        click(row);
        assertEquals("1", AppConfig.selectedStationId);
        assertEquals("充 电 站", MainActivity.currFragTag);
    }

    @Test
    public void eachFilterReloadsTheList() {
        // Server data is changed before the page opens, so each filter below yields a known
        // ordering or subset.
        server.find("stations", "id", "3").put("price", "2.80");
        server.find("terminals", "id", "201").put("state", "2");
        open("充电桩列表");
        names(1);
        pick(0, 1);
        assertEquals("[泉城广场充电站, 高新区充电站, 五四广场充电站]", names(2).toString());
        pick(2, 1);
        assertEquals("[泉城广场充电站, 西客站充电站, 五四广场充电站]", names(3).toString());
        pick(3, 2);
        assertEquals("[高新区充电站]", names(4).toString());
        // The fourth call (index 3) is the one from tab 3 row 2, which sends `selectType` "type"
        // with value "2".
        assertEquals("type", searches().get(3).get("selectType"));
        assertEquals("2", searches().get(3).get("selectVal"));
        pick(3, 3);
        assertEquals("[西客站充电站]", names(5).toString());
    }

    @Test
    public void theShownRowsStayUntilTheNextAnswerReplacesThem() throws Exception {
        open("充电桩列表");
        assertEquals(4, names(1).size());
        // The answer to the next `searchstation` call is an empty array, held back until the latch
        // is counted down.
        CountDownLatch answer = hold("searchstation", "[]");
        pick(3, 2);
        waitUntil(() -> searches().size() == 2);
        // The request has been sent but not answered, and the four old rows are still shown.
        assertEquals(4, list().getAdapter().getCount());
        answer.countDown();
        assertTrue(names(2).isEmpty());
    }

    @Test
    public void withoutAFixTheListSaysLocatingFailed() {
        // With location state "2" the page shows the locating toast and sends no `searchstation`
        // call at all.
        AppConfig.setLocationState("2");
        open("充电桩列表");
        assertEquals("定位失败，请检查GPS或网络！", toast());
        settle(300);
        assertTrue(searches().isEmpty());
    }

    @Test
    public void theHeaderButtonSwitchesBetweenMapAndList() {
        // Even with a static search type of "range" left over, switching to the list sends "price"
        // first.
        AppConfig.searchType = "range";
        open("地 图 寻 桩");
        click(main.findViewById(R.id.head_right_btn));
        assertEquals("充电桩列表", MainActivity.currFragTag);
        names(1);
        assertEquals("price", searches().get(0).get("selectType"));
        click(main.findViewById(R.id.head_right_btn));
        assertEquals("地 图 寻 桩", MainActivity.currFragTag);
    }
}
