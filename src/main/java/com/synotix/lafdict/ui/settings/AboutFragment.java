/*
 * onCreateView inflates the about layout, shows the app name and homepage from RuntimeData, and
 * wires the agreement links through createAgreementControls. That method is public and static and
 * takes any fragment whose root view holds both link labels. Each link opens its path under
 * RuntimeData.homepage in WebPageActivity.
 */
package com.synotix.lafdict.ui.settings;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synotix.lafdict.R;
import com.synotix.lafdict.services.RuntimeData;
import com.synotix.lafdict.ui.common.WebPageActivity;

import java.lang.ref.WeakReference;

public class AboutFragment extends Fragment {
    /**
     * Makes the user agreement and privacy policy links in root open their pages. The links hold
     * the host weakly and do nothing once it is gone or detached.
     */
    public static void createAgreementControls(View root, Fragment host) {
        WeakReference<Fragment> self = new WeakReference<>(host);
        // root must contain both ids; otherwise findViewById returns null and setting the listener
        // throws NullPointerException.
        TextView lblUserAgreement = root.findViewById(R.id.lblUserAgreement);
        TextView lblPrivacyPolicy = root.findViewById(R.id.lblPrivacyPolicy);
        lblUserAgreement.setOnClickListener(v -> showPage(self.get(), "agreement/"));
        lblPrivacyPolicy.setOnClickListener(v -> showPage(self.get(), "privacy/"));
    }

    private static void showPage(Fragment host, String path) {
        // host is null once the weak reference is cleared, and getActivity returns null once the
        // fragment is detached; either way the click is ignored.
        FragmentActivity activity = host == null ? null : host.getActivity();
        if (activity != null) {
            // Joined by plain concatenation, so the path falls under the homepage only if homepage
            // ends with a slash.
            WebPageActivity.showWebPage(activity, RuntimeData.homepage + path);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        TextView lblAppName = view.findViewById(R.id.lblAppName);
        lblAppName.setText(RuntimeData.applicationName);
        TextView lblHomepage = view.findViewById(R.id.lblHomepage);
        lblHomepage.setText(RuntimeData.homepage);
        createAgreementControls(view, this);
        return view;
    }
}
