/*
 * Offers opening or renewing the user's shop. It shows the yearly fee or a free-trial label, and
 * labels the button from the type argument. The button posts to the tenant payment endpoint. A
 * success reply whose content starts with tn= hands the rest to the host StoreActivity's
 * checkInstall; any other success shows the message and swaps in StoreFragment, and an error reply
 * shows its message.
 */
package com.dalnovex.tiaohuo.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseFragment;
import com.dalnovex.tiaohuo.BaseHandler;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.UserManager;
import com.dalnovex.tiaohuo.helper.Helper;
import com.dalnovex.tiaohuo.http.RequestDataTask;
import com.dalnovex.tiaohuo.model.Status;
import com.dalnovex.tiaohuo.model.User;
import com.dalnovex.tiaohuo.ui.StoreActivity;

/**
 * 开通店铺
 *
 */
public class StoreOpenFragment extends BaseFragment {

	public static final String TAG=StoreOpenFragment.class.getSimpleName();
	private Button btnOpen;
	private TextView txvFee;
	/**
	 * A value of 1 labels the button for opening and 2 for renewing. Bundle.getInt returns 0 for a
	 * missing key, which leaves the layout's own button text.
	 */
	private int type=1;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_store_open, container, false);
		initView(view);
		initData();
		return view;
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.btn_open)
		{
			open();
		}
	}

	@Override
	protected void initData() {
		User user=UserManager.get();
		if(!TextUtils.isEmpty(user.getFee())){
			txvFee.setText(user.getFee()+"元/年");
		}else{
			txvFee.setText("免费体验");
		}
		
		Bundle args=getArguments();
		if(args!=null){
			type=args.getInt("type");
		}
		
		if(type==1){
			btnOpen.setText("我也要开通");
		}else if(type==2){
			btnOpen.setText("续费");
		}
	}

	@Override
	protected void initView(View view) {
		btnOpen=(Button) view.findViewById(R.id.btn_open);
		btnOpen.setOnClickListener(this);
		txvFee=(TextView) view.findViewById(R.id.txv_fee);
	}

	/**
	 * 开通微店
	 */
	private void open(){
		String url=Configs.host+"ajax/tenant/payment.jhtml";
		RequestDataTask task=new RequestDataTask(RequestDataTask.Method.POST, url, new BaseHandler() {

			@Override
			protected void handleSuccess(String result) {
				Log.d("lhs", "data = "+result);
				Status status=Status.parse(result);
				if(status.getType().equals("success")){
					String content=status.getContent();
					// Example: content tn=ABC passes ABC to checkInstall. The cast requires the
					// hosting activity to be a StoreActivity.
					if(content.startsWith("tn=")){
						String tn = content.substring("tn=".length());
						((StoreActivity)getActivity()).checkInstall(tn);
					}else{
						
						Helper.showMsg(context, content);
						Helper.changeFragment(getActivity(), R.id.container, new StoreFragment(), StoreFragment.TAG, false);
					}
				}else{
					Helper.showMsg(context, status.getContent());
				}
			}
			@Override
			protected void handleFail() {
			
			}
			@Override
			protected void handleConnect() {
			}
		});
		
		addRequest(task);
	}
	
	/**
	 * Replaces this fragment in R.id.container with a new StoreFragment. This is the same switch
	 * made after a success reply that carries no tn value.
	 */
	public void openSuccess(){
		Helper.changeFragment(getActivity(), R.id.container, new StoreFragment(), StoreFragment.TAG, false);
	}

}
