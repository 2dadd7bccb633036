/*
 * Progress event holding a percentage and an offset, both primitive ints defaulting to zero.
 */
package com.sytenia.wink.plugin.models;

public class OtaProgressEvent extends SimpleEvent {
    public int Percent;
    public int Offset;
}
