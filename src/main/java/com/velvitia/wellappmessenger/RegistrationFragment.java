/*
 * Drives phone-number registration: on attach it generates an RSA keypair in the background, then
 * lets the user pick a country and number and posts them with the public key to the server. Both
 * jobs are AsyncTasks that write the shared flags and publicKey and report through TaskCallbacks,
 * which onAttach binds to a MainActivity and onDetach clears. The fragment is retained, so a
 * running task outlives a configuration change and the flags tell the new activity which dialog to
 * restore. A successful reply whose public key matches the local one replaces the app's accounts
 * and stores the user id, decrypted auth key and phone data in preferences.
 */
package com.velvitia.wellappmessenger;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velvitia.wellappmessenger.actions.Actions;
import com.velvitia.wellappmessenger.classes.CustomFontsLoader;
import com.velvitia.wellappmessenger.classes.Helpers;
import com.velvitia.wellappmessenger.classes.PreferencesUtil;
import com.velvitia.wellappmessenger.customviews.CustomViewPhone;
import com.velvitia.wellappmessenger.customviews.CustomViewSelectCountry;
import com.velvitia.wellappmessenger.customviews.WellAppMessengerInfoDialog;
import com.velvitia.wellappmessenger.gson.ApiTaskData;
import com.velvitia.wellappmessenger.gson.DataRegistration;
import com.velvitia.wellappmessenger.gson.Response;
import com.velvitia.wellappmessenger.gson.TaskResult;
import com.velvitia.wellcrypto.NativeUtils;

import java.lang.reflect.Type;
import java.util.HashMap;

public class RegistrationFragment extends Fragment{

    private static final String TAG = RegistrationFragment.class.getSimpleName();

    private TextView appName;
    private CustomViewSelectCountry selectCountry;
    private CustomViewPhone inputPhone;
    private Button registration;

    /**
     * Null until KeysTask returns a key; registration() refuses to start without it, and
     * RegistrationTask requires the server's echoed key to equal it.
     */
    private String publicKey;

    /**
     * These flags live on the retained instance, so they survive activity recreation; each task
     * sets its flag in onPreExecute and clears it in onPostExecute or onCancelled.
     */
    private boolean isRegistrationTaskRun;
    private boolean isCountrySelected;
    private boolean isKeyPairTaskRun;

    /**
     * The MainActivity while attached, otherwise null; every task callback checks it before use.
     */
    private TaskCallbacks taskCallbacks;
    /**
     * The tasks work with this, not getActivity(): a retained fragment has no activity while it is
     * recreated or once the screen is left, and the tasks go on then.
     */
    private Context appContext;

    public RegistrationFragment() {
    }

    public static RegistrationFragment newInstance() {
        return new RegistrationFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, its fields and its running tasks across configuration changes
        // instead of building a new fragment.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_registration, container, false);

        appName = (TextView) rootView.findViewById(R.id.tv_app_name);
        Log.i("onCreateView well","appName="+appName);
        appName.setTypeface(CustomFontsLoader.getTypeface(getActivity(), "web_serveroff.ttf"));

        selectCountry = (CustomViewSelectCountry) rootView.findViewById(R.id.custom_view_select_country);
        selectCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("custom.ACTION_GETCOUNTRIES");
                // The activity, not this fragment, receives the result with REQUEST_GETCOUNTRIES; its
                // data must reach countrySelected with "country_name" and "country_code" extras.
                getActivity().startActivityForResult(intent, Actions.REQUEST_GETCOUNTRIES);
            }
        });

        inputPhone = (CustomViewPhone) rootView.findViewById(R.id.custom_view_phone);

        registration = (Button) rootView.findViewById(R.id.bt_continue);
        registration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registration();
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appContext = context.getApplicationContext();

        // This check that the activity implements the callbacks
        if (context instanceof MainActivity) {
            // Only a MainActivity host is bound; with any other host taskCallbacks stays null and
            // no key generation starts.
            taskCallbacks = (MainActivity) context;
            // On reattach a task still running restores its dialog, a keypair task taking
            // precedence over a registration task.
            if(isKeyPairTaskRun){
                taskCallbacks.resetDialog(TaskCallbacks.TASK.KEYPAIR);
            } else if(isRegistrationTaskRun){
                taskCallbacks.resetDialog(TaskCallbacks.TASK.REGISTRATION);
            } else if (publicKey == null){
                // Runs only when neither task runs and no key exists yet, which also retries after
                // a failed generation left publicKey null.
                KeysTask task = new KeysTask();
                task.execute();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A task that ends while no activity is attached reports to none; the next onAttach binds
        // the new one.
        taskCallbacks = null;
    }

    /**
     * Called with the country picker's result; setting isCountrySelected unlocks registration(),
     * and the code put into the phone view is what the request and the account name later read.
     */
    public void countrySelected(Intent data){
        isCountrySelected = true;
        selectCountry.setCountryName(data.getStringExtra("country_name"));
        inputPhone.setCountryCode(data.getStringExtra("country_code"));
    }

    public void registration(){
        // Registration starts only when no task is running, a key exists and a country is chosen;
        // otherwise the else-if chain below reports the first unmet condition in the order
        // written.
        if(!isKeyPairTaskRun && publicKey != null && !isRegistrationTaskRun && isCountrySelected){
            // Needs at least eight characters, so a seven-digit number is refused with a dialog.
            if(inputPhone.getPhoneNumber().length()>7){
                HashMap<String,String> requestParams = new HashMap<String, String>();
                requestParams.put(RegistrationTask.PHONE_CODE_PARAM, inputPhone.getCountryCode());
                requestParams.put(RegistrationTask.PHONE_NUMBER_PARAM, inputPhone.getPhoneNumber());
                requestParams.put(RegistrationTask.COUNTRY_NAME_PARAM, selectCountry.getContryName());
                // The key sent here is the one the reply must echo back for onPostExecute to
                // accept it.
                requestParams.put(RegistrationTask.PUBLIC_KEY_PARAM, publicKey);
                requestParams.put(RegistrationTask.DEVICE_ID_PARAM, Helpers.getDeviceID(getActivity()));
                requestParams.put(RegistrationTask.CLIENT_PARAM, "and");

                // A new task is built each time, since an AsyncTask can be executed only once.
                RegistrationTask registrationTask = new RegistrationTask(requestParams);
                registrationTask.execute();
            } else {
                WellAppMessengerInfoDialog waid = WellAppMessengerInfoDialog.newInstance("Phone number is too short");
                waid.show(getFragmentManager(), TAG);
            }
        } else if(isKeyPairTaskRun) {
            WellAppMessengerInfoDialog waid = WellAppMessengerInfoDialog.newInstance("Keypair still generating");
            waid.show(getFragmentManager(), TAG);
        } else if(publicKey == null) {
            WellAppMessengerInfoDialog waid = WellAppMessengerInfoDialog.newInstance("You should generate keypair first");
            waid.show(getFragmentManager(), TAG);
        } else if (isRegistrationTaskRun) {
            WellAppMessengerInfoDialog waid = WellAppMessengerInfoDialog.newInstance("Registration already run. Jus waiting");
            waid.show(getFragmentManager(), TAG);
        } else if (!isCountrySelected){
            WellAppMessengerInfoDialog waid = WellAppMessengerInfoDialog.newInstance("Select country first");
            waid.show(getFragmentManager(), TAG);
        }
    }

    /**
     * Posts the registration request off the UI thread, parses and checks the signed reply and
     * decrypts the returned auth key; back on the UI thread it creates the account and stores the
     * session data.
     */
    private class RegistrationTask extends AsyncTask<Void, Integer, ApiTaskData<DataRegistration>>{

        public static final String PHONE_CODE_PARAM = "code";
        public static final String PHONE_NUMBER_PARAM = "phone";
        public static final String COUNTRY_NAME_PARAM = "country_name";
        public static final String PUBLIC_KEY_PARAM = "public_key";
        public static final String DEVICE_ID_PARAM = "device_id";
        public static final String CLIENT_PARAM = "client";

        private final HashMap<String,String> params;

        public RegistrationTask(HashMap<String,String> params){
            this.params = params;
        }

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "RegistrationTask onPreExecute()");
            // Set on the UI thread before doInBackground runs, so a second tap gets the
            // already-running message.
            isRegistrationTaskRun = true;
            if(taskCallbacks != null){
                taskCallbacks.onPreExecute(TaskCallbacks.TASK.REGISTRATION);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            Log.i(TAG,"RegistrationTask onProgressUpdate()");
            if(taskCallbacks != null){
                taskCallbacks.onProgressUpdate(progress[0], TaskCallbacks.TASK.REGISTRATION);
            }
        }

        @Override
        protected void onCancelled() {
            Log.i(TAG,"RegistrationTask onCancelled()");
            isRegistrationTaskRun = false;
            if(taskCallbacks != null){
                taskCallbacks.onCancelled(TaskCallbacks.TASK.REGISTRATION);
            }
        }

        @Override
        protected void onPostExecute(@NonNull ApiTaskData<DataRegistration> apiTaskData) {
            Log.v(TAG,"RegistrationTask onPostExecute(): " + Boolean.toString(apiTaskData.isSuccess()));
            isRegistrationTaskRun = false;
            Log.v(TAG,"Create new task result");
            // Starts from the reply's success and validity flags; the account steps below can only
            // turn success to false and add an error code.
            final TaskResult taskResult = new TaskResult();

            boolean success = apiTaskData.isSuccess();
            boolean validation = apiTaskData.isValidData();
            taskResult.setSuccess(success);
            taskResult.setValid(validation);

            Log.v(TAG, "Handle task result if success and valid");
            if(success && validation) {
                Log.v(TAG, "Get data");
                // Only the first element is used; doInBackground has already replaced its auth key
                // with the decrypted one and blanked the key and IV.
                DataRegistration data = apiTaskData.getData().get(0);

                Log.v(TAG, "Compare keys");
                // A reply carrying a different public key is rejected with error code 24 and
                // nothing is stored.
                if (data.getPublicKey().equals(publicKey)) {

                    // Named by country code plus number, e.g. code "12" and number "34567890" give
                    // "1234567890".
                    Account newAccount = new Account(
                            inputPhone.getCountryCode() + inputPhone.getPhoneNumber(),
                            "com.velvitia.wellappmessenger");

                    final AccountManager accountManager = AccountManager.get(appContext);

                    Log.v(TAG, "Try ro remove all existing accounts with app account type");
                    // Each account of this type is removed before the new one is added.
                    Account[] existingAccounts = accountManager.getAccountsByType("com.velvitia.wellappmessenger");
                    for (Account existingAccount : existingAccounts) {
                        // removeAccountExplicitly needs API 22; older devices use the
                        // three-argument removeAccount with no callback or handler.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            accountManager.removeAccountExplicitly(existingAccount);
                        } else {
                            accountManager.removeAccount(
                                    existingAccount,
                                    null,
                                    null);
                        }
                    }

                    Log.v(TAG, "Try to add new account");
                    // Preferences are written only if the account was added; if
                    // addAccountExplicitly returns false, error code 41 is reported instead.
                    if (accountManager.addAccountExplicitly(newAccount, "", null)) {
                        PreferencesUtil preferencesUtil = new PreferencesUtil(appContext, "welldata");
                        preferencesUtil.writePreferenceLong("userid", data.getUid());
                        preferencesUtil.writePreference("authkey", data.getAuthKey());
                        Log.v(TAG, "Write auth key");
                        preferencesUtil.writePreferenceBoolean("is_registered", true);

                        // The country code must parse as an int; the region code derived from it
                        // is kept as the preferred ISO region.
                        preferencesUtil.writePreference(
                                "prefer_iso",
                                Helpers.phoneNumberUtil.getRegionCodeForCountryCode(
                                        Integer.parseInt(inputPhone.getCountryCode())
                                )
                        );

                        // Stored through cleanPhoneNumber from the same concatenation that names
                        // the account.
                        preferencesUtil.writePreference(
                                "global_phone",
                                Helpers.Parser.cleanPhoneNumber(inputPhone.getCountryCode() + inputPhone.getPhoneNumber())
                        );

                    } else {
                        Log.v(TAG, "Error while add new account");
                        taskResult.setSuccess(false);
                        taskResult.setErrorCode(41);
                    }
                } else {
                    Log.v(TAG, "Keys not equals");
                    taskResult.setSuccess(false);
                    taskResult.setErrorCode(24);
                }
            } else {
                Log.i(TAG, "onPostExecute() data not success or valid");
            }

            // The result is sent even on failure; with no activity attached it is dropped.
            if(taskCallbacks != null){
                taskCallbacks.onPostExecute(taskResult, TaskCallbacks.TASK.REGISTRATION);
            }

        }

        @Override
        protected ApiTaskData<DataRegistration> doInBackground(Void... params) {
            WellHttpsClient wellHttpsClient = WellHttpsClient.getInstance(appContext);
            // Posts the map built in registration(); a null reply skips parsing and returns the
            // fresh ApiTaskData with nothing set on it.
            String jsonResponse = wellHttpsClient.BaseRequest("POST", "api.chat-service.example/users/create", this.params, false);
            ApiTaskData<DataRegistration> result = new ApiTaskData<DataRegistration>();

            if(jsonResponse != null){
                Gson gson = new Gson();
                Type type = new TypeToken<Response<DataRegistration>>(){}.getType();
                Response<DataRegistration> response = null;
                boolean success = false;
                boolean validation = false;

                // A parse error, or a null response from Gson, lands in the catch and leaves
                // success and validation false, so the data branch below never sees a null
                // response.
                try {
                    response = gson.fromJson(jsonResponse, type);
                    success = response.isSuccess();
                    Log.i(TAG, "Success status: " + success);
                    validation = response.validateSignature();
                    Log.i(TAG, "Validation status: " + validation);
                } catch (Exception e){
                    Log.e(TAG, "Cannot parse json");
                    e.printStackTrace();
                }

                result.setSuccess(success);
                result.setValidData(validation);

                // Data is read only when the reply both reports success and passes
                // validateSignature.
                if(success && validation) {
                    DataRegistration data = response.getData().get(0);
                    // The auth key arrives encrypted; the native call decrypts it with the hex key
                    // and IV from the reply and is also given the private storage path.
                    String decAuthKey = NativeUtils.aesDecryptString(
                            data.getAuthKey(),
                            data.getKeyHex(),
                            data.getIvHex(),
                            Helpers.getPrivateFileStoragePath(appContext)
                    );

                    data.setAuthKey(decAuthKey);
                    // Key and IV are blanked once used so they are not handed on in the result.
                    data.setKeyHex("");
                    data.setIvHex("");
                    result.setData(response.getData());
                } else if(!success && response != null && response.getError() != null){
                    result.setError(response.getError());
                }
            }

            return result;
        }
    }

    /**
     * Generate RSA keypair
     */
    private class KeysTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "KeysTask onPreExecute()");
            // Set before generation, so registration() reports that the keypair is still
            // generating.
            isKeyPairTaskRun = true;
            if(taskCallbacks != null){
                taskCallbacks.onPreExecute(TaskCallbacks.TASK.KEYPAIR);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            Log.i(TAG,"KeysTask onPostExecute()");
            isKeyPairTaskRun = false;
            // Assigned even when null, which keeps registration blocked and lets the next onAttach
            // start a new KeysTask.
            publicKey = result;

            final TaskResult taskResult = new TaskResult();
            if(result != null){
                taskResult.setSuccess(true);
            } else {
                taskResult.setSuccess(false);
            }

            if(taskCallbacks != null){
                taskCallbacks.onPostExecute(taskResult, TaskCallbacks.TASK.KEYPAIR);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            Log.i(TAG,"KeysTask onProgressUpdate()");
            if(taskCallbacks != null){
                taskCallbacks.onProgressUpdate(progress[0], TaskCallbacks.TASK.KEYPAIR);
            }
        }

        @Override
        protected void onCancelled() {
            Log.i(TAG,"KeysTask onCancelled()");
            isKeyPairTaskRun = false;
            if(taskCallbacks != null){
                taskCallbacks.onCancelled(TaskCallbacks.TASK.KEYPAIR);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = null;
            Context ctx = appContext;

            String pathToFileStorage = Helpers.getPrivateFileStoragePath(ctx);
            // Native code writes the keypair under the private storage path; the public key is
            // then read back through Helpers, and a failure in either step returns null.
            boolean generateKeys = NativeUtils.generateRSAKeys(pathToFileStorage);

            if(generateKeys) {
                try {
                    result = Helpers.getPublicKey(ctx);
                } catch (Exception e) {
                    Log.e(TAG, "Get public key error: " + e.toString());
                }
            } else {
                Log.e(TAG, "Cannot generate RSA keypair");
            }

            return result;
        }
    }
}
