package ch.alredex.android.tablet.rechner;

import java.util.List;

/**
 * Model of one wizard asset file: its titles and all its questions.
 */
public class WizardData
{
    private String title;
    private String subTitle;
    private List<WizardQuestion> questions;

    public String getTitle()
    {
        return title;
    }

    public String getSubTitle()
    {
        return subTitle;
    }

    public List<WizardQuestion> getQuestions()
    {
        return questions;
    }
}
