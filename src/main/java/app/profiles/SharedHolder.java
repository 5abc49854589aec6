/*
 * Stateless singleton reached through INSTANCE; the private constructor keeps outside code from
 * creating others.
 */
package app.profiles;

final class SharedHolder {
    public static final SharedHolder INSTANCE = new SharedHolder();

    private SharedHolder() {
    }
}
