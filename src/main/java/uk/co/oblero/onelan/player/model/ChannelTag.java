/*
 * Mutable holder for a tag's name, kind and value, filled through setters; kind can be set, but no
 * getter here reads it back.
 */
package uk.co.oblero.onelan.player.model;

public class ChannelTag {

    private String name;

    private String kind;

    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
