/*
 * Supplies tab pages to a ViewPager. Position 0 creates Tab1, position 1 creates Tab2, and any
 * other position creates Tab3, each as a new instance. Titles and page count come from the
 * constructor.
 */
package ir.valdevex.app.customer;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {

    CharSequence Titles[];
    int NumbOfTabs;


    public ViewPagerAdapter(FragmentManager fm, CharSequence mTitles[], int mNumbOfTabs) {

        super(fm);

        this.Titles = mTitles;
        this.NumbOfTabs = mNumbOfTabs;

    }


    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
        return new Tab1();
        } else if (position == 1) {
        return new Tab2();
        } else {
        return new Tab3();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles must hold at least NumbOfTabs entries, or higher positions throw.
        return Titles[position];
    }

    @Override
    public int getCount() {
        return NumbOfTabs;
    }

}
