/*
 * Event pairing the inherited name with a String value.
 */
package com.sytenia.wink.plugin.models;

public class StringEvent extends SimpleEvent {
    public String Value;
}
