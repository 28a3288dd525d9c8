/*
 * Declares an empty public class with no fields or methods.
 */
package com.zenvetix.backoffice.model.net;

public class ServerAccess {

}
