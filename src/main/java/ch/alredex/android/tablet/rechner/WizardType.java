/*
 * Lists the wizard kinds, each with a display name that fromString matches case-insensitively; for
 * example "wef" yields Wef, and unknown text or null yields None.
 */
package ch.alredex.android.tablet.rechner;

public enum WizardType
{
    None("None"),
    Lebenspartner("Lebenspartner"),
    Wef("WEF"),
    Einkauf("Einkauf"),
    ;

    private String name;

    WizardType(String name) {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public static WizardType fromString(String text) {
        for (WizardType b : WizardType.values()) {
            if (b.name.equalsIgnoreCase(text)) {
                return b;
            }
        }

        return None;
    }
}
