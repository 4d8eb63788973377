package com.jalvedex;

/**
 * Empty marker interface with no members; the base classes here implement it.
 */
public abstract interface PPYKeepClass
{
}
