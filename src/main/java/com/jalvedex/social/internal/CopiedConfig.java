/*
 * Holds a fixed set of SDK configuration values and returns them through the PPYSocial.Config
 * getters it overrides. The package-private constructor takes all ten values at once, and each
 * getter returns its field unchanged. With no setters, the values stay as constructed for the
 * object's life.
 */
package com.jalvedex.social.internal;

import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.PPYSocial;

/**
 * The class and each of its getters are final, so no subclass can change what a config returns
 * after construction.
 */
final class CopiedConfig extends PPYSocial.Config {
    private String androidMapsApiKey;
    private String apiKey;
    private int billingChannels;
    private String chinaApiKey;
    private boolean leaderboardVisible;
    private String preferredLanguage;
    private Class rClass;
    private PPYSNSRegion snsRegion;
    private boolean skipEnabledInRegistration;
    private int timeToShowRegistration;

    /**
     * Each parameter is stored as given, with no null or range checks, so a null key or region
     * comes back as null from its getter. The parameter order differs from the field order, so
     * callers must follow this signature rather than the field list.
     */
    CopiedConfig(final String apiKey, final String chinaApiKey, final PPYSNSRegion snsRegion, final String preferredLanguage, final String androidMapsApiKey, final int timeToShowRegistration, final int billingChannels, final boolean leaderboardVisible, final boolean skipEnabledInRegistration, final Class rClass) {
        this.apiKey = apiKey;
        this.chinaApiKey = chinaApiKey;
        this.snsRegion = snsRegion;
        this.preferredLanguage = preferredLanguage;
        this.androidMapsApiKey = androidMapsApiKey;
        this.timeToShowRegistration = timeToShowRegistration;
        this.billingChannels = billingChannels;
        this.leaderboardVisible = leaderboardVisible;
        this.skipEnabledInRegistration = skipEnabledInRegistration;
        this.rClass = rClass;
    }

    @Override
    public final String getAndroidMapsAPIKey() {
        return this.androidMapsApiKey;
    }

    @Override
    public final String getApiKey() {
        return this.apiKey;
    }

    @Override
    public final int getBillingChannels() {
        return this.billingChannels;
    }

    @Override
    public final String getChinaApiKey() {
        return this.chinaApiKey;
    }

    @Override
    public final String getPreferredLanguage() {
        return this.preferredLanguage;
    }

    @Override
    public final Class getRClass() {
        return this.rClass;
    }

    @Override
    public final PPYSNSRegion getSNSRegion() {
        return this.snsRegion;
    }

    @Override
    public final boolean isLeaderboardVisible() {
        return this.leaderboardVisible;
    }

    @Override
    public final boolean isSkipEnabledInRegistration() {
        return this.skipEnabledInRegistration;
    }

    @Override
    public final int timeToShowRegistration() {
        return this.timeToShowRegistration;
    }
}
