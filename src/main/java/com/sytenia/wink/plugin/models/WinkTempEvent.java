/*
 * Temperature reading event with a packet index, a long timestamp and a float temperature.
 */
package com.sytenia.wink.plugin.models;

public class WinkTempEvent extends SimpleEvent{
    public int PacketIndex;
    public long Timestamp;
    public float Temperature;
}
