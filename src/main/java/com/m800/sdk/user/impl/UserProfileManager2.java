/*
 * Serves the user profile: reads stored profile fields from the local settings database, and turns
 * write requests into patches that a background worker applies in order. Name, gender, birthday
 * and profile-media updates are wrapped as patches and added to a deque. enqueue starts a
 * PatchQueueWorker through ServiceExecutor when none is running, and the worker clears
 * workerFuture under the same lock when it goes idle. Email updates skip the queue: they are sent
 * straight through the connection manager with a PatchResponseHandler, which reports the server's
 * reply on the main thread. The media URL getters join the stored path to the file server URI.
 */
package com.m800.sdk.user.impl;

import android.os.Bundle;
import android.text.TextUtils;

import com.m800.sdk.common.M800PacketError;
import com.m800.sdk.common.PacketErrorUtils;
import com.m800.sdk.contact.IM800UserProfile.Gender;
import com.m800.sdk.user.UserProfileService;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.connect.impl.ConnectionManager;
import com.elvavo.connect.object.ElvavoDataObject;
import com.elvavo.connect.object.ElvavoPacketListener;
import com.elvavo.database.DatabaseObjectFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoNetworkUtil;
import com.elvavo.utils.ServiceExecutor;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class UserProfileManager2 implements UserProfileService {

    private static final String TAG = UserProfileManager2.class.getSimpleName();

    private static UserProfileManager2 instance;

    /**
     * Filled by callers of enqueue and drained by the worker thread; a blocking deque so both
     * sides can use it without extra locking.
     */
    private final LinkedBlockingDeque<ProfilePatch> patchQueue = new LinkedBlockingDeque<>();
    /**
     * Guarded by this object's monitor. Null or done means no worker is running, and the next
     * enqueue has to start one.
     */
    private Future<?> workerFuture = null;
    /**
     * One Runnable instance, resubmitted each time a new worker is needed.
     */
    private final Runnable worker = new PatchQueueWorker();

    public static UserProfileManager2 getInstance() {
        if (instance == null) {
            instance = new UserProfileManager2();
        }

        return instance;
    }

    /**
     * Synchronized on the same monitor that the worker holds while deciding to exit. Without this,
     * a patch added just as the worker found the queue empty would sit there with no worker to run
     * it.
     */
    private synchronized void enqueue(ProfilePatch profilePatch) {
        if (profilePatch == null) {
            return;
        }

        // A patch already queued, as judged by its equals, is not added again and no worker is
        // started for it.
        if (!patchQueue.contains(profilePatch)) {
            patchQueue.offerLast(profilePatch);

            // isDone is also true for a worker that was cancelled or ended with an exception, so
            // such a worker is replaced.
            if (workerFuture == null || workerFuture.isDone()) {
                workerFuture = ServiceExecutor.submit(worker);
            }
        }
    }

    @Override
    public void updateName(String name, ProfileUpdateListener callback) {
        // A null name becomes "", so an update is still queued and it sets the name to empty.
        name = name == null ? "" : name;
        Bundle bundle = new Bundle();
        // Extras keys are the names of UserProfileField constants; each update patch carries only
        // its one field.
        bundle.putString(UpdateProfileDataPatch.UserProfileField.Name.name(), name);

        UpdateProfileDataPatch nameUpdate = new UpdateProfileDataPatch(callback);
        nameUpdate.setExtras(bundle);
        enqueue(nameUpdate);
    }

    @Override
    public void updateEmail(String email, final ProfileUpdateListener callback) {
        M800PacketError packetError;

        // TextUtils.isEmpty covers both null and "", and both lead to INVALID_PARAMETER without
        // any network call.
        if (!TextUtils.isEmpty(email)) {
            if (ElvavoNetworkUtil.isNetworkConnected()) {
                ConnectionManager connectionManager;

                // A failure to get the connection manager is reported the same way as having no
                // network.
                try {
                    connectionManager = ConnectionManager.getInstance();
                } catch (Exception ex) {
                    connectionManager = null;
                }

                if (connectionManager != null) {
                    int errorCode = connectionManager.sendAvailablePresence(email, new PatchResponseHandler(callback));
                    // On NO_ERROR no callback is made here; success or failure arrives later
                    // through PatchResponseHandler.
                    if (errorCode == ElvavoError.NO_ERROR.code()) {
                        packetError = M800PacketError.NO_ERROR;
                    } else {
                        packetError = PacketErrorUtils.fromErrorCode(errorCode);
                    }
                } else {
                    packetError = M800PacketError.NETWORK_NOT_AVAILABLE;
                }
            } else {
                packetError = M800PacketError.NETWORK_NOT_AVAILABLE;
            }
        } else {
            packetError = M800PacketError.INVALID_PARAMETER;
        }

        // Local failures are posted to the main thread, so the callback never runs on the caller's
        // thread, even for an invalid parameter.
        if (callback != null && packetError != M800PacketError.NO_ERROR) {
            final M800PacketError finalPacketError = packetError;
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(finalPacketError, finalPacketError.getDescription());
                }
            });
        }
    }

    @Override
    public void updateGender(Gender gender, ProfileUpdateListener callback) {
        // A null gender becomes Undefined and is stored in lower case, for example "undefined";
        // getGender matches without regard to case.
        gender = gender == null ? Gender.Undefined : gender;
        Bundle bundle = new Bundle();
        bundle.putString(UpdateProfileDataPatch.UserProfileField.Gender.name(), gender.name().toLowerCase());

        UpdateProfileDataPatch genderUpdate = new UpdateProfileDataPatch(callback);
        genderUpdate.setExtras(bundle);
        enqueue(genderUpdate);
    }

    /**
     * Writes the birthday. month is Calendar's zero-based month, so 1990, 4, 12 is
     * stored as "1990-05-12". Calendar is lenient by default, so day 32 of month 0 rolls over to
     * February 1.
     */
    @Override
    public void updateBirthday(int year, int month, int day, ProfileUpdateListener callback) {
        // The calendar starts at the current instant in UTC and its date and time fields are
        // overwritten; the same UTC zone is used when formatting, so the year, month and day come
        // back as set.
        Calendar calendarBirthday = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendarBirthday.set(Calendar.YEAR, year);
        calendarBirthday.set(Calendar.MONTH, month);
        calendarBirthday.set(Calendar.DAY_OF_MONTH, day);
        calendarBirthday.set(Calendar.HOUR, 0);
        calendarBirthday.set(Calendar.MINUTE, 0);
        calendarBirthday.set(Calendar.SECOND, 0);
        calendarBirthday.set(Calendar.MILLISECOND, 0);

        updateBirthdayFromMillis(calendarBirthday.getTimeInMillis(), callback);
    }

    @Override
    public String getUserId() {
        return ElvavoDatabase.UserSettings.profileName.getValue();
    }

    @Override
    public String getDisplayName() {
        return ElvavoDatabase.UserSettings.getUserStatus();
    }

    @Override
    public Gender getGender() {
        // An empty value or one that matches no Gender name gives Undefined; "undefined" matches
        // Undefined regardless of case.
        String genderStr = ElvavoDatabase.UserSettings.profileSex.getValue();
        Gender gender = Gender.Undefined;

        if (!TextUtils.isEmpty(genderStr)) {
            for (Gender value : Gender.values()) {
                if (value.name().equalsIgnoreCase(genderStr)) {
                    gender = value;
                    break;
                }
            }
        }

        return gender;
    }

    @Override
    public String getBirthday() {
        return ElvavoDatabase.UserSettings.profileBirthday.getValue();
    }

    @Override
    public String getEmail() {
        return ElvavoDatabase.UserSettings.profileEmail.getValue();
    }

    @Override
    public void uploadProfileMedia(File file, UploadMediaListener uploadMediaListener) {
        // Media uploads share the same queue, so they run in order with the name, gender and
        // birthday patches.
        UpdateProfileMediaPatch updateProfileMediaPatch = new UpdateProfileMediaPatch(file, UpdateProfileMediaPatch.ProfileMediaType.ProfileImage, uploadMediaListener);
        enqueue(updateProfileMediaPatch);
    }

    @Override
    public String getProfileImageUrl() {
        // When either the server URI or the stored path is missing, the result is null.
        URI uri = DatabaseObjectFactory.UserProfileDao.getFileServerUri();
        return buildUrl(ElvavoDatabase.UserSettings.getUserProfile().getImageUrl(), uri);
    }

    @Override
    public String getCoverImageUrl() {
        URI uri = DatabaseObjectFactory.UserProfileDao.getFileServerUri();
        return buildUrl(ElvavoDatabase.UserSettings.getUserProfile().getCoverUrl(), uri);
    }

    @Override
    public String getCallerVideoUrl() {
        URI uri = DatabaseObjectFactory.UserProfileDao.getFileServerUri();
        return buildUrl(ElvavoDatabase.UserSettings.getUserProfile().getVideoUrl(), uri);
    }

    @Override
    public String getStatusMessage() {
        URI uri = DatabaseObjectFactory.UserProfileDao.getFileServerUri();
        return buildUrl(ElvavoDatabase.UserSettings.getUserProfile().getStatus(), uri);
    }

    /**
     * Takes the first attribute named "com.elvavo.user.pin" and upper-cases it. Returns null when
     * it is absent or empty.
     */
    @Override
    public String getPhoneNumber() {
        Collection<MUMSAttribute> attributes = ElvavoDatabase.ServerSettings.getProvisionInfo().getAttributes();
        String phoneNumber = null;

        if(attributes != null) {
            for(MUMSAttribute attribute: attributes) {
                if(attribute.getName().equals("com.elvavo.user.pin")) {
                    String raw = attribute.getValue();
                    if(!TextUtils.isEmpty(raw)) {
                        phoneNumber = raw.toUpperCase();
                    }
                    // The search stops at the first matching attribute even when its value is
                    // empty, so later attributes with the same name are never read.
                    break;
                }
            }
        }

        return phoneNumber;
    }

    /**
     * Removes one leading slash and adds no separator, so the base URI has to end with its own
     * slash: base "X/" with path "/img.png" gives "X/img.png".
     */
    private String buildUrl(String urlPath, URI serverUrl) {
        String url = null;

        if (serverUrl != null && !TextUtils.isEmpty(urlPath)) {
            if (urlPath.startsWith("/")) {
                urlPath = urlPath.substring(1);
            }
            url = serverUrl.toString() + urlPath;
        }
        return url;
    }

    /**
     * If formatting throws, the birthday stays "" and that empty value is still queued.
     */
    private void updateBirthdayFromMillis(long millis, ProfileUpdateListener callback) {
        String birthday = "";

        try {
            Date birthdayDate = new Date(millis);
            // Locale.US keeps the digits ASCII whatever the device locale is.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            birthday = simpleDateFormat.format(birthdayDate);
        } catch (Exception ignored) {
        }

        Bundle bundle = new Bundle();
        bundle.putString(UpdateProfileDataPatch.UserProfileField.Birthday.name(), birthday);

        UpdateProfileDataPatch birthdayUpdate = new UpdateProfileDataPatch(callback);
        birthdayUpdate.setExtras(bundle);
        enqueue(birthdayUpdate);
    }

    // Applies queued patches one by one; stops after five idle minutes or on interrupt.
    private class PatchQueueWorker implements Runnable {

        @Override
        public void run() {
            ProfilePatch patch = null;

            while (true) {
                try {
                    // Blocks up to five minutes. Both a timeout and an interrupt leave patch null,
                    // which ends the loop once the queue is empty.
                    patch = patchQueue.pollFirst(5, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    // After an interrupt, patch is null; the loop exits if the queue is empty and
                    // otherwise keeps going. Catching the exception leaves the thread's interrupt
                    // status cleared.
                    ElvavoLog.errorWithThrowable(TAG, e.toString(), e);
                    patch = null;
                }

                if (patch == null) {
                    // Same monitor as enqueue, so a patch added before this check is seen here,
                    // and one added after it starts a new worker.
                    synchronized (UserProfileManager2.this) {
                        if (patchQueue.isEmpty()) {
                            workerFuture = null;
                            break;
                        }
                    }
                } else {
                    long startTime = System.currentTimeMillis();
                    boolean result;

                    ElvavoLog.debug(TAG, "Update user profile (Start), patchName:" + patch.getPatchName());
                    // getResult is where a patch does its work. The base ProfilePatch returns
                    // UNDEFINED, so its result is logged as false.
                    result = patch.getResult() == M800PacketError.NO_ERROR;
                    // timeSpent is the wall-clock time in milliseconds taken by getResult.
                    ElvavoLog.debug(TAG, "Update user profile (End), patchApplied:" + result + ", timeSpent:" + (System.currentTimeMillis() - startTime));
                }
            }

        }
    }

    /**
     * Bridges the server's reply to a ProfileUpdateListener. With a null callback, nothing is
     * posted.
     */
    private class PatchResponseHandler implements ElvavoPacketListener {

        private ProfileUpdateListener callback;

        public PatchResponseHandler(ProfileUpdateListener callback) {
            this.callback = callback;
        }

        @Override
        public void onPacketReceived(final String packetId, final ElvavoDataObject dataObject) {
            if (callback != null) {
                ServiceExecutor.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null packet error counts as success; any other error is converted and
                        // passed to onError with its description.
                        ElvavoPacketError packetError = dataObject.getPacketError();

                        if (packetError == null) {
                            callback.onSuccess();
                        } else {
                            callback.onError(
                                    PacketErrorUtils.toPacketError(packetError),
                                    PacketErrorUtils.getErrorDescription(packetError));
                        }
                    }
                });
            }
        }
    }

    /**
     * Unit of queued work. Its name comes from ProfilePatch.class and not the runtime class, so
     * subclasses that don't override getPatchName are logged as "ProfilePatch".
     */
    static class ProfilePatch {

        private String patchName;
        private Bundle extras;

        public ProfilePatch() {
            patchName = ProfilePatch.class.getSimpleName();
            extras = null;
        }

        public String getPatchName() {
            return patchName;
        }

        public Bundle getExtras() {
            return extras;
        }

        public void setExtras(Bundle extras) {
            this.extras = extras;
        }

        public M800PacketError getResult() {
            return M800PacketError.UNDEFINED;
        }
    }
}
