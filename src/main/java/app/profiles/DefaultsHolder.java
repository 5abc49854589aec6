/*
 * Stateless singleton reached through INSTANCE; the private constructor keeps outside code from
 * creating others.
 */
package app.profiles;

final class DefaultsHolder {
    public static final DefaultsHolder INSTANCE = new DefaultsHolder();

    private DefaultsHolder() {
    }
}
