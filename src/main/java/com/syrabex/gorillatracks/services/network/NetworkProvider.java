/*
 * Builds Retrofit services for the fleet server and wraps their calls. create lazily builds one
 * Retrofit whose OkHttp interceptor adds the current bearer token to each request and whose
 * callbacks run on the main looper. enqueueCall and executeCallAndReturnResponse turn responses
 * into results and pass any 401 to the registered listeners on the main thread. The last user and
 * vehicle ids live in private SharedPreferences. loginEvent reads what setLoginData stored,
 * sending a null user id and vehicle id 0 when nothing was stored.
 */
package com.syrabex.gorillatracks.services.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.syrabex.gorillatrack.model.network.EldUsedLastDate;
import com.syrabex.gorillatrack.model.network.User;
import com.syrabex.gorillatracks.GorillaApplication;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.utils.CredentialsHelper;
import com.syrabex.hodinv.eldlib.application.EldBatchData;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The app's access to the fleet server. Every request carries the stored auth token; the server's
 * base URL is the system property "fleetserver.url" (default: this machine). A 401 answer is
 * reported to the registered error listeners.
 */
public class NetworkProvider {

    /** Told when the server rejects the stored token. */
    public interface OnErrorListener {
        void onAuthError(ApiError error);
    }

    private static final String PREFS = "com.syrabex.gorillatracks.services.network.NetworkProvider";
    private static final String KEY_LAST_USER_ID = "lastUserId";
    private static final String KEY_LAST_VEHICLE_ID = "lastVehicleId";
    private static final String DEFAULT_BASE_URL = "http://127.0.0.1:8088/";

    private static NetworkProvider sProvider;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener may unregister while notifyAuthError iterates, and registration
     * from any thread needs no lock.
     */
    private final List<OnErrorListener> mErrorListeners = new CopyOnWriteArrayList<>();
    /**
     * Rebuilt by create when the base URL property differs from the one it was built with, and
     * shared by every service created afterwards.
     */
    private Retrofit mRetrofit;

    public static synchronized NetworkProvider getProvider() {
        if (sProvider == null) {
            sProvider = new NetworkProvider();
        }
        return sProvider;
    }

    private synchronized <S> S create(Class<S> service) {
        // The property is read on each create, so a change takes effect for services created
        // later. Services created earlier keep the old instance.
        String baseUrl = System.getProperty("fleetserver.url", DEFAULT_BASE_URL);
        if (mRetrofit == null || !mRetrofit.baseUrl().toString().equals(baseUrl)) {
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
                Request.Builder request = chain.request().newBuilder();
                // The token is read per request, not per build, so a new sign-in applies without
                // rebuilding Retrofit. With no token the request goes out without the header.
                String token = new CredentialsHelper(getContext()).getAuthToken();
                if (token != null) {
                    request.header("Authorization", "Bearer " + token);
                }
                return chain.proceed(request.build());
            }).build();
            mRetrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .callbackExecutor(mMainHandler::post)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        // Each getter returns a fresh proxy. The synchronized method keeps two threads from
        // building Retrofit at the same time.
        return mRetrofit.create(service);
    }

    private static Context getContext() {
        return GorillaApplication.getmInstance();
    }

    private SharedPreferences getPreferences() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public ConnectionLogService getConnectionLogService() {
        return create(ConnectionLogService.class);
    }

    public CoDriverService getCoDriverService() {
        return create(CoDriverService.class);
    }

    public SettingsSyncService getSettingsSyncService() {
        return create(SettingsSyncService.class);
    }

    public SimmaFirmwareVersionCheckService getSimmaFirmwareVersionCheckServiceWithToken() {
        return create(SimmaFirmwareVersionCheckService.class);
    }

    public WorkOrderService getWorkOrderService() {
        return create(WorkOrderService.class);
    }

    public AccountService getAccountService() {
        return create(AccountService.class);
    }

    public ChatService getChatService() {
        return create(ChatService.class);
    }

    public DailyLogService getDailyLogService() {
        return create(DailyLogService.class);
    }

    public RecordService getRecordService() {
        return create(RecordService.class);
    }

    /** Ends the stored token's session on the server. */
    public void logout(ApiCallback<Void> callback) {
        enqueueCall(getAccountService().logout(), callback);
    }

    public void getDriver(ApiCallback<JsonObject> callback) {
        enqueueCall(getAccountService().getDriver(), callback);
    }

    public void getLatestAppVersionCode(ApiCallback<Integer> callback) {
        enqueueCall(getAccountService().getLatestAppVersionCode(), callback);
    }

    /** Runs the call on this thread. Throws when the server can't be reached. */
    public <T> Response<T> executeCallAndReturnResponse(Call<T> call) throws IOException {
        // A 401 is not thrown. The caller still gets the response, and the listeners are told
        // later on the main thread.
        Response<T> response = call.execute();
        if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            mMainHandler.post(() -> notifyAuthError(response));
        }
        return response;
    }

    /** Runs the call in the background; the callback is told on the main thread. */
    public <T> void enqueueCall(Call<T> call, final ApiCallback<T> callback) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // Any 2xx counts as success. The body may be null, as it is for Call<Void>.
                if (response.isSuccessful()) {
                    callback.onSuccess(response.body());
                    return;
                }
                // On a 401 the listeners are told first. The callback then still receives a
                // failure carrying the status code and message, such as "401 Unauthorized".
                if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    notifyAuthError(response);
                }
                callback.onFailure(new ApiError(response.code() + " " + response.message()));
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // Transport errors arrive here. String.valueOf turns a missing exception message
                // into the text "null".
                callback.onFailure(new ApiError(String.valueOf(t.getMessage())));
            }
        });
    }

    private void notifyAuthError(Response<?> response) {
        ApiError error = new ApiError(response.code() + " " + response.message());
        for (OnErrorListener listener : mErrorListeners) {
            listener.onAuthError(error);
        }
    }

    public void registerOnErrorListener(OnErrorListener listener) {
        // Duplicates are ignored, so registering twice notifies once; equality follows the
        // listener's equals.
        if (!mErrorListeners.contains(listener)) {
            mErrorListeners.add(listener);
        }
    }

    public void unregisterOnErrorListener(OnErrorListener listener) {
        mErrorListeners.remove(listener);
    }

    /** Remembers who is signed in on which vehicle; the login event and later starts use it. */
    public void setLoginData(Long userId, Long vehicleId) {
        // Both ids are unboxed, so neither may be null. apply writes the preferences
        // asynchronously.
        getPreferences().edit().putLong(KEY_LAST_USER_ID, userId).putLong(KEY_LAST_VEHICLE_ID, vehicleId).apply();
    }

    public Long getLastSuccsessfulyLoginedUserId() {
        // Null tells apart a value never stored from a stored 0.
        return getPreferences().contains(KEY_LAST_USER_ID) ? getPreferences().getLong(KEY_LAST_USER_ID, 0) : null;
    }

    public User getLastSuccsessfulyLoginedUserOrNull() {
        Long userId = getLastSuccsessfulyLoginedUserId();
        if (userId == null) {
            return null;
        }
        JsonObject user = new JsonObject();
        user.addProperty("id", userId);
        // The JSON carries only the id, so Gson sets no other User field from it.
        return new Gson().fromJson(user, User.class);
    }

    /** Sends the pending login event with the first ELD odometer and engine hours, then clears it. */
    public void loginEvent(final Context context) {
        final PreferencesHelper preferences = new PreferencesHelper(context);
        Map<String, Object> event = new HashMap<>();
        // Puts a null userId when nothing was stored, while vehicleId falls back to 0.
        event.put("userId", getLastSuccsessfulyLoginedUserId());
        event.put("vehicleId", getPreferences().getLong(KEY_LAST_VEHICLE_ID, 0));
        event.put("odometer", preferences.getLastOdometer());
        event.put("engineHours", EldService.getLastData(context).getEngineHours());
        // The pending flag is cleared before sending and set again only on failure. A failed send
        // therefore stays pending for a later attempt, while a success leaves it cleared.
        preferences.setLoginEventPending(false);
        enqueueCall(create(DriverEventService.class).loginEvent(event), new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void response) {
            }

            @Override
            public void onFailure(ApiError error) {
                preferences.setLoginEventPending(true);
            }
        });
    }

    /** Sends the ELD's unidentified-driving records; a failure is only logged. */
    public void sendUnidentifiedLogs(List<EldBatchData> records) {
        // Only logs a failure; nothing here keeps the records for another attempt.
        enqueueCall(getAccountService().sendUnidentifiedLogs(records), new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void response) {
            }

            @Override
            public void onFailure(ApiError error) {
                Log.e("NetworkProvider", "Unidentified-driving records not sent: " + error.getMessage());
            }
        });
    }

    /** Reports the day the ELD was last used; a failure is only logged. */
    public void getEldLastUsedService(Context context, EldUsedLastDate body) {
        enqueueCall(create(DriverEventService.class).eldLastUsed(body), new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void response) {
            }

            @Override
            public void onFailure(ApiError error) {
                Log.e("NetworkProvider", "ELD last used date not sent: " + error.getMessage());
            }
        });
    }
}
