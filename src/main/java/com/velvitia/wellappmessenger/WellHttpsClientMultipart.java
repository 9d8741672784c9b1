/*
 * Builds a multipart/form-data body in memory and then posts it in one request. Each text field
 * goes into the body and, URL-encoded, into a signature string; addAuthFileds then adds auth
 * fields whose hash signs that string. File parts are copied whole into the same buffer. finish
 * appends the closing boundary, sends the buffer with a fixed length through WellHttpsClient's
 * socket factory and host name check, and returns the reply as lines, so it comes after every add
 * call.
 */
package com.velvitia.wellappmessenger;

import android.content.Context;
import android.util.Log;

import com.velvitia.wellappmessenger.classes.Helpers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * multipart/form-data POST over WellHttpsClient's pinned socket factory and host name check. The
 * body is built in memory and sent by finish().
 */
public class WellHttpsClientMultipart
{
    private static final String TAG = WellHttpsClientMultipart.class.getSimpleName();
    private static final String LINE_FEED = "\r\n";
    private final Context context;
    private final String requestUrl;
    private final String charset;
    /**
     * Made from the current time in milliseconds, for example "----WellBoundary" followed by those
     * digits; every part header and the closing line use it.
     */
    private final String boundary;
    /**
     * The whole request, including every file, lives here, so memory grows with upload size; its
     * size becomes the fixed content length in finish.
     */
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    // Encoded names and values of the text fields in the order added, as in
    // WellHttpsClient.buildSignatureString.
    private final StringBuilder signatureString = new StringBuilder();

    public WellHttpsClientMultipart(Context context, String requestUrl, String charset)
    {
        this.context = context;
        this.requestUrl = requestUrl;
        this.charset = charset;
        this.boundary = "----WellBoundary" + System.currentTimeMillis();
    }

    public void addFormField(String name, String value) throws IOException
    {
        writeFormField(name, value);
        // Name and value are joined with no separator, for example name "a b" and value "x" give
        // "a+bx", since URLEncoder turns a space into "+".
        signatureString.append(URLEncoder.encode(name, charset)).append(URLEncoder.encode(value, charset));
    }

    /**
     * Adds microtime, hmac, uid and hash, like WellHttpsClient.buildCloseParamsString. The hash
     * covers the text fields added before this call.
     */
    public void addAuthFileds(Context context, String microtime) throws IOException
    {
        // None of these four fields go into signatureString, and text fields added after this call
        // are sent but not covered by the hash; the same microtime feeds both hmac and sign.
        writeFormField("microtime", microtime);
        writeFormField("hmac", Helpers.getHmac(context, microtime));
        writeFormField("uid", Long.toString(Helpers.getUid(context)));
        writeFormField("hash", Helpers.sign(context, signatureString.toString(), microtime));
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException
    {
        String fileName = uploadFile.getName();
        // The guess uses only the file name's extension; an unknown extension gives null.
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        if (contentType == null)
            contentType = "application/octet-stream";
        write("--" + boundary + LINE_FEED);
        write("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_FEED);
        write("Content-Type: " + contentType + LINE_FEED);
        write("Content-Transfer-Encoding: binary" + LINE_FEED);
        write(LINE_FEED);
        // Copied in 4096-byte chunks; the stream is closed even if a read fails, and the body then
        // holds a partial part.
        InputStream inputStream = new FileInputStream(uploadFile);
        try
        {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1)
                body.write(buffer, 0, bytesRead);
        }
        finally
        {
            inputStream.close();
        }
        // Ends the file data so the next boundary starts on its own line.
        write(LINE_FEED);
    }

    /**
     * Sends the request and returns the response body as lines. Any status other than 200 or 201
     * throws IOException.
     */
    public List<String> finish() throws IOException
    {
        write("--" + boundary + "--" + LINE_FEED);
        List<String> response = new ArrayList<>();
        WellHttpsClient client = WellHttpsClient.getInstance(context);
        // The cast needs an https URL; an http URL would give a plain HttpURLConnection and a
        // ClassCastException.
        HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(requestUrl).openConnection();
        try
        {
            urlConnection.setSSLSocketFactory(client.getSslSocketFactory());
            urlConnection.setHostnameVerifier(client.getHostnameVerifier());
            // Timeouts are in milliseconds: 10 s for reading, 15 s for connecting.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod(WellHttpsClient.METHOD_POST);
            urlConnection.setUseCaches(false);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            // The length is taken from the finished buffer, so nothing may be written to body
            // after this point.
            urlConnection.setFixedLengthStreamingMode(body.size());
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            OutputStream outputStream = urlConnection.getOutputStream();
            body.writeTo(outputStream);
            outputStream.close();

            // Blocks until the server answers; only 200 and 201 reach the reading below.
            int status = urlConnection.getResponseCode();
            Log.i(TAG, "Status: " + status);
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_CREATED)
                throw new IOException("Server returned status " + status);

            // The reply is decoded with the request's charset, and readLine strops line endings,
            // so each list entry is one line without CR or LF.
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), charset));
            String line;
            while ((line = reader.readLine()) != null)
                response.add(line);
            reader.close();
        }
        finally
        {
            // Runs on success, on the status exception and on any I/O failure.
            urlConnection.disconnect();
        }
        return response;
    }

    /**
     * For name "x" and value "1" this writes the boundary line, a Content-Disposition line naming
     * "x", a text/plain line with the charset, a blank line, then "1" and CRLF.
     */
    private void writeFormField(String name, String value) throws IOException
    {
        write("--" + boundary + LINE_FEED);
        write("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED);
        write("Content-Type: text/plain; charset=" + charset + LINE_FEED);
        write(LINE_FEED);
        write(value + LINE_FEED);
    }

    private void write(String text) throws IOException
    {
        // An unknown charset name makes getBytes throw UnsupportedEncodingException, an
        // IOException, on the first write.
        body.write(text.getBytes(charset));
    }
}
