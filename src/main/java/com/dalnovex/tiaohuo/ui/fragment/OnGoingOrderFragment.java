/*
 * Shows four order-status tabs, each backed by an OrderListFragment that is created the first time
 * its tab is chosen, tagged with OrderListFragment.TAG plus the tab number 1 to 4, and given that
 * number as its "type" argument. select resets all four indicators and hides every list it can
 * find. It then focuses the chosen indicator and shows that tab's list, all in one transaction.
 * The chosen number is kept in index and saved with the instance state, so a recreated screen
 * selects the same tab again. On every resume, getCount asks the server for the four order counts
 * and writes them into the indicators. An OK result with request code 1 removes the returned order
 * id from the list of the tab selected at that moment.
 */
package com.dalnovex.tiaohuo.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseFragment;
import com.dalnovex.tiaohuo.BaseHandler;
import com.dalnovex.tiaohuo.Configs;
import com.dalnovex.tiaohuo.http.RequestDataTask;
import com.dalnovex.tiaohuo.model.OrderCount;
import com.dalnovex.tiaohuo.view.OngoingOrderIndicator;

public class OnGoingOrderFragment extends BaseFragment {
	public static final String TAG = OnGoingOrderFragment.class.getSimpleName();
	/**
	 * Set only in initData; select uses it, so no tab can be selected before onActivityCreated has
	 * run.
	 */
	private FragmentManager fm;

	private OngoingOrderIndicator indicatorToBeShipped;
	private OngoingOrderIndicator indicatorToBePaid;
	private OngoingOrderIndicator indicatorDelivered;
	private OngoingOrderIndicator indicatorRefund;
	
	/**
	 * The list that select showed last; onActivityResult overwrites it with the list of the
	 * current tab.
	 */
	private Fragment fragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ongoing_order_fragment,
				container, false);
		initView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initData always selects tab 1 first; with a saved state the saved tab is selected right
		// after, in a second transaction.
		initData();
		if (savedInstanceState != null) {
			// the tab shown before the screen was recreated
			select(savedInstanceState.getInt("index", 1));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The tab number from 1 to 4 that select stored last.
		outState.putInt("index", index);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The four indicator ids map to tab numbers 1 to 4, the same numbers OrderListFragment
		// receives as its type.
		if (id == R.id.indicator_to_be_shipped) {
			select(1);
		} else if (id == R.id.indicator_to_be_paid) {
			select(2);
		} else if (id == R.id.indicator_delivered) {
			select(3);

		} else if (id == R.id.indicator_refund) {
			select(4);
		}
	}

	@Override
	protected void initData() {
		fm = getFragmentManager(); // support-v4 r7 has no child manager; the tabs live in this view
		select(1);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The counts are fetched again on every resume, so changes made in another screen show up
		// when the user comes back.
		getCount();
	}
	
	@Override
	protected void initView(View view) {
		indicatorToBeShipped = (OngoingOrderIndicator) view
				.findViewById(R.id.indicator_to_be_shipped);
		indicatorToBeShipped.setOnClickListener(this);
		// "0" is shown until getCount's reply replaces it.
		indicatorToBeShipped.setNum("0");
		indicatorToBeShipped.setName("待发货");
		indicatorToBeShipped.setColor(this.getResources().getColor(R.color.red),
				this.getResources().getColor(R.color.black));
		indicatorToBePaid = (OngoingOrderIndicator) view
				.findViewById(R.id.indicator_to_be_paid);
		indicatorToBePaid.setOnClickListener(this);
		indicatorToBePaid.setNum("0");
		indicatorToBePaid.setName("待付款");
		indicatorToBePaid.setColor(this.getResources().getColor(R.color.red),
				this.getResources().getColor(R.color.black));
		indicatorDelivered = (OngoingOrderIndicator) view
				.findViewById(R.id.indicator_delivered);
		indicatorDelivered.setOnClickListener(this);
		indicatorDelivered.setNum("0");
		indicatorDelivered.setName("已发货");
		indicatorDelivered.setColor(this.getResources().getColor(R.color.red),
				this.getResources().getColor(R.color.black));
		indicatorRefund = (OngoingOrderIndicator) view
				.findViewById(R.id.indicator_refund);
		indicatorRefund.setOnClickListener(this);
		indicatorRefund.setNum("0");
		indicatorRefund.setName("退款中");
		indicatorRefund.setColor(this.getResources().getColor(R.color.red),
				this.getResources().getColor(R.color.black));

	}
	/**
	 * Starts at 1, the tab that initData selects.
	 */
	private int index=1;
	public void select(int index) {
		// The hides, the optional add and the show are all queued here and committed together at
		// the end.
		FragmentTransaction ft = fm.beginTransaction();
		indicatorToBeShipped.setNormal();
		indicatorToBePaid.setNormal();
		indicatorDelivered.setNormal();
		indicatorRefund.setNormal();
		// The previous tab is hidden, not removed, so each list keeps the rows it has loaded.
		// Every list found is hidden, as a recreated screen shows all the lists it restores.
		for (int i = 1; i <= 4; i++) {
			// Checks the tags TAG + 1 through TAG + 4, whether or not select created them in this
			// session.
			if (fm.findFragmentByTag(OrderListFragment.TAG + i) != null)
				ft.hide(fm.findFragmentByTag(OrderListFragment.TAG + i));
		}
		// Stored before the switch, so onSaveInstanceState and getIndex report the tab asked for.
		this.index=index;
		switch (index) {
		case 1:
			indicatorToBeShipped.setFocus();
			// Example: select(3) looks up the tag "OrderListFragment3", because TAG is the class's
			// simple name.
			fragment = (OrderListFragment) fm
					.findFragmentByTag(OrderListFragment.TAG + "1");
			if (fragment == null) {
				// Created only on a tab's first selection; its "type" argument equals the tab
				// number, and OrderListFragment turns that number into its status filters.
				fragment = new OrderListFragment();
				Bundle args = new Bundle();
				args.putInt("type", 1);
				fragment.setArguments(args);
				ft.add(R.id.linear_container, fragment, OrderListFragment.TAG
						+ "1");
			}
			break;
		case 2:
			indicatorToBePaid.setFocus();
			fragment = (OrderListFragment) fm
					.findFragmentByTag(OrderListFragment.TAG + "2");
			if (fragment == null) {
				fragment = new OrderListFragment();
				Bundle args = new Bundle();
				args.putInt("type", 2);
				fragment.setArguments(args);
				ft.add(R.id.linear_container, fragment, OrderListFragment.TAG
						+ "2");
			}
			break;
		case 3:
			indicatorDelivered.setFocus();
			fragment = (OrderListFragment) fm
					.findFragmentByTag(OrderListFragment.TAG + "3");
			if (fragment == null) {
				fragment = new OrderListFragment();
				Bundle args = new Bundle();
				args.putInt("type", 3);
				fragment.setArguments(args);
				ft.add(R.id.linear_container, fragment, OrderListFragment.TAG
						+ "3");
			}
			break;
		case 4:
			indicatorRefund.setFocus();
			fragment = (OrderListFragment) fm
					.findFragmentByTag(OrderListFragment.TAG + "4");
			if (fragment == null) {
				fragment = new OrderListFragment();
				Bundle args = new Bundle();
				args.putInt("type", 4);
				fragment.setArguments(args);
				ft.add(R.id.linear_container, fragment, OrderListFragment.TAG
						+ "4");
			}
			break;
		default:
		}
		// No animation is used when switching tabs.
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		// Showing after the hides in the same transaction leaves exactly the chosen list visible,
		// even though the loop above hid it too.
		ft.show(fragment);
		ft.commit();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result with request code 1 and non-null data changes anything.
		if (resultCode == Activity.RESULT_OK)
	      switch (requestCode) { 
	       case 1: 
	    	   if(data != null){
	    		   String id = data.getStringExtra("id");
	    		   // The list is looked up by the current index, that is, the tab selected when
	    		   // the result arrives.
	    		   fragment = (OrderListFragment) fm
	   					.findFragmentByTag(OrderListFragment.TAG + index);
	    		   ((OrderListFragment)fragment).removeById(id);
	    	   }
	    	   break;
	      } 
	}
	private void getCount()
	{
 		// The count request carries no parameters.
 		String url=Configs.host+"ajax/member/trade/count.jhtml";
 		RequestDataTask task=new RequestDataTask(url,new BaseHandler(){	
			@Override
			protected void handleSuccess(String data) {					 
				// Each field of the parsed OrderCount goes to one indicator: waiting shipping,
				// waiting payment, shipped and waiting return.
				OrderCount count = OrderCount.parse(data);
				indicatorToBeShipped.setNum(count.getWaitShipping());
				indicatorToBePaid.setNum(count.getWaitPayment());
				indicatorDelivered.setNum(count.getShipped());
				indicatorRefund.setNum(count.getWaitReturn());
			}
			
			// On failure the indicators keep the numbers they showed before.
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
	 * Returns the tab number stored by the last select call, 1 by default.
	 */
	public int getIndex()
	{
		return index;
	}
}
