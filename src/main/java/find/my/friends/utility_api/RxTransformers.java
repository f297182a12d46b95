package find.my.friends.utility_api;

import android.text.TextUtils;

import find.my.friends.data.BaseResponse;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides the two stream transformers ApiRepository composes onto its calls. Both subscribe on
 * the io scheduler and deliver on the Android main thread. The list variant first runs
 * filterValid, which keeps only entries with a non-empty id and fails when a non-empty list has
 * none.
 */
public class RxTransformers {
    public static final String TAG = "find.my.friends.utility_api.c";

    public static <T> ObservableTransformer<T, T> getObservableTransformer() {
        return upstream -> subscribeIoMain(upstream);
    }

    private static ObservableSource subscribeIoMain(Observable upstream) {
        return upstream
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private static ObservableSource filterListSchedulers(Observable upstream) {
        // The map sits before subscribeOn, so it runs on the io thread where the request emits,
        // keeping filtering off the main thread.
        return upstream.map((Function<List, List>) RxTransformers::filterValid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The bound to BaseResponse guarantees each element has the id field that filterValid checks.
     */
    public static <T extends BaseResponse> ObservableTransformer<List<T>, List<T>> getListTransformer() {
        return upstream -> filterListSchedulers(upstream);
    }

    // Keeps only entries with an id; fails if a non-empty list has none
    private static List filterValid(List responses) throws Exception {
        // An empty list is passed through unchanged and is not treated as an error.
        if (responses.isEmpty()) return responses;

        // Stays true only when no entry has an id. A list of ids "a" and null returns just the "a"
        // entry, while ids null and "" throw.
        boolean hasErrors = true;
        List result = new ArrayList();
        for (BaseResponse response : (List<BaseResponse>) responses) {
            if (!TextUtils.isEmpty(response.id)) {
                hasErrors = false;
                result.add(response);
            }
        }

        if (hasErrors) {
            throw new RuntimeException("Unknown error");
        } else {
            return result;
        }
    }
}
