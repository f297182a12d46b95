/*
 * Wraps each backend call from ApiService in an RxJava Observable, building request bodies and
 * adding fixed parameters before the call. Most results pass through RxTransformers, so the
 * network work runs on the io scheduler and results arrive on the Android main thread. A few
 * methods apply the same two schedulers inline instead. List endpoints drop entries without an id.
 * getUserInfo turns a profile with no id into an error. The lazily created singleton holds the
 * ApiService that RetrofitProvider builds.
 */
package find.my.friends.utility_api;

import android.text.TextUtils;

import com.google.gson.JsonObject;

import find.my.friends.App;
import find.my.friends.data.BaseResponse;
import find.my.friends.data.FriendAccessRequest;
import find.my.friends.data.MessageItem;
import find.my.friends.data.ConversationSummary;
import find.my.friends.data.PurchaseRequest;
import find.my.friends.data.UserProfile;
import find.my.friends.events.Event;
import find.my.friends.profiles.UserData;
import find.my.friends.utils.AppUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import okhttp3.RequestBody;

public class ApiRepository {
    private static final String TAG = "find.my.friends.utility_api.a";
    /**
     * Set once in the constructor and shared by every call in this class.
     */
    public ApiService apiService;
    private static ApiRepository instance;

    /**
     * Takes the service RetrofitProvider already built, and asks it to build one only when its
     * field is still null.
     */
    protected ApiRepository() {
        RetrofitProvider retrofitProvider = RetrofitProvider.getInstance();
        apiService = retrofitProvider.apiService != null ? retrofitProvider.apiService : retrofitProvider.createApiService();
    }

    /**
     * The first call creates and caches the repository, and later calls return that same object.
     */
    public static ApiRepository getInstance() {
        if (instance == null) {
            instance = new ApiRepository();
        }
        return instance;
    }

    /**
     * Reads the whole file into memory and sends the raw bytes as the request body. Any read
     * failure comes back as Observable.error, so the subscriber's onError gets it instead of the
     * caller getting an exception.
     */
    public final Observable<String> uploadFile(File file) {
        String filePath = file.getPath();
        byte[] bytes = new byte[0];

        try {
            final File fileToGetFrom = new File(filePath);

            InputStream fileInputStream = new FileInputStream(fileToGetFrom);

            // The array is sized from available(), and readFully then fills exactly that many
            // bytes.
            bytes = new byte[fileInputStream.available()];
            new DataInputStream(fileInputStream).readFully(bytes);
            fileInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return Observable.error(e);
        }

        // The body is created with no media type.
        RequestBody requestBody = RequestBody.create(null, bytes);
        return apiService.uploadFile(requestBody)
                .compose(RxTransformers.getObservableTransformer());
    }

    /**
     * The sign is a hash of the address joined to a fixed suffix. A null address still gets a
     * sign, because Java concatenation writes "null", but the Email field is then left out. The
     * code always goes in "text" as a JSON number.
     */
    public final Observable<BaseResponse> sendEmailCode(String address, int code) {
        JsonObject jsonObject = new JsonObject();
        String sign = AppUtils.hash(address + "Globus100");
        if (!TextUtils.isEmpty(sign)) jsonObject.addProperty("sign", sign);
        if (!TextUtils.isEmpty(address)) jsonObject.addProperty("Email", address);
        jsonObject.addProperty("text", code);
        return apiService.sendEmailCode(jsonObject)
                .compose(RxTransformers.getObservableTransformer());
    }

    /**
     * Built the same way as sendEmailCode: sign from the mobile number plus the same suffix, the
     * number under destination_address, and the code under message.
     */
    public final Observable<BaseResponse> sendSmsCode(String mobile, int code) {
        JsonObject jsonObject = new JsonObject();
        String sign = AppUtils.hash(mobile + "Globus100");
        if (!TextUtils.isEmpty(sign)) jsonObject.addProperty("sign", sign);
        if (!TextUtils.isEmpty(mobile)) jsonObject.addProperty("destination_address", mobile);
        jsonObject.addProperty("message", code);
        return apiService.sendSMSCode(jsonObject)
                .compose(RxTransformers.getObservableTransformer());
    }

    public final Observable<BaseResponse> updateUser(UserData requestData) {
        // Clears the field on the caller's own object, so it is left out of the JSON, because the
        // Gson built by RetrofitProvider does not serialize nulls.
        requestData.visibility = null;
        return apiService.updateUser(requestData)
                .compose(RxTransformers.getObservableTransformer());
    }

    /**
     * Adds a fixed literal and App.country to the query. The map runs after observeOn, so
     * validation happens on the main thread, and its exception reaches onError.
     */
    public final Observable<UserProfile> getUserInfo(String id, String sign, String targetId) {
        return apiService.getUserInfoNew2(id, sign, targetId, "FMF1.1.5", App.country)
                .compose(RxTransformers.getObservableTransformer())
                .map(ApiRepository::validateUserInfo);
    }

    /**
     * A response with no id counts as a failed lookup and becomes an error, even when the HTTP
     * call itself succeeded.
     */
    private static UserProfile validateUserInfo(UserProfile user) throws Exception {
        if (user.id != null) {
            return user;
        } else {
            throw new RuntimeException("Unknown error");
        }
    }

    public final Observable<BaseResponse> sendCoordinates(String id, String lat, String lng, String timestamp, String sign, String version) {
        // The fixed "3" is always passed in the fifth position. The remaining values are forwarded
        // unchanged.
        return apiService.sendCoordinatesAndroid(id, lat, lng, timestamp, "3", sign, version)
                .compose(RxTransformers.getObservableTransformer());
    }

    public final Observable<List<UserProfile>> getFriends(String id, String sign) {
        // With the list transformer, entries without an id are removed. A non-empty list in which
        // no entry has an id becomes an error.
        return apiService.getFriendsNew(id, sign, "FMF1.1.5")
                .compose(RxTransformers.getListTransformer());
    }

    public final Observable<BaseResponse> addFriend(String userId, String friendId, String sign, String pass) {
        return apiService.addFriend(new FriendAccessRequest(userId, friendId, sign, pass))
                .compose(RxTransformers.getObservableTransformer());
    }

    public final Observable<BaseResponse> deleteFriend(String userId, String friendId, String sign, String pass) {
        return apiService.delFriend(new FriendAccessRequest(userId, friendId, sign, pass))
                .compose(RxTransformers.getObservableTransformer());
    }

    public final Observable<List<Event>> getMyPlaces(String id, String sign) {
        return apiService.getMyPlaces(id, sign)
                .compose(RxTransformers.getListTransformer());
    }

    public final Observable<BaseResponse> followPlace(String userId, String sign, String placeId) {
        return apiService.followPlace(userId, sign, placeId)
                .compose(RxTransformers.getObservableTransformer());
    }

    public final Observable<BaseResponse> getUserLocationByName(String id, String username, String deviceId,
                                                       String sign, String email, String phone) {
        // Empty or null contact fields are replaced with placeholder values ("noemail" and "0"),
        // so the request always carries both parameters.
        String emailOrDefault = TextUtils.isEmpty(email) ? "noemail" : email;
        String phoneOrDefault = TextUtils.isEmpty(phone) ? "0" : phone;
        return apiService.getUserLocationByName(id, username, deviceId, sign, emailOrDefault, phoneOrDefault)
                .compose(RxTransformers.getObservableTransformer());
    }

    public final Observable<List<ConversationSummary>> getUserDialogs(String id, String sign) {
        // Uses the single-value transformer, so dialog entries are not filtered by id, unlike
        // getFriends.
        return apiService.getUserDialogs(id, sign)
                .compose(RxTransformers.getObservableTransformer());
    }

    public final Observable<BaseResponse> getLocationByPush(String userId, String id, String sign) {
        return apiService.getLocationByPush(userId, id, sign)
                .compose(RxTransformers.getObservableTransformer());
    }

    public final Observable<BaseResponse> updateFcmToken(String id, String token, String sign) {
        return apiService.updateFCMToken(id, token, sign, "FMF1.1.5")
                .compose(RxTransformers.getObservableTransformer());
    }

    public final Observable<BaseResponse> getNewMessageCount(String id, String sign) {
        // Applies the same io and main-thread schedulers as RxTransformers, without going through
        // the helper.
        return apiService.getNewMessageCount(id, sign)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public final Observable<BaseResponse> addHistory(PurchaseRequest request) {
        return apiService.newHistory(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public final Observable<List<UserProfile>> getUserHistory(String userId, String sign, String id) {
        return apiService.getUserHistoryNew(userId, sign, id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public final Observable<MessageItem> getUserAlert(String id, String sign, String type) {
        return apiService.getUserAlert(id, sign, type)
                .compose(RxTransformers.getObservableTransformer());
    }

}
