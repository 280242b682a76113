/*
 * Hosts the contacts pager with a search box and runs the contact queries. One loader lists all
 * contacts sorted by display name; the other queries the provider's filter URI with the search
 * text. Each result goes to pages 0 and 1 only if its loader matches the current mode from
 * isSearch, so a late result from the other loader is dropped. Typing reschedules a delayed
 * runnable on a Handler, and closing the search cancels it and reloads all contacts. Loading waits
 * for READ_CONTACTS, and the permission result is handled in onRequestPermissionsResult.
 */
package com.zenvono.fragment.contacts;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.zenvono.R;
import com.zenvono.adapter.contacts.ContactsPagerAdapter;
import com.zenvono.utils.ContactUtils;
import com.zenvono.utils.PermissionUtils;
import com.zenvono.widget.Tab;

public class PagesContactsFragment extends ContactsFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Loader ids that onCreateLoader and onLoadFinished dispatch on.
     */
    protected static final int LOADER_ID_ALL = 0;
    protected static final int LOADER_ID_SEARCH = 1;

    private Tab vTab0;
    private Tab vTab1;
    private ViewPager vPager;
    private SearchView vSearch;

    private ContactsPagerAdapter m_adapter;
    /**
     * Latest text from the search box. It stays null until the first query event, and isSearch
     * treats null as no search.
     */
    private String m_searchText;
    Handler m_searchHandler = new Handler();
    /**
     * Runs after a delay; it searches if the text still counts as a search at that moment, and
     * otherwise reloads all contacts.
     */
    Runnable m_searchRunnable = new Runnable() {
        @Override
        public void run() {
            if (isSearch()) {
                searchContacts();
            } else {
                getLoaderManager().restartLoader(LOADER_ID_ALL, null, PagesContactsFragment.this);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The child fragment manager makes the page fragments children of this one, which the
        // parent cast in ContactsPageFragment.getPagesFragment depends on.
        m_adapter = new ContactsPagerAdapter(getChildFragmentManager());
    }

    @Override
    public void onDestroyView() {
        // A search still pending would restart loaders after the view is gone.
        m_searchHandler.removeCallbacks(m_searchRunnable);
        super.onDestroyView();
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_contacts_pages, container, false);
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        super.initView(view, savedInstanceState);

        vSearch = view.findViewById(R.id.v_search);
        vSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                m_searchText = query;

                m_searchHandler.removeCallbacks(m_searchRunnable);
                // Submitting waits 100 ms and typing waits 500 ms. Each event removes the pending
                // runnable first, so only the last event in a burst triggers a query. Example:
                // typing "m", "ma" and "mar" 200 ms apart runs once, 500 ms after "mar". Returning
                // false leaves SearchView's default handling in place.
                m_searchHandler.postDelayed(m_searchRunnable, 100);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                m_searchText = newText;

                m_searchHandler.removeCallbacks(m_searchRunnable);
                m_searchHandler.postDelayed(m_searchRunnable, 500);
                return false;
            }
        });
        vSearch.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Cancels the pending runnable and restarts the all-contacts loader.
                m_searchHandler.removeCallbacks(m_searchRunnable);
                getLoaderManager().restartLoader(LOADER_ID_ALL, null, PagesContactsFragment.this);
                return false;
            }
        });
        vSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expands the search field when the collapsed view is clicked.
                vSearch.setIconified(false);
            }
        });

        vPager = view.findViewById(R.id.pager);

        vPager.setAdapter(m_adapter);
        // A limit of count minus one keeps every other page attached. Example: with two pages the
        // limit is 1, so neither page is destroyed when it goes offscreen.
        vPager.setOffscreenPageLimit(m_adapter.getCount() - 1);
        vPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Applies the starting position, which the page-change listener does not report.
        selectTab(vPager.getCurrentItem());

        // Code 0 is the request code that onRequestPermissionsResult handles.
        loadContacts(0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0:
                // A grant reloads with -1. A denial, or an empty result from a cancelled request,
                // shows a warning toast instead.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadContacts(-1);
                } else {
                    Toast.makeText(getContext(), R.string.warning_permission_read_contacts, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader;
        String find;

        switch (id) {
            case LOADER_ID_ALL:
                loader = new CursorLoader(
                        getActivity(),
                        ContactsContract.Contacts.CONTENT_URI,
                        ContactUtils.contactProjection,
                        null,
                        null,
                        ContactsContract.Contacts.DISPLAY_NAME);
                break;

            case LOADER_ID_SEARCH:
                // Reads the "find" key that searchContacts sets; missing args or a missing key
                // give an empty string.
                find = args != null ? args.getString("find", "") : "";

                loader = new CursorLoader(
                        getActivity(),
                        Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, find),
                        ContactUtils.contactProjection,
                        null,
                        null,
                        ContactsContract.Contacts.DISPLAY_NAME);
                break;

            default:
                throw new IllegalArgumentException("no id handled!");
        }

        return loader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader closes its cursor next, so the pages drop it first.
        resetCursor();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_ID_ALL:
                // The mode is checked when the result arrives, not when the query started, so a
                // result for the mode just left is ignored.
                if (!isSearch()) {
                    setCursor(data);
                }
                break;

            case LOADER_ID_SEARCH:
                if (isSearch()) {
                    setCursor(data);
                }
                break;

            default:
                throw new IllegalArgumentException("no loader id handled!");
        }
    }

    private void loadContacts(int permissionCode) {
        if (PermissionUtils.acquirePermission(this, Manifest.permission.READ_CONTACTS, permissionCode)
            == PermissionUtils.AcquirePermissionResult.Granted
        ) {
            // Picks the loader for the current mode, so a search typed before the grant still runs
            // after it.
            if (!isSearch()) {
                getLoaderManager().restartLoader(LOADER_ID_ALL, null, this);
            } else {
                searchContacts();
            }
        }
    }

    private void searchContacts() {
        Bundle args = new Bundle();
        // Each call restarts the search loader with new args and replaces the previous query; the
        // untrimmed text is sent.
        args.putString("find", m_searchText);
        getLoaderManager().restartLoader(LOADER_ID_SEARCH, args, this);
    }

    boolean isSearch() {
        // Counts as a search only when the trimmed text is longer than two characters. Example: "
        // ab  " trims to "ab" of length 2, which is no search, while "abc" is one.
        return !TextUtils.isEmpty(m_searchText) && m_searchText.trim().length() > 2;
    }

    private void resetCursor(){
        // Addresses pages 0 and 1 directly, so both pages receive the same reset or cursor.
        m_adapter.getFragment(0).resetContactsCursor();
        m_adapter.getFragment(1).resetContactsCursor();
    }

    private void setCursor(Cursor contactsCursor) {
        m_adapter.getFragment(0).setContactsCursor(contactsCursor);
        m_adapter.getFragment(1).setContactsCursor(contactsCursor);
    }

    public static PagesContactsFragment createFragment() {
        return new PagesContactsFragment();
    }

    private void selectTab(int position) {

    }

}
