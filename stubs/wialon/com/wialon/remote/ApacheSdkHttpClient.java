// Stand-in for the tracking server's SDK (the real one is not to be had): written from the app's calls only.
package com.wialon.remote;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Hands out an Apache HTTP client whose requests all go to the stubs.server setting, keeping the
 * path and query of the address the caller names. The client sends each request itself over
 * java.net (so none of the library's connection classes, some of which Android's own jar also
 * holds in an older form, take part).
 */
public class ApacheSdkHttpClient {

    public DefaultHttpClient getHttpClient(int timeoutMs) {
        return new RedirectingClient(timeoutMs);
    }

    @SuppressWarnings("deprecation")
    private static final class RedirectingClient extends DefaultHttpClient {
        private final int timeoutMs;

        RedirectingClient(int timeoutMs) {
            this.timeoutMs = timeoutMs;
        }

        @Override
        public CloseableHttpResponse execute(HttpUriRequest request) throws IOException {
            return send(request);
        }

        @Override
        public CloseableHttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
            return send(request);
        }

        @Override
        public CloseableHttpResponse execute(HttpHost target, HttpRequest request) throws IOException {
            return send(request);
        }

        @Override
        public CloseableHttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
            return send(request);
        }

        private CloseableHttpResponse send(HttpRequest request) throws IOException {
            String uri = request instanceof HttpUriRequest
                    ? ((HttpUriRequest) request).getURI().toString() : request.getRequestLine().getUri();
            HttpURLConnection c = RemoteHttpClient.open(RemoteHttpClient.redirect(uri));
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setRequestMethod(request.getRequestLine().getMethod());
            for (Header h : request.getAllHeaders()) c.setRequestProperty(h.getName(), h.getValue());
            HttpEntity entity = request instanceof HttpEntityEnclosingRequest
                    ? ((HttpEntityEnclosingRequest) request).getEntity() : null;
            if (entity != null) {
                if (entity.getContentType() != null) c.setRequestProperty("Content-Type", entity.getContentType().getValue());
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    entity.writeTo(out);
                }
            }
            int status = c.getResponseCode();
            Response response = new Response(new BasicStatusLine(HttpVersion.HTTP_1_1, status,
                    c.getResponseMessage() == null ? "" : c.getResponseMessage()));
            ByteArrayEntity body = new ByteArrayEntity(RemoteHttpClient.readBytes(
                    status >= 400 ? c.getErrorStream() : c.getInputStream()));
            if (c.getContentType() != null) body.setContentType(c.getContentType());
            response.setEntity(body);
            return response;
        }
    }

    private static final class Response extends BasicHttpResponse implements CloseableHttpResponse {
        Response(BasicStatusLine statusLine) {
            super(statusLine);
        }

        @Override
        public void close() {
        }
    }
}
