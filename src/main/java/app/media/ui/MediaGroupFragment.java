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

import c.k.a.m;

import com.quarero.dr.novatek.wh.R;
import com.quarero.lib.views.HViewPager;
import com.quarero.lib.views.PagerSlidingTabStrip;

import app.dr.util.MediaUtils;
import app.media.config.MediaCategory;
import app.media.config.MediaConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts one group's category pages and hides or shows its tab strip as checking mode is entered or
 * left.
 */
public class MediaGroupFragment extends Fragment implements c.u.a.b.j {

    public HViewPager viewPager;

    public MediaConfig dataRepository;

    public MediaGroupPagerAdapter pagerAdapter;

    public List<MediaCategory> items;

    public BroadcastReceiver checkingReceiver;

    public int groupIndex;

    public View tabLayout;

    public View tabUnderline;

    public boolean singleItem = false;

    public boolean isFirstPage = true;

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
        dataRepository = MediaConfig.getInstance();
        // Arguments come from newInstance. Without them, getArguments() is null and this line
        // throws.
        groupIndex = getArguments().getInt("ARG_IDX");
        if (dataRepository != null) {
            // items must be set here because onCreateView reads its size before any page is built.
            items = dataRepository.getTabs().getTabsAt(groupIndex);
        } else {
            items = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_group, container, false);
        viewPager = (HViewPager) view.findViewById(R.id.media_group_pager);
        // Swiping is disabled, so pages change only through the tab strip.
        viewPager.setScrollable(false);
        tabLayout = view.findViewById(R.id.media_group_tab_layout);

        tabUnderline = view.findViewById(R.id.media_group_tab_underline);

        pagerAdapter = new MediaGroupPagerAdapter(getChildFragmentManager());

        // The offscreen limit equals the page count, so every category page stays alive while
        // switching tabs.
        viewPager.setOffscreenPageLimit(pagerAdapter.d());
        viewPager.setAdapter(pagerAdapter);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.media_group_tab);
        tabs.setViewPager(viewPager);
        tabs.setOnPageChangeListener(this);
        // With one category the tabs stay hidden; handleExitChecking does not show them again.
        singleItem=items.size()==1;
        if(singleItem){
            hideTabs();
        }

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
        // Registered for each created view and unregistered in onDestroyView, so each register is
        // paired with one unregister.
        c.o.a.a.b(getContext()).c(checkingReceiver, filter);
        return view;
    }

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

    public final void handleEnterChecking() {
        // checking is only kept on the first page; elsewhere it is left again at once
        if (!isFirstPage) {
            MediaUtils.notifyExitChecking(getContext());
            return;
        }
        // On the first page, entering checking mode hides the tabs until checking is exited.
        hideTabs();
    }

    public final void handleExitChecking() {
        // A single-category group keeps its tabs hidden.
        if (!singleItem) {
            showTabs();
        }
    }

    public void showTabs() {
        tabLayout.setVisibility(View.VISIBLE);
        tabUnderline.setVisibility(View.VISIBLE);
    }

    public class MediaGroupPagerAdapter extends m {

        public MediaGroupPagerAdapter(c.k.a.i fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int d() {
            // Page count is the number of categories in this group, also used as the offscreen
            // limit.
            return items.size();
        }

        @Override
        public CharSequence f(int position) {
            return items.get(position).name;
        }

        @Override
        public Fragment t(int position) {
            // Each page gets a new list fragment built from this group index and the page
            // position.
            return MediaListFragment.newInstance(groupIndex, position);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        c.o.a.a.b(getContext()).f(checkingReceiver);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void c(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void d(int position) {
        // isFirstPage is true only when the last position reported here is 0; handleEnterChecking
        // depends on it.
        isFirstPage = (position == 0);
    }

    @Override
    public void g(int state) {

    }

}
