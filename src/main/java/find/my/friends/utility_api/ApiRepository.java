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
    public ApiService apiService;
    private static ApiRepository instance;

    protected ApiRepository() {
        RetrofitProvider retrofitProvider = RetrofitProvider.getInstance();
        apiService = retrofitProvider.apiService != null ? retrofitProvider.apiService : retrofitProvider.createApiService();
    }

    public static ApiRepository getInstance() {
        if (instance == null) {
            instance = new ApiRepository();
        }
        return instance;
    }

    public final Observable<String> uploadFile(File file) {
        String filePath = file.getPath();
        byte[] bytes = new byte[0];

        try {
            final File fileToGetFrom = new File(filePath);

            InputStream fileInputStream = new FileInputStream(fileToGetFrom);

            bytes = new byte[fileInputStream.available()];
            new DataInputStream(fileInputStream).readFully(bytes);
            fileInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return Observable.error(e);
        }

        RequestBody requestBody = RequestBody.create(null, bytes);
        return apiService.uploadFile(requestBody)
                .compose(RxTransformers.getObservableTransformer());
    }

    public final Observable<BaseResponse> sendEmailCode(String address, int code) {
        JsonObject jsonObject = new JsonObject();
        String sign = AppUtils.hash(address + "Globus100");
        if (!TextUtils.isEmpty(sign)) jsonObject.addProperty("sign", sign);
        if (!TextUtils.isEmpty(address)) jsonObject.addProperty("Email", address);
        jsonObject.addProperty("text", code);
        return apiService.sendEmailCode(jsonObject)
                .compose(RxTransformers.getObservableTransformer());
    }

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
        requestData.visibility = null;
        return apiService.updateUser(requestData)
                .compose(RxTransformers.getObservableTransformer());
    }

    public final Observable<UserProfile> getUserInfo(String platform, String appversion, String id) {
        return apiService.getUserInfoNew2(platform, appversion, id, "FMF1.1.5", App.country)
                .compose(RxTransformers.getObservableTransformer())
                .map(ApiRepository::validateUserInfo);
    }

    private static UserProfile validateUserInfo(UserProfile user) throws Exception {
        if (user.id != null) {
            return user;
        } else {
            throw new RuntimeException("Unknown error");
        }
    }

    public final Observable<BaseResponse> sendCoordinates(String id, String msisdn, String email, String os, String lat, String lng) {
        return apiService.sendCoordinatesAndroid(id, msisdn, email, os, "3", lat, lng)
                .compose(RxTransformers.getObservableTransformer());
    }

    public final Observable<List<UserProfile>> getFriends(String u1, String u2) {
        return apiService.getFriendsNew(u1, u2, "FMF1.1.5")
                .compose(RxTransformers.getListTransformer());
    }

    public final Observable<BaseResponse> addFriend(String u1, String u2, String u3, String u4) {
        return apiService.addFriend(new FriendAccessRequest(u1, u2, u3, u4))
                .compose(RxTransformers.getObservableTransformer());
    }

    public final Observable<BaseResponse> deleteFriend(String u1, String u2, String u3, String u4) {
        return apiService.delFriend(new FriendAccessRequest(u1, u2, u3, u4))
                .compose(RxTransformers.getObservableTransformer());
    }

    public final Observable<List<Event>> getMyPlaces(String upm, String u2) {
        return apiService.getMyPlaces(upm, u2)
                .compose(RxTransformers.getListTransformer());
    }

    public final Observable<BaseResponse> followPlace(String placeUpm, String uid, String userUpm) {
        return apiService.followPlace(placeUpm, uid, userUpm)
                .compose(RxTransformers.getObservableTransformer());
    }

    public final Observable<BaseResponse> getUserLocationByName(String login, String username, String useremail,
                                                       String upm, String os, String friendUid) {
        String lastUpmByUid = TextUtils.isEmpty(os) ? "noemail" : os;
        String timestamp = TextUtils.isEmpty(friendUid) ? "0" : friendUid;
        return apiService.getUserLocationByName(login, username, useremail, upm, lastUpmByUid, timestamp)
                .compose(RxTransformers.getObservableTransformer());
    }

    public final Observable<List<ConversationSummary>> getUserDialogs(String u1, String u2) {
        return apiService.getUserDialogs(u1, u2)
                .compose(RxTransformers.getObservableTransformer());
    }

    public final Observable<BaseResponse> getLocationByPush(String u1, String u2, String u3) {
        return apiService.getLocationByPush(u1, u2, u3)
                .compose(RxTransformers.getObservableTransformer());
    }

    public final Observable<BaseResponse> updateFcmToken(String u1, String u2, String u3) {
        return apiService.updateFCMToken(u1, u2, u3, "FMF1.1.5")
                .compose(RxTransformers.getObservableTransformer());
    }

    public final Observable<BaseResponse> getNewMessageCount(String u1, String u2) {
        return apiService.getNewMessageCount(u1, u2)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public final Observable<BaseResponse> addHistory(PurchaseRequest request) {
        return apiService.newHistory(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public final Observable<List<UserProfile>> getUserHistory(String u1, String u2, String u3) {
        return apiService.getUserHistoryNew(u1, u2, u3)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public final Observable<MessageItem> getUserAlert(String u1, String u2, String u3) {
        return apiService.getUserAlert(u1, u2, u3)
                .compose(RxTransformers.getObservableTransformer());
    }

}
