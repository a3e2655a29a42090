/*
 * Plain holder pairing an error value with a string that names its type, attached to a
 * WizardQuestion as its error.
 */
package ch.alredex.android.tablet.rechner;

public class WizardQuestionError
{
    private String errorValue;
    private String errorValueType;

    public String getErrorValue()
    {
        return errorValue;
    }

    public void setErrorValue(String errorValue)
    {
        this.errorValue = errorValue;
    }

    public String getErrorValueType()
    {
        return errorValueType;
    }

    public void setErrorValueType(String errorValueType)
    {
        this.errorValueType = errorValueType;
    }
}
