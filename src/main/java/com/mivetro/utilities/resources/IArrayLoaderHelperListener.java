/*
 * Gets one outcome of an ArrayLoaderHelper set: the loaded files, or its first error.
 */
package com.mivetro.utilities.resources;

import java.util.ArrayList;

public interface IArrayLoaderHelperListener {
    void finishLoadingResources(ArrayList<DownloadFileInfo> loadedFiles);

    void errorLoadingResourcesByHelper(LoadError error);
}
