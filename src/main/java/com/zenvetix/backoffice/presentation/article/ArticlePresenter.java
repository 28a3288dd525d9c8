/*
 * Declares an empty subclass of BasePresenter that adds no members.
 */
package com.zenvetix.backoffice.presentation.article;

import com.zenvetix.backoffice.presentation.base.BasePresenter;

public class ArticlePresenter extends BasePresenter {

}
