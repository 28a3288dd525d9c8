package com.zenvetix.backoffice.model.net.errorhandlers;

/**
 * Base error handler
 */
public class BaseErrorHandler {

}
