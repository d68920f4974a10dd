/*
 * Shows pending requests as two tabs over a ViewPager, with one list fragment per page.
 * setupViewPager attaches a PendingPagerAdapter on the child fragment manager and links the tabs
 * and pager in both directions. onAttach requires the host to implement Callbacks.EmptyCallback.
 */
package chat.aman.socialchatapp.chatheads;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import chat.aman.socialchatapp.Common.Callbacks;
import chat.aman.socialchatapp.pendingrequests.PendingRequestListFragment;
import chat.aman.superstud.R;

import com.google.android.material.tabs.TabLayout;

public class PendingRequestFragment extends Fragment {

    private String mParam1;
    private String mParam2;


    private Callbacks.EmptyCallback listener;
    private View rootView;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Built in setupViewPager from the child fragment manager, so its pages belong to this
     * fragment rather than to the activity.
     */
    private PendingPagerAdapter pagerAdapter;

    /**
     * Must run after rootView is inflated, because it looks up the pager and tabs inside it.
     */
    private void setupViewPager() {
        viewPager = (ViewPager) rootView.findViewById(R.id.container);
        pagerAdapter = new PendingPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        // Selecting a tab moves the pager to the matching page.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        // Swiping the pager selects the matching tab; the override only calls super.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout) {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
            }
        });
    }

    /**
     * Attachment fails with a RuntimeException unless the host implements Callbacks.EmptyCallback.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Callbacks.EmptyCallback) {
            this.listener = (Callbacks.EmptyCallback) context;
            return;
        }
        throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_pending_request, container, false);
        // Inflate the layout for this fragment
        setupViewPager();
        return rootView;
    }

    /**
     * Supplies the two pages. FragmentPagerAdapter creates each page through getItem when the page
     * is first needed.
     */
    public class PendingPagerAdapter extends FragmentPagerAdapter {

        public PendingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 holds sent requests and position 1 holds received requests. Any other
            // position returns null, so the positions used must stay within the count of 2
            // returned by getCount().
            switch (position) {
                case 0:
                    return new PendingRequestListFragment();
                case 1:
                    // The fully qualified name is needed because the page class has the same
                    // simple name as this enclosing fragment.
                    return new chat.aman.socialchatapp.pendingrequests.PendingRequestFragment();
            }
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }


    }

}
