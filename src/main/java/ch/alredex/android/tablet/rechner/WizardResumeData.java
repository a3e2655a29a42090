package ch.alredex.android.tablet.rechner;

/**
 * One row of the wizard resume: a question or row kind as key, and its answer or text as detail.
 */
public class WizardResumeData
{
    private String key;
    private String detail;

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public String getDetail()
    {
        return detail;
    }

    public void setDetail(String detail)
    {
        this.detail = detail;
    }
}
