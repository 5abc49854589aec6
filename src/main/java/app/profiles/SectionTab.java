/*
 * Lists three section tabs, and each tab's display label equals its constant name. getEntries
 * returns the tabs in declaration order, from Apps through Translations.
 */
package app.profiles;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SectionTab {
    Apps("Apps"),
    Params("Params"),
    Translations("Translations");

    private final String label;
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    SectionTab(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return this.label;
    }

    public static EnumEntries<SectionTab> getEntries() {
        return entries;
    }
}
