/*
 * Names the layouts a push payload can request, each tied to its lowercase payload string, with a
 * lookup that falls back to NORMAL.
 */
package vessel.push;

enum NotificationStyle {
    NORMAL("normal"),
    BIG_PICTURE("big_picture"),
    BIG_TEXT("big_text");

    private String value;

    NotificationStyle(String value) {
        this.value = value;
    }

    /**
     * Matches ignoring case, so "BIG_TEXT" gives BIG_TEXT; null or unknown strings give NORMAL.
     */
    public static NotificationStyle fromString(String style) {
        if (style != null) {
            for (NotificationStyle candidate : NotificationStyle.values()) {
                if (style.equalsIgnoreCase(candidate.value)) {
                    return candidate;
                }
            }
        }
        return NORMAL;
    }
}
