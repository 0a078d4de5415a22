package com.taldatix.panelsync;

/**
 * A user attribute key.
 */
public class UserAttributeKey {

    private final long id;
    private final boolean multiple;
    private final String title;

    /**
     * Constructs an instance.
     *
     * @param id       The ID.
     * @param title    The title.
     * @param multiple true if this attribute is multiple choice, false otherwise.
     */
    public UserAttributeKey(final long id, final String title, final boolean multiple) {
        this.id = id;
        this.title = title;
        this.multiple = multiple;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final UserAttributeKey that = (UserAttributeKey) o;

        // All three fields take part, so keys with the same ID but a different title or choice
        // mode are unequal.
        if (getId() != that.getId()) return false;
        if (isMultiple() != that.isMultiple()) return false;
        return getTitle() != null ? getTitle().equals(that.getTitle()) : that.getTitle() == null;
    }

    /**
     * Returns the ID.
     *
     * @return The ID.
     */
    public long getId() {
        return id;
    }

    /**
     * Returns the title.
     *
     * @return The title.
     */
    public String getTitle() {
        return title;
    }

    @Override
    public int hashCode() {
        // This folds the 64-bit ID into 32 bits by XORing its halves, as Long.hashCode does.
        int result = (int) (getId() ^ (getId() >>> 32));
        result = 31 * result + (getTitle() != null ? getTitle().hashCode() : 0);
        result = 31 * result + (isMultiple() ? 1 : 0);
        return result;
    }

    /**
     * Returns whether this attribute is multiple choice.
     *
     * @return true if this attribute is multiple choice, false otherwise.
     */
    public boolean isMultiple() {
        return multiple;
    }
}
