/*
 * Progress hooks for UploadFileUtils batch calls, reporting positions from zero up to max.
 */
package org.evletro.library.upload;

public interface UploadFileUtilsCallback {
    public void getFileUploadArrayProgress(int position, int max);

    public void addFilesToUploadListProgress(int position, int max);
}
