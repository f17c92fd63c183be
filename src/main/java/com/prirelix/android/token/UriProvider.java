package com.prirelix.android.token;

import android.content.Context;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * The URI held in a string resource, read as it is.
 */
public class UriProvider implements KeyExchangeUriProvider {
    private final String uri;

    public UriProvider(Context context, int resId) {
        this.uri = context.getString(resId);
    }

    public URI getUri() throws URISyntaxException {
        return new URI(uri);
    }
}
