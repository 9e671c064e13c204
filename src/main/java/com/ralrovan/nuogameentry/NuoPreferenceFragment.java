/*
 * Settings screen built from preference XML resources, with Cancel and Apply buttons added under
 * the list. onCreate loads the app's own "preferences" XML when it exists, then the shared
 * nuo_preferences. It drops the Google Play Games checkbox for any storefront other than Google.
 * Both buttons pop the "preferences" back-stack entry, and Apply also asks the host
 * NuoActivityGame to recreate itself so the saved values take effect.
 */
package com.ralrovan.nuogameentry;

import android.app.FragmentManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public class NuoPreferenceFragment extends PreferenceFragment  {

  private void setupPreferences(int prefResource) {
    // A 0 identifier means there is no resource, so nothing is added.
    if (prefResource == 0)
      return;

    addPreferencesFromResource(prefResource);
    // With readAgain false, the defaults are read only on the first call ever; either way, keys
    // that already have a value keep it.
    PreferenceManager.setDefaultValues(getActivity(), prefResource, false);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Add the app's own preferences resource when it has one
    if (NuoActivityResources.hasIdentifier("preferences", "xml")) {
      setupPreferences(NuoActivityResources.getIdentifier("preferences", "xml"));
    }

    setupPreferences(R.xml.nuo_preferences);

    if (NuoApplication.Configuration().STOREFRONT != NuoBuildConfiguration.Storefront.GOOGLE)
      removeGooglePlayGamesPreference();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the preference fragment
    LinearLayout layout = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);

    layout.setBackgroundColor(getResources().getColor(android.R.color.black));

    DisplayMetrics metrics = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
    int screenWidth = metrics.widthPixels;

    // Button bar below the preference list
    LinearLayout buttonBar = new LinearLayout(getActivity());
    buttonBar.setOrientation(LinearLayout.HORIZONTAL);

    Button cancelButton = new Button(getActivity().getApplicationContext());
    cancelButton.setText(R.string.settings_button_cancel);
    // Each button takes half the screen width, so the pair spans the display.
    cancelButton.setWidth(screenWidth/2);
    buttonBar.addView(cancelButton);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Close the settings without applying changes
        getFragmentManager().popBackStack("preferences", FragmentManager.POP_BACK_STACK_INCLUSIVE);
      }
    });

    Button applyButton = new Button(getActivity().getApplicationContext());
    applyButton.setText(R.string.settings_button_apply);
    applyButton.setWidth(screenWidth/2);
    buttonBar.addView(applyButton);
    applyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Close the settings and recreate the activity to apply the changes
        getFragmentManager().popBackStack("preferences", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        ((NuoActivityGame)getActivity()).postRecreate();
      }
    });

    layout.addView(buttonBar);

    return layout;
  }

  public void removeGooglePlayGamesPreference() {
    PreferenceCategory category = (PreferenceCategory) findPreference("general_category");
    CheckBoxPreference gpgsEnableBox = (CheckBoxPreference) findPreference("google_play");
    // Either key may be absent from the loaded XML, so removal happens only when both are found.
    if(category != null && gpgsEnableBox != null) {
      category.removePreference(gpgsEnableBox);
    }
  }
}
