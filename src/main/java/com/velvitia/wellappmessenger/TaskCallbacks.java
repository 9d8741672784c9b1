/*
 * Callbacks a host implements to follow a background job's start, percent progress, cancellation,
 * result and dialog reset, each tagged with the TASK constant of the job.
 */
package com.velvitia.wellappmessenger;

import com.velvitia.wellappmessenger.gson.TaskResult;

public interface TaskCallbacks {

    enum TASK {KEYPAIR, REGISTRATION, AUTH, PROFILE, SYNC}

    void onPreExecute(TASK task);
    void onProgressUpdate(int percent, TASK task);
    void onCancelled(TASK task);
    void onPostExecute(TaskResult result, TASK task);
    void resetDialog(TASK task);

}
