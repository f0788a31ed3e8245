/*
 * Full-screen placeholder shown in MainActivity with the action bar and bottom navigation hidden.
 * The int argument keyAdminAndInternet picks an icon, a message and the action for the single
 * button: 0 offers a retry when offline, and 1 opens the VK page for creating a community. With no
 * arguments at all, the button starts VK login. Any other value returns the view with no click
 * listener attached.
 */
package com.welrinor.managervk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.vk.sdk.VKSdk;

import java.util.Objects;

public class StartOrNotFoundFragment extends Fragment {

    static StartOrNotFoundFragment newInstance() {
        return new StartOrNotFoundFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_start_or_not_found_group, container, false);
        // The casts assume MainActivity is the host; any other activity causes a
        // ClassCastException.
        Objects.requireNonNull(((MainActivity) Objects.requireNonNull(getActivity())).getSupportActionBar()).hide();
        Objects.requireNonNull(((MainActivity) Objects.requireNonNull(getActivity())).bottomNavigation).setVisibility(View.GONE);
        TextView textStartOrNotFound = v.findViewById(R.id.textViewStartOrNotFound);
        ImageView imageViewInfoAuth = v.findViewById(R.id.imageViewInfoAuth);
        ImageButton butAuthVKStartOrNotFound = v.findViewById(R.id.butAuthVKStartOrNotFound);
        View.OnClickListener listener;
        if (getArguments() != null) {
            // Bundle.getInt returns 0 for a missing key, so arguments without this key take the
            // no-internet branch.
            switch (getArguments().getInt("keyAdminAndInternet")) {
                case 0:
                    imageViewInfoAuth.setImageResource(R.drawable.ic_globe_outline_48);
                    textStartOrNotFound.setText(getString(R.string.NoInternetConnection));
                    butAuthVKStartOrNotFound.setImageResource(R.drawable.ic_refresh_outline_84);
                    listener = view -> {
                        // The retry does nothing while still offline. Once online, it selects the
                        // group tab and then shows GroupSettingsFragment.
                        if (MainActivity.isInternetAvailable(Objects.requireNonNull(getContext()))) {
                            Objects.requireNonNull(((MainActivity) Objects.requireNonNull(getActivity())).bottomNavigation).setSelectedItemId(R.id.navigation_group);
                            ((MainActivity) Objects.requireNonNull(getActivity())).showFragment(GroupSettingsFragment.newInstance(), null, false);
                        }
                    };
                    break;
                case 1:
                    imageViewInfoAuth.setImageResource(R.drawable.ic_users_3_outline_48);
                    textStartOrNotFound.setText(getString(R.string.CreateFirstCommunity));
                    butAuthVKStartOrNotFound.setImageResource(R.drawable.ic_add_square_outline_84);
                    // The link opens in whatever app handles ACTION_VIEW for it.
                    listener = view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/groups?w=groups_create")));
                    break;
                default:
                    // Returning here leaves the button without a listener. It is also required
                    // because listener would not be definitely assigned at the setOnClickListener
                    // call below.
                    return v;
            }
        }
        else {
            // With no arguments the button starts VK login using MainActivity.scopes.
            listener = view -> VKSdk.login(getActivity(), MainActivity.scopes);
        }
        butAuthVKStartOrNotFound.setOnClickListener(listener);
        return v;
    }
}
