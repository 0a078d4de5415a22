package com.taldatix.panelsync.rest;

import java.util.List;

/**
 * The selection of one user attribute as sent to the server: the key id and, per value id,
 * whether it is selected. It mirrors {@link UserAttributeReadDTO} without the titles.
 */
public class UserAttributeWriteDTO {
    private final long key;
    private final List<Value> values;

    public UserAttributeWriteDTO(long key, List<Value> values) {
        this.key = key;
        this.values = values;
    }

    public static class Value {
        private final long id;
        private final Boolean selected;

        public Value(long id, Boolean selected) {
            this.id = id;
            this.selected = selected;
        }
    }
}
