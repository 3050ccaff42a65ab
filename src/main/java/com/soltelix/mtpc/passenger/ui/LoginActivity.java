/*
 * Runs the phone-number login screen: the user asks for a verification code, a 60-second countdown
 * locks the code button, and the login result is saved before the app moves on. A saved login
 * skips straight to MainActivity. When the activity is started with ARG_COMMAND_KEY, it instead
 * acts as a temporary re-login prompt that finishes and retries that command. The static goTo,
 * exit and logout helpers start this activity with CLEAR_TOP and a mode extra, and onNewIntent
 * acts on that mode. Network calls go through Invoker, whose callbacks come back through static
 * nested classes that forward to the activity.
 */
package com.soltelix.mtpc.passenger.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.soltelix.mtpc.app.InvokeHelper;
import com.soltelix.mtpc.passenger.AppSession;
import com.soltelix.mtpc.passenger.PerfUtils;
import com.soltelix.mtpc.passenger.R;
import com.soltelix.mtpc.passenger.api.Invoker;

import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends BaseActivity {
    /**
     * Intent extras used by goTo, exit and logout and read only in onNewIntent.
     */
    private static final String KEY_MODE = "mode";
    private static final String KEY_TARGET_CLASS_NAME = "targetClassName";

    private static final int MODE_DEFAULT = 0;
    private static final int MODE_GOTO = 1;
    private static final int MODE_EXIT = 2;
    private static final int MODE_LOGOUT = 3;
    public static final String ARG_COMMAND_KEY = "commandKey";

    private Button mGetCodeBt;
    private EditText mPhoneEdit;
    private EditText mCodeEdit;
    /**
     * True when started with ARG_COMMAND_KEY. This blocks auto-login and the back button, and
     * makes a successful login finish and retry the command instead of opening MainActivity.
     */
    private boolean mTempMode;
    /**
     * Phone and code as typed at the last login attempt, kept so onLoginResult can save them only
     * after the server accepts them.
     */
    private String mLastPhone;
    private String mLastCode;

    /**
     * Runs on the thread that built the activity, so the timer thread never touches views
     * directly. Each what==1 tick lowers mTimeCount by one. From 60 the button shows 59 after the
     * first second and 0 after the sixtieth. The next tick cancels the timer and restores the
     * label and clickability.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (mTimeCount <= 0) {
                    timer.cancel();
                    mTimeCount = 60;
                    mGetCodeBt.setText(getString(R.string.action_get_icode));
                    mGetCodeBt.setClickable(true);
                } else {
                    mTimeCount -= 1;
                    mGetCodeBt.setText("" + mTimeCount);
                }
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Replaced on each code request, because a cancelled Timer cannot schedule new tasks.
     */
    Timer timer = new Timer();
    private int mTimeCount = 60;
    TimerTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // setup custom action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            View customView = getLayoutInflater().inflate(R.layout.actionbar_layout, null);
            actionBar.setCustomView(customView,
                    new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                            ActionBar.LayoutParams.WRAP_CONTENT));
            // 获得ActionBar上布局组件的LayoutParams
            ActionBar.LayoutParams layoutParams = (ActionBar.LayoutParams) customView.getLayoutParams();
            // Clears only the horizontal gravity bits and sets CENTER_HORIZONTAL, keeping any
            // vertical bits. For example, TOP|LEFT becomes TOP|CENTER_HORIZONTAL.
            layoutParams.gravity = (layoutParams.gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK)
                    | Gravity.CENTER_HORIZONTAL;
            actionBar.setCustomView(customView, layoutParams);
        }

        Intent intent = getIntent();
        mTempMode = intent.hasExtra(ARG_COMMAND_KEY);

        // Auto-login only on a fresh launch. A recreated activity or a re-login prompt always
        // shows the form.
        if (!mTempMode && savedInstanceState == null) {
            if (PerfUtils.loadLogin(getApplicationContext())) {
                loadMainActivity(false);
            }
        }

        mGetCodeBt = (Button) findViewById(R.id.get_icode_button);
        mPhoneEdit = (EditText) findViewById(R.id.phone_edit);
        mCodeEdit = (EditText) findViewById(R.id.icode_edit);
        mCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The login button starts disabled and is enabled once the code field holds four
                // or more characters.
                if (s.length() >= 4) {
                    findViewById(R.id.login_button).setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        findViewById(R.id.get_icode_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doGetICode();
            }
        });
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });
        findViewById(R.id.login_button).setEnabled(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Missing mode defaults to MODE_DEFAULT, which matches no case and does nothing.
        int mode = intent.getIntExtra(KEY_MODE, MODE_DEFAULT);
        switch (mode) {
            case MODE_GOTO: {
                try {
                    // The target is rebuilt from the class name stored by goTo. An unknown name is
                    // silently skipped.
                    Intent i = new Intent(getApplicationContext(), Class.forName(intent.getStringExtra(KEY_TARGET_CLASS_NAME)));
                    startActivity(i);
                    overridePendingTransition(0, 0);
                } catch (ClassNotFoundException e) {
                    // ignore it
                }
                break;
            }
            case MODE_EXIT: {
                AppSession.getInstance().reset();
                finish();
                break;
            }
            case MODE_LOGOUT: {
                // Logout clears the saved login and resets the session, and this screen stays
                // shown for a new login.
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                PerfUtils.clearLogin(getApplicationContext());

                AppSession.getInstance().reset();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In the re-login prompt, back is swallowed so the user must log in before the pending
        // command can continue.
        if (!mTempMode) {
            super.onBackPressed();
        }
    }

    public static void goTo(Activity from, Class clz) {
        Intent intent = new Intent(from.getApplicationContext(), LoginActivity.class);
        intent.putExtra(KEY_MODE, MODE_GOTO);
        intent.putExtra(KEY_TARGET_CLASS_NAME, clz.getName());
        // CLEAR_TOP removes activities above an existing LoginActivity in the task, so this screen
        // is the one the mode reaches.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        from.startActivity(intent);
    }

    public static void exit(Activity from) {
        Intent intent = new Intent(from.getApplicationContext(), LoginActivity.class);
        intent.putExtra(KEY_MODE, MODE_EXIT);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        from.startActivity(intent);
    }

    public static void logout(Activity from) {
        Intent intent = new Intent(from.getApplicationContext(), LoginActivity.class);
        intent.putExtra(KEY_MODE, MODE_LOGOUT);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        from.startActivity(intent);
    }

    private void loadMainActivity(boolean animate) {
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(i);
        if (animate) {
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else {
            // Auto-login passes false so MainActivity appears with no transition.
            overridePendingTransition(0, 0);
        }
    }

    private void enableUI(boolean enable) {

    }

    private void beforeInvoke() {
        enableUI(false);
    }

    private void afterInvoke() {
        enableUI(true);
    }

    private void doGetICode() {
        String phone = mPhoneEdit.getText().toString();
        // Requires at least 11 characters; for example, a 10-digit entry only shows the hint.
        if (!TextUtils.isEmpty(phone) && phone.length() >= 11) {
            beforeInvoke();
            Invoker.getICode(phone, new WeakGetICode(this));
            // The old timer is cancelled before a new one is made, so two countdowns never drive
            // the button at once.
            timer.cancel();
            timer = new Timer();
            mTimeCount = 60;
            mGetCodeBt.setText(getString(R.string.action_get_icode));
            mGetCodeBt.setClickable(false);
            task = new TimerTask() {
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            };
            // First tick after one second, then every second, each posting what==1 to the handler.
            timer.schedule(task, 1000, 1000);
        } else {
            displayMessage(getString(R.string.hint_phone));
        }
    }

    private void onGetICodeResult(Invoker.Result<String> result) {
        afterInvoke();
        if (result.isSucceeded()) {
            result.getData();
        } else {
            // On failure the countdown is stopped so the user can request a code again at once.
            resetGetCodeBt();
            displayMessage(result.getMessage());
        }
    }

    private void doLogin() {
        String phone = mPhoneEdit.getText().toString();
        String icode = mCodeEdit.getText().toString();

        mLastPhone = phone;
        mLastCode = icode;

        // Stops any running countdown and makes the code button usable again before the request is
        // sent.
        resetGetCodeBt();

        beforeInvoke();
        Invoker.login(phone, icode, new WeakLogin(this));
    }

    private void resetGetCodeBt() {
        // Null checks let this run whatever state the timer and button are in.
        if (timer != null) {
            timer.cancel();
        }
        mTimeCount = 60;
        if (mGetCodeBt != null) {
            mGetCodeBt.setText(getString(R.string.action_get_icode));
            mGetCodeBt.setClickable(true);
        }
    }

    private void onLoginResult(Invoker.Result<Long> result) {
        afterInvoke();
        if (result.isSucceeded()) {
            // save login info
            PerfUtils.saveLogin(getApplicationContext(), mLastPhone, mLastCode, result.getData());

            AppSession.getInstance().startup();

            if (mTempMode) {
                finish();
                // finish comes first, then the command stored under ARG_COMMAND_KEY in the
                // launching intent is retried.
                InvokeHelper.getInstance().retryCommand(getIntent().getStringExtra(ARG_COMMAND_KEY));
            } else {
                loadMainActivity(true);
            }
        } else {
            displayMessage(result.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            // Stops the timer thread so it posts no ticks after the views are gone.
            timer.cancel();
        }
    }

    /**
     * Static, so it holds no implicit reference to the activity. The activity is passed to the
     * base class, which hands it back in onResult.
     */
    private static class WeakGetICode extends Invoker.WeakResultCallback<LoginActivity, String> {
        WeakGetICode(LoginActivity obj) {
            super(obj);
        }

        @Override
        protected void onResult(LoginActivity obj, Invoker.Result<String> result) {
            obj.onGetICodeResult(result);
        }
    }

    private static class WeakLogin extends Invoker.WeakResultCallback<LoginActivity, Long> {
        WeakLogin(LoginActivity obj) {
            super(obj);
        }

        @Override
        protected void onResult(LoginActivity obj, Invoker.Result<Long> result) {
            obj.onLoginResult(result);
        }
    }
}
