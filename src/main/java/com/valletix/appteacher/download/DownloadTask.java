package com.valletix.appteacher.download;

/**
 * The task that downloads one record; DownloadInfo.task holds it while a download runs.
 */
public class DownloadTask {
}
