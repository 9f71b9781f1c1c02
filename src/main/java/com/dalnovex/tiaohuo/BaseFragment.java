/*
 * Abstract base for support-library fragments that share a title bar and a per-fragment request
 * queue. onAttach stores the host activity as context, onCreate creates the RequestManage that
 * both addRequest overloads delegate to, and onDestroy cancels everything still queued there.
 * initTop binds the title, back button and two extra image buttons and routes their clicks to the
 * overridable back, ext0 and ext1 hooks. onClick is not implemented here, so a concrete subclass
 * must implement it along with initView and initData.
 */
package com.dalnovex.tiaohuo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.http.RequestDataTask;
import com.dalnovex.tiaohuo.http.RequestManage;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {

	protected TextView txvHead;
	protected Button btnBack;
	protected ImageButton imgBtnExt0;
	protected ImageButton imgBtnExt1;
	/**
	 * Set in onAttach; the resource-id overload of initTop reads strings through it, so that call
	 * must come after the fragment is attached.
	 */
	protected Context context;
	/**
	 * Created in onCreate and cancelled in onDestroy, so addRequest only works between those two
	 * callbacks.
	 */
	protected RequestManage requestManage;

	public BaseFragment() {

	}

	protected abstract void initView(View view);

	protected abstract void initData();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.context = getActivity();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestManage = new RequestManage();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		requestManage.cancelAll();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Resolves resId to a string through context and hands it to the String overload.
	 */
	public void initTop(final View view, int resId, boolean isShowLeft,
			boolean isShowExt0, final int res0, boolean isShowExt1, final int res1) {
		String title = context.getResources().getString(resId);
		initTop(view, title, isShowLeft, isShowExt0, res0, isShowExt1, res1);
	}

	/**
	 * The view must contain txv_head, btn_back, img_btn_ext0 and img_btn_ext1, or findViewById
	 * returns null and the first call on it throws. The flags only change visibility one way: a
	 * false isShowLeft hides back, and a true isShowExt flag shows that button with background
	 * res0 or res1; otherwise the layout's own visibility stays.
	 */
	public void initTop(final View view, final String title, boolean isShowLeft,
			boolean isShowExt0, final int res0, boolean isShowExt1, final int res1) {
		// 根据编号初始化头
		txvHead = (TextView) view.findViewById(R.id.txv_head);
		txvHead.setText(title);
		btnBack = (Button) view.findViewById(R.id.btn_back);
		imgBtnExt0 = (ImageButton) view.findViewById(R.id.img_btn_ext0);
		imgBtnExt1 = (ImageButton) view.findViewById(R.id.img_btn_ext1);

		imgBtnExt0.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ext0();
			}
		});
		imgBtnExt1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ext1();
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				back();
			}
		});

		if (!isShowLeft) {
			btnBack.setVisibility(View.GONE);
		}

		if (isShowExt0) {
			imgBtnExt0.setVisibility(View.VISIBLE);
			imgBtnExt0.setBackgroundResource(res0);
		}
		if (isShowExt1) {
			imgBtnExt1.setVisibility(View.VISIBLE);
			imgBtnExt1.setBackgroundResource(res1);
		}
	}

	/**
	 * Click hooks for the back and extra buttons; they do nothing unless a subclass overrides
	 * them.
	 */
	protected void back() {
	}

	protected void ext0() {
	}

	protected void ext1() {
	}

	protected RequestDataTask addRequest(RequestDataTask request, Object id) {
		return requestManage.addRequest(request, id);
	}

	protected RequestDataTask addRequest(RequestDataTask request) {
		return requestManage.addRequest(request);
	}

}
