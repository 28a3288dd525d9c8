/*
 * Shows the splash layout as a fragment: start adds a new instance to a given container through
 * the Activity's fragment manager, and onCreateView inflates R.layout.fragment_splash.
 */
package com.zenvetix.backoffice.presentation.splash;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sybefen.backoffice.unity.R;
import com.zenvetix.backoffice.presentation.base.BaseFragment;

public class SplashFragment extends BaseFragment {
  private static String TAG = SplashFragment.class.getName();

  public static void start(Context context, int container) {
    SplashFragment presentFragment = new SplashFragment();
    ((Activity) context).getFragmentManager().beginTransaction().add(container, presentFragment, TAG).commit();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_splash, container, false);
    return v;
  }

}
