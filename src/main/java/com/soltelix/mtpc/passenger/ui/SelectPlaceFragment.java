/*
 * Collects a start place and an end place for a trip and shows each as "name(addr)" in its own
 * text field. Tapping a field opens PoiSearchActivity with that side's city and coordinates, and
 * onActivityResult takes the returned Place and refreshes the fields through the handler. Places,
 * cities and coordinates come from the arguments or setStartEndCity, are restored from saved state
 * in onActivityCreated, and are saved again in onSaveInstanceState. setStartPlace and setEndPlace
 * refresh the fields at once, so call them with a non-null place only after onViewCreated has
 * bound the fields.
 */
package com.soltelix.mtpc.passenger.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltelix.mtpc.passenger.R;
import com.soltelix.mtpc.passenger.model.Place;

public class SelectPlaceFragment extends Fragment {

    TextView mInputStart, mInputEnd;
    /**
     * Null until a place is passed in, restored or picked; while null, refreshViewData leaves the
     * matching field as the layout set it.
     */
    Place mStartPlace, mEndPlace;

    public static String KEY_START = "KEY_START";
    public static String KEY_END = "KEY_END";
    public static String KEY_START_CITY = "KEY_START_CITY";
    public static String KEY_START_LONG = "KEY_START_LONG";
    public static String KEY_START_LAT = "KEY_START_LAT";
    public static String KEY_END_CITY = "KEY_END_CITY";
    public static String KEY_END_LONG = "KEY_END_LONG";
    public static String KEY_END_LAT = "KEY_END_LAT";

    String mStartCity, mEndCity;
    /**
     * These stay 0.0 unless the arguments, setStartEndCity or saved state supply them; they are
     * only passed to the search as hints.
     */
    double mStartLon, mStartLat, mEndLon, mEndLat;

    /**
     * Lets onActivityResult tell the two searches apart; they are also sent as handler message
     * codes, which handleMessage does not read.
     */
    private final int requestStartCode = 10000;
    private final int requestEndCode = 10001;

    public void setStartPlace(Place start)
    {
        mStartPlace = start;
        refreshViewData();
    }
    public void setEndPlace(Place end)
    {
        mEndPlace = end;
        refreshViewData();
    }
    public Place getStartPlace()
    {
        return mStartPlace;
    }
    public Place getEndPlace()
    {
        return mEndPlace;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fregment_select_place, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mInputStart = (TextView) view.findViewById(R.id.input_start);
        mInputEnd = (TextView) view.findViewById(R.id.input_end);

        mInputStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each field starts its own search with its own side's hints, so the start and the
                // end may lie in different cities.
                Intent i = new Intent(getActivity(), PoiSearchActivity.class);
                i.putExtra(PoiSearchActivity.KEY_CITY, mStartCity);
                i.putExtra(PoiSearchActivity.KEY_LONGITUDE, mStartLon);
                i.putExtra(PoiSearchActivity.KEY_LATITUDE, mStartLat);
                startActivityForResult(i, requestStartCode);
            }
        });
        mInputEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), PoiSearchActivity.class);
                i.putExtra(PoiSearchActivity.KEY_CITY, mEndCity);
                i.putExtra(PoiSearchActivity.KEY_LONGITUDE, mEndLon);
                i.putExtra(PoiSearchActivity.KEY_LATITUDE, mEndLat);
                startActivityForResult(i, requestEndCode);
            }
        });
    }

    /**
     * Only stores the hints and refreshes nothing; onActivityCreated overwrites them from saved
     * state, or from a non-null arguments bundle, so values set before that step are lost in those
     * cases.
     */
    public void setStartEndCity(String startcity, double startLon, double startLat, String endcity, double endLon, double endLat) {
        mStartCity = startcity;
        mEndCity = endcity;
        mStartLon = startLon;
        mStartLat = startLat;
        mEndLon = endLon;
        mEndLat = endLat;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The arguments apply only when there is no saved state; missing keys give null places and
        // cities and 0.0 coordinates.
        if (savedInstanceState != null) {
            Log.e("debug", "onActivityCreated savedInstanceState != null");
            mStartPlace = savedInstanceState.getParcelable(KEY_START);
            mEndPlace = savedInstanceState.getParcelable(KEY_END);
            mStartCity = savedInstanceState.getString(KEY_START_CITY);
            mEndCity = savedInstanceState.getString(KEY_END_CITY);
            mStartLon = savedInstanceState.getDouble(KEY_START_LONG);
            mStartLat = savedInstanceState.getDouble(KEY_START_LAT);
            mEndLon = savedInstanceState.getDouble(KEY_END_LONG);
            mEndLat = savedInstanceState.getDouble(KEY_END_LAT);
        } else {
            Bundle bundle = getArguments();
            if (bundle != null) {
                mStartPlace = bundle.getParcelable(KEY_START);
                mEndPlace = bundle.getParcelable(KEY_END);
                mStartCity = bundle.getString(KEY_START_CITY);
                mEndCity = bundle.getString(KEY_END_CITY);
                mStartLon = bundle.getDouble(KEY_START_LONG);
                mStartLat = bundle.getDouble(KEY_START_LAT);
                mEndLon = bundle.getDouble(KEY_END_LONG);
                mEndLat = bundle.getDouble(KEY_END_LAT);
            }
        }
        // Runs after onViewCreated, so the text fields exist when they are filled.
        refreshViewData();
    }

    /**
     * Example: a place with name "A" and addr "B" shows "A(B)" in black; a null place leaves that
     * field's text and colour unchanged, so nothing here clears a field.
     */
    private void refreshViewData()
    {
        if (mStartPlace != null) {
            mInputStart.setText(String.format("%s(%s)", mStartPlace.name, mStartPlace.addr));
            mInputStart.setTextColor(Color.BLACK);
        }
        if (mEndPlace != null) {
            mInputEnd.setText(String.format("%s(%s)", mEndPlace.name, mEndPlace.addr));
            mInputEnd.setTextColor(Color.BLACK);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(KEY_START, mStartPlace);
        outState.putParcelable(KEY_END, mEndPlace);
        outState.putString(KEY_START_CITY, mStartCity);
        outState.putString(KEY_END_CITY, mEndCity);
        outState.putDouble(KEY_START_LONG, mStartLon);
        outState.putDouble(KEY_START_LAT, mStartLat);
        outState.putDouble(KEY_END_LONG, mEndLon);
        outState.putDouble(KEY_END_LAT, mEndLat);
    }

    /**
     * Built with no arguments, so it runs on the looper of the thread that constructs the
     * fragment; each message only triggers a refresh.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            refreshViewData();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each check needs RESULT_OK, so a cancelled search keeps the old place; the result extras
        // must carry the Place under the key "Place".
        if (requestCode == requestStartCode && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                mStartPlace = bundle.getParcelable("Place");
                // The refresh is posted as a message rather than called directly, so the field
                // updates on a later turn of the handler's loop.
                handler.sendEmptyMessage(requestStartCode);
            }
        }
        if (requestCode == requestEndCode && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                mEndPlace = bundle.getParcelable("Place");
                handler.sendEmptyMessage(requestEndCode);
            }
        }
    }
}
