/*
 * Favorites list page. Its FavoritesContactsAdapter combines two cursors: the contacts cursor
 * pushed from the parent pages fragment, and this page's own loader cursor of the app's data rows
 * flagged as favorites. The favorites loader starts when the view is created if READ_CONTACTS is
 * granted then, or later when a contacts cursor arrives and no favorites loader exists yet. Every
 * cursor change ends in updateView, so the empty text matches the adapter.
 */
package com.zenvono.fragment.contacts;

import android.Manifest;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.zenvono.adapter.contacts.ContactsAdapter;
import com.zenvono.adapter.contacts.FavoritesContactsAdapter;
import com.zenvono.utils.ContactUtils;
import com.zenvono.utils.PermissionUtils;

public class FavoritesContactsPageFragment extends ContactsPageFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    protected static final int LOADER_ID_FAVORITES = 2;

    private FavoritesContactsAdapter m_adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here so it exists before the base onCreateView attaches it to the list.
        m_adapter = new FavoritesContactsAdapter(this, null);
    }

    @Override
    public void onDestroy() {
        m_adapter = null;

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Runs after the base view exists. A favorites cursor only arrives if acquirePermission
        // reports Granted.
        loadFavorites(0);

        return view;
    }

    @Override
    protected ContactsAdapter getAdapter() {
        return m_adapter;
    }

    @Override
    void setContactsCursor(Cursor contactsCursor) {
        m_adapter.setContactsCursor(contactsCursor);
        // Contacts arrive once READ_CONTACTS is granted through the parent's request, which
        // cancels this page's own; favorites not loaded yet load then.
        if (getLoaderManager().getLoader(LOADER_ID_FAVORITES) == null) {
            // Passes -1, the same code the parent fragment uses when it reloads after a grant.
            loadFavorites(-1);
        }

        updateView();
    }

    /**
     * restartLoader replaces any running favorites query with a fresh one. If the permission is
     * not granted, nothing loads and the current favorites cursor stays.
     */
    private void loadFavorites(int permissionCode) {
        if (PermissionUtils.acquirePermission(this, Manifest.permission.READ_CONTACTS, permissionCode)
            == PermissionUtils.AcquirePermissionResult.Granted
        ) {
            getLoaderManager().restartLoader(LOADER_ID_FAVORITES, null, this);
        }
    }

    /**
     * The favorites cursor carries only these two columns.
     */
    private final static String[] projection = {
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.Data.DATA1
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader;

        switch (id) {
            case LOADER_ID_FAVORITES:
                // Selects the app's own data rows whose DATA2 equals the string "true", as
                // produced by Boolean.toString.
                loader = new CursorLoader(
                        getActivity(),
                        ContactsContract.Data.CONTENT_URI,
                        projection,
                        ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.DATA2 + " = ?",
                        new String[] { ContactUtils.MIME_TYPE, Boolean.toString(true) },
                        null
                );
                break;

            default:
                // Only LOADER_ID_FAVORITES is ever started by this page, so any other id throws.
                throw new IllegalArgumentException("no id handled!");
        }

        return loader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_ID_FAVORITES:
                // The favorites cursor goes to the adapter, and the shared updateView below
                // reflects it.
                m_adapter.setFavoritesCursor(data);
                break;

            default:
                throw new IllegalArgumentException("no loader id handled!");
        }

        updateView();
    }

    public static FavoritesContactsPageFragment createFragment() {
        return new FavoritesContactsPageFragment();
    }

}
