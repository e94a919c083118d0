/*
 * Feeds a fragment pager from a map of integer keys to fragments, kept alongside a list that fixes
 * page order. At construction the list follows keys 0 to 5 in order; later additions append at the
 * end. getItemPosition returns POSITION_NONE, so every notifyDataSetChanged makes the pager
 * rebuild all its pages.
 */
package org.zj.weather;

import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherFragmentAdapter extends FragmentStatePagerAdapter {
    private Map<Integer, Fragment> mFragmentsMap =new HashMap<>();
    private List<Fragment> mFragments;
    public WeatherFragmentAdapter(FragmentManager fm, Map<Integer, Fragment> fragments) {
        super(fm);
        mFragmentsMap.putAll(fragments);
        mFragments = new ArrayList<>();
        setFragmentList();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    private void setFragmentList(){
        mFragments.clear();
        // Keys outside 0 to 5 stay in the map but never become pages.
        for (int i=0; i <= 5; i++){
            Fragment f = mFragmentsMap.get(i);
            if (f != null){
                mFragments.add(f);
            }
        }
    }

    /**
     * Appends at the end of the pager, not at the key's position. A page that the key held before
     * leaves the pager.
     */
    public void addFragment(int key, Fragment fragment){
        // put returns the fragment the key held before, and removing it takes that old page out; a
        // null means nothing is removed.
        mFragments.remove(mFragmentsMap.put(key, fragment));
        mFragments.add(fragment);
        notifyDataSetChanged();
    }

    public void rmFragment(int key, Fragment fragment){
        // From Android N, the two-argument remove drops the entry only if the key still maps to
        // this fragment; earlier versions drop whatever the key holds.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            mFragmentsMap.remove(key, fragment);
        }else{
            mFragmentsMap.remove(key);
        }
        mFragments.remove(fragment);
        notifyDataSetChanged();
    }

    public void rmAllOther(){
        // Starts at 1, so the page under key 0 survives.
        for (int i =1; i <= 5; i++){
            Fragment f = mFragmentsMap.get(i);
            if(f != null){
                mFragments.remove(f);
                mFragmentsMap.remove(i);
            }
        }
        notifyDataSetChanged();
    }
}
