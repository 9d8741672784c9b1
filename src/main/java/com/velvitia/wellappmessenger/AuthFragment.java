/*
 * Lets the user enter a 7-digit activation code and sends it to the server on a background
 * AsyncTask. auth() checks the code and starts AuthTask, whose doInBackground posts the code,
 * parses the JSON and checks the response signature. onPostExecute then records the login in
 * preferences and reports a TaskResult. Progress and results go to the MainActivity held in
 * taskCallbacks, which onAttach re-binds. The retained instance keeps isAuthTaskRun across
 * activity recreation so the new activity can restore the progress dialog.
 */
package com.velvitia.wellappmessenger;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velvitia.wellappmessenger.classes.Helpers;
import com.velvitia.wellappmessenger.classes.PreferencesUtil;
import com.velvitia.wellappmessenger.customviews.WellAppMessengerInfoDialog;
import com.velvitia.wellappmessenger.gson.ApiTaskData;
import com.velvitia.wellappmessenger.gson.DataAuth;
import com.velvitia.wellappmessenger.gson.Response;
import com.velvitia.wellappmessenger.gson.TaskResult;

import java.lang.reflect.Type;
import java.util.HashMap;

public class AuthFragment extends Fragment {

    private static final String TAG = AuthFragment.class.getSimpleName();

    /**
     * True from onPreExecute until onPostExecute or onCancelled; onAttach reads it to tell a
     * re-created activity that the auth task is still in flight.
     */
    private boolean isAuthTaskRun;

    /**
     * Set in onAttach only when the host is a MainActivity; every AuthTask callback null-checks it
     * so results arriving with no matching host are dropped instead of crashing.
     */
    private TaskCallbacks taskCallbacks;

    private EditText activation_code;

    public static AuthFragment newInstanse() {
        return new AuthFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so the running AuthTask and isAuthTaskRun, alive through
        // configuration changes; only the host activity is replaced.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            taskCallbacks = (MainActivity) context;
            ((MainActivity) context).setSpannableTitle(getResources().getString(R.string.authorization));

            // After recreation the new activity has no progress dialog, so it is asked to rebuild
            // the AUTH one while the task is still running.
            if (isAuthTaskRun) {
                taskCallbacks.resetDialog(TaskCallbacks.TASK.AUTH);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_auth, container, false);
        Button buttonAuthentication = (Button) rootView.findViewById(R.id.bt_continue_autorization);
        // Kept as a field because auth() reads it later, outside onCreateView.
        activation_code = (EditText) rootView.findViewById(R.id.et_ver_code);

        buttonAuthentication.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                auth();
            }
        });


        return rootView;
    }

    public void auth() {
        String activationCode;
        activationCode = activation_code.getText().toString();
        // Accepts exactly seven characters that are all digits: "1234567" passes, while "123456"
        // or "12a4567" shows the info dialog. An empty field fails the length check.
        if (activationCode.length() == 7 && TextUtils.isDigitsOnly(activationCode)) {
            HashMap<String, String> requestParams = new HashMap<String, String>();
            // The single request parameter; its key matches AUTH_CODE_PARAM.
            requestParams.put("code", activationCode);
            new AuthTask(requestParams).execute();

        } else {
            // Validation failed
            WellAppMessengerInfoDialog wmid = WellAppMessengerInfoDialog.newInstance("Atuhentication code should be 7 chars length and digital only");
            wmid.show(getFragmentManager(), TAG);
        }
    }


    private class AuthTask extends AsyncTask<Void, Integer, ApiTaskData<DataAuth>> {

        public static final String AUTH_CODE_PARAM = "code";

        private final HashMap<String, String> params;

        AuthTask(HashMap<String, String> params) {
            this.params = params;
        }

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "RegistrationTask onPreExecute()");

            // Set on the UI thread before doInBackground starts, so onAttach during the request
            // sees it.
            isAuthTaskRun = true;

            if (taskCallbacks != null)
                taskCallbacks.onPreExecute(TaskCallbacks.TASK.AUTH);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            Log.i(TAG, "AuthTask onProgressUpdate()");
            if (taskCallbacks != null)
                taskCallbacks.onProgressUpdate(values[0], TaskCallbacks.TASK.AUTH);
        }

        @Override
        protected void onCancelled() {
            Log.i(TAG, "AuthTask onCancelled()");

            isAuthTaskRun = false;

            if (taskCallbacks != null)
                taskCallbacks.onCancelled(TaskCallbacks.TASK.AUTH);
        }

        @Override
        protected void onPostExecute(ApiTaskData<DataAuth> apiTaskData) {
            Log.i(TAG, "AuthTask onPostExecute()");

            isAuthTaskRun = false;

            TaskResult taskResult = new TaskResult();

            // Both flags are copied into the TaskResult so the host can tell a server refusal from
            // a bad signature or a missing response.
            boolean isSuccess = apiTaskData.isSuccess();
            boolean isValid = apiTaskData.isValidData();

            taskResult.setSuccess(isSuccess);
            taskResult.setValid(isValid);

            // Only a successful, signature-checked response marks the user as authenticated; the
            // first DataAuth item supplies the uid stored as "userid" in the "welldata"
            // preferences.
            if (isSuccess && isValid) {

                DataAuth dataAuth = apiTaskData.getData().get(0);
                PreferencesUtil pu = new PreferencesUtil(getActivity(), "welldata");
                pu.writePreferenceBoolean("is_auth", true);

                Log.v(TAG, "Write new id: " + dataAuth.uid);
                pu.writePreferenceLong("userid", dataAuth.uid);

            } else if (!isSuccess) {
                if (apiTaskData.getError() != null) {
                    taskResult.setErrorCode(apiTaskData.getError().getCode());
                }
            }

            if (taskCallbacks != null)
                taskCallbacks.onPostExecute(taskResult, TaskCallbacks.TASK.AUTH);
        }

        @Override
        protected ApiTaskData<DataAuth> doInBackground(Void... params) {
            WellHttpsClient client = WellHttpsClient.getInstance(getContext());

            // Blocking network call; a null result leaves apiTaskData as created, with nothing set
            // on it.
            String jsonString = client.BaseRequest("POST", "api.messenger.example" +
                    "/users/auth/" + Helpers.getUid(getActivity()), this.params, true);

            ApiTaskData<DataAuth> apiTaskData = new ApiTaskData<>();
            if (jsonString != null) {
                Log.v(TAG, jsonString);

                Gson gson = new Gson();
                Type type = new TypeToken<Response<DataAuth>>() {
                }.getType();
                Response<DataAuth> response = null;
                boolean isSuccess = false;
                boolean isValidSignature = false;
                // Any parse or signature exception leaves the flag it had not yet reached false.
                // If parsing fails, both flags stay false; if only validateSignature throws,
                // isSuccess can be true while the signature flag stays false.
                try {
                    response = gson.fromJson(jsonString, type);
                    isSuccess = response.isSuccess();
                    Log.i(TAG, "Success status: " + isSuccess);

                    isValidSignature = response.validateSignature(AuthFragment.this.getActivity(), true);
                    Log.i(TAG, "Validation status: " + isValidSignature);
                } catch (Exception e) {
                    Log.e(TAG, "Cannot parse json");
                    e.printStackTrace();
                }

                apiTaskData.setSuccess(isSuccess);
                apiTaskData.setValidData(isValidSignature);

                // Data is copied only when both checks pass. The error is copied only for a parsed
                // failure, because response is null when parsing threw.
                if (isSuccess && isValidSignature) {
                    apiTaskData.setData(response.getData());
                } else if (!isSuccess && response != null) {
                    if (response.getError() != null) {
                        apiTaskData.setError(response.getError());
                    }
                }

            }

            return apiTaskData;
        }
    }
}
