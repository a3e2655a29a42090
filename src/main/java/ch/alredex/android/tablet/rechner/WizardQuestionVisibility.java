/*
 * Describes when a question is shown: the answer stored under visibilityProperty is compared with
 * visibilityValue according to visibilityValueType. For dictionary answers, visibilityValueKey
 * picks the entry and visibilityValueSubType names its kind.
 */
package ch.alredex.android.tablet.rechner;

public class WizardQuestionVisibility
{
    private String visibilityProperty;
    /**
     * A number (Gson reads it as Double) for "Int", Boolean for "Bool" and a String for
     * "Dictionnary"; casts in the helper depend on this.
     */
    private Object visibilityValue;
    private String visibilityValueKey;
    /**
     * Must be non-null once a rule is set, because the helper calls equals on it; the recognised
     * values are Int, Bool and Dictionnary.
     */
    private String visibilityValueType;
    /**
     * Only String is compared; any other subtype leaves the question shown.
     */
    private String visibilityValueSubType;

    public String getVisibilityProperty()
    {
        return visibilityProperty;
    }

    public void setVisibilityProperty(String visibilityProperty)
    {
        this.visibilityProperty = visibilityProperty;
    }

    public Object getVisibilityValue()
    {
        return visibilityValue;
    }

    public void setVisibilityValue(Object visibilityValue)
    {
        this.visibilityValue = visibilityValue;
    }

    public String getVisibilityValueKey()
    {
        return visibilityValueKey;
    }

    public void setVisibilityValueKey(String visibilityValueKey)
    {
        this.visibilityValueKey = visibilityValueKey;
    }

    public String getVisibilityValueType()
    {
        return visibilityValueType;
    }

    public void setVisibilityValueType(String visibilityValueType)
    {
        this.visibilityValueType = visibilityValueType;
    }

    public String getVisibilityValueSubType()
    {
        return visibilityValueSubType;
    }

    public void setVisibilityValueSubType(String visibilityValueSubType)
    {
        this.visibilityValueSubType = visibilityValueSubType;
    }
}
