/*
 * IOException that carries a numeric error code alongside its message, set at construction and
 * read back through the package-private getCode.
 */
package com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager;

import java.io.IOException;

public final class DownloadException extends IOException {

    private int code;

    DownloadException(int code, String message) {
        super(message);
        this.code = code;
    }

    int getCode() {
        return code;
    }
}
