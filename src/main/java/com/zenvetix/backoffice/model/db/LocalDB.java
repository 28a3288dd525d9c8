/*
 * Declares an empty public class with no fields or methods.
 */
package com.zenvetix.backoffice.model.db;

public class LocalDB {

}
