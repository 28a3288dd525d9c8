/*
 * Declares an empty subclass of BaseFragment that adds no members.
 */
package com.zenvetix.backoffice.presentation.chat;

import com.zenvetix.backoffice.presentation.base.BaseFragment;

public class ChatFragment extends BaseFragment {

}
