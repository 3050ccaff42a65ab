/*
 * Lets the user edit their nickname and sex. The form is filled from the current SessionInfo, and
 * saving sends updateProfile with the session's phone number. The reply arrives through
 * WeakUpdateProfile; on success the new values are stored in AppSession and the screen closes,
 * otherwise the message is displayed. The values sent are kept in fields so the callback can store
 * the same ones.
 */
package com.soltelix.mtpc.passenger.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.soltelix.mtpc.passenger.AppSession;
import com.soltelix.mtpc.passenger.R;
import com.soltelix.mtpc.passenger.api.Invoker;
import com.soltelix.mtpc.passenger.model.SessionInfo;

public class ProfileActivity extends BaseActivity {

    private EditText mNicknameEdit;
    private RadioGroup mSexGroup;

    /**
     * Values sent in the last save, kept until the reply so success can apply exactly what the
     * server accepted.
     */
    private String mNewNickname;
    private int mNewSex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        mNicknameEdit = (EditText)findViewById(R.id.nicknameEdit);
        mSexGroup = (RadioGroup)findViewById(R.id.sexGroup);

        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        SessionInfo si = AppSession.getInstance().getSessionInfo(this);
        if(si != null) {
            mNicknameEdit.setText(si.nickname);
            // 1 = male, 2 = female, anything else = unset
            switch(si.sex) {
                case 1:
                    mSexGroup.check(R.id.sexMale);
                    break;
                case 2:
                    mSexGroup.check(R.id.sexFemale);
                    break;
                default:
                    // check(-1) clears the group, so no button is selected for an unset value.
                    mSexGroup.check(-1);
                    break;
            }
        }
    }

    private void save() {
        SessionInfo si = AppSession.getInstance().getSessionInfo(this);
        // Without a session nothing is sent and the button does nothing.
        if(si != null) {
            CharSequence nickname = mNicknameEdit.getText();
            mNewNickname = nickname != null ? nickname.toString() : "";
            // Reverse of the mapping in onCreate: male gives 1, female 2, and no selection 0.
            switch(mSexGroup.getCheckedRadioButtonId()) {
                case R.id.sexMale:
                    mNewSex = 1;
                    break;
                case R.id.sexFemale:
                    mNewSex = 2;
                    break;
                default:
                    mNewSex = 0;
                    break;
            }

            // Shows the wait prompt, passing the ids of every form control along with it.
            displayProgress(R.string.prompt_wait, new int[] {
                    R.id.nicknameEdit, R.id.sexGroup, R.id.sexMale, R.id.sexFemale, R.id.saveButton });

            Invoker.updateProfile(this, si.phoneNumber, mNewNickname, mNewSex, new WeakUpdateProfile(this));
        }
    }

    private void onUpdateProfileResult(Invoker.Result<Void> result) {
        dismissProgress();
        if(result.isSucceeded()) {
            AppSession.getInstance().setProfileData(mNewNickname, mNewSex);
            finish();
        }
        else {
            displayMessage(result.getMessage());
        }
    }

    /**
     * Forwards the update result to onUpdateProfileResult on the activity given at construction.
     */
    private static class WeakUpdateProfile extends Invoker.WeakResultCallback<ProfileActivity, Void> {
        protected WeakUpdateProfile(ProfileActivity obj) {
            super(obj);
        }

        @Override
        protected void onResult(ProfileActivity obj, Invoker.Result<Void> result) {
            obj.onUpdateProfileResult(result);
        }
    }
}
