package com.zenvetix.backoffice.presentation.base;

/**
 * Presenter base model
 */
public class BasePresenter {

}
