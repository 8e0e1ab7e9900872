package unnamed;

/** One permission the guide walks: which one (kind), its name and what it is for. */
public final class GuideStep {
    public static final int NOTIFICATION_LISTENER = 0;
    public static final int ACCESSIBILITY = 1;
    public static final int APP_NOTIFICATIONS = 2;
    public static final int OVERLAY = 3;
    public static final int BATTERY = 4;
    public static final int EXACT_ALARM = 5;

    public final int kind;
    public final String title;
    public final String description;

    public GuideStep(int kind, String title, String description) {
        this.kind = kind;
        this.title = title;
        this.description = description;
    }
}
