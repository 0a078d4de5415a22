package com.taldatix.panelsync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A user attribute.
 */
public class UserAttribute {

    private final UserAttributeKey key;
    private final List<UserAttributeValue> values;

    /**
     * Constructs an instance.
     *
     * @param key    The key.
     * @param values The values.
     */
    public UserAttribute(final UserAttributeKey key, final List<UserAttributeValue> values) {
        this.key = key;
        // The list is copied and made read-only. A null list throws.
        this.values = Collections.unmodifiableList(new ArrayList<>(values));
    }

    /**
     * Returns a key.
     *
     * @param id             The ID.
     * @param title          The title.
     * @param multipleChoice true if this attribute is multiple choice, false otherwise.
     * @return The key.
     */
    public static UserAttributeKey key(final long id,
                                       final String title,
                                       final boolean multipleChoice) {
        return new UserAttributeKey(id, title, multipleChoice);
    }

    /**
     * Updates a value.
     *
     * @param client   The value.
     * @param selected true if selected, false otherwise.
     * @return The user attribute.
     */
    private UserAttribute update(final UserAttributeValue client, final boolean selected) {
        // When no value matches, this same instance is returned.
        UserAttribute updated = this;

        for (final UserAttributeValue server : values) {

            // Only the first value with the client's ID counts. The check uses the client's
            // selected state, not the stored one, so a client value with an unknown state always
            // leads to an update.
            if (server.getId() == client.getId() &&
                (client.getSelected() == null || client.getSelected() != selected)) {
                final List<UserAttributeValue> updatedValues = new ArrayList<>(values);

                for (int i = 0; i < values.size(); i++) {
                    final UserAttributeValue value = values.get(i);
                    // Identity, not equals, is used to locate the matched entry.
                    if (server == value) {
                        updatedValues.set(
                            i, new UserAttributeValue(value.getId(), value.getTitle(), selected)
                        );
                    } else if (value.getSelected() == null) {
                        // Other values with an unknown state become unselected. Values already
                        // true or false keep their state, so selecting one value never unselects
                        // another.
                        updatedValues.set(
                            i,
                            new UserAttributeValue(value.getId(), value.getTitle(), Boolean.FALSE)
                        );
                    }
                }

                // A new instance is returned, and this one never changes.
                updated = new UserAttribute(key, updatedValues);
                break;
            }
        }

        return updated;
    }

    /**
     * Returns a value.
     *
     * @param id       The ID.
     * @param title    The title.
     * @param selected true if selected, false otherwise.
     * @return The value.
     */
    public static UserAttributeValue value(final long id,
                                           final String title,
                                           final boolean selected) {
        return new UserAttributeValue(id, title, selected);
    }

    /**
     * Clears the attribute.
     *
     * @return The user attribute.
     */
    public UserAttribute clear() {
        // Every known state becomes unknown. If all were already unknown, this same instance is
        // returned.
        final List<UserAttributeValue> updatedValues = new ArrayList<>(values);
        boolean updated = false;

        for (int i = 0; i < values.size(); i++) {
            final UserAttributeValue value = values.get(i);
            if (value.getSelected() != null) {
                updatedValues.set(i, new UserAttributeValue(value.getId(), value.getTitle(), null));
                updated = true;
            }
        }

        return updated ? new UserAttribute(key, updatedValues) : this;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final UserAttribute that = (UserAttribute) o;

        if (getKey() != null ? !getKey().equals(that.getKey()) : that.getKey() != null) {
            return false;
        }
        // Values are compared element by element, including their selected state, so the same
        // options with different selections are unequal.
        return getValues() != null ? getValues().equals(that.getValues()) : that.getValues() == null;
    }

    /**
     * Returns the key.
     *
     * @return The key.
     */
    public UserAttributeKey getKey() {
        return key;
    }

    /**
     * Returns the values.
     *
     * @return The values.
     */
    public List<UserAttributeValue> getValues() {
        // Each call returns a modifiable copy; changing it does not affect this attribute.
        return new ArrayList<>(values);
    }

    @Override
    public int hashCode() {
        int result = getKey() != null ? getKey().hashCode() : 0;
        result = 31 * result + (getValues() != null ? getValues().hashCode() : 0);
        return result;
    }

    /**
     * Selects a value.
     *
     * @param value The value.
     * @return The user attribute.
     */
    public UserAttribute select(final UserAttributeValue value) {
        return update(value, true);
    }

    /**
     * Unselects a value.
     *
     * @param value The value.
     * @return The user attribute.
     */
    public UserAttribute unselect(final UserAttributeValue value) {
        return update(value, false);
    }
}
