/*
 * Lets the user change their password. The form is prefilled with the stored user name, and apply
 * checks that every field is filled and that the new password matches its confirmation before
 * posting all four values. On a successful reply the fragment leaves the screen and shows the
 * server's message; other result codes are toasted by the base class.
 */
package com.ixbedor.sm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixbedor.sm.Common;
import com.ixbedor.sm.R;
import com.ixbedor.sm.entity.UserInfo;
import com.ixbedor.sm.util.ProtocolUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class FloorChangePassFragment extends BaseFragment implements
        View.OnClickListener {
    public static final String Tag = "FloorChangePassFragment";

    private RelativeLayout rlBack;
    private EditText etName;
    private EditText etOldPass;
    private EditText etNewPass;
    private EditText etCheckPass;
    private ImageView ivApply;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mActivity = getActivity();
        rootView = (RelativeLayout) inflater.inflate(
                R.layout.p_floor_changepass, null);
        initView();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(mActivity);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(mActivity);
    }

    private void initView() {
        rlBack = (RelativeLayout) rootView.findViewById(R.id.rl_back);
        rlBack.setOnClickListener(this);

        etName = (EditText) rootView.findViewById(R.id.et_name);
        etOldPass = (EditText) rootView.findViewById(R.id.et_oldPass);
        etNewPass = (EditText) rootView.findViewById(R.id.et_newpass);
        etCheckPass = (EditText) rootView.findViewById(R.id.et_passcheck);

        ivApply = (ImageView) rootView.findViewById(R.id.iv_apply);
        ivApply.setOnClickListener(this);

        // The name field is prefilled only when a user is stored; otherwise it starts empty.
        if (UserInfo.getUserInfo() != null) {
            etName.setText(UserInfo.getUserInfo().getName());
        }

    }

    private void apply() {
        String name = etName.getText().toString();
        String oldPass = etOldPass.getText().toString();
        String newPass = etNewPass.getText().toString();
        String checkPass = etCheckPass.getText().toString();

        // Checks run in order. Any empty field stops with one toast, then a mismatch stops with
        // another, so nothing is sent until both pass.
        if (name.equals("") || oldPass.equals("") || newPass.equals("")
                || checkPass.equals("")) {
            Common.showToast(mActivity, "请输入完整信息");
        } else {
            if (!newPass.toString().equals(checkPass.toString())) {
                Common.showToast(mActivity, "新密码与确认密码不一致");
            } else {
                // The confirmation is sent alongside the new password, after the local match
                // check.
                mList = ProtocolUtil.getChangePassPair(name, oldPass, newPass,
                        checkPass);
                post("http://www.mall-guide.example:80/palm/user/reset", ProtocolUtil.POST_ChangePass);
            }
        }
    }

    @Override
    protected void onHandleHttpResult(String content, int arg)
            throws JSONException {
        switch (arg) {
        // Only the change-password code is handled; any other code does nothing.
        case ProtocolUtil.POST_ChangePass:
            handleResult(content);
            break;

        default:
            break;
        }
    }

    private void handleResult(String content) throws JSONException {
        // Navigates back before parsing, and mActivity is still used for the toast afterwards.
        // resultMsg was already read once by the base class, so it is present here.
        mActivity.onBackPressed();
        JSONObject json = new JSONObject(content);
        String resultMsg = json.getString("resultMsg");
        Common.showToast(mActivity, resultMsg);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
        case R.id.rl_back:
            mActivity.onBackPressed();
            break;

        // Submit runs the local checks in apply; the request is sent only if they pass.
        case R.id.iv_apply:
            apply();
            break;

        default:
            break;
        }
    }
}
