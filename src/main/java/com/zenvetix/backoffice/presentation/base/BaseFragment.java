package com.zenvetix.backoffice.presentation.base;

import android.app.Fragment;

/**
 * Fragment base model
 */
public class BaseFragment extends Fragment {

}
