/*
 * Verifies a WildTangent redemption response in two independent checks: the integer "Nonce" field
 * of a JSON object must equal the nonce fixed at construction, and an RSA signature over the JSON
 * text must verify against the public key from GameSettings. Both checks log what went wrong and
 * return false instead of throwing, so callers can call them in either order.
 */
package com.garsazo.billing.wildtangent;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RedemptionRequestVerifier {
    private static final String TAG = "RedemptionRequestVerifier"; // used for logging
    /**
     * Set only by the constructor and compared by verifyNonce against the response's "Nonce"
     * field.
     */
    private int _nonce;

    /**
     * Constructor
     * @param nonce nonce to be used for verification
     */
    public RedemptionRequestVerifier(int nonce) {
        _nonce = nonce;
    }

    public int getNonce() {
        return _nonce;
    }

    /**
     * Verifies that provided JSON has the correct nonce
     * @param json JSON string
     * @return true if nonce is correct, false otherwise
     */
    public boolean verifyNonce(String json) {
        boolean result = false;
        // safeParseJson returns null for text that is not a JSON object, which leaves result
        // false.
        JSONObject root = safeParseJson(json);
        if(root != null) {
            try {
                // getInt throws JSONException when "Nonce" is absent or not a number; it is caught
                // below, so that case also yields false. With _nonce 42, {"Nonce":42} gives true
                // and {"Nonce":7} gives false.
                int nonce = root.getInt("Nonce");
                if(nonce == _nonce) {
                    result = true;
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse JSON: " + json);
            }
        }
        return result;
    }

    /**
     * Verifies signature of JSON string
     * @param json JSON string
     * @param encodedSignature Base64 encoded signature
     * @return true if request is verified, false otherwise
     */
    public boolean verifySignature(String json, String encodedSignature) {
        boolean result = false;
        // A null signature fails at once, before any key or crypto work.
        if(encodedSignature != null) {
            try {
                // Decode base 64
                byte[] key = Base64.decode(GameSettings.getPublicSignatureKey(), Base64.DEFAULT);

                KeyFactory fact = KeyFactory.getInstance("RSA");
                PublicKey pubKey;
                // The decoded key bytes must be an X.509 SubjectPublicKeyInfo encoding of an RSA
                // key, or InvalidKeySpecException is logged and false returned.
                pubKey = fact.generatePublic(new X509EncodedKeySpec(key));

                // Setup signature
                final Signature signature = Signature.getInstance("SHA1withRSA");
                signature.initVerify(pubKey);
                // The signature has to cover exactly these ASCII bytes of the JSON string, so the
                // string must be passed on unchanged from how it was received.
                signature.update(json.getBytes("ASCII"));

                // Verify signature
                result = signature.verify(Base64.decode(encodedSignature, Base64.DEFAULT));
            } catch (InvalidKeyException e) {
                Log.e(TAG, "Invalid key: " + e);
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "No such algorithm");
            } catch (InvalidKeySpecException e) {
                Log.e(TAG, "Invalid key spec: " + e);
            } catch (SignatureException e) {
                Log.e(TAG, "Signature failure: " + e);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Unsupported encoding: " + e);
            }
        }
        return result;
    }

    /** Safely access JSON string */
    private static JSONObject safeParseJson(String json) {
        try {
            JSONTokener tokener = new JSONTokener(json);
            // nextValue reads only the first JSON value, so input such as "[1]" or "42" parses to
            // a non-object and null is returned.
            Object resultObj = tokener.nextValue();
            if(resultObj instanceof JSONObject) {
                return (JSONObject)resultObj;
            } else {
                Log.e(TAG, "Failed to parse JSON: " + json);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse JSON: " + json);
        }
        return null;
    }

}
