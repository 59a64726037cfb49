/*
 * Part of a small replacement of the FastBle BLE library, written for this project from the app's
 * calls (see a_2). What went wrong, handed to the failure callbacks.
 */
package b.b.a.e;

public class a_2 {
    private final String description;

    public a_2(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
