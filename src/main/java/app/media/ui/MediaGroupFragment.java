/*
 * Shows one media group: the category list for groupIndex from MediaConfig becomes a child pager
 * with one MediaListFragment per category and a sliding tab strip above it. Tabs are hidden when
 * there is exactly one category. A local broadcast receiver, registered in onCreateView and
 * removed in onDestroyView, switches checking mode. Entering hides the tabs only while the tab
 * strip reports an idle scroll state; otherwise an exit notice is sent at once. Exiting shows the
 * tabs again unless the group has a single category.
 */
package app.media.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.quarero.dr.novatek.wh.R;
import com.quarero.lib.views.HViewPager;
import com.quarero.lib.views.PagerSlidingTabStrip;

import app.dr.util.MediaUtils;
import app.media.config.MediaCategory;
import app.media.config.MediaConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to page changes only to track the scroll state for checking mode.
 */
public class MediaGroupFragment extends Fragment implements ViewPager.OnPageChangeListener {

    public HViewPager viewPager;

    public MediaConfig mediaConfig;

    public MediaGroupPagerAdapter pagerAdapter;

    public List<MediaCategory> items;

    public BroadcastReceiver checkingReceiver;

    public int groupIndex;

    public View tabLayout;

    public View tabUnderline;

    /**
     * Set in onCreateView; when true the tabs stay hidden even after checking mode ends.
     */
    public boolean singleItem = false;

    /**
     * Starts true so checking mode can be entered before any scroll has been reported.
     */
    public boolean pagerIdle = true;

    /**
     * Stores pos under ARG_IDX for onCreate; a fragment made another way has no arguments, and
     * onCreate would throw on getArguments().
     */
    public static MediaGroupFragment newInstance(int pos) {
        MediaGroupFragment frg = new MediaGroupFragment();
        Bundle args = new Bundle();
        args.putInt("ARG_IDX", pos);
        frg.setArguments(args);
        return frg;
    }

    @SuppressLint("InflateParams")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a config the list stays empty, so the pager gets no pages.
        mediaConfig = MediaConfig.getInstance();
        groupIndex = getArguments().getInt("ARG_IDX");
        if (mediaConfig != null) {
            items = mediaConfig.getTabs().getItems(groupIndex);
        } else {
            items = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_group, container, false);
        viewPager = view.findViewById(R.id.media_group_pager);
        viewPager.setScrollable(false);
        tabLayout = view.findViewById(R.id.media_group_tab_layout);

        tabUnderline = view.findViewById(R.id.media_group_tab_underline);

        pagerAdapter = new MediaGroupPagerAdapter(getChildFragmentManager());

        // A limit equal to the page count keeps every category page alive once created instead of
        // destroying pages far from the current one.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        viewPager.setAdapter(pagerAdapter);
        PagerSlidingTabStrip tabs = view.findViewById(R.id.media_group_tab);
        tabs.setViewPager(viewPager);
        tabs.setOnPageChangeListener(this);
        // For example, a group with one category hides the tab bar here, and handleExitChecking
        // will not bring it back.
        singleItem=items.size()==1;
        if(singleItem){
            hideTabs();
        }

        // The filter below admits only these two actions, so each received intent matches one
        // case.
        checkingReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "MediaUtils.ACTION_ENTER_CHECKING":
                        enterCheckingMode(MediaGroupFragment.this);
                        break;
                    case "MediaUtils.ACTION_EXIT_CHECKING":
                        exitCheckingMode(MediaGroupFragment.this);
                        break;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("MediaUtils.ACTION_ENTER_CHECKING");
        filter.addAction("MediaUtils.ACTION_EXIT_CHECKING");
        filter.setPriority(1);
        // Registered on every view creation; the matching unregister in onDestroyView prevents a
        // recreated view from leaving a second receiver active.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(checkingReceiver, filter);
        return view;
    }

    /**
     * Static entry points used by the receiver, forwarding to the instance handlers.
     */
    public static void enterCheckingMode(MediaGroupFragment self) {
        self.handleEnterChecking();
    }

    public static void exitCheckingMode(MediaGroupFragment self) {
        self.handleExitChecking();
    }

    public void hideTabs() {
        tabLayout.setVisibility(View.GONE);
        tabUnderline.setVisibility(View.GONE);
    }

    /**
     * Runs when ACTION_ENTER_CHECKING arrives.
     */
    public final void handleEnterChecking() {
        // checking is only kept while the group pager is idle; otherwise it is left again at once
        if (!pagerIdle) {
            MediaUtils.notifyExitChecking(getContext());
            return;
        }
        // While idle, entering checking mode hides the tabs until checking is exited.
        hideTabs();
    }

    /**
     * Runs when ACTION_EXIT_CHECKING arrives; it also undoes the hiding done by
     * handleEnterChecking.
     */
    public final void handleExitChecking() {
        if (!singleItem) {
            showTabs();
        }
    }

    public void showTabs() {
        tabLayout.setVisibility(View.VISIBLE);
        tabUnderline.setVisibility(View.VISIBLE);
    }

    /**
     * Reads items on every call, so count, titles and pages follow the list loaded in onCreate;
     * getItem builds the list fragment for this group and tab position.
     */
    public class MediaGroupPagerAdapter extends FragmentPagerAdapter {

        public MediaGroupPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return items.get(position).name;
        }

        @Override
        public Fragment getItem(int position) {
            return MediaListFragment.newInstance(groupIndex, position);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Pairs with the registration in onCreateView, so the receiver lives only as long as the view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(checkingReceiver);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // pagerIdle is true only when the last scroll state reported here is idle;
        // handleEnterChecking depends on it.
        pagerIdle = (state == ViewPager.SCROLL_STATE_IDLE);
    }

    @Override
    public void onPageSelected(int position) {

    }

}
