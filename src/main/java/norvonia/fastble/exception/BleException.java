/*
 * Holds an error code and description set once at construction; toString renders both, with the
 * description in single quotes.
 */
package norvonia.fastble.exception;

public class BleException {
    private final int mCode;
    private final String mDescription;

    public BleException(int code, String description) {
        mCode = code;
        mDescription = description;
    }

    @Override
    public String toString() {
        return "BleException { code=" + mCode + ", description='" + mDescription + "' }";
    }
}
