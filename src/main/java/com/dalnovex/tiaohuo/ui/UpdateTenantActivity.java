/*
 * Lets the user rename their shop: the commit button posts the typed name to the tenant update
 * endpoint, and when the server reports success the cached user record takes the new tenant name
 * and the screen closes. A progress indicator appears when the request connects and is dismissed
 * on both success and failure.
 */
package com.dalnovex.tiaohuo.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.BaseHandler;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.UserManager;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.helper.view.ProgressHelper;
import com.dalnovex.tiaohuo.http.RequestDataTask;
import com.dalnovex.tiaohuo.model.Status;
import com.dalnovex.tiaohuo.model.User;

/**
 * 说明：用于修改店铺名称
 */
public class UpdateTenantActivity extends BaseActivity {
    private EditText edtName;
    private Button btnCommit;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_tenant);
        initView();
    }

    @Override
    public void onClick(View v){
        int id = v.getId();
        if(id == R.id.btn_commit){
            commit();
        }
    }

    @Override
    protected void initView(){
        initTop(R.string.data_update, true, false, -1, false, -1);
        edtName = (EditText) findViewById(R.id.edt_name);
        btnCommit = (Button) findViewById(R.id.btn_commit);
        btnCommit.setOnClickListener(this);
    }

    @Override
    protected void initData(){

    }

    /**
     * Blank input is rejected locally with a prompt, so no request is ever sent for an empty name.
     */
    private void commit(){
        final String name = edtName.getText().toString();
        if(TextUtils.isEmpty(name)){
            Helper.showMsg(context, "请输入名称");
        }else{
            String url = Configs.host + "ajax/tenant/update.jhtml";
            RequestDataTask task = new RequestDataTask(RequestDataTask.Method.POST, url, new BaseHandler(){
                @Override
                protected void handleConnect(){
                    ProgressHelper.getInstance().show(context, false);
                }

                @Override
                protected void handleSuccess(String json){
                    ProgressHelper.getInstance().cancel();
                    Status status = Status.parse(json);
                    // Only a "success" status updates the cached user; any other status just
                    // dismisses the progress indicator and leaves the screen open with no message.
                    if(status.getType().equals("success")){
                        User user = UserManager.get();
                        // The name captured before the request was queued is stored, not the
                        // field's current text, so edits typed while the request runs are not
                        // saved.
                        user.setTenantName(name);
                        // The modified user is handed back to UserManager.update before finish, so
                        // the stored record reflects the rename.
                        UserManager.update(user);
                        finish();
                    }
                }

                @Override
                protected void handleFail(){
                    ProgressHelper.getInstance().cancel();
                    Helper.showMsg(context, "请求失败，请重试");
                }
            });
            // The name travels as a request parameter set after construction and before addRequest
            // queues the task.
            task.setParam("name", name);
            addRequest(task);
        }
    }
}
