/*
 * Supplies one URI; building it may fail with URISyntaxException.
 */
package com.prirelix.android.token;

import java.net.URI;
import java.net.URISyntaxException;

public interface KeyExchangeUriProvider {
    URI getUri() throws URISyntaxException;
}
