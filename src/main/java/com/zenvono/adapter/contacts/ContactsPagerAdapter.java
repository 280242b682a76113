/*
 * Serves the contacts tab's two pages, creating a fresh fragment for each position the pager asks
 * for.
 */
package com.zenvono.adapter.contacts;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenvono.adapter.PagerAdapter;
import com.zenvono.fragment.contacts.AllContactsPageFragment;
import com.zenvono.fragment.contacts.ContactsPageFragment;
import com.zenvono.fragment.contacts.FavoritesContactsPageFragment;

/**
 * Page 0 lists all contacts, page 1 the favourites.
 */
public class ContactsPagerAdapter extends PagerAdapter<ContactsPageFragment> {

    public ContactsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 gives the favourites page; getCount keeps positions to 0 and
        // 1.
        return position == 0 ? AllContactsPageFragment.createFragment() : FavoritesContactsPageFragment.createFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }
}
