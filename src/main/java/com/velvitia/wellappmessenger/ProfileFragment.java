/*
 * Edits the user's profile (name, status and photo) and sends it to the server. Typed name and
 * status are mirrored live into the CustomViewProfile preview. The photo comes from the
 * "profileImage" memory cache or the profile photo file, and the continue button starts
 * ProfileTask. ProfileTask uploads the fields, auth data and the photo file, then checks the
 * reply's success flag and signature. Only if both pass does it record the profile in preferences.
 * Because the fragment is retained, isProfileTaskRun and the running task outlive the activity,
 * and results go to whichever MainActivity onAttach last bound as taskCallbacks.
 */
package com.velvitia.wellappmessenger;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velvitia.wellappmessenger.actions.Actions;
import com.velvitia.wellappmessenger.classes.GlobalCache;
import com.velvitia.wellappmessenger.classes.Helpers;
import com.velvitia.wellappmessenger.classes.PreferencesUtil;
import com.velvitia.wellappmessenger.customviews.CustomViewProfile;
import com.velvitia.wellappmessenger.gson.ApiTaskData;
import com.velvitia.wellappmessenger.gson.DataProfileUpdate;
import com.velvitia.wellappmessenger.gson.Response;
import com.velvitia.wellappmessenger.gson.TaskResult;
import com.velvitia.wellcrypto.NativeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

/**
 * Implements ProfileImageButtons so that customViewProfile, which gets this fragment through
 * setListener, can call addPhoto and deletePhoto.
 */
public class ProfileFragment extends Fragment implements CustomViewProfile.ProfileImageButtons{
    private static final String TAG = ProfileFragment.class.getSimpleName();

    private CustomViewProfile customViewProfile;
    private EditText name_edit;
    private EditText status_edit;
    private TaskCallbacks taskCallbacks;
    /**
     * Set true in onPreExecute and false in onCancelled or onPostExecute, all on the UI thread.
     * saveProfile uses it to refuse a second upload, and onAttach uses it to tell a new activity
     * that a task is still running.
     */
    private boolean isProfileTaskRun;
    /**
     * ProfileTask works with this, not getActivity(): the retained fragment has no activity while
     * it is recreated or once the screen is left, and the task goes on then.
     */
    private Context appContext;

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps this fragment's fields across activity recreation, so an
        // in-flight ProfileTask still reaches the same isProfileTaskRun and edit fields.
        setRetainInstance(true);
        GlobalCache.Init();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appContext = context.getApplicationContext();
        // Only a MainActivity host gets task callbacks and the title; with any other host
        // taskCallbacks stays null and the task reports to no one.
        if (context instanceof MainActivity){
            taskCallbacks = (MainActivity) context;
            ((MainActivity) context).setSpannableTitle(getResources().getString(R.string.profile));
            // Reattached while an upload is still running, for example after rotation, the new
            // activity is asked to rebuild its PROFILE dialog.
            if (isProfileTaskRun){
                taskCallbacks.resetDialog(TaskCallbacks.TASK.PROFILE);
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        customViewProfile = (CustomViewProfile)rootView.findViewById(R.id.custom_view_profile);
        customViewProfile.setListener(this);

        // Must follow the customViewProfile lookup above, because loading the image calls setImage
        // on it.
        loadProfileImageIfExist();
        name_edit = (EditText)rootView.findViewById(R.id.et_input_profile_name);
        status_edit = (EditText)rootView.findViewById(R.id.et_input_profile_status);

        // The boolean picks the preview field: true mirrors into the name, false into the status.
        name_edit.addTextChangedListener(new ProfileTextWatcher(true));
        status_edit.addTextChangedListener(new ProfileTextWatcher(false));

        Button next = (Button)rootView.findViewById(R.id.bt_continue_profile);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });

        return rootView;
    }

    @Override
    public void addPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // If no app can handle the pick, or the fragment is detached so getActivity() is null, the
        // exception is only logged and nothing else happens.
        try{
            // The pick is started on the activity, so the result with REQUEST_TAKEPICTURE arrives in
            // the activity's onActivityResult, not this fragment's.
            getActivity().startActivityForResult(intent, Actions.REQUEST_TAKEPICTURE);
        }catch (Exception e){
            Log.v(TAG, e.toString());
        }
    }

    @Override
    public void deletePhoto() {
        // The view and cache are cleared only while a view exists, but the photo file below is
        // removed either way.
        if (customViewProfile != null){
            customViewProfile.setNoImage();
            if (GlobalCache.getBitmapFromMemCache("profileImage") != null){
                GlobalCache.removeBitmapFromMemCache("profileImage");
            }
        }
        //delete photo file
        File img = new File(Helpers.Photo.getProfileFotoPath(getActivity()));
        // Deletion is skipped when the file is missing or not writable, and the result of delete()
        // is ignored.
        if (img.exists() && img.canWrite()){
            img.delete();
        }
    }

    /**
     * Tries the memory cache first, then the file; a decoded file is cached so later calls skip
     * the disk. If neither source gives a bitmap, the view is left as it is rather than cleared.
     */
    private void loadProfileImageIfExist(){
        //first check memory
        Bitmap bitmap = GlobalCache.getBitmapFromMemCache("profileImage");
        if (bitmap == null){
            //not in memory - try the file
            File img = new File(Helpers.Photo.getProfileFotoPath(getActivity()));
            if (img.exists()){
                // decodeFile returns null for a file it cannot decode, in which case nothing is
                // cached or shown.
                bitmap = BitmapFactory.decodeFile(img.getAbsolutePath());
                if (bitmap != null){
                    //sucessful load image from file put to memory
                    GlobalCache.addBitmapToMemoryCache("profileImage", bitmap);
                }
            }
        }
        if (bitmap != null){
            customViewProfile.setImage(bitmap);
        }
    }

    /**
     * Overwrites the profile photo file with a JPEG at quality 50; this is the file ProfileTask
     * later uploads. The cache and view get the bitmap passed in, not the compressed copy. Any
     * error is logged, and errors from close are ignored.
     */
    public void setPictureByBitmap(Bitmap bitmap){
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(Helpers.Photo.getProfileFotoPath(getActivity()));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
            GlobalCache.addBitmapToMemoryCache("profileImage", bitmap);
            customViewProfile.setImage(bitmap);
        } catch (Exception e) {
            Log.v(TAG, e.toString());
        } finally {
            try {
                out.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * While a task runs, the click does nothing. Both keys are always put, so the null checks in
     * doInBackground pass for this caller; for example, name "Ann" and an empty status give {name:
     * "Ann", status: ""}.
     */
    public void saveProfile(){
        if (!isProfileTaskRun){
            HashMap<String, String> requestParams = new HashMap<>();
            requestParams.put(ProfileTask.NAME_PARAM, name_edit.getText().length() > 0 ? name_edit.getText().toString() : "");
            requestParams.put(ProfileTask.STATUS_PARAM, status_edit.getText().length() > 0 ? status_edit.getText().toString() : "");
            new ProfileTask(requestParams).execute();
        }
    }


    /**
     * Fires after every edit of its EditText and copies the whole current text into the profile
     * preview.
     */
    private class ProfileTextWatcher implements TextWatcher{
        boolean isName;

        public ProfileTextWatcher(boolean isName) {
            this.isName = isName;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (customViewProfile != null){
                if (isName){
                    customViewProfile.setTextName(s);
                }else{
                    customViewProfile.setTextStatus(s);
                }
            }
        }
    }

    /**
     * As an inner class it reads the fragment's fields directly. onPostExecute reads name_edit and
     * status_edit again, so the saved preferences hold the text at completion, which may differ
     * from what was sent.
     */
    private class ProfileTask extends AsyncTask<Void, Integer, ApiTaskData<DataProfileUpdate>> {
        public static final String SHA1_PARAM = "sha1";
        public static final String NAME_PARAM = "name";
        public static final String STATUS_PARAM = "status";
        public static final String IMAGE_PARAM = "image";

        private HashMap<String, String> params;

        public ProfileTask(HashMap<String, String> params) {
            this.params = params;
        }

        @Override
        protected void onPreExecute() {
            //This method run on UI thread
            Log.i(TAG, "onPreExecute()");
            // Set before doInBackground starts, so a click arriving during the upload already sees
            // true.
            isProfileTaskRun = true;
            if (taskCallbacks != null){
                taskCallbacks.onPreExecute(TaskCallbacks.TASK.PROFILE);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            Log.i(TAG, "onProgressUpdate()");
            if (taskCallbacks != null){
                // Only the first progress value is forwarded.
                taskCallbacks.onProgressUpdate(values[0], TaskCallbacks.TASK.PROFILE);
            }
        }

        @Override
        protected void onCancelled() {
            Log.i(TAG, "onCancelled()");
            // Clearing the flag lets a new save start after cancellation.
            isProfileTaskRun = false;
            if (taskCallbacks != null){
                taskCallbacks.onCancelled(TaskCallbacks.TASK.PROFILE);
            }
        }

        @Override
        protected void onPostExecute(ApiTaskData<DataProfileUpdate> apiTaskData) {
            Log.i(TAG, "onPostExecute()");
            isProfileTaskRun = false;
            TaskResult taskResult = new TaskResult();

            // apiTaskData is never null here, since each branch of doInBackground returns the same
            // object it created.
            boolean isSuccess = apiTaskData.isSuccess();
            boolean isValid = apiTaskData.isValidData();

            taskResult.setSuccess(isSuccess);
            taskResult.setValid(isValid);

            // Preferences are written only when the server reported success and the signature
            // checked out: "welldata" gets is_profile true and "wellprofile" gets the current name
            // and status text.
            if (isSuccess && isValid){
                Log.i(TAG, "onPostExecute with success and valid data");
                PreferencesUtil prefUtil = new PreferencesUtil(appContext, "welldata");

                //Mark profile as set in preferences
                prefUtil.writePreferenceBoolean("is_profile", true);
                //Save entered name to preferences in "username"
                PreferencesUtil profilePrefUtil = new PreferencesUtil(appContext, "wellprofile");
                profilePrefUtil.writePreference("username", name_edit.getText().toString());
                //Save entered status to preferences in "userstatus"
                profilePrefUtil.writePreference("userstatus", status_edit.getText().toString());

            }else{
                // An error code is passed on only for a failure that carries an error: 1 for
                // IOException, 2 for an empty response, 10 for no microtime, or the server's own
                // code. A success with a bad signature gets no code.
                if (!isSuccess && apiTaskData.getError() != null){
                    taskResult.setErrorCode(apiTaskData.getError().getCode());
                }
            }

            if (taskCallbacks != null){
                taskCallbacks.onPostExecute(taskResult, TaskCallbacks.TASK.PROFILE);
            }
            //hide keyboard after request and handle result
            View view = getActivity() != null ? getActivity().getCurrentFocus() : null;
            Log.i(TAG,"view=" + view);
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        @Override
        protected ApiTaskData<DataProfileUpdate> doInBackground(Void... voids) {
            //Errors set here: cannot get microtime, IOException, empty response
            ApiTaskData<DataProfileUpdate> apiTaskData = new ApiTaskData<>();
            // Uses appContext because this runs off the UI thread and the fragment may have no
            // activity by now.
            File file = new File(Helpers.Photo.getProfileFotoPath(appContext));

            // The microtime feeds addAuthFileds; without it no request is sent and the task ends
            // with error code 10.
            String microtime = WellHttpsClient.getInstance(appContext).getMicrotimeSSL();
            Log.i(TAG, "Microtime: " + microtime);

            if (microtime != null){
                try {
                    WellHttpsClientMultipart wellMultipart = new WellHttpsClientMultipart(appContext, "https://api.messenger.example/profiles/update", "UTF-8");
                    if (params.get(NAME_PARAM) != null){
                        wellMultipart.addFormField(NAME_PARAM, params.get(NAME_PARAM));
                    }
                    if (params.get(STATUS_PARAM) != null){
                        wellMultipart.addFormField(STATUS_PARAM, params.get(STATUS_PARAM));
                    }
                    //Add auth params
                    wellMultipart.addAuthFileds(appContext, microtime);

                    //Check if file exist
                    if (file.exists()){
                        //calculate SHA1 for image
                        String hash = NativeUtils.fileSHA1(file.getPath());
                        Log.i(TAG,"SHA1: " + hash);
                        Log.i(TAG,"File length: " + file.length());
                        wellMultipart.addFormField(SHA1_PARAM, hash);
                        wellMultipart.addFormField(IMAGE_PARAM, file.getName());
                        wellMultipart.addFilePart(IMAGE_PARAM, file);
                    }else{
                        Log.i(TAG, "Profile image not exist");
                    }

                    // Only the first line of the reply is parsed as JSON; with no lines, error
                    // code 2 is set instead.
                    List<String> response = wellMultipart.finish();

                    if (response.size() > 0){
                        String json = response.get(0);
                        Log.i(TAG, "JSON: " + json);

                        Gson gson = new Gson();
                        Type type = new TypeToken<Response<DataProfileUpdate>>(){}.getType();
                        Response<DataProfileUpdate> profileResponse = null;
                        boolean isSuccess = false, isValid = false;
                        try {
                            // A parse error, or a null result from fromJson, throws before the
                            // flags are assigned, so both stay false and the exception is only
                            // logged.
                            profileResponse = gson.fromJson(json, type);
                            isSuccess = profileResponse.isSuccess();
                            // The signature is checked even when the response
                            // reports success. onPostExecute needs both flags true.
                            isValid = profileResponse.validateSignature(appContext, true);
                        } catch (Exception e) {
                            //json exception
                            Log.e(TAG, "Cannot parse json");
                            e.printStackTrace();
                        }
                        apiTaskData.setSuccess(isSuccess);
                        apiTaskData.setValidData(isValid);
                        // Data is stored on success even when the signature fails; onPostExecute
                        // still rejects that case because isValid is false.
                        if (isSuccess){
                            apiTaskData.setData(profileResponse.getData());
                        }else{
                            if (!isSuccess && profileResponse != null && profileResponse.getError() != null){
                                apiTaskData.setError(profileResponse.getError());
                            }
                        }
                    }else{
                        //response is empty
                        com.velvitia.wellappmessenger.gson.Error error = new com.velvitia.wellappmessenger.gson.Error();
                        error.setCode(2);
                        error.setStatus(0);
                        error.setMessage("Response empty");
                        apiTaskData.setError(error);
                    }

                } catch (IOException e) {
                    // Only an IOException becomes code 1; the JSON parse errors above are handled
                    // separately.
                    com.velvitia.wellappmessenger.gson.Error error = new com.velvitia.wellappmessenger.gson.Error();
                    error.setCode(1);
                    error.setStatus(0);
                    error.setMessage("IOException");
                    apiTaskData.setError(error);
                    e.printStackTrace();
                }
            }else{
                com.velvitia.wellappmessenger.gson.Error error = new com.velvitia.wellappmessenger.gson.Error();
                error.setCode(10);
                error.setStatus(0);
                error.setMessage("Cannot get microtime");
                apiTaskData.setError(error);
            }

            // Always returns a non-null object, either filled from the reply or carrying one of
            // the local error codes.
            return apiTaskData;
        }
    }
}
