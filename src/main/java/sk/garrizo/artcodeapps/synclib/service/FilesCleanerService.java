/*
 * Contract with a single start() call for a file-cleaning task.
 */
package sk.garrizo.artcodeapps.synclib.service;

public interface FilesCleanerService {

    void start();

}
