/*
 * Stand-in for the host platform (kd.bos), not the platform itself: a localized text, here with
 * one language.
 */
package kd.bos.dataentity.entity;

public class OrmLocaleValue {

    private final String value;

    public OrmLocaleValue(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
