/*
 * Event pairing the inherited name with a nullable boxed Boolean value.
 */
package com.sytenia.wink.plugin.models;

public class BoolEvent extends SimpleEvent {
    public Boolean Value;
}
