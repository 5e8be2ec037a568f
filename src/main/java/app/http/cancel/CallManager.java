/*
 * Lazily creates one shared manager that cancels a Retrofit call listed under a tag in
 * CallHolder's static map, removing the tag once its list empties.
 */
package app.http.cancel;

import android.text.TextUtils;

import com.baidu.cloud.license.api.ApiService;

import java.util.ArrayList;

import retrofit2.Call;

public class CallManager {

    public static ArrayList<String> tags = new ArrayList<>();

    public CallHolder dispatcher;

    public ApiService apiService;

    public volatile static CallManager instance;

    /**
     * The volatile field and second null check inside the lock let concurrent first callers create
     * only one instance.
     */
    public static CallManager getInstance() {
        if (instance == null) {
            synchronized (CallManager.class) {
                if (instance == null) {
                    instance = new CallManager();
                }
            }
        }
        return instance;
    }

    public CallManager() {
        dispatcher = new CallHolder();
    }

    /**
     * 取消请求
     */
    public void cancelCall(String tag, Call call) {
        // A null dispatcher makes this a no-op, though the lookup below uses only the static map.
        if (dispatcher == null || TextUtils.isEmpty(tag)) return;
        if (tag.contains("$")) {
            int index = tag.indexOf("$");
            // For example, "user$42" becomes "user".
            tag = tag.substring(0, index);
        }
        // Calls are grouped by the tag part before "$"
        ArrayList<Call> calls = CallHolder.callsByTag.get(tag);
        // The call is cancelled only when its tag has a non-empty list.
        if (calls != null && calls.size() > 0) {
            call.cancel();
            calls.remove(call);
            if (calls.size() == 0) {
                CallHolder.callsByTag.remove(tag);
            }
        }
    }

}
