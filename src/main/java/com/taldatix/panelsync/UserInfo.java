package com.taldatix.panelsync;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * User information.
 */
public final class UserInfo {

    /**
     * Every stored key carries this prefix; the accessors take the bare name and add the prefix
     * themselves.
     */
    private static final String USER_KEY_PREFIX = "info.";

    /**
     * keys() and the typed accessors cover only these names.
     */
    private static final String[] USER_KEYS = {
        "gender", "birth_year", "zip_code",
        "first_name", "last_name",
    };

    private final Map<String, String> properties;

    /**
     * Constructs an instance.
     */
    private UserInfo() {
        properties = new HashMap<>();
    }

    /**
     * Returns an empty instance.
     *
     * @return An empty instance.
     */
    public static UserInfo empty() {
        return new UserInfo();
    }

    /**
     * Returns whether two objects are equal.
     *
     * @param obj1 The first object.
     * @param obj2 The second object.
     * @return true if the objects are equal, false otherwise.
     */
    private static boolean equals(final Object obj1, final Object obj2) {
        // Two nulls count as equal.
        return obj1 == obj2 || (obj1 != null && obj1.equals(obj2));
    }

    /**
     * Returns an existing property.
     *
     * @param key The key.
     * @return The property, or null.
     */
    private String getProperty(final String key) {
        return getProperty(key, null);
    }

    /**
     * Returns the keys.
     *
     * @return The keys.
     */
    public static Set<String> keys() {
        // A new set is built on each call, holding prefixed names such as "info.gender".
        final Set<String> keys = new HashSet<>();

        for (final String key : USER_KEYS) {
            keys.add(USER_KEY_PREFIX + key);
        }

        return keys;
    }

    /**
     * Returns an instance containing the specified properties.
     *
     * @param properties The properties.
     * @return An instance containing the specified properties.
     */
    public static UserInfo of(final Map<String, String> properties) {
        // The map is copied with its keys as given; no prefix is added. Keys must already start
        // with "info." for the accessors to read them.
        return new UserInfo(properties);
    }

    /**
     * Sets this user's property.
     *
     * @param key   The key.
     * @param value The value. <code>null</code> will remove the property.
     */
    private void setProperty(final String key, final String value) {
        // Null removes the entry rather than storing null, so a missing property and a cleared one
        // look the same.
        if (value == null) {
            properties.remove(USER_KEY_PREFIX + key);
        } else {
            properties.put(USER_KEY_PREFIX + key, value);
        }
    }

    /**
     * Returns this user's birth year.
     *
     * @return The birth year, or null.
     */
    public Integer birthYear() {
        final String value = getProperty("birth_year");
        // A stored value that is not a decimal integer throws NumberFormatException here.
        return value == null ? null : Integer.valueOf(value);
    }

    /**
     * Returns this user's first name.
     *
     * @return The first name, or null.
     */
    public String firstName() {
        return getProperty("first_name");
    }

    /**
     * Returns this user's gender.
     *
     * @return The gender, or null.
     */
    public String gender() {
        return getProperty("gender");
    }

    @Override
    public int hashCode() {
        // This uses the same five fields as equals, so other stored entries affect neither.
        // Setters change this instance and with it the hash, so an instance held in a hash set or
        // used as a map key must not be changed.
        return Arrays.hashCode(
            new Object[]{gender(), birthYear(), zipCode(), firstName(), lastName()}
        );
    }

    /**
     * Returns this user's last name.
     *
     * @return The last name, or null.
     */
    public String lastName() {
        return getProperty("last_name");
    }

    /**
     * Returns the properties representing this user.
     *
     * @return The properties representing this user.
     */
    public Map<String, String> properties() {
        final Map<String, String> properties = new HashMap<>();

        for (final Map.Entry<String, String> entry : this.properties.entrySet()) {
            final String key = entry.getKey();

            // Entries without the prefix, which of() can bring in, are left out, and null keys are
            // skipped.
            if (key != null && key.startsWith(USER_KEY_PREFIX)) {
                properties.put(key, entry.getValue());
            }
        }

        return properties;
    }

    /**
     * Returns this user's zip code.
     *
     * @return The zip code, or null.
     */
    public String zipCode() {
        return getProperty("zip_code");
    }

    /**
     * Returns a property.
     *
     * @param key          The key.
     * @param defaultValue The default value.
     * @return The property, or the default value.
     */
    private String getProperty(final String key, final String defaultValue) {
        final String value = properties.get(USER_KEY_PREFIX + key);
        return value != null ? value : defaultValue;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // The class must match exactly.
        if (o == null || UserInfo.class != o.getClass()) return false;

        final UserInfo that = (UserInfo) o;

        // The birth year is compared as a parsed Integer, so stored values "1980" and "01980" are
        // equal.
        return equals(gender(), that.gender()) && equals(birthYear(), that.birthYear()) &&
            equals(zipCode(), that.zipCode()) && equals(firstName(), that.firstName()) &&
            equals(lastName(), that.lastName());

    }

    /**
     * Sets this user's first name.
     *
     * @param firstName The first name. <code>null</code> will remove the property.
     * @return This instance.
     */
    public UserInfo firstName(final String firstName) {
        // Setters change this instance and return it for chaining.
        setProperty("first_name", firstName);
        return this;
    }

    /**
     * Sets this user's gender.
     *
     * @param gender The gender. <code>null</code> will remove the property.
     * @return This instance.
     */
    public UserInfo gender(final String gender) {
        setProperty("gender", gender);
        return this;
    }

    /**
     * Sets this user's last name.
     *
     * @param lastName The last name. <code>null</code> will remove the property.
     * @return This instance.
     */
    public UserInfo lastName(final String lastName) {
        setProperty("last_name", lastName);
        return this;
    }

    /**
     * Sets this user's zip code.
     *
     * @param zipCode The zip code. <code>null</code> will remove the property.
     * @return This instance.
     */
    public UserInfo zipCode(final String zipCode) {
        setProperty("zip_code", zipCode);
        return this;
    }

    /**
     * Constructs an instance.
     *
     * @param properties The properties.
     */
    private UserInfo(final Map<String, String> properties) {
        this.properties = new HashMap<>(properties);
    }

    /**
     * Sets this user's birth year.
     *
     * @param birthYear The birth year. <code>null</code> will remove the property.
     * @return This instance.
     */
    public UserInfo birthYear(final Integer birthYear) {
        // The year is stored as its decimal string, so 1980 becomes "1980".
        setProperty("birth_year", birthYear == null ? null : String.valueOf(birthYear));
        return this;
    }
}
