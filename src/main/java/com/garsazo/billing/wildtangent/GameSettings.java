/*
 * Holds, in static fields, the partner, site and game names and the signature choice that
 * initGameSettings sets and PurchaseServiceClient copies into each message it sends to the
 * purchase service.
 */
package com.garsazo.billing.wildtangent;

public class GameSettings {

    private static String partner_name = "";
    private static String site_name = "";
    private static String game_name = "";

    /**
     * Service class that PurchaseServiceClient.startService launches for a purchase.
     */
    public static final Class<?> ITEM_GRANTER = ItemGranter.class;

    private static boolean use_signatures = false;
    private static String public_signature_key = "";

    public static void initGameSettings(String partnerName, String siteName, String gameName, boolean useSignatures, String signatureKey) {
        partner_name = partnerName;
        site_name = siteName;
        game_name = gameName;
        // Signatures can only be switched on: a later call with false keeps the earlier true flag
        // and key.
        if (useSignatures) {
            use_signatures = true;
            public_signature_key = signatureKey;
        }
    }

    public static String getGameName() {
        return game_name;
    }

    public static String getPartnerName() {
        return partner_name;
    }

    public static String getSiteName() {
        return site_name;
    }

    public static String getPublicSignatureKey() {
        return public_signature_key;
    }

    public static boolean isUsingSignatures() {
        return use_signatures;
    }
}
