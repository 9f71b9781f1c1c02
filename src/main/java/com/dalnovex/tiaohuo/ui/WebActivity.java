/*
 * Hosts a WebFragment that loads the page named by the launching Intent's "url" extra, and routes
 * the back key and returned activity results into that fragment. onCreate gives the fragment this
 * activity as its callback, installs it in the container and asks it to load the URL. onKeyDown
 * walks back through the fragment's history before closing the activity. onActivityResult
 * dispatches on the request code to log-in, reload and redirect handling.
 */
package com.dalnovex.tiaohuo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.helper.Logger;
import com.dalnovex.tiaohuo.ui.fragment.WebFragment;

public class WebActivity extends BaseActivity implements WebFragment.OnWebCallBack {
    private WebFragment webFragment;
    private String url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        // getStringExtra returns null when the extra is absent; the value is passed to loadUrl
        // unchanged.
        url = getIntent().getStringExtra("url");
        webFragment = new WebFragment();
        webFragment.setCallback(this);
        Helper.changeFragment(this, R.id.container, webFragment, WebFragment.TAG, true);
        webFragment.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // The back key is always consumed here: true is returned whether the fragment stepped back
        // or the activity finished, so the base class never handles it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webFragment != null && webFragment.canBack()) {
                webFragment.goBack();
            } else {
                finish();
            }
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d(requestCode + "///" + resultCode);
        // Request code 0 calls rediectWeb before the result code is checked, so this runs even
        // when the result is not RESULT_OK; on RESULT_OK it is followed by setLogin(true) below.
        if(requestCode==0){
            rediectWeb();
        }
        if (resultCode == RESULT_OK) {
            if (requestCode==10){
                handlePayReult(data);
            }
            else if (requestCode == 0) {
                setLogin(true);
            } else if (requestCode == 1) {
                setLogin(true);
                rediectView();
            }  else if (requestCode == 2) {
                String url = data.getStringExtra("url");
                webFragment.loadUrl(url);
            }  else if(requestCode==3){
                String id = data.getStringExtra("id");
                // The returned id is appended to redirectUrl as a query string, e.g. id "42" gives
                // "...?receiverId=42"; the suffix stays on the field for later uses.
                redirectUrl += "?receiverId=" + id;
                rediectWeb();
            }
            else if(requestCode==4){
                startChat(args);
            }
        }
    }

}
