/*
 * Checks the place search screen, the per-city list of recent places kept in the "poiplace"
 * SharedPreferences, and the time and passenger-count pickers of the order form. The class runs
 * against its own ApiServer. Search results come back asynchronously, so tests wait on the adapter
 * count and then measure and lay out the list by hand before reading its rows. The time tests go
 * through the real date and time dialogs, and read what SelectTimeFragment reports afterwards.
 */
package com.soltelix.mtpc.passenger.ui;

import static com.soltelix.mtpc.passenger.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.baidu.mapapi.map.SupportMapFragment;
import com.soltelix.mtpc.passenger.AppSession;
import com.soltelix.mtpc.passenger.R;
import com.soltelix.mtpc.passenger.TestSupport;
import com.soltelix.mtpc.passenger.model.ListStringUtils;
import com.soltelix.mtpc.passenger.model.Place;
import com.soltelix.mtpc.server.ApiServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The place, time and passenger-count pickers. */
@RunWith(RobolectricTestRunner.class)
public class PickerJobsTest {
    /**
     * This class's own server, separate from the one OrderJobsTest and PayJobsTest share.
     */
    private static ApiServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestSupport.startServer();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    static void layout(RecyclerView rv) {
        // Measuring and laying out at exactly 480 by 1600 gives the list bounds, so it creates
        // views for visible rows and getChildAt(i) returns row i.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
    }

    private static PoiSearchActivity openSearch() {
        // Opens search with a fixed city and coordinates, the same for every test, so the recent
        // list of that city is read and written.
        Intent i = new Intent().putExtra(PoiSearchActivity.KEY_CITY, "长春市")
                .putExtra(PoiSearchActivity.KEY_LATITUDE, 43.817071).putExtra(PoiSearchActivity.KEY_LONGITUDE, 125.323544);
        return Robolectric.buildActivity(PoiSearchActivity.class, i).setup().get();
    }

    /** Searches for key and returns the laid-out list once it holds count rows. */
    private static RecyclerView search(PoiSearchActivity a, String key, int count) throws Exception {
        ((AutoCompleteTextView) a.findViewById(R.id.searchinput)).setText(key);
        a.findViewById(R.id.search).performClick();
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.main_list);
        // The wait is on the expected row count, so a stale adapter from an earlier search is not
        // read.
        waitUntil("results", () -> rv.getAdapter().getItemCount() == count);
        layout(rv);
        return rv;
    }

    private static Place result(PoiSearchActivity a) {
        assertTrue(a.isFinishing());
        // The picked place comes back under the "Place" extra of the finished screen's result.
        return shadowOf(a).getResultIntent().getParcelableExtra("Place");
    }

    @Test
    public void searchPickAndRecentPlacesOfTheCity() throws Exception {
        PoiSearchActivity a = openSearch();
        ((AutoCompleteTextView) a.findViewById(R.id.searchinput)).setText("火星基地");
        a.findViewById(R.id.search).performClick();
        // A search with no match shows the not-found toast instead of rows.
        waitUntil("not found", () -> a.getString(R.string.searchresult_errorno_result_not_found)
                .equals(ShadowToast.getTextOfLatestToast()));
        RecyclerView rv = search(a, "长春站", 2);
        // Tapping the first of the two results returns it with its name and city.
        rv.getChildAt(0).performClick();
        assertEquals("长春站", result(a).name);
        assertEquals("长春市", result(a).city);

        // Reopening search for the same city lists the picked place as its only recent entry,
        // labelled with its name and address in brackets.
        RecyclerView recent = (RecyclerView) openSearch().findViewById(R.id.main_list);
        layout(recent);
        assertEquals(1, recent.getAdapter().getItemCount());
        assertEquals("长春站(宽城区长白路5号)", ((TextView) recent.getChildAt(0).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void recentListKeepsTheTenNewestFirst() throws Exception {
        ArrayList<Place> old = new ArrayList<>();
        // Ten older places are stored for the city in order 0 to 9, with latitudes stepping by
        // 0.01.
        for (int i = 0; i < 10; i++) old.add(BookingJobsTest.place("旧地点" + i, 43.8 + i / 100.0, 125.3));
        RuntimeEnvironment.getApplication().getSharedPreferences("poiplace", Context.MODE_PRIVATE).edit()
                .putString("长春市", ListStringUtils.List2String(old)).commit();
        PoiSearchActivity a = openSearch();
        search(a, "南湖", 1).getChildAt(0).performClick();
        // After a new pick, the list stays at ten: the new place is at index 0 and the old places
        // follow. Old place 8 ends at index 9, so old place 9 is dropped.
        List<Place> kept = (List<Place>) ListStringUtils.String2List(RuntimeEnvironment.getApplication()
                .getSharedPreferences("poiplace", Context.MODE_PRIVATE).getString("长春市", ""));
        assertEquals(10, kept.size());
        assertEquals("南湖公园", kept.get(0).name);
        assertEquals("旧地点8", kept.get(9).name);
    }

    @Test
    public void toMapShowsPlacesAndInfoWindowClickPicks() throws Exception {
        PoiSearchActivity a = openSearch();
        RecyclerView rv = search(a, "长春站", 2);
        // The map button on row 1 hides the list and puts one overlay per result on the map
        // fragment.
        rv.getChildAt(1).findViewById(R.id.tomap).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.listviewcontain).getVisibility());
        SupportMapFragment map = (SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map);
        assertEquals(2, map.getBaiduMap().getOverlays().size());
        ViewGroup mapView = (ViewGroup) map.getView();
        // The info window is the map view's last child; it shows row 1's place, and tapping it
        // picks that place.
        View window = mapView.getChildAt(mapView.getChildCount() - 1);
        assertEquals("长春站北广场", ((TextView) window.findViewById(R.id.name)).getText().toString());
        window.performClick();
        assertEquals("长春站北广场", result(a).name);
    }

    private static PCOptionActivity form() throws Exception {
        // Logs in on the server without binding AppSession, then opens the order form with its
        // fragments.
        TestSupport.login(server, "13900005201");
        return Robolectric.buildActivity(PCOptionActivity.class).setup().get();
    }

    /** Picks c's date and time through the two dialogs that a tap on the time label opens. */
    private static void pickTime(PCOptionActivity a, Calendar c) throws Exception {
        // The time label opens the date dialog. The time dialog appears only after the date is
        // confirmed, hence the wait, and the final idle applies the chosen time.
        a.findViewById(R.id.poptime).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("time dialog", () -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
        t.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        t.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void timeNowOrInsideThreeDays() throws Exception {
        PCOptionActivity a = form();
        SelectTimeFragment f = (SelectTimeFragment) a.getSupportFragmentManager().findFragmentById(R.id.selecttime);
        // By default, the form is not an appointment, and its time is the clock's time to within
        // five seconds.
        assertEquals(0, f.isAppointment());
        long now = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(f.getFormatTimeStr()).getTime();
        assertTrue(Math.abs(now - System.currentTimeMillis()) < 5000);

        // Switching to a delayed ride and picking tomorrow at this hour and minute yields an
        // appointment. Seconds are zero, so the expected string ends in 00, and both the fragment
        // and the label show it.
        a.findViewById(R.id.time_delay).performClick();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 1);
        pickTime(a, c);
        String want = new SimpleDateFormat("yyyy/MM/dd HH:mm:00").format(c.getTime());
        assertEquals(1, f.isAppointment());
        assertEquals(want, f.getFormatTimeStr());
        assertEquals(want, ((TextView) a.findViewById(R.id.poptime)).getText().toString());

        c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, -2);
        // A time two hours ago gets the first error. That time plus five days lies beyond the
        // three-day window and gets the second error. After both, the earlier valid choice is
        // kept.
        pickTime(a, c);
        assertEquals(a.getString(R.string.hint_datetimeerror), ShadowToast.getTextOfLatestToast());
        c.add(Calendar.DATE, 5);
        pickTime(a, c);
        assertEquals(a.getString(R.string.hint_datetimeerror2), ShadowToast.getTextOfLatestToast());
        assertEquals(want, f.getFormatTimeStr());
    }

    @Test
    public void personCountFromTheCheckedButton() throws Exception {
        PCOptionActivity a = form();
        SelectPersonFragment f = (SelectPersonFragment) a.getSupportFragmentManager().findFragmentById(R.id.selectpreson);
        // The count starts at 1 and then follows whichever count button was clicked last.
        assertEquals(1, f.getPerson());
        a.findViewById(R.id.person_three).performClick();
        assertEquals(3, f.getPerson());
        a.findViewById(R.id.person_two).performClick();
        assertEquals(2, f.getPerson());
    }
}
