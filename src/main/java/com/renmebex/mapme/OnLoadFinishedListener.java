/*
 * Declares one callback, onLoadFinished, which returns a raw List.
 */
package com.renmebex.mapme;

import java.util.List;

public interface OnLoadFinishedListener {
    List onLoadFinished();
}
