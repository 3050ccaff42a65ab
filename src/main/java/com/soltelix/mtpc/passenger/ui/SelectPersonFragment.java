/*
 * Lets the user pick a passenger count of one, two or three with a radio group, and keeps that
 * choice when the fragment is recreated. The group listener stores the checked button as an index
 * from 0 to 2 in mPersonSelect. onActivityCreated seeds that index from saved state, or else from
 * the arguments under KEY_PERSONSELECT, checks the matching button, and onSaveInstanceState writes
 * the index back. getPerson turns the index into the count. The listener is attached in
 * onViewCreated, which runs before onActivityCreated checks a button.
 */
package com.soltelix.mtpc.passenger.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.soltelix.mtpc.passenger.R;

public class SelectPersonFragment extends Fragment {

    RadioGroup mPersonGroup;
    public static String KEY_PERSONSELECT = "KEY_PERSONSELECT";
    /**
     * Holds a button index, not the count; it stays 0 when neither arguments nor saved state
     * supply a value.
     */
    private int mPersonSelect = 0;

    /**
     * Adds one to the index, so 0 gives 1 and 2 gives 3; any other value falls back to 1.
     */
    public int getPerson() {
        switch (mPersonSelect) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            default:
                return 1;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fregment_select_person, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPersonGroup = (RadioGroup) view.findViewById(R.id.persongroup);
        mPersonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Ids other than the three buttons leave the stored index unchanged.
                switch (checkedId) {
                    case R.id.person_one:
                        mPersonSelect = 0;
                        break;
                    case R.id.person_two:
                        mPersonSelect = 1;
                        break;
                    case R.id.person_three:
                        mPersonSelect = 2;
                        break;
                }
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Saved state takes precedence over the arguments, so a choice made on screen survives
        // recreation; a missing key reads as 0.
        if (savedInstanceState != null) {
            Log.e("debug", "onActivityCreated savedInstanceState != null");
            mPersonSelect = savedInstanceState.getInt(KEY_PERSONSELECT);
        } else {
            Bundle bundle = getArguments();
            if (bundle != null) {
                mPersonSelect = bundle.getInt(KEY_PERSONSELECT);
            }
        }
        // An index outside 0 to 2 checks no button.
        switch (mPersonSelect) {
            case 0:
                mPersonGroup.check(R.id.person_one);
                break;
            case 1:
                mPersonGroup.check(R.id.person_two);
                break;
            case 2:
                mPersonGroup.check(R.id.person_three);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(KEY_PERSONSELECT, mPersonSelect);
    }
}
