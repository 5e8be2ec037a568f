/*
 * Holds the Retrofit calls that are in flight, grouped by their tag, so that CallManager can
 * cancel them.
 */
package app.http.cancel;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import retrofit2.Call;

public class CallHolder {

    public static final ConcurrentHashMap<String, ArrayList<Call>> callsByTag = new ConcurrentHashMap<>();
}
