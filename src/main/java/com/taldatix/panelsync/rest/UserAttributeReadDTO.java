/*
 * Immutable pairing of one attribute key with its list of values. Key and Value are nested static
 * classes whose final fields are set by their constructors, and the values list is stored and
 * returned as given.
 */
package com.taldatix.panelsync.rest;

import java.util.List;

@SuppressWarnings({"NullableProblems", "unused"})
public class UserAttributeReadDTO {
    private final Key key;
    private final List<Value> values;

    public UserAttributeReadDTO(Key key, List<Value> values) {
        this.key = key;
        this.values = values;
    }

    public Key getKey() {
        return key;
    }

    public List<Value> getValues() {
        return values;
    }

    // multiple is a plain flag stored as given; nothing here checks it against how many values are
    // selected.
    @SuppressWarnings({"NullableProblems", "unused"})
    public static class Key {
        private final long id;
        private final String title;
        private final boolean multiple;

        public Key(long id, String title, boolean multiple) {
            this.id = id;
            this.title = title;
            this.multiple = multiple;
        }

        public long getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public boolean isMultiple() {
            return multiple;
        }
    }

    // selected is a boxed Boolean, so it can be null as well as true or false, and unboxing
    // getSelected() into a boolean throws on null.
    @SuppressWarnings({"NullableProblems", "unused"})
    public static class Value {
        private final long id;
        private final String title;
        private final Boolean selected;

        public Value(long id, String title, Boolean selected) {
            this.id = id;
            this.title = title;
            this.selected = selected;
        }

        public long getId() {
            return id;
        }

        public Boolean getSelected() {
            return selected;
        }

        public String getTitle() {
            return title;
        }
    }
}
