/*
 * Retained fragment that runs the first contact synchronization and reports its progress and
 * outcome to the hosting MainActivity through TaskCallbacks. Creating the view starts SyncTask if
 * both contact permissions are held, otherwise it requests them from the activity. SyncTask calls
 * SyncAdapter.perfomeSync off the main thread and maps its integer result to success, validity and
 * an error code. On completion it marks "is_init" in the "welldata" preferences when the sync
 * succeeded or there was nothing to sync. Because the instance is retained, a running task
 * survives rotation, and onAttach reconnects the new activity to it.
 */
package com.velvitia.wellappmessenger;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvitia.wellappmessenger.authsync.SyncAdapter;
import com.velvitia.wellappmessenger.classes.CustomFontsLoader;
import com.velvitia.wellappmessenger.classes.PreferencesUtil;
import com.velvitia.wellappmessenger.gson.ApiTaskData;
import com.velvitia.wellappmessenger.gson.DataSync;
import com.velvitia.wellappmessenger.gson.Error;
import com.velvitia.wellappmessenger.gson.TaskResult;

public final class InitFragment extends Fragment {

    private final String TAG = InitFragment.class.getSimpleName();

    /**
     * Passed to requestPermissions on the activity, so the grant result is delivered to the
     * activity's callback rather than to this fragment.
     */
    public static final int PERMISSIONS_REQUEST_CONTACTS = 103;

    private static String[] PERMISSIONS_CONTACT = {android.Manifest.permission.READ_CONTACTS,
                                                        android.Manifest.permission.WRITE_CONTACTS};

    /**
     * Set in onPreExecute and cleared in onCancelled and onPostExecute; startSync and onAttach
     * read it. Because the instance is retained, the value survives rotation.
     */
    private boolean isSyncTaskRun;

    private TaskCallbacks taskCallbacks;

    public static InitFragment newInstance() {
        return new InitFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // keep the fragment and all its data across screen rotation
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_init, container, false);

        TextView synchronizationText = (TextView) rootView.findViewById(R.id.tv_synchronization);
        synchronizationText.setTypeface(CustomFontsLoader.getTypeface(getActivity(), "pt_sans_regular.ttf"));

        // Read and write contact permission must both be held. If either is missing, the sync is
        // not started here.
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            startSync();
        } else {
            ActivityCompat.requestPermissions(getActivity(), PERMISSIONS_CONTACT, PERMISSIONS_REQUEST_CONTACTS);
        }

        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Hides the next action, when the menu has it, while this synchronization screen is shown.
        if (menu.findItem(R.id.action_next) != null) {
            menu.findItem(R.id.action_next).setVisible(false);
        }
    }

    public void startSync() {

        if (!isSyncTaskRun) {
            new SyncTask().execute();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only a MainActivity host gets callbacks and a title. After a rotation, a task still
        // running from the old activity has its dialog restored on the new one through
        // resetDialog.
        if (context instanceof MainActivity) {
            taskCallbacks = (MainActivity) context;
            ((MainActivity) context).setSpannableTitle(getResources().getString(R.string.synchronization));
            if (isSyncTaskRun) {
                taskCallbacks.resetDialog(TaskCallbacks.TASK.SYNC);
            }
        }
    }

    private class SyncTask  extends AsyncTask<Void, Integer, ApiTaskData<DataSync>> {

        @Override
        protected void onPreExecute() {
            isSyncTaskRun = true;
            Log.i(TAG, "SyncTask onPreExecute()");
            isSyncTaskRun = true;
            if (taskCallbacks != null) {
                taskCallbacks.onPreExecute(TaskCallbacks.TASK.SYNC);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            Log.i(TAG, "SyncTask onProgressUpdate()");
            if (taskCallbacks != null) {
                taskCallbacks.onProgressUpdate(progress[0], TaskCallbacks.TASK.SYNC);
            }
        }

        @Override
        protected void onCancelled() {
            isSyncTaskRun = false;
            Log.i(TAG, "SyncTask onCancelled()");
            isSyncTaskRun = false;
            if (taskCallbacks != null) {
                taskCallbacks.onCancelled(TaskCallbacks.TASK.SYNC);
            }
        }

        @Override
        protected ApiTaskData<DataSync> doInBackground(Void... params) {
            ApiTaskData<DataSync> result = new ApiTaskData<DataSync>();

            // Sync
            int res = SyncAdapter.perfomeSync(getContext());
            // Result mapping: -3 gives error 33, -2 gives 32 and -1 gives 31. 0 gives success with
            // error 30 but no valid data, and 1 gives success with valid data. Any other value
            // leaves the result untouched.
            switch (res) {
                case -3:
                    // Отсутствует аккаунт
                    Error error_no_account = new Error();
                    error_no_account.setCode(33);
                    result.setError(error_no_account);
                    break;
                case -2:
                    // В списке контактов отсутствуют номера для синхронизации
                    Error error_anything_to_sync = new Error();
                    error_anything_to_sync.setCode(32);
                    result.setError(error_anything_to_sync);
                    break;
                case -1:
                    // не удалось преобразовать список контактов в json объект
                    Error error_unable_parse_json = new Error();
                    error_unable_parse_json.setCode(31);
                    result.setError(error_unable_parse_json);
                    break;
                case 0:
                    // Получены невалидные данные
                    result.setSuccess(true);
                    Error error_invalid_datas = new Error();
                    error_invalid_datas.setCode(30);
                    result.setError(error_invalid_datas);
                    break;
                case 1:
                    // Всё прошло успешно
                    result.setSuccess(true);
                    result.setValidData(true);
                    break;
            }

            return result;
        }

        @Override
        protected void onPostExecute(ApiTaskData<DataSync> result) {
            isSyncTaskRun = false;
            Log.i(TAG, "SyncTask onPostExecute()");
            isSyncTaskRun = false;
            TaskResult taskResult = new TaskResult();

            boolean isSuccess = result.isSuccess();
            boolean isValid = result.isValidData();

            taskResult.setSuccess(isSuccess);
            taskResult.setValid(isValid);

            // Code 32 (no numbers to sync) also marks "is_init", so a contact list with nothing to
            // sync does not hold up initialization. Result 0 is a success without valid data, so
            // it matches neither branch, and the callback receives success, no validity and no
            // error code.
            if (isSuccess && isValid) {
                Log.i(TAG, "SyncTask onPostExecute() with success and valid data");
                PreferencesUtil preferencesUtil = new PreferencesUtil(getContext(), "welldata");
                preferencesUtil.writePreferenceBoolean("is_init", true);
            } else if (!isSuccess && result.getError() != null) {
                Error error = result.getError();
                if (error.getCode() == 32) {
                    Log.i(TAG, "SyncTask onPostExecute() has no numbers to sync");
                    PreferencesUtil preferencesUtil = new PreferencesUtil(getContext(), "welldata");
                    preferencesUtil.writePreferenceBoolean("is_init", true);
                }
                taskResult.setErrorCode(result.getError().getCode());
            }

            // taskCallbacks holds the last MainActivity set in onAttach, and the outcome goes to
            // it only when it is set.
            if (taskCallbacks != null) {
                taskCallbacks.onPostExecute(taskResult, TaskCallbacks.TASK.SYNC);
            }
        }
    }
}
