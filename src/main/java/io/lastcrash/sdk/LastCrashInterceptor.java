/*
 * OkHttp interceptor that times each call, reports it to LastCrash even when it fails, then passes
 * the outcome through unchanged.
 */
package io.lastcrash.sdk;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class LastCrashInterceptor implements Interceptor {
    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();

        // nanoTime is monotonic, so clock changes don't skew the result; integer division
        // truncates, e.g. 2,499,999 ns logs as 2 ms.
        long t1 = System.nanoTime();

        IOException ioException = null;
        Response response = null;

        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            // Held rather than thrown so the failed call is still logged, with a null response,
            // before being rethrown below.
            ioException = e;
        }

        long t2 = System.nanoTime();
        long diff = t2 - t1;
        long diffMillis = diff / 1000000;

        LastCrash.sharedInstance().logNetworkEvent(request, response, diffMillis, ioException);

        if (ioException != null) {
            throw ioException;
        }

        return response;
    }
}
