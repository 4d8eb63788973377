package com.jalvedex.cache;

/**
 * The object that Papaya keeps for the process (Papaya.holder); it carries no state of its own.
 */
public final class Holder {
}
