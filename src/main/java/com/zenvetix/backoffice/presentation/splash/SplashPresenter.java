/*
 * Declares a class whose only member is an empty public constructor.
 */
package com.zenvetix.backoffice.presentation.splash;

public class SplashPresenter {

    public SplashPresenter() {
    }
}
