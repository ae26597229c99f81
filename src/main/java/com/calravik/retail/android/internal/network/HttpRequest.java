/*
 * Holds, in final fields, everything HttpTransport needs to make one HTTP call: URI, method,
 * header map, optional body and optional Basic-auth credentials. EventSender builds these
 * requests, and HttpTransport reads them through the getters while it configures the connection.
 * Credentials keeps a username and password pair and rejects a null password when it is
 * constructed. Both classes define equality and hashing over all their fields, so two requests
 * with equal parts compare equal and hash alike.
 */
package com.calravik.retail.android.internal.network;

import com.calravik.retail.android.internal.util.Optional;

import java.net.URI;
import java.util.Map;

/**
 * HttpRequest with optional basic authorisation credentials and optional body.
 */
public final class HttpRequest {

    public enum HttpMethod {
        GET, POST, PUT, DELETE
    }

    /**
     * Username and password for Basic authorisation; a null password throws NullPointerException
     * from the constructor.
     */
    public static class Credentials {
        private final String username;
        private final String password;

        public Credentials(String username, String password) {
            if (password == null) {
                throw new NullPointerException("password");
            }

            this.username = username;
            this.password = password;
        }

        public final String getUsername() {
            return username;
        }

        public final String getPassword() {
            return password;
        }

        @Override
        public boolean equals(Object o) {
            if (this != o) {
                if (o == null || getClass() != o.getClass()) {
                    return false;
                } else {
                    Credentials that = (Credentials) o;
                    // The password is compared first and the username only when the passwords
                    // match.
                    if (!password.equals(that.password)) {
                        return false;
                    } else {
                        return username.equals(that.username);
                    }
                }
            } else {
                return true;
            }
        }

        @Override
        public int hashCode() {
            // Combines the two hashes as 31 times the username hash plus the password hash. This
            // matches equals, which compares both fields.
            return 31 * username.hashCode() + password.hashCode();
        }
    }

    private final URI uri;
    private final HttpMethod method;
    private final Map<String, String> headers;
    private final Optional<String> body;
    private final Optional<Credentials> credentials;

    public HttpRequest(URI uri, HttpMethod method,
            Optional<Credentials> credentials, Map<String, String> headers,
            Optional<String> body) {
        this.uri = uri;
        this.method = method;
        this.headers = headers;
        this.body = body;
        this.credentials = credentials;
    }

    public final URI getUri() {
        return uri;
    }

    public final HttpMethod getMethod() {
        return method;
    }

    public final Map<String, String> getHeaders() {
        return headers;
    }

    public final Optional<String> getBody() {
        return body;
    }

    public final Optional<Credentials> getCredentials() {
        return credentials;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o == null || getClass() != o.getClass()) {
                return false;
            } else {
                HttpRequest that = (HttpRequest) o;
                // Each field check allows null on both sides, so requests with null parts can
                // still be compared.
                if (body != null ? !body.equals(that.body) : that.body != null) {
                    return false;
                } else if (credentials != null ? !credentials.equals(that.credentials) : that.credentials != null) {
                    return false;
                } else if (headers != null ? !headers.equals(that.headers) : that.headers != null) {
                    return false;
                } else if (method != that.method) {
                    return false;
                } else {
                    return uri != null ? uri.equals(that.uri) : that.uri == null;
                }
            }
        } else {
            return true;
        }
    }

    @Override
    public final int hashCode() {
        // Folds uri, method, headers, body and credentials with multiplier 31, counting a null
        // field as 0, consistent with equals.
        int result = uri != null ? uri.hashCode() : 0;
        result = 31 * result + (method != null ? method.hashCode() : 0);
        result = 31 * result + (headers != null ? headers.hashCode() : 0);
        result = 31 * result + (body != null ? body.hashCode() : 0);
        result = 31 * result + (credentials != null ? credentials.hashCode() : 0);
        return result;
    }
}
