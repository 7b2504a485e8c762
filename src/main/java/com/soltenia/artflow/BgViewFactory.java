/*
 * Builds the centered TextViews that a ViewSwitcher alternates between, styled with
 * BoardingDescriptionText and created with the onboarding fragment's activity as their context.
 */
package com.soltenia.artflow;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

public final class BgViewFactory implements ViewSwitcher.ViewFactory {

    public final OnboardingActivity.BgFragment fragment;

    public BgViewFactory(OnboardingActivity.BgFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public View makeView() {
        TextView v = new TextView(fragment.getActivity());
        v.setGravity(Gravity.CENTER);
        // The single-argument setTextAppearance needs API 23.
        v.setTextAppearance(R.style.BoardingDescriptionText);
        return v;
    }

}
