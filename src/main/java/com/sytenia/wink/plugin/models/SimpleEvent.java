/*
 * Base event holding only a name string, which each typed-payload subclass extends.
 */
package com.sytenia.wink.plugin.models;

public class SimpleEvent {
    public String Event;
}
