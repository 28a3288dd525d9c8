/*
 * Declares an empty class that has no fields or methods.
 */
package com.zenvetix.backoffice.usecases;

public class AnalyticsUsecase {
}
