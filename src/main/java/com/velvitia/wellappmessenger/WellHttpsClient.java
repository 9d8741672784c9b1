/*
 * Sends HTTPS requests to the API over connections that trust only a bundled certificate. It
 * returns either the response body as a string or, for downloads, the path of a temp file holding
 * it. Each request gets a lang parameter and is form-encoded into the query for GET or the body
 * for POST. For signed requests a fresh server microtime is fetched first and used to add
 * microtime, hmac, uid and hash fields. The one shared instance takes its context and socket
 * factory from the first getInstance call with a non-null context, and network failures and
 * non-success statuses come back as null.
 */
package com.velvitia.wellappmessenger;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velvitia.wellappmessenger.classes.Helpers;
import com.velvitia.wellappmessenger.gson.DataMicrotime;
import com.velvitia.wellappmessenger.gson.Response;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class WellHttpsClient
{
    private static final String TAG = WellHttpsClient.class.getSimpleName();
    private static final String HEADER_CHARSET = "Charset";
    private static final String HEADER_ACCEPT = "Accept";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String HEADER_CONTENT_TYPE_XWFU = "application/x-www-form-urlencoded";
    private static final String HEADER_ACCEPT_JSON = "application/json";
    private static final String ENCODING = "UTF-8";
    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    /**
     * Set from the first non-null context passed to getInstance and kept for as long as the
     * singleton lives; later contexts are ignored.
     */
    private Context context;
    /**
     * Trusts only the bundled certificate; null if building it failed.
     */
    private SSLSocketFactory sslSocketFactory;

    /**
     * The JVM initializes this holder only when Instance is first read, so the client is created
     * lazily and exactly once.
     */
    private static class LazySimpleHttpClientHolder
    {
        private static final WellHttpsClient Instance = new WellHttpsClient();
    }

    private WellHttpsClient()
    {
        // Turns off HTTP keep-alive on API levels below FROYO; being a system property, it affects
        // every connection in the process, not only this client's.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            System.setProperty("http.keepAlive", "false");
    }

    public static WellHttpsClient getInstance(Context context)
    {
        WellHttpsClient instance = LazySimpleHttpClientHolder.Instance;
        // A null context leaves the field null, so initialization is tried again on the next call;
        // buildCustom catches the resulting failure and returns null.
        if (instance.context == null)
        {
            instance.context = context;
            instance.sslSocketFactory = buildCustom(context);
        }
        return instance;
    }

    /**
     * Returns the response body with line breaks removed, or null on a network error, a status
     * other than 200 or 201, or a failed microtime fetch for a signed request. The controller is
     * the host and path without a scheme.
     */
    public String BaseRequest(String method, String controller, HashMap<String, String> params,
            boolean isClose)
    {
        if (params == null)
            params = new HashMap<>();
        // Adds or overwrites lang in the caller's map, for example eng for an English locale;
        // because this happens before signing, lang is covered by the hash.
        params.put("lang", Locale.getDefault().getISO3Language());

        String urlString = "https://" + controller;
        // Parameters appear in HashMap iteration order, which is unspecified: for {lang=eng, q=a
        // b} the string is lang=eng&q=a+b or q=a+b&lang=eng.
        String signString = buildParamsString(params);
        if (isClose)
        {
            // A fresh microtime is fetched for every signed request, adding one round trip before
            // the real call.
            String microtime = getMicrotimeSSL();
            if (microtime == null)
            {
                Log.v(TAG, "Microtime null");
                return null;
            }
            signString += "&" + buildCloseParamsString(params, microtime);
        }
        // GET sends the parameters in the query string and POST in the body; any other method
        // sends neither.
        if (method.equalsIgnoreCase(METHOD_GET))
        {
            urlString += "?" + signString;
            Log.i(TAG, "URL: " + urlString);
        }

        HttpsURLConnection urlConnection = null;
        InputStream in = null;
        String responseString = null;

        try
        {
            URL url = new URL(urlString);
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setSSLSocketFactory(sslSocketFactory);
            urlConnection.setHostnameVerifier(getHostnameVerifier());
            // Read timeout 10 s, connect timeout 15 s, both given in milliseconds.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod(method);

            if (method.equalsIgnoreCase(METHOD_POST))
            {
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                // Redirects are not followed for POST, so a 3xx reply lands in the error branch
                // and yields null.
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty(HEADER_CHARSET, ENCODING);
                urlConnection.setRequestProperty(HEADER_ACCEPT, HEADER_ACCEPT_JSON);
                urlConnection.setRequestProperty(HEADER_CONTENT_TYPE, HEADER_CONTENT_TYPE_XWFU);

                // The writer is flushed, not closed; getResponseCode below is what sends the
                // request and reads the status.
                OutputStreamWriter outputStream = new OutputStreamWriter(urlConnection.getOutputStream());
                outputStream.write(signString);
                outputStream.flush();
            }
            Log.i(TAG, "Params: " + signString);
            Log.i(TAG, Integer.toString(signString.length()));
            int statusCode = urlConnection.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK
                    || statusCode == HttpURLConnection.HTTP_CREATED)
            {
                in = urlConnection.getInputStream();
                responseString = readStream(in);
            }
            else
            {
                in = urlConnection.getErrorStream();
                // The error body, or a fixed placeholder when there is none, is only logged and
                // the method returns null, so callers cannot tell an HTTP error from a network
                // failure.
                if (in != null)
                    responseString = readStream(in);
                else
                    responseString = "{status: \"error\"}";
                Log.e(TAG, responseString);
                responseString = null;
            }

        }
        catch (MalformedURLException e)
        {
            Log.e(TAG, e.toString());
        }
        catch (IOException e)
        {
            Log.e(TAG, e.toString());
        }
        finally
        {
            // Runs on every path, including exceptions, and closes the stream before
            // disconnecting.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    Log.e(TAG, e.toString());
                }
            }
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        Log.v(TAG, "Response: " + responseString);
        return responseString;
    }

    /**
     * Builds the request like BaseRequest, but params must be non-null. A successful body is
     * streamed to a temp file in the app cache directory and its absolute path returned; nothing
     * here deletes that file.
     */
    public String LoadFileToTemp(String method, String controller, HashMap<String, String> params,
            boolean isClose)
    {
        params.put("lang", Locale.getDefault().getISO3Language());

        String urlString = "https://" + controller;
        String signString = buildParamsString(params);
        // Held outside the signing branch so it can serve as the temp file suffix; for signed
        // requests the file name ends with the microtime.
        String microtime = "";
        if (isClose)
        {
            microtime = getMicrotimeSSL();
            if (microtime == null)
            {
                Log.v(TAG, "Microtime null");
                return null;
            }
            signString += "&" + buildCloseParamsString(params, microtime);
        }
        if (method.equalsIgnoreCase(METHOD_GET))
        {
            urlString += "?" + signString;
            Log.i(TAG, "URL: " + urlString);
        }

        HttpsURLConnection urlConnection = null;
        InputStream in = null;
        OutputStream out = null;
        String responseString = null;

        try
        {
            URL url = new URL(urlString);
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setSSLSocketFactory(sslSocketFactory);
            urlConnection.setHostnameVerifier(hostnameVerifier);
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod(method);

            if (method.equalsIgnoreCase(METHOD_POST))
            {
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty(HEADER_CHARSET, ENCODING);
                urlConnection.setRequestProperty(HEADER_ACCEPT, HEADER_ACCEPT_JSON);
                urlConnection.setRequestProperty(HEADER_CONTENT_TYPE, HEADER_CONTENT_TYPE_XWFU);

                OutputStreamWriter outputStream = new OutputStreamWriter(urlConnection.getOutputStream());
                outputStream.write(signString);
                outputStream.flush();
            }
            Log.i(TAG, "Params: " + signString);
            Log.i(TAG, Integer.toString(signString.length()));
            int statusCode = urlConnection.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK
                    || statusCode == HttpURLConnection.HTTP_CREATED)
            {
                in = urlConnection.getInputStream();

                File outputDir = context.getCacheDir();
                // The prefix is the current time in milliseconds, well over the three characters
                // createTempFile requires.
                File outputFile = File.createTempFile("" + System.currentTimeMillis(), microtime, outputDir);

                out = new FileOutputStream(outputFile);
                // Copies in 1024-byte chunks until read returns -1 at end of stream; total counts
                // the bytes copied.
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = in.read(data)) != -1)
                {
                    total += count;
                    out.write(data, 0, count);
                }

                responseString = outputFile.getAbsolutePath();
            }
            else
            {
                in = urlConnection.getErrorStream();
                // Error handling matches BaseRequest: the error body is logged and null returned.
                if (in != null)
                    responseString = readStream(in);
                else
                    responseString = "{status: \"error\"}";
                Log.e(TAG, responseString);
                responseString = null;
            }
        }
        catch (MalformedURLException e)
        {
            Log.e(TAG, e.toString());
        }
        catch (IOException e)
        {
            Log.e(TAG, e.toString());
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    // out is only assigned after in, so closing it inside this check covers every
                    // case where it was opened.
                    if (out != null)
                        out.close();
                    in.close();
                }
                catch (IOException e)
                {
                    Log.e(TAG, e.toString());
                }
            }
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return responseString;
    }

    // Checks the session against the fixed API host rather than the requested one
    private static HostnameVerifier hostnameVerifier = new HostnameVerifier()
    {
        @Override
        public boolean verify(String hostname, SSLSession session)
        {
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            boolean b = hv.verify("api.chatservice.example", session);
            if (b)
                Log.i(TAG, "Host name WAS verified");
            else
                Log.i(TAG, "Host name WAS NOT verified");
            return b;
        }
    };

    /**
     * Fetches the server's current microtime over the pinned connection. Returns null when the
     * request fails, the response is not a success, its signature does not validate, or it carries
     * no data.
     */
    public String getMicrotimeSSL()
    {
        Log.i(TAG, "getMicrotime() start");
        InputStream in = null;
        HttpsURLConnection urlConnection = null;
        String microtimeValue = null;
        try
        {
            URL url = new URL("https://api.chatservice.example/open/microtime");
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setSSLSocketFactory(sslSocketFactory);
            // Uses the same pinned factory and verifier as other requests but sets no timeouts, so
            // the connection defaults apply. getInputStream throws IOException on an error status,
            // which ends in a null return.
            urlConnection.setHostnameVerifier(getHostnameVerifier());
            in = urlConnection.getInputStream();
            String responseString = readStream(in);
            if (responseString != null)
            {
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic type Response<DataMicrotime>
                // so Gson can build the nested data list.
                Type microtimeType = new TypeToken<Response<DataMicrotime>>()
                {
                }.getType();

                Response<DataMicrotime> response = gson.fromJson(responseString, microtimeType);
                // The checks short-circuit left to right, so the signature is only validated on a
                // success response and size is only read on non-null data.
                if (response.isSuccess() && response.validateSignature(null, false) && response.getData() != null && response.getData().size() > 0)
                {
                    DataMicrotime dataMicrotime = response.getData().get(0);
                    microtimeValue = dataMicrotime.getMicrotime();
                }
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, e.toString());
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    Log.e(TAG, e.toString());
                }
            }
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return microtimeValue;
    }

    /**
     * Builds microtime=…&hmac=…&uid=…&hash=… in that fixed order, each value URL-encoded. hash
     * signs the concatenated params together with the microtime, so the map must already hold
     * every field, lang included, before this is called.
     */
    protected String buildCloseParamsString(HashMap<String, String> params, String microtime)
    {
        String hmac = Helpers.getHmac(context, microtime);
        String uid = Long.toString(Helpers.getUid(context));
        String hash = Helpers.sign(context, buildSignatureString(params), microtime);

        StringBuilder stringBuilder = new StringBuilder();
        try
        {
            stringBuilder.append("microtime").append("=").append(URLEncoder.encode(microtime, ENCODING));
            stringBuilder.append("&");
            stringBuilder.append("hmac").append("=").append(URLEncoder.encode(hmac, ENCODING));
            stringBuilder.append("&");
            stringBuilder.append("uid").append("=").append(URLEncoder.encode(uid, ENCODING));
            stringBuilder.append("&");
            stringBuilder.append("hash").append("=").append(URLEncoder.encode(hash, ENCODING));

        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 is a charset every Java platform must support, so URLEncoder does not throw
            // here.
            Log.e(TAG, e.toString());
        }
        return stringBuilder.toString();
    }

    /**
     * Joins each URL-encoded key=value pair with &, skipping and logging a pair whose encoding
     * fails. For {q=a b} the result is q=a+b; an empty map gives an empty string.
     */
    protected String buildParamsString(HashMap<String, String> params)
    {
        String paramsString = "";
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        Map.Entry<String, String> entry;
        while (iterator.hasNext())
        {
            entry = iterator.next();
            try
            {
                // An empty result so far marks the first pair, which gets no leading &.
                if (TextUtils.isEmpty(paramsString))
                {
                    paramsString += URLEncoder.encode(entry.getKey(), ENCODING) + "=" + URLEncoder.encode(entry.getValue(), ENCODING);
                }
                else
                {
                    paramsString += "&" + URLEncoder.encode(entry.getKey(), ENCODING) + "=" + URLEncoder.encode(entry.getValue(), ENCODING);
                }
            }
            catch (UnsupportedEncodingException e)
            {
                Log.w(TAG, "Can't add param:'" + entry.getKey() + "' with value: '" + entry.getValue() + "'");
                Log.i(TAG, e.toString());
            }
        }
        return paramsString;
    }

    /**
     * Concatenates every encoded key and value with no separators, so {lang=eng, q=a b} gives
     * langengqa+b or qa+blangeng. The map is unchanged between this call and buildParamsString, so
     * both walk it in the same order and the signed text follows the sent parameter order.
     */
    protected String buildSignatureString(HashMap<String, String> params)
    {
        String signatureString = "";
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        Map.Entry<String, String> entry;
        while (iterator.hasNext())
        {
            entry = iterator.next();
            try
            {
                signatureString += URLEncoder.encode(entry.getKey(), ENCODING) + URLEncoder.encode(entry.getValue(), ENCODING);
            }
            catch (UnsupportedEncodingException e)
            {
                Log.w(TAG, "Can't add param:'" + entry.getKey() + "' with value: '" + entry.getValue() + "'");
                Log.i(TAG, e.toString());
            }
        }
        return signatureString;
    }

    /**
     * Joins all lines with the line breaks dropped, using the platform default charset; an empty
     * stream gives an empty string. Closing the readers also closes the passed stream.
     */
    protected String readStream(InputStream in) throws IOException
    {
        Log.i(TAG, "readStream() start");
        String out = "";
        InputStreamReader input = new InputStreamReader(in);
        BufferedReader reader = new BufferedReader(input);
        String str;
        while ((str = reader.readLine()) != null)
            out += str;

        input.close();
        reader.close();
        Log.i(TAG, "readStream() end");
        return out;
    }

    /**
     * Null when buildCustom failed or no non-null context has yet reached getInstance.
     */
    public SSLSocketFactory getSslSocketFactory()
    {
        return sslSocketFactory;
    }

    public HostnameVerifier getHostnameVerifier()
    {
        return hostnameVerifier;
    }

    /**
     * Builds a TLS socket factory whose trust store holds only the certificate bundled in assets,
     * so only server chains leading to that certificate are accepted. Any failure prints the stack
     * trace and returns null.
     */
    private static SSLSocketFactory buildCustom(Context context)
    {
        SSLSocketFactory factory = null;
        // Load CAs from an InputStream
        try
        {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = context.getResources().getAssets().open("api.chatservice.example.crt");
            Certificate ca;
            BufferedInputStream bufferedInputStream = new BufferedInputStream(caInput);
            ca = cf.generateCertificate(bufferedInputStream);
            bufferedInputStream.close();
            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with nulls initializes an empty key store, which must happen before an entry
            // can be set.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered; a null random source
            // selects the default.
            sslContext.init(null, tmf.getTrustManagers(), null);

            factory = sslContext.getSocketFactory();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return factory;
    }
}
