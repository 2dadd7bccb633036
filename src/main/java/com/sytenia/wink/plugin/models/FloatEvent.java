/*
 * Event pairing the inherited name with a nullable boxed Float value.
 */
package com.sytenia.wink.plugin.models;

public class FloatEvent extends SimpleEvent {
    public Float Value;
}
