/*
 * Downloads remote files to local storage, updates each BasicFile's local path and hash, and
 * publishes progress and result events. perform walks the files in order through
 * downloadBasicFile. That method skips files that are already up to date and streams the rest into
 * a new path from FilesPathService. Only after a complete copy does it swap the old local file for
 * the new one. Failures become typed RequestExceptions, and an older local copy that still exists
 * is first reported as a non-fresh DataEvent. Cancellation is checked between chunks and is also
 * passed on to the REST service.
 */
package sk.garrizo.artcodeapps.synclib.service.request;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import sk.garrizo.artcodeapps.synclib.model.BasicFile;
import sk.garrizo.artcodeapps.synclib.service.FilesPathService;
import sk.garrizo.artcodeapps.synclib.service.RequestExecutorService;
import sk.garrizo.artcodeapps.synclib.service.RestApiService;
import sk.garrizo.artcodeapps.synclib.service.event.AbstractDataEvent;
import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRequest;
import sk.garrizo.artcodeapps.synclib.util.RequestException;
import sk.garrizo.artcodeapps.synclib.util.RestApiCanceledException;
import sk.garrizo.artcodeapps.synclib.util.RestApiException;
import sk.garrizo.artcodeapps.synclib.util.RestApiNoInternetException;
import sk.garrizo.artcodeapps.synclib.util.RestApiStatusException;

public class FileDownloadRequest extends BaseRequest {

    @Inject
    private transient RestApiService restApiService;

    @Inject
    private transient FilesPathService filesPathService;

    /**
     * Holds the non-null files from the constructor in their original order; null entries never
     * get in.
     */
    private final List<BasicFile> basicFiles = new ArrayList<>();

    public FileDownloadRequest(List<BasicFile> basicFiles) {
        for (BasicFile basicFile : basicFiles) {
            if (basicFile != null) {
                this.basicFiles.add(basicFile);
            }
        }
    }

    public FileDownloadRequest(BasicFile... basicFiles) {
        this(Arrays.asList(basicFiles));
    }

    @Override
    public int hashCode() {
        // Sums the files' hash codes, so the result does not depend on the order of the files.
        int hashCode = 0;
        for (BasicFile basicFile : basicFiles) {
            hashCode += basicFile.hashCode();
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != this.getClass()) {
            return false;
        }

        for (BasicFile basicFile : basicFiles) {
            if (((FileDownloadRequest) o).basicFiles.contains(basicFile)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void perform(RequestExecutorService executorService) throws RequestException {
        for (BasicFile basicFile : basicFiles) {
            downloadBasicFile(basicFile, executorService);
        }
    }

    @Override
    public void cancel() {
        // Stops the REST service's running transfer on CANCEL_EXECUTOR instead of the calling
        // thread, then runs the base class cancel logic.
        CANCEL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                restApiService.cancel();
            }
        });
        super.cancel();
    }

    public BasicFile getBasicFile() {
        // Returns the first file, or null when the constructor got no files or only nulls.
        return basicFiles.size() > 0 ? basicFiles.get(0) : null;
    }

    public List<BasicFile> getBasicFiles() {
        return basicFiles;
    }

    private void downloadBasicFile(BasicFile basicFile, RequestExecutorService executorService) throws RequestException {
        checkCancel();

        if (basicFile == null) {
            return;
        }

        // A local copy that is already up to date is reported as a fresh DataEvent at its existing
        // path, without any network access.
        if (basicFile.isLocalFileUpToDate()) {
            sendEvent(executorService, new DataEvent(basicFile, basicFile.getLocalPath(), true));
            return;
        }

        // The download goes to a new path rather than over the current local file, so a failed or
        // canceled transfer leaves the old copy in place.
        File file = new File(filesPathService.getNewFilePath(basicFile));

        InputStream inputStream = null;
        OutputStream fos = null;
        String newPath = null;
        // set when writing to the local file fails, reported as a storage problem
        boolean storageError = false;
        try {
            RestApiService.StreamData streamData = restApiService.getStream(basicFile.getUrl());

            inputStream = new BufferedInputStream(streamData.getStream());

            checkCancel();

            // getParentFile is null for a path with no directory part; mkdirs then creates any
            // missing directories.
            if (file.getParentFile() == null) {
                throw new IOException("Unable to download file to non-existant location.");
            }
            file.getParentFile().mkdirs();
            fos = new BufferedOutputStream(new FileOutputStream(file));

            // Copies the stream in 64 KiB chunks.
            byte data[] = new byte[65536];
            int count;
            long total = 0;
            long lastProgressTime = 0;
            final long totalLength = streamData.getLength();
            while ((count = inputStream.read(data)) != -1) {
                checkCancel();

                long currentTime = System.currentTimeMillis();
                // Progress events come at most once per 25 ms, and only when the server reported a
                // positive length. lastProgressTime starts at 0, so the first chunk always sends
                // an event, and that event has done 0. Because total grows after the check, each
                // event counts only the bytes before the current chunk; an event on the third
                // chunk of 65536 bytes reports 131072.
                if (currentTime - lastProgressTime >= 25 && totalLength > 0) {
                    sendEvent(executorService, new ProgressEvent(basicFile, total, totalLength));
                    lastProgressTime = currentTime;
                }

                total += count;

                // Only exceptions from the write or from waitPause set storageError, which tells a
                // storage failure apart from a failing network read.
                try {
                    fos.write(data, 0, count);

                    waitPause();
                } catch (IOException e) {
                    storageError = true;
                    throw e;
                }
            }

            // Reached only after the whole stream was copied: the previous local file is removed,
            // the BasicFile points at the new file, and its local hash takes the remote hash.
            basicFile.deleteLocalFile();
            newPath = file.getAbsolutePath();
            basicFile.setLocalPath(newPath);
            basicFile.setLocalHash(basicFile.getHash());
        } catch (RestApiCanceledException e) {
            throw new RequestException(RequestException.Type.Canceled, false);
        } catch (RestApiStatusException e) {
            // Before failing, an existing older local copy is published as a non-fresh DataEvent;
            // the flag in the thrown exception is true only when no local copy exists.
            if (basicFile.isLocalFilePresent()) {
                sendEvent(executorService, new DataEvent(basicFile, basicFile.getLocalPath(), false));
            }
            throw new RequestException(RequestException.Type.Http, !basicFile.isLocalFilePresent(), e.getStatusCode());
        } catch (RestApiNoInternetException e) {
            if (basicFile.isLocalFilePresent()) {
                sendEvent(executorService, new DataEvent(basicFile, basicFile.getLocalPath(), false));
            }
            throw new RequestException(RequestException.Type.NoInternet, !basicFile.isLocalFilePresent());
        } catch (RestApiException | IOException e) {
            if (basicFile.isLocalFilePresent()) {
                sendEvent(executorService, new DataEvent(basicFile, basicFile.getLocalPath(), false));
            }
            // Write errors become NoStorage and all other IO or REST errors become Network, with
            // the same fallback to an existing local copy.
            throw new RequestException(storageError ? RequestException.Type.NoStorage : RequestException.Type.Network,
                    !basicFile.isLocalFilePresent());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }

            // newPath is still null whenever the copy did not finish, cancel included, so the
            // partial file is deleted here.
            if (newPath == null) {
                file.delete();
            }
        }

        if (newPath != null) {
            // The fresh DataEvent is sent only after both streams are closed.
            sendEvent(executorService, new DataEvent(basicFile, newPath, true));
        }
    }

    /**
     * Fresh when it holds a newly downloaded or already up-to-date file; not fresh when it points
     * at an older copy left in place by a failed download.
     */
    public static class DataEvent extends AbstractDataEvent {
        private final BasicFile basicFile;
        private final String localPath;

        public DataEvent(BasicFile basicFile, String localPath, boolean isFresh) {
            super(isFresh);
            this.basicFile = basicFile;
            this.localPath = localPath;
        }

        public BasicFile getBasicFile() {
            return basicFile;
        }

        public String getLocalPath() {
            return localPath;
        }
    }

    /**
     * Byte counts for a file in transit: done trails the real count by the chunk just read, and
     * total is the length the server reported.
     */
    public static class ProgressEvent {
        private final BasicFile basicFile;
        private final long done;
        private final long total;

        public ProgressEvent(BasicFile basicFile, long done, long total) {
            this.basicFile = basicFile;
            this.done = done;
            this.total = total;
        }

        public BasicFile getBasicFile() {
            return basicFile;
        }

        public long getDone() {
            return done;
        }

        public long getTotal() {
            return total;
        }
    }
}
