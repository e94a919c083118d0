/*
 * Event value pairing an integer index with a support-library Fragment, both set only in the
 * constructor.
 */
package org.zj.weather.guava;

import android.support.v4.app.Fragment;

public class OtherFragmentRmEvt {
    private int index;
    private Fragment fragment;

    public OtherFragmentRmEvt(int index, Fragment fragment) {
        this.index = index;
        this.fragment = fragment;
    }

    public int getIndex() {
        return index;
    }

    public Fragment getFragment() {
        return fragment;
    }
}
