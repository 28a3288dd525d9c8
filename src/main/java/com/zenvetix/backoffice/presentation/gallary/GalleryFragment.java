/*
 * Declares an empty class with no fields, methods or supertype.
 */
package com.zenvetix.backoffice.presentation.gallary;

public class GalleryFragment {
}
