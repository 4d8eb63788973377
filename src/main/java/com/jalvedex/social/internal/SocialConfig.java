/*
 * A subclass that adds nothing, so every setting comes from SocialConfigBase.
 */
package com.jalvedex.social.internal;

public class SocialConfig extends SocialConfigBase {
}
