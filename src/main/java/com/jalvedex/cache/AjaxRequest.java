package com.jalvedex.cache;

/**
 * Request made for the page script; the manager fills in the public fields before starting it.
 */
public final class AjaxRequest extends UrlRequest {
    /**
     * The key identifying this request.
     */
    public String requestKey;
    /**
     * The original Ajax URL requested.
     */
    public String sourceUrl;
    /**
     * A flag indicating whether to notify script upon request completion.
     */
    public boolean notifyScript;

    public AjaxRequest() {
        this.notifyScript = false;
        this.dispatchable = true;
    }
}
