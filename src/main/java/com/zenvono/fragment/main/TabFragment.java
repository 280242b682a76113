package com.zenvono.fragment.main;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvono.R;
import com.zenvono.activity.MainActivity;
import com.zenvono.model.Contact;
import com.zenvono.utils.ContactUtils;
import com.zenvono.utils.PermissionUtils;

/**
 * TabFragment is responsible for support the tab (navigation/backstack) structure of
 * default app main page (MainActivity).
 * Tab Fragment are typically:
 * - HistoryTabFragment
 * - ContactsTabFragment
 * - PhoneTabFragment
 * - SettingsTabFragment
 */
public abstract class TabFragment extends Fragment {

    //region Members

    protected Toolbar titleBar = null;
    private Contact m_updateContact = null;

    //endregion

    //region Fragment - Overrides

    @Override
    final public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation always comes before initView, and onCreateView is final, so subclasses change
        // their layout only through these two hooks.
        View result = inflateView(inflater, container);
        initView(result, savedInstanceState);

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 0 comes from updateContactData(Contact); -1 is used on the retry after a
        // grant, so a second callback for the same request cannot loop back here.
        if (requestCode == 0) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted
                updateContactData(-1);
            } else {
                // Permission denied
                Toast.makeText(getContext(), R.string.warning_permission_write_contacts, Toast.LENGTH_LONG).show();
            }
        }
    }

    //endregion

    //region Lifecycle Methods

    /**
     * Método responsável por carrega a titleBar da app
     * @param view view atual
     * @param savedInstanceState estado salvo da aplicação
     */
    protected void initView(View view, Bundle savedInstanceState) {

        // The title bar is optional; tabs without R.id.titlebar do not replace the activity's
        // support action bar.
        titleBar = view.findViewById(R.id.titlebar);
        if (titleBar != null) {
            MainActivity mainActivity = getMainActivity();
            mainActivity.setSupportActionBar(titleBar);

            ActionBar actionBar = mainActivity.getSupportActionBar();
            if (actionBar != null) {
                // The layout shows its own title view, so the toolbar's built-in title is turned
                // off to avoid showing it twice.
                actionBar.setDisplayShowTitleEnabled(false);
            }
        }
    }

    /**
     * Método responsável por inflar a view atual
     */
    protected abstract View inflateView(LayoutInflater inflater, ViewGroup container);

    //endregion

    //region Backstack Navigation

    /**
     * Método responsável por decidi se irá navegar para trás
     */
    public boolean navigateBack() {
        FragmentManager fragmentManager = getChildFragmentManager();
        // Returns false when this tab has no sub-page pushed, so the caller can handle back
        // itself.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            return true;
        }
        return false;
    }

    //endregion

    //region Helpers

    public MainActivity getMainActivity() {
        Activity activity = getActivity();
        // The cast throws if the host is not a MainActivity, and the result is null when the
        // fragment is detached.
        return (MainActivity) activity;
    }

    /**
     * Método responsável por carregar outro fragment (fragmento filho)
     */
    public void pushSubFragment(Fragment fragment, String tag) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction()
                .replace(R.id.fl_sub_fragment, fragment, tag);
        // Each pushed page goes on the child back stack, so navigateBack and popSubFragment undo
        // one push at a time.
        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.commit();
    }

    public void popSubFragment() {
        FragmentManager fragmentManager = getChildFragmentManager();
        // Calling this with an empty back stack does nothing.
        fragmentManager.popBackStack();
    }

    //endregion

    //region Actions

    public void updateContactData(Contact updateContact) {
        // Kept in a field because the permission result arrives later, and the retry after a grant
        // needs the same contact.
        m_updateContact = updateContact;
        updateContactData(0);
    }

    /**
     * When the permission is not yet granted, nothing is written here; the write happens in
     * onRequestPermissionsResult once the user grants it.
     */
    private void updateContactData(int requestCode) {
        PermissionUtils.AcquirePermissionResult result = PermissionUtils.acquirePermission(this,
                Manifest.permission.WRITE_CONTACTS,
                requestCode);
        if (result == PermissionUtils.AcquirePermissionResult.Granted) {
            ContactUtils.updateContactData(getMainActivity(), m_updateContact);
        }
    }

    //endregion
}
