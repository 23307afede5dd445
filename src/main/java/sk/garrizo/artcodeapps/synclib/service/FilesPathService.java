/*
 * Lists existing file paths and hands out new ones, either plain or for a given BasicFile.
 */
package sk.garrizo.artcodeapps.synclib.service;

import java.util.Set;

import sk.garrizo.artcodeapps.synclib.model.BasicFile;

public interface FilesPathService {

    Set<String> getExistingFilePaths();
    String getNewFilePath();
    String getNewFilePath(BasicFile basicFile);

}
