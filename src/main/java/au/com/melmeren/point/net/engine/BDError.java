package au.com.melmeren.point.net.engine;

import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * An error of the SDK, handed to listeners and carried in broadcasts (hence Parcelable). It is no
 * Throwable: it is reported, not thrown.
 */
public abstract class BDError implements Parcelable {
    public abstract int getErrorCode();

    @NonNull
    public abstract String getReason();

    public abstract boolean isFatal();

    @NonNull
    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + getErrorCode() + ": " + getReason() + ")";
    }
}
