package com.zenvetix.backoffice.presentation.dialog;

/**
 * Dialog factory
 */
public class DialogFactory {

}
