/*
 * Lets the user edit the profile name, status and picture, and uploads them to the server.
 * onCreate fills a CustomViewProfile preview and two EditTexts from the "wellprofile" preferences
 * and from the cached or stored picture, and text watchers copy each edit into the preview. Adding
 * a photo runs a gallery pick followed by a crop, and the crop result only updates the preview and
 * the isNoImage/isAddPhoto flags. saveProfile applies those flags to the local picture file and
 * then starts ProfileTask, which posts the name, status and any stored picture as a multipart
 * request. Only a successful response with a valid signature writes the new name and status back
 * to preferences.
 */
package com.velvitia.wellappmessenger;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velvitia.wellappmessenger.actions.Actions;
import com.velvitia.wellappmessenger.classes.GlobalCache;
import com.velvitia.wellappmessenger.classes.Helpers;
import com.velvitia.wellappmessenger.classes.PreferencesUtil;
import com.velvitia.wellappmessenger.classes.WellAppCompatActivity;
import com.velvitia.wellappmessenger.customviews.CustomViewProfile;
import com.velvitia.wellappmessenger.gson.ApiTaskData;
import com.velvitia.wellappmessenger.gson.DataProfileUpdate;
import com.velvitia.wellappmessenger.gson.Error;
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
 * Registers itself with the profile view in onCreate, which then calls addPhoto and deletePhoto
 * through the ProfileImageButtons interface.
 */
public class EditProfileActivity extends WellAppCompatActivity implements  CustomViewProfile.ProfileImageButtons {

    private final static String TAG = "EditProfileActivity";

    private CustomViewProfile customViewProfile;
    private EditText name_edit;
    private EditText status_edit;
    private Button buttonSave;

    /**
     * These two flags hold a pending picture change that reaches disk only when saveProfile runs:
     * isNoImage means delete the stored picture, and isAddPhoto means write the cropped one.
     * deletePhoto and a successful crop each set one flag and clear the other, so at most one is
     * true.
     */
    private Boolean isNoImage = false;
    private Boolean isAddPhoto = false;
    /**
     * True from ProfileTask.onPreExecute until onPostExecute or onCancelled, and saveProfile
     * ignores clicks while it is set. execute() runs onPreExecute on the calling thread before it
     * returns, so a second click cannot start a second upload.
     */
    private boolean isProfileTaskRun;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_profile);

        // Called before loadProfileImageIfExist, which reads the shared bitmap cache.
        GlobalCache.Init();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setSpannableTitle(getResources().getString(R.string.profile_edit));

        customViewProfile = (CustomViewProfile) findViewById(R.id.custom_view_profile);
        customViewProfile.setListener(this);

        // ProfileTask.onPostExecute writes this same preference file after a confirmed save, so
        // the screen opens with the last saved name and status.
        final PreferencesUtil preferencesUtil = new PreferencesUtil(this, "wellprofile");

        customViewProfile.setTextName(preferencesUtil.getPreference("username"));
        customViewProfile.setTextStatus(preferencesUtil.getPreference("userstatus"));

        loadProfileImageIfExist();

        name_edit = (EditText) findViewById(R.id.et_input_profile_name);
        // The EditTexts are filled from the preview, which already holds the stored values. The
        // status watcher is attached before its setText, so that call echoes the same text back
        // into the preview; the name watcher is attached after its setText.
        name_edit.setText(customViewProfile.getName());

        status_edit = (EditText) findViewById(R.id.et_input_profile_status);
        name_edit.addTextChangedListener(new ProfileTextWatcher(true));
        status_edit.addTextChangedListener(new ProfileTextWatcher(false));
        status_edit.setText(customViewProfile.getStatus());

        buttonSave = (Button) findViewById(R.id.bt_save);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveProfile();
            }
        });
    }

    @Override
    public void addPhoto() {

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");

        try {
            // REQUEST_TAKEPICTURE is the gallery pick. Its result starts the crop activity under
            // REQUEST_CROPPICTURE.
            startActivityForResult(intent, Actions.REQUEST_TAKEPICTURE);
        } catch (Exception e) {
            Log.v(TAG, e.toString());
        }
    }

    @Override
    public void deletePhoto() {

        // Only the preview and the flags change here; saveProfile removes the stored file and the
        // cache entry later.
        if (customViewProfile != null) {
            customViewProfile.setNoImage();
            isNoImage = true;
            isAddPhoto = false;
        }
    }

    private void loadProfileImageIfExist() {

        // The in-memory cache under "profileImage" is checked first, with a fallback to decoding
        // the file at the profile photo path. A successful decode is cached so later loads skip
        // the disk. If neither source yields a bitmap, setImage is not called.
        Bitmap myBitmap = GlobalCache.getBitmapFromMemCache("profileImage");
        if (myBitmap == null) {
            File imgFile = new File(Helpers.Photo.getProfileFotoPath(this));

            if (imgFile.exists()) {

                myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                if (myBitmap != null) {
                    GlobalCache.addBitmapToMemoryCache("profileImage", myBitmap);
                }
            }
        }

        if (myBitmap != null) {
            customViewProfile.setImage(myBitmap);
        }
    }

    /**
     * The pending picture change is applied locally before the upload starts, so the file and
     * cache change even if the server later rejects the save. ProfileTask then uploads whatever
     * picture file exists at that moment: nothing after a delete, otherwise the new or the
     * previously stored picture on every save.
     */
    public void saveProfile() {

        if (!isProfileTaskRun) {

            if (isNoImage) {
                Log.i(TAG, "isNoImage");
                // The cache entry is removed as well as the file, so loadProfileImageIfExist
                // cannot show the deleted picture from memory.
                if (GlobalCache.getBitmapFromMemCache("profileImage") != null) {
                    GlobalCache.removeBitmapFromMemCache("profileImage");
                }

                File imgFile = new File(Helpers.Photo.getProfileFotoPath(this));

                // A file that is missing or not writable is left in place, and no error is
                // reported.
                if (imgFile.exists() && imgFile.canWrite()) {
                    imgFile.delete();
                    Log.i(TAG, "img.delete()");
                }

            } else if (isAddPhoto) {
                savePictureByBitmap(customViewProfile.getImage());
            }

            HashMap<String, String> params = new HashMap<String, String>();

            // An empty field is sent as an empty string, so both keys are always present in the
            // map.
            params.put(ProfileTask.NAME_PARAM, name_edit.getText().length() > 0 ? name_edit.getText().toString() : "");
            params.put(ProfileTask.STATUS_PARAM, status_edit.getText().length() > 0 ? status_edit.getText().toString() : "");

            new ProfileTask(params).execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Two-step flow: the URI from the gallery result is handed to the crop intent, and only
        // the crop result changes the preview. resultCode is not checked, so a pick that returns
        // no data just shows the toast.
        if (requestCode == Actions.REQUEST_TAKEPICTURE) {
            if (data != null) {
                startActivityForResult(Helpers.Photo.getProfileCropIntent(this, data.getData()), Actions.REQUEST_CROPPICTURE);
            } else {
                Toast.makeText(this, "Failed to select picture. Image not set.", Toast.LENGTH_LONG).show();
            }
        }

        if (requestCode == Actions.REQUEST_CROPPICTURE) {
            boolean isCropSuccess = false;
            if (data != null) {
                Log.i(TAG, data.toString());
                // get the returned data
                Bundle extras = data.getExtras();
                // get the cropped bitmap
                if (extras != null) {
                    Log.i(TAG, extras.toString());
                    isCropSuccess = true;

                    // The cropped image comes back as encoded bytes in the "byte" extra and is
                    // decoded here. It reaches disk only when saveProfile calls
                    // savePictureByBitmap.
                    byte[] byteArray = data.getByteArrayExtra("byte");
                    Bitmap bm = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

                    customViewProfile.setImage(bm);
                    isNoImage = false;
                    isAddPhoto = true;
                }
            }

            if (!isCropSuccess) {
                Toast.makeText(this, "Failed to crop image. Image not set.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Writes the bitmap as a quality-50 JPEG to the profile photo path, replacing any earlier
     * file, and caches it under "profileImage" so loadProfileImageIfExist finds it in memory.
     * Failures are only logged. The inner catch also absorbs the close call when the stream never
     * opened and fos is still null.
     */
    public void savePictureByBitmap(Bitmap mBitmap) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(Helpers.Photo.getProfileFotoPath(this));
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
            GlobalCache.addBitmapToMemoryCache("profileImage", mBitmap);
        } catch (Exception e) {
            Log.v(TAG, e.toString());
        } finally {
            try {
                fos.close();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow enabled in onCreate closes the screen without saving.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Mirrors each edit into the preview once the text has changed: isName selects setTextName,
     * otherwise setTextStatus.
     */
    private class ProfileTextWatcher implements TextWatcher {

        boolean isName = false;

        public ProfileTextWatcher(boolean isName) {
            this.isName = isName;
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            if (customViewProfile != null) {
                if (isName) {
                    customViewProfile.setTextName(s);
                } else {
                    customViewProfile.setTextStatus(s);
                }
            }
        }
    }

    private class ProfileTask extends AsyncTask<Void, Integer, ApiTaskData<DataProfileUpdate>> {

        /**
         * Form field names for the multipart request built in doInBackground; the name and status
         * keys also index the params map filled by saveProfile.
         */
        public static final String NAME_PARAM = "name";
        public static final String STATUS_PARAM = "status";
        public static final String IMAGE_PARAM = "image";
        public static final String SHA1_PARAM = "sha1";

        private HashMap<String, String> params;

        public ProfileTask(HashMap<String, String> p) {
            params = p;
        }

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "onPreExecute()");
            isProfileTaskRun = true;
            Toast.makeText(getApplicationContext(),getApplicationContext().getString(R.string.save_profile_process), Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            Log.i(TAG, "onProgressUpdate()");
        }

        @Override
        protected void onCancelled() {
            Log.i(TAG, "onCancelled()");
            // Clears the guard so a cancelled upload does not block later saves.
            isProfileTaskRun = false;
        }

        @Override
        protected ApiTaskData<DataProfileUpdate> doInBackground(Void... params) {
            ApiTaskData<DataProfileUpdate> result = new ApiTaskData<DataProfileUpdate>();

            // The picture is read from disk, not from the preview, so the file that saveProfile
            // just wrote or deleted decides what is sent.
            File imgFile = new File(Helpers.Photo.getProfileFotoPath(EditProfileActivity.this));

            WellHttpsClient httpsClient = WellHttpsClient.getInstance(EditProfileActivity.this.getApplicationContext());
            // The request's auth fields need this value. When it comes back null, no request is
            // made and error code 10 is returned.
            String microtime = httpsClient.getMicrotimeSSL();

            Log.i(TAG, "Microtime: " + microtime);

            if (microtime != null) {

                try {
                    WellHttpsClientMultipart multipart = new WellHttpsClientMultipart(getApplicationContext(), "https://api.messenger.example/profiles/update", "UTF-8");

                    if (this.params.get(NAME_PARAM) != null) {
                        multipart.addFormField(NAME_PARAM, this.params.get(NAME_PARAM));
                    }

                    if (this.params.get(STATUS_PARAM) != null) {
                        multipart.addFormField(STATUS_PARAM, this.params.get(STATUS_PARAM));
                    }

                    multipart.addAuthFileds(EditProfileActivity.this, microtime);

                    // When a picture file exists, it is sent as a file part named "image". Before
                    // it go form fields with the file name and a SHA-1 computed natively over the
                    // same file.
                    if (imgFile.exists()) {
                        String sha1 = NativeUtils.fileSHA1(imgFile.getPath());
                        Log.i(TAG, "SHA1: " + sha1);
                        Log.i(TAG, "File length: " + imgFile.length());

                        multipart.addFormField(SHA1_PARAM, sha1);
                        multipart.addFormField(IMAGE_PARAM, imgFile.getName());

                        multipart.addFilePart(IMAGE_PARAM, imgFile);

                    } else {
                        Log.i(TAG, "Profile image not exist");
                    }

                    // Only the first line of the response is parsed as JSON.
                    List<String> response = multipart.finish();
                    if (response.size() > 0) {
                        String str = response.get(0);
                        Log.i(TAG, "JSON: " + str);

                        Gson gson = new Gson();
                        Type type = new TypeToken<Response<DataProfileUpdate>>() {
                        }.getType();
                        Response<DataProfileUpdate> profileResponse = null;
                        boolean isSuccess = false;
                        boolean isValid = false;
                        // Any failure while parsing or checking the signature leaves both flags
                        // false instead of ending the task. That includes a null result from Gson,
                        // which fails at isSuccess().
                        try {
                            profileResponse = gson.fromJson(str, type);
                            isSuccess = profileResponse.isSuccess();
                            isValid = profileResponse.validateSignature(EditProfileActivity.this, true);
                        } catch (Exception ex) {
                            Log.e(TAG, "Cannot parse json");
                            ex.printStackTrace();
                        }

                        result.setSuccess(isSuccess);
                        result.setValidData(isValid);

                        // The data is kept whenever the server reports success, even with an
                        // invalid signature; onPostExecute decides using both flags.
                        if (isSuccess) {
                            result.setData(profileResponse.getData());
                        } else if (!isSuccess && profileResponse != null && profileResponse.getError() != null) {
                            result.setError(profileResponse.getError());
                        }
                    } else {
                        Error error = new Error();
                        error.setCode(2);  //2 - Response empty
                        error.setStatus(0);
                        error.setMessage("Response empty");

                        result.setError(error);
                    }
                } catch (IOException ex) {
                    Error error = new Error();
                    error.setCode(1);     //1 - IOException
                    error.setStatus(0);
                    error.setMessage("IOException");

                    result.setError(error);
                    ex.printStackTrace();
                }

            } else {
                Error error = new Error();
                error.setCode(10);     //10 - Cannot get microtime
                error.setStatus(0);
                error.setMessage("Cannot get microtime");

                result.setError(error);
            }

            return result;
        }

        @Override
        protected void onPostExecute(ApiTaskData<DataProfileUpdate> result) {
            Log.i(TAG, "onPostExecute()");
            // Runs on the main thread and clears the guard first, so a new save is allowed
            // whatever the outcome.
            isProfileTaskRun = false;

            TaskResult taskResult = new TaskResult();

            boolean isSuccess = result.isSuccess();
            boolean isValid = result.isValidData();

            taskResult.setSuccess(isSuccess);
            taskResult.setValid(isValid);

            // A save counts only when the response is successful and its signature is valid. Then
            // "is_profile" is marked in "welldata", and the name and status are stored as the
            // EditTexts read now, which match the sent values unless edited during the upload. A
            // success with an invalid signature, or a failure with no error object, ends silently
            // with no toast.
            if (isSuccess && isValid) {
                Log.i(TAG, "onPostExecute with success and valid data");
                PreferencesUtil preferencesUtil = new PreferencesUtil(getApplicationContext(), "welldata");
                preferencesUtil.writePreferenceBoolean("is_profile", true);

                PreferencesUtil preferencesUtilProfile = new PreferencesUtil(getApplicationContext(), "wellprofile");
                preferencesUtilProfile.writePreference("username", name_edit.getText().toString());
                preferencesUtilProfile.writePreference("userstatus", status_edit.getText().toString());

                Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.save_profile_success), Toast.LENGTH_LONG).show();

            } else if (!isSuccess && result.getError() != null) {
                taskResult.setErrorCode(result.getError().getCode());
                Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.save_profile_error), Toast.LENGTH_LONG).show();
            }
        }
    }
}
