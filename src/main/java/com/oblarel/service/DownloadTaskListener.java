package com.oblarel.service;

/**
 * Progress of a DownloadTask, reported to the DownloadManager that runs it.
 */
public interface DownloadTaskListener {

    void preDownload(DownloadTask task);

    void updateProcess(DownloadTask task);

    void finishDownload(DownloadTask task);
}
