package com.taldatix.panelsync;

import androidx.annotation.Nullable;

/**
 * A user attribute value.
 */
public class UserAttributeValue {

    private final long id;
    private final Boolean selected;
    private final String title;

    /**
     * Constructs an instance.
     *
     * @param id       The ID.
     * @param title    The title.
     * @param selected true if selected, null if unknown, false otherwise.
     */
    public UserAttributeValue(final long id,
                              final String title,
                              @Nullable final Boolean selected) {
        this.id = id;
        this.title = title;
        // Null means unknown, which equals and hashCode keep distinct from false.
        this.selected = selected;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final UserAttributeValue that = (UserAttributeValue) o;

        if (getId() != that.getId()) return false;
        if (getTitle() != null ? !getTitle().equals(that.getTitle()) : that.getTitle() != null) {
            return false;
        }
        // Unknown and unselected are unequal here, even though isSelected treats both as false.
        return getSelected() != null ? getSelected().equals(that.getSelected()) :
            that.getSelected() == null;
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
     * Returns whether the value is selected.
     *
     * @return true if selected, null if unknown, false otherwise.
     */
    @Nullable
    public Boolean getSelected() {
        return selected;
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
        int result = (int) (getId() ^ (getId() >>> 32));
        result = 31 * result + (getTitle() != null ? getTitle().hashCode() : 0);
        result = 31 * result + (getSelected() != null ? getSelected().hashCode() : 0);
        return result;
    }

    /**
     * Returns whether the value is selected.
     *
     * @return true if selected, false otherwise.
     */
    public boolean isSelected() {
        // An unknown state counts as not selected.
        return selected != null && selected;
    }
}
