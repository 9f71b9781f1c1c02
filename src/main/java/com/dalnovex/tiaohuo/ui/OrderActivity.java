/*
 * Shows orders in three tabs, ongoing, completed and closed, each held by a fragment tagged in the
 * support FragmentManager and switched by select. It also opens an order search for the tab in
 * view. The shared state index records the selected tab as 1, 2 or 3: select sets it,
 * onSaveInstanceState stores it and getType turns it into the search type. Fragments are created
 * on first selection and are afterwards only hidden and shown.
 */
package com.dalnovex.tiaohuo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RelativeLayout;

import com.bravetec.lib.R;
import com.dalnovex.tiaohuo.BaseActivity;
import com.dalnovex.tiaohuo.ui.fragment.OnGoingOrderFragment;
import com.dalnovex.tiaohuo.ui.fragment.OrderListFragment;
import com.dalnovex.tiaohuo.view.Indicator;

public class OrderActivity extends BaseActivity {

    private FragmentManager fm;
    /**
     * The fragment currently shown. getType casts it for tab 1.
     */
    private Fragment        fragment;
    private RelativeLayout  relativeSearch;
    /**
     * 1, 2 or 3 for the ongoing, completed and closed tabs.
     */
    private int             index = 1;
    private Indicator       indicatorOngoing;
    private Indicator       indicatorComplete;
    private Indicator       indicatorClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        initView();
        initData();
        // initData has already selected tab 1. The FragmentManager restores the fragments under
        // their tags, so the second select finds them instead of adding duplicates.
        if (savedInstanceState != null) {
            // the tab shown before the screen was recreated
            select(savedInstanceState.getInt("index", 1));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored so onCreate can reselect the same tab after recreation.
        outState.putInt("index", index);
    }

    @Override
    public void ext1() {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.indicator_ongoing) {
            select(1);
        } else if (id == R.id.indicator_complete) {
            select(2);
        } else if (id == R.id.indicator_close) {
            select(3);
        } else if (id == R.id.relative_search) {
            Intent intent = new Intent();
            intent.setClass(context, SearchOrderActivity.class);
            // The search screen gets the type of the tab in view.
            intent.putExtra("type", getType());
            startActivity(intent);
        }
    }

    private int getType() {
        // Tab 1 asks the ongoing fragment for its own index, which can vary within that tab. Tabs
        // 2 and 3 map to the fixed types 5 and 6, matching the type argument of their list
        // fragments. Example: on the closed tab, the search opens with type 6. The type stays 1
        // when no ongoing fragment is set.
        int type = 1;
        if (index == 1) {
            OnGoingOrderFragment f = (OnGoingOrderFragment) fragment;
            if (f != null) {
                type = f.getIndex();
            }
        } else if (index == 2) {
            type = 5;
        } else if (index == 3) {
            type = 6;
        }
        return type;
    }

    @Override
    protected void initView() {
        initTop(R.string.order_manage, true, false, -1, false, -1);

        indicatorOngoing = (Indicator) findViewById(R.id.indicator_ongoing);
        indicatorOngoing.setOnClickListener(this);

        indicatorComplete = (Indicator) findViewById(R.id.indicator_complete);
        indicatorComplete.setOnClickListener(this);

        indicatorClose = (Indicator) findViewById(R.id.indicator_close);
        indicatorClose.setOnClickListener(this);

        indicatorOngoing.setText("进行中");
        indicatorOngoing.setColor(getResources().getColor(R.color.blue),
                getResources().getColor(R.color.gray));

        indicatorComplete.setText("已完成");
        indicatorComplete.setColor(getResources().getColor(R.color.blue),
                getResources().getColor(R.color.gray));

        indicatorClose.setText("已关闭");
        indicatorClose.setColor(getResources().getColor(R.color.blue),
                getResources().getColor(R.color.gray));

        relativeSearch = (RelativeLayout) findViewById(R.id.relative_search);
        relativeSearch.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // fm must be set before select, which starts every transaction from it.
        fm = getSupportFragmentManager();
        select(1);
    }

    public void select(int index) {
        FragmentTransaction ft = fm.beginTransaction();
        // index is updated before the switch, so getType and onSaveInstanceState see the new tab.
        this.index = index;

        // All indicators are reset, then the switch focuses only the selected one.
        indicatorOngoing.setNormal();
        indicatorComplete.setNormal();
        indicatorClose.setNormal();

        // The previous tab is hidden, not removed, so its state is kept when the user returns.
        // Every tab found is hidden, as a recreated screen shows all the tabs it restores.
        for (String tag : new String[] { OnGoingOrderFragment.TAG, OrderListFragment.TAG + "5", OrderListFragment.TAG + "6" }) {
            if (fm.findFragmentByTag(tag) != null) {
                ft.hide(fm.findFragmentByTag(tag));
            }
        }

        // Each case reuses the fragment under its tag or creates it once. List fragments get their
        // type, 5 or 6, in their arguments, and the same number ends their tag.
        switch (index) {
        case 1:
            indicatorOngoing.setFocus();
            fragment = (OnGoingOrderFragment) fm
                    .findFragmentByTag(OnGoingOrderFragment.TAG);
            if (fragment == null) {
                fragment = new OnGoingOrderFragment();
                ft.add(R.id.container, fragment, OnGoingOrderFragment.TAG);
            }
            break;
        case 2:
            indicatorComplete.setFocus();
            fragment = (OrderListFragment) fm
                    .findFragmentByTag(OrderListFragment.TAG + "5");
            if (fragment == null) {
                fragment = new OrderListFragment();
                Bundle bundle2 = new Bundle();
                bundle2.putInt("type", 5);
                fragment.setArguments(bundle2);
                ft.add(R.id.container, fragment, OrderListFragment.TAG + "5");
            }
            break;
        case 3:
            indicatorClose.setFocus();
            fragment = (OrderListFragment) fm
                    .findFragmentByTag(OrderListFragment.TAG + "6");
            if (fragment == null) {
                fragment = new OrderListFragment();
                Bundle bundle3 = new Bundle();
                bundle3.putInt("type", 6);
                fragment.setArguments(bundle3);
                ft.add(R.id.container, fragment, OrderListFragment.TAG + "6");
            }
            break;
        }

        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        // show comes after the hide calls in the same transaction, so only the selected tab is
        // visible after commit.
        ft.show(fragment);
        ft.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
