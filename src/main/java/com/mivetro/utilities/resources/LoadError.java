/*
 * Why a download failed: no free cache space, or any other failure.
 */
package com.mivetro.utilities.resources;

public enum LoadError {
    ErrorNoFreeSpace,
    ErrorDownload
}
