/*
 * Declares three button styles, with a private entries list built from values() in declaration
 * order.
 */
package app.profiles;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ButtonVariant {
    Primary,
    Secondary,
    Danger;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
