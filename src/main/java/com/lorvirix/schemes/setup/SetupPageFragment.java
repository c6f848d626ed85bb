/*
 * Shows one page of the setup wizard, chosen by the index that SetupActivity's adapter passes in:
 * a welcome text, the Twitter link page or the Gmail link page. The shared login button starts the
 * matching login screen through the host activity, so results go to SetupActivity.onActivityResult
 * with request code 4 for Twitter and 6 for Gmail. The Gmail path first asks for the GET_ACCOUNTS
 * permission through Permiso. Login state is read from UserPreferences each time the view is built
 * or resumed, so a finished login shows when the user returns.
 */
package com.lorvirix.schemes.setup;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.greysonparrelli.permiso.Permiso;
import com.lorvirix.schemes.LoginActivities.GmailLoginActivity;
import com.lorvirix.schemes.LoginActivities.TwitterWebViewActivity;
import com.lorvirix.schemes.R;
import com.lorvirix.schemes.settings.UserPreferences;

import java.util.Arrays;
import java.util.List;

public class SetupPageFragment extends Fragment implements View.OnClickListener {
    private TextView titleView;
    private TextView userView;
    private int page;
    private Button loginButton;
    private UserPreferences loginState;

    /**
     * Stores the index in the arguments bundle, which the framework restores when it recreates the
     * fragment.
     */
    public static SetupPageFragment newInstance(int page) {
        SetupPageFragment fragment = new SetupPageFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginState = new UserPreferences(getContext());
        // Read here, before onCreateView calls updateView, which switches on this value.
        page = getArguments().getInt("page");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.setup_fragment, container, false);

        ((Button) rootView.findViewById(R.id.bLoginCurrent)).setText(getString(R.string.login));
        rootView.findViewById(R.id.bLoginCurrent).setOnClickListener(this);
        loginButton = rootView.findViewById(R.id.bLoginCurrent);
        titleView = rootView.findViewById(R.id.tvWizardTitle);
        userView = rootView.findViewById(R.id.tvWizardUser);
        updateView();
        return rootView;
    }

    /**
     * Any index other than 0, 1 or 2 leaves the inflated layout unchanged.
     */
    private void updateView() {
        switch (getPage()) {
            case 0:
                titleView.setText(getString(R.string.welcome));
                // The welcome page has nothing to log in to, so the button is hidden and onClick
                // never sees page 0.
                loginButton.setVisibility(View.GONE);
                break;
            case 1:
                showTwitterPage();
                break;
            case 2:
                showGmailPage();
                break;
        }
    }

    private void showTwitterPage() {
        titleView.setText(getString(R.string.twitter));
        userView.setText(loginState.getTwitterUsername());
        // A linked account turns the button into a label that shows the logged-in text and ignores
        // taps.
        if (loginState.isTwitterLoggedIn()) {
            loginButton.setClickable(false);
            loginButton.setText(R.string.loggedin);
        }
    }

    private void showGmailPage() {
        titleView.setText(getString(R.string.gmail));
        userView.setText(loginState.getGmailUsername());
        if (loginState.isGmailLoggedIn()) {
            loginButton.setClickable(false);
            loginButton.setText(R.string.loggedin);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs again when the host comes back from a login screen, picking up the new username and
        // login state.
        updateView();
    }

    public int getPage() {
        return page;
    }

    @Override
    public void onClick(View v) {
        switch (getPage()) {
            case 1:
                Intent intent = new Intent(getActivity(), TwitterWebViewActivity.class);
                // Started on the activity rather than the fragment, so the request code reaches
                // SetupActivity unchanged, where code 4 means Twitter.
                getActivity().startActivityForResult(intent, 4);
                break;
            case 2:
                requestAccountsPermission();
                break;
        }
    }

    private void requestAccountsPermission() {
        // Permiso.getInstance() works through the current PermisoActivity, which SetupActivity is.
        Permiso.getInstance().requestPermissions(new Permiso.IOnPermissionResult() {
            @Override
            public void onPermissionResult(Permiso.ResultSet result) {
                if (result.areAllPermissionsGranted()) {
                    Intent gmailIntent = new Intent(getActivity(), GmailLoginActivity.class);
                    // SetupActivity treats code 6 as the Gmail login.
                    getActivity().startActivityForResult(gmailIntent, 6);
                } else {
                    // A denied permission only shows a toast, and the page stays as it is.
                    Toast.makeText(getActivity(), R.string.no_account, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onRationaleRequested(Permiso.IOnRationaleProvided request, String... permission) {
                List<String> permissions = Arrays.asList(permission);
                Log.d("ScreenSlidePageFragment", "onRationaleRequested: ");
                // The rationale dialog is shown only for GET_ACCOUNTS, the one permission
                // requested here; passing request lets Permiso go on with the request after the
                // dialog.
                if (permissions.contains(Manifest.permission.GET_ACCOUNTS)) {
                    String title = getString(R.string.accounts_rationale_title);
                    String message = getString(R.string.accounts_rationale_message);
                    Permiso.getInstance().showRationaleInDialog(title, message, null, request);
                }
            }
        }, Manifest.permission.GET_ACCOUNTS);
    }
}
