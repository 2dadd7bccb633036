/*
 * Event pairing the inherited name with a primitive int value that defaults to zero.
 */
package com.sytenia.wink.plugin.models;

public class IntEvent extends SimpleEvent {
    public int Value;
}
