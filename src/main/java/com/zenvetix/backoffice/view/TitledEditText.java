/*
 * Declares an empty class that has no fields or methods.
 */
package com.zenvetix.backoffice.view;

public class TitledEditText {
}
