/*
 * Declares a BaseFragment subclass that adds nothing and inherits all behavior unchanged.
 */
package com.zenvetix.backoffice.presentation.tickets;

import com.zenvetix.backoffice.presentation.base.BaseFragment;

public class TicketsFragment extends BaseFragment {
}
