/*
 * Lets the user choose between riding now and booking a later time, and reports the choice as a
 * flag and a formatted time string. Choosing the delayed option shows a picker button that opens a
 * date dialog and then a time dialog. The combined value must fall between the fragment's creation
 * time and three days after it, and is kept in mTime. onActivityCreated restores the mode, labels
 * and time from saved state, or the mode and labels from the arguments, and onSaveInstanceState
 * stores them back. getFormatTimeStr gives mTime for a booking and the current time otherwise.
 */
package com.soltelix.mtpc.passenger.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.soltelix.mtpc.passenger.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SelectTimeFragment extends Fragment {

    String mNowText;
    String mDelayText;
    String mTimeTitle;
    RadioButton mNow, mDelay;
    RadioGroup mTimeGroup;
    private TextView mPopTimeTv;
    private TextView mTitle;
    private LinearLayout mPopTimeContainer;
    /**
     * Set once in onCreate and never moved forward, so it sets both the dialogs' starting values
     * and the allowed window; a recreated fragment takes a fresh value.
     */
    private Calendar mScheduleCal;
    /**
     * mMonthOfYear holds 1 to 12, not Calendar's 0 to 11.
     */
    private int mYear, mMonthOfYear, mDayOfMonth, mHourOfDay, mMinute;
    public static String KEY_TIMESELECT = "KEY_TIMESELECT";
    /**
     * 0 means now and 1 means delayed.
     */
    private int mTimeSelect = 0;
    public static String KEY_TIME_TEXT_1 = "KEY_TIME_TEXT_1";
    public static String KEY_TIME_TEXT_2 = "KEY_TIME_TEXT_2";
    public static String KEY_TIME_TITLE = "KEY_TIME_TITLE";
    public static String KEY_TIME = "KEY_TIME";

    /**
     * Null in "now" mode and until a time inside the window is picked.
     */
    private String mTime;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mScheduleCal = Calendar.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fregment_select_time, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTitle = (TextView) view.findViewById(R.id.title);
        mNow = (RadioButton) view.findViewById(R.id.time_now);
        mDelay = (RadioButton) view.findViewById(R.id.time_delay);

        mPopTimeContainer = (LinearLayout) view.findViewById(R.id.poptimecontainer);
        // Stays hidden until the delayed button is checked, either by the user or by
        // onActivityCreated through the listener.
        mPopTimeContainer.setVisibility(View.GONE);
        mPopTimeTv = (TextView) view.findViewById(R.id.poptime);
        mPopTimeTv.setText(R.string.btn_poptime);
        mTimeGroup = (RadioGroup) view.findViewById(R.id.timegroup);
        mTimeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.time_now:
                        mTimeSelect = 0;
                        mPopTimeTv.setText(R.string.btn_poptime);
                        mPopTimeContainer.setVisibility(View.GONE);
                        // Clearing the time and the label means a later switch back to delayed
                        // starts with no time picked.
                        mTime = null;
                        break;
                    case R.id.time_delay:
                        mTimeSelect = 1;
                        mPopTimeContainer.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
        mPopTimeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets both guards so each tap starts a fresh date-then-time sequence.
                isPickDate = false;
                isPickTime = false;
                pickDate();
            }
        });
    }

    /**
     * Keeps each dialog from opening twice within one sequence; pickTime also requires the date
     * step to have started.
     */
    private boolean isPickDate = false, isPickTime = false;

    private void pickDate() {
        if (!isPickDate) {
            isPickDate = true;
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                    new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                            mYear = year;
                            mMonthOfYear = monthOfYear + 1;// 因为从JAVA API中得到的月份值从 0至11, So +1
                            mDayOfMonth = dayOfMonth;
                            pickTime();
                        }
                    }, mScheduleCal.get(Calendar.YEAR), mScheduleCal.get(Calendar.MONTH), mScheduleCal.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
        }
    }

    private void pickTime() {
        if (!isPickTime && isPickDate) {
            isPickTime = true;
            TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay,
                                              int minute) {
                            mHourOfDay = hourOfDay;
                            mMinute = minute;

                            // 时间检查
                            Calendar pickedCal = Calendar.getInstance();
                            // Subtracts one again to get back to Calendar's 0-based month; seconds
                            // and milliseconds keep the clock's values from getInstance.
                            pickedCal.set(mYear, mMonthOfYear - 1, mDayOfMonth, mHourOfDay, mMinute);
                            Date pickedDate = pickedCal.getTime();
                            // A refused pick returns without touching mTime, so any earlier valid
                            // time stays; the user has to tap again to restart both dialogs.
                            if (pickedDate.before(mScheduleCal.getTime())) {
                                Toast.makeText(getActivity(), getString(R.string.hint_datetimeerror), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            Calendar maxCal = Calendar.getInstance();
                            maxCal.setTime(mScheduleCal.getTime());
                            // The window ends exactly three days after creation: for a fragment
                            // created at 10:00, a pick of 10:30 three days later is refused.
                            maxCal.add(Calendar.DATE, 3);
                            Date maxDate = maxCal.getTime();
                            if (pickedDate.after(maxDate)) {
                                Toast.makeText(getActivity(), getString(R.string.hint_datetimeerror2), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // 获得最终输入的日期
                            mTime = String.format("%d/%02d/%02d %02d:%02d:00", mYear, mMonthOfYear, mDayOfMonth, mHourOfDay, mMinute);
                            mPopTimeTv.setText(mTime);
                        }
                    }, mScheduleCal.get(Calendar.HOUR_OF_DAY), mScheduleCal.get(Calendar.MINUTE), false);
            timePickerDialog.show();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only saved state restores mTime, because the arguments carry no time, so a first start
        // in delayed mode shows the placeholder label.
        if (savedInstanceState != null) {
            Log.e("debug", "onActivityCreated savedInstanceState != null");
            mTimeSelect = savedInstanceState.getInt(KEY_TIMESELECT);
            mNowText = savedInstanceState.getString(KEY_TIME_TEXT_1);
            mDelayText = savedInstanceState.getString(KEY_TIME_TEXT_2);
            mTimeTitle = savedInstanceState.getString(KEY_TIME_TITLE);
            mTime = savedInstanceState.getString(KEY_TIME);
        } else {
            Bundle bundle = getArguments();
            if (bundle != null) {
                mTimeSelect = bundle.getInt(KEY_TIMESELECT);
                mNowText = bundle.getString(KEY_TIME_TEXT_1);
                mDelayText = bundle.getString(KEY_TIME_TEXT_2);
                mTimeTitle = bundle.getString(KEY_TIME_TITLE);
            }
        }
        // Checking a button runs the group listener when the selection changes, which shows or
        // hides the picker container to match.
        switch (mTimeSelect) {
            case 0:
                mTimeGroup.check(R.id.time_now);
                break;
            case 1:
                mTimeGroup.check(R.id.time_delay);
                break;
        }
        // A missing or empty label keeps the text from the layout.
        if (!TextUtils.isEmpty(mTimeTitle)) {
            mTitle.setText(mTimeTitle);
        }
        if (!TextUtils.isEmpty(mNowText)) {
            mNow.setText(mNowText);
        }
        if (!TextUtils.isEmpty(mDelayText)) {
            mDelay.setText(mDelayText);
        }
        // A restored delayed time shows again; with now chosen it is null.
        if (mTime != null) {
            mPopTimeTv.setText(mTime);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(KEY_TIMESELECT, mTimeSelect);
        outState.putString(KEY_TIME_TEXT_1, mNowText);
        outState.putString(KEY_TIME_TEXT_2, mDelayText);
        outState.putString(KEY_TIME_TITLE, mTimeTitle);
        outState.putString(KEY_TIME, mTime);
    }

    /**
     * Returns 1 only in delayed mode; every other value of mTimeSelect gives 0.
     */
    public int isAppointment() {
        switch (mTimeSelect) {
            case 0:
                return 0;
            case 1:
                return 1;
        }
        return 0;
    }

    public String getFormatTimeStr() {
        // The default pattern gives the same shape as the string stored in mTime.
        return getFormatTimeStr("yyyy/MM/dd HH:mm:ss");
    }

    /**
     * In delayed mode the format is ignored and mTime is returned as stored, which is null when no
     * valid time was picked; any other mode formats the current moment with the given pattern.
     */
    public String getFormatTimeStr(String format) {
        switch (mTimeSelect) {
            case 1:
                return mTime;
            default:
                Date now = new Date();
                //SimpleDateFormat  是一个以国别敏感的方式格式化和分析日期的具体类
                SimpleDateFormat dateFormat = new SimpleDateFormat(format);
                return dateFormat.format(now);
        }
    }
}
