/*
 * Runs the booking form: the passenger picks a line between two cities, a pickup and drop-off
 * place, a time and a head count, asks the server for a price, and then opens the order screen.
 * The chosen LineInfo is held in mCurrentline, and its isExchange flag sets the travel direction.
 * applyLine pushes that direction into the two labels and the place fragment, and onGoAction and
 * toAddOrderActivity read the same flag back when building the request. A line is chosen in one of
 * four ways: the first session line at start, the menu picker, the swap button, or the location
 * callback matching the district or city. An OK result from the order screen, started with request
 * code 1212, is passed to this activity's caller and the screen closes.
 */
package com.soltelix.mtpc.passenger.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soltelix.mtpc.passenger.AppSession;
import com.soltelix.mtpc.passenger.R;
import com.soltelix.mtpc.passenger.api.Invoker;
import com.soltelix.mtpc.passenger.model.LineInfo;
import com.soltelix.mtpc.passenger.model.Place;
import com.soltelix.mtpc.passenger.model.PriceInfo;
import com.soltelix.mtpc.passenger.model.SessionInfo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PCOptionActivity extends BaseActivity
{
    private TextView mLineStartTv;
    private TextView mLineEndTv;
    private SelectPlaceFragment mSelectPlaceFragment;
    private SelectTimeFragment mSelectTimeFragment;
    private SelectPersonFragment mSelectPersonFragment;
    private int mCurrentLineIndex=0;
    private Button mGo;
    /**
     * Stays null when the session has no lines, and exChangeLineAction checks for that before
     * flipping the direction.
     */
    private LineInfo mCurrentline;
    /**
     * When checked, it shows passePayView, makes the name and phone fields required in onGoAction,
     * and copies them into the order bundle.
     */
    private CheckBox IsPassePayCB ;
    private EditText passePayNameET,passePayPhoneET;
    private LinearLayout passePayView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pcoption);

        ActionBar supportActionBar = getSupportActionBar();
        if(null != supportActionBar){
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
        }

        // Must run before any line is applied, because applyLine writes to the labels and to
        // mSelectPlaceFragment, which are created there.
        initView();

        SessionInfo sessionInfo = AppSession.getInstance().getSessionInfo(this);
        // With no session or an empty line list, no line is applied and the labels keep what the
        // layout gives them.
        if(null != sessionInfo && null != sessionInfo.allLines && !sessionInfo.allLines.isEmpty()){
            mCurrentline = sessionInfo.allLines.get(0);
            applyLine(mCurrentline);
        }
    }

    /**
     * With isExchange set, the end city and its coordinates become the start label and the
     * fragment's start city, and the begin city becomes the destination; otherwise the line is
     * shown as stored.
     */
    private void applyLine(LineInfo line){
        mCurrentline = line;
        if(mCurrentline.isExchange){
            mLineStartTv.setText(mCurrentline.EndCityName);
            mLineEndTv.setText(mCurrentline.BeginCityName);
            mSelectPlaceFragment.setStartEndCity(mCurrentline.EndCityName,mCurrentline.endLongitude,mCurrentline.endLatitude,mCurrentline.BeginCityName,mCurrentline.beginLongitude,mCurrentline.beginLatitude);
        }else{
            mLineStartTv.setText(mCurrentline.BeginCityName);
            mLineEndTv.setText(mCurrentline.EndCityName);
            mSelectPlaceFragment.setStartEndCity(mCurrentline.BeginCityName,mCurrentline.beginLongitude,mCurrentline.beginLatitude,mCurrentline.EndCityName,mCurrentline.endLongitude,mCurrentline.endLatitude);
        }
    }

    /**
     * Flips the flag on the current LineInfo object itself and redraws, so later reads of that
     * object see the new direction.
     */
    private void exChangeLineAction(){
        if(null != mCurrentline){
            mCurrentline.isExchange = !mCurrentline.isExchange;
            applyLine(mCurrentline);
        }
    }

    private void changeLineAction(){
        final SessionInfo sessionInfo = AppSession.getInstance().getSessionInfo(PCOptionActivity.this);
        if(null != sessionInfo && null != sessionInfo.allLines && !sessionInfo.allLines.isEmpty()){
            // Each line yields two entries, forward then reverse, so three lines give six items;
            // each entry joins the two city names with 到.
            String[] lines = new String[sessionInfo.allLines.size()*2];
            for (int i=0,size=sessionInfo.allLines.size(); i<size*2; i+=2) {
                lines[i] = String.format("%s到%s",sessionInfo.allLines.get(i/2).BeginCityName,sessionInfo.allLines.get(i/2).EndCityName);
                lines[i+1] = String.format("%s到%s",sessionInfo.allLines.get(i/2).EndCityName,sessionInfo.allLines.get(i/2).BeginCityName);
            }

            new AlertDialog.Builder(this).setTitle(R.string.prompt_pick_line).setItems(lines, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if((which)%2==1){
                        LineInfo line = sessionInfo.allLines.get(which/2);
                        line.isExchange = true;
                        applyLine(line);
                    }else{
                        LineInfo line = sessionInfo.allLines.get(which/2);
                        line.isExchange = false;
                        applyLine(line);
                    }
                }
            }).create().show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_bc, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = true;
        // Home closes the screen, the change-line item opens the picker, and any other item goes
        // to the base class.
        switch (item.getItemId()){
            case android.R.id.home:
                this.finish();
                break;
            case R.id.action_change_line:
                this.changeLineAction();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }


    /**
     * Checks run in a fixed order and stop at the first failure: start place, end place, time,
     * then the payer's name and an exactly 11-character phone when the box is checked, then the
     * head count.
     */
    private void onGoAction(){
        Place startPlace = mSelectPlaceFragment.getStartPlace();
        if(null == startPlace){
            Toast.makeText(this, getString(R.string.hint_select_startplace_error), Toast.LENGTH_SHORT).show();
        }else {
            final Place endPlace = mSelectPlaceFragment.getEndPlace();
            if(null == endPlace){
                Toast.makeText(this, getString(R.string.hint_select_endplace_error), Toast.LENGTH_SHORT).show();
            }else{
                final String time = mSelectTimeFragment.getFormatTimeStr();
                if(TextUtils.isEmpty(time)){
                    Toast.makeText(this, getString(R.string.hint_select_time_error), Toast.LENGTH_SHORT).show();
                }else{
                    if(IsPassePayCB.isChecked()){
                        if(TextUtils.isEmpty(passePayNameET.getText().toString())){
                            displayMessage(getString(R.string.hint_bc_passepay_name));
                            return;
                        }
                        if(TextUtils.isEmpty(passePayPhoneET.getText().toString())||passePayPhoneET.getText().toString().length()!=11){
                            displayMessage(getString(R.string.hint_bc_passepay_phone));
                            return;
                        }
                    }
                    final int person = mSelectPersonFragment.getPerson();
                    // Only 1 to 4 passengers pass; for example 0 or 5 shows the person error and
                    // sends nothing.
                    if(person<=0||person>4){
                        Toast.makeText(this, getString(R.string.hint_select_person_error), Toast.LENGTH_SHORT).show();
                    }else {
                        final int isAppointment = mSelectTimeFragment.isAppointment();
                        Map<String, String> param = new HashMap<String,String>();
                        // All values are sent as strings. The city ids follow isExchange, so
                        // origin and destination match what applyLine shows.
                        param.put("lineId",""+mCurrentline.Id);
                        if(mCurrentline.isExchange){
                            param.put("origCityId",""+mCurrentline.EndCity);
                            param.put("destCityId",""+mCurrentline.BeginCity);
                        }else{
                            param.put("origCityId",""+mCurrentline.BeginCity);
                            param.put("destCityId",""+mCurrentline.EndCity);
                        }
                        param.put("isAppointment",""+isAppointment);
                        param.put("date",time);
                        // Coordinates are sent as "longitude,latitude", each with the %f default
                        // of six decimals and a decimal point in any locale.
                        param.put("origAdd", String.format(Locale.US, "%f,%f", startPlace.longitude, startPlace.latitude));
                        param.put("destAdd",String.format(Locale.US, "%f,%f",endPlace.longitude, endPlace.latitude));
                        // The same type that toAddOrderActivity passes on as KEY_TYPE.
                        param.put("type",""+getOrderType());
                        param.put("userNum",""+person);
                        // The loading dialog stays up until the callback, which dismisses it after
                        // both success and failure.
                        mLoadingFragment.show(getSupportFragmentManager(),"loading");
                        Invoker.getPrice(this, param, new Invoker.ResultCallback<PriceInfo>() {
                            @Override
                            public void onInvokeResult(Invoker.Result<PriceInfo> result) {
                                if(result.isSucceeded()){
                                    PriceInfo priceInfo = result.getData();
                                    // When the price carries Notice, the server's message is shown
                                    // first, and the order screen opens only if the user
                                    // continues.
                                    if(priceInfo.Notice){
                                        popNoticeDialog(result.getMessage(), priceInfo);
                                    }else {
                                        toAddOrderActivity(priceInfo);
                                    }
                                }else{
                                    displayMessage(result.getMessage());
                                }
                                mLoadingFragment.dismiss();
                            }
                        });
                    }
                }
            }
        }
    }
    /**
     * One instance is created with the activity and shown again for each price request.
     */
    private LoadingFragment mLoadingFragment = new LoadingFragment();

    /**
     * A null or empty message is shown as an empty string; Cancel only closes the dialog and
     * leaves the form as it was.
     */
    private void popNoticeDialog(String msg, final PriceInfo priceInfo){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(TextUtils.isEmpty(msg)?"":msg);
        builder.setPositiveButton(R.string.continuestr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                toAddOrderActivity(priceInfo);
            }
        });
        builder.setNegativeButton(R.string.cancelstr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    /**
     * Reads the place, time and person values from the fragments again instead of reusing the ones
     * checked in onGoAction, so it sends whatever they hold when the price arrives or the user
     * continues.
     */
    private void toAddOrderActivity(PriceInfo priceInfo){
        Place startPlace = mSelectPlaceFragment.getStartPlace();
        Place endPlace = mSelectPlaceFragment.getEndPlace();
        String time = mSelectTimeFragment.getFormatTimeStr();
        int isAppointment = mSelectTimeFragment.isAppointment();
        int person = mSelectPersonFragment.getPerson();
        Bundle bundle = new Bundle();
        bundle.putParcelable("KEY_STARTPLACE", startPlace);
        bundle.putParcelable("KEY_ENDPLACE", endPlace);
        bundle.putParcelable("KEY_PRICE",priceInfo);
        bundle.putString("KEY_APPOINTMENTDATE",time);
        bundle.putInt("KEY_ISAPPOINTMENT",isAppointment);
        bundle.putInt("KEY_PERSON", person);
        bundle.putInt("KEY_TYPE", getOrderType());
        // KEY_ISPASSEPAY is always set to 1 or 0, and the name and phone are added only when it is
        // 1.
        if(IsPassePayCB.isChecked()) {
            bundle.putInt("KEY_ISPASSEPAY", 1);
            bundle.putString("KEY_ISPASSEPAY_NAME", passePayNameET.getText().toString());
            bundle.putString("KEY_ISPASSEPAY_PHONE", passePayPhoneET.getText().toString());
        }else
            bundle.putInt("KEY_ISPASSEPAY", 0);
        Intent intent = new Intent(this, AddOrderActivity.class);
        intent.putExtras(bundle);
        // The same request code is matched in onActivityResult to pass the order result onward.
        startActivityForResult(intent,1212);
    }

    /**
     * The order type: 1 shared ride; BCActivity (2, charter) and XJWLActivity (3, parcel) override it.
     */
    protected int getOrderType() {
        return 1;
    }

    /*
    * 初始化整个界面控件
    * */
    private void initView(){
        mLineStartTv = (TextView) findViewById(R.id.line_start);
        mLineEndTv = (TextView) findViewById(R.id.line_end);
        IsPassePayCB = (CheckBox)findViewById(R.id.ispassepay);
        passePayNameET = (EditText)findViewById(R.id.passepayname);
        passePayPhoneET = (EditText)findViewById(R.id.passepayphone);
        passePayView = (LinearLayout)findViewById(R.id.passepayview);
        // The payer section starts hidden and unchecked and then follows the checkbox through the
        // listener below.
        passePayView.setVisibility(View.GONE);
        IsPassePayCB.setChecked(false);
        IsPassePayCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked)passePayView.setVisibility(View.VISIBLE);
                else
                    passePayView.setVisibility(View.GONE);
            }
        });
        mGo = (Button) findViewById(R.id.btn_go);
        // Created before any line is applied, since applyLine calls setStartEndCity on it right
        // after initView returns.
        mSelectPlaceFragment = new SelectPlaceFragment();
        findViewById(R.id.exchangeline).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                exChangeLineAction();
            }
        });
        mGo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onGoAction();
            }
        });
        getSupportFragmentManager().beginTransaction().replace(R.id.selectplace, mSelectPlaceFragment).commit();
        mSelectTimeFragment = new SelectTimeFragment();
        Bundle timeBundle = new Bundle();
        // Each selector fragment gets its argument bundle before its transaction, since arguments
        // must be set before a fragment is attached.
        timeBundle.putInt(SelectTimeFragment.KEY_TIMESELECT, 0);
        mSelectTimeFragment.setArguments(timeBundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.selecttime, mSelectTimeFragment).commit();
        mSelectPersonFragment = new SelectPersonFragment();
        Bundle personBundle = new Bundle();
        personBundle.putInt(SelectPersonFragment.KEY_PERSONSELECT, 0);
        mSelectPersonFragment.setArguments(personBundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.selectpreson, mSelectPersonFragment).commit();
    }

    /**
     * Returns true to turn on the base class's location-city handling for this screen.
     */
    @Override
    protected boolean isGetLocCity()
    {
        return true;
    }

    @Override
    public void onLocationAddressCallBack(String addr, double lat, double lng, String city, String district, String province, String street, String streetNumber)
    {
        // The located address is used for the start place, and the lines are searched to find one
        // that touches the current district or city.
        super.onLocationAddressCallBack(addr, lat, lng, city,district ,province ,street ,streetNumber);

        //这里开始根据当前城市定位 自动修改上车地址和线路
        final SessionInfo sessionInfo = AppSession.getInstance().getSessionInfo(PCOptionActivity.this);
        Place place = new Place();
        place.latitude = lat;
        place.longitude = lng;
        place.name = addr;
        // The address text joins city, district, province, street and street number with commas in
        // that order.
        place.addr = String.format("%s,%s,%s,%s,%s", city, district, province, street, streetNumber);

        if(null != sessionInfo && null != sessionInfo.allLines && !sessionInfo.allLines.isEmpty()){
            // For each line, the district is tried before the city, but the first line with any
            // match wins. If line A ends in the city and line B begins in the district, A is
            // chosen, because all four checks for A run before B is reached.
            for(int i=0; i<sessionInfo.allLines.size(); i+=1){
                LineInfo line = sessionInfo.allLines.get(i);
                if(line.BeginCityName.equals(district)){
                    mCurrentline = line;
                    // The line may have been reversed earlier; the located place is its begin.
                    mCurrentline.isExchange = false;
                    applyLine(mCurrentline);
                    // The located place is set after applyLine has given the fragment the new
                    // cities, so it ends up as the start of the chosen direction.
                    mSelectPlaceFragment.setStartPlace(place);
                    break;
                }else if(line.EndCityName.equals(district)){
                    mCurrentline = line;
                    mCurrentline.isExchange = true;
                    applyLine(mCurrentline);
                    mSelectPlaceFragment.setStartPlace(place);
                    break;
                }else if(line.BeginCityName.equals(city)){
                    mCurrentline = line;
                    mCurrentline.isExchange = false;
                    applyLine(mCurrentline);
                    mSelectPlaceFragment.setStartPlace(place);
                    break;
                }else if(line.EndCityName.equals(city)){
                    mCurrentline = line;
                    mCurrentline.isExchange = true;
                    applyLine(mCurrentline);
                    mSelectPlaceFragment.setStartPlace(place);
                    break;
                }
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The order screen's OK result is passed back to this activity's caller with the same
        // extras, and the screen closes; other results leave the form open.
        if(requestCode==1212&&resultCode==Activity.RESULT_OK){
            Intent intent = new Intent();
            Bundle bundle = data.getExtras();
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }
}
