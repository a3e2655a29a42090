/*
 * Holds one wizard question as plain properties: the text to ask, an input type and choice values,
 * how the answer appears on the resume, an error rule and a visibility rule. Nothing is validated
 * or computed here. WizardQuestionHelper reads the visibility rule against the answers map to
 * decide whether the question is shown.
 */
package ch.alredex.android.tablet.rechner;

import java.util.List;

/**
 * Model class representing a single wizard question.
 */
public class WizardQuestion
{
    /**
     * Null means the question is always shown; otherwise WizardQuestionHelper.questionVisible
     * evaluates it against the collected answers.
     */
    private WizardQuestionVisibility visibility;
    private String saveIdentifier;
    private String title;
    private String questionText;
    private String type;
    private List<String> values;

    /**
     * A boxed Integer, so it is null when no order was set; callers must check before unboxing.
     */
    private Integer resumeOrder;
    private boolean showOnResume;
    private String resumeText;

    /**
     * Pairs an error value with its type name; errorText holds the message separately.
     */
    private WizardQuestionError error;
    private String errorText;

    private boolean inFuture;

    private String note;

    public String getSaveIdentifier()
    {
        return saveIdentifier;
    }

    public void setSaveIdentifier(String saveIdentifier)
    {
        this.saveIdentifier = saveIdentifier;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getQuestionText()
    {
        return questionText;
    }

    public void setQuestionText(String questionText)
    {
        this.questionText = questionText;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public List<String> getValues()
    {
        return values;
    }

    public void setValues(List<String> values)
    {
        this.values = values;
    }

    public Integer getResumeOrder()
    {
        return resumeOrder;
    }

    public void setResumeOrder(Integer resumeOrder)
    {
        this.resumeOrder = resumeOrder;
    }

    public boolean isShowOnResume()
    {
        return showOnResume;
    }

    public void setShowOnResume(boolean showOnResume)
    {
        this.showOnResume = showOnResume;
    }

    public String getResumeText()
    {
        return resumeText;
    }

    public void setResumeText(String resumeText)
    {
        this.resumeText = resumeText;
    }

    public boolean isInFuture()
    {
        return inFuture;
    }

    public void setInFuture(boolean inFuture)
    {
        this.inFuture = inFuture;
    }

    public String getNote()
    {
        return note;
    }

    public void setNote(String note)
    {
        this.note = note;
    }

    public String getErrorText()
    {
        return errorText;
    }

    public void setErrorText(String errorText)
    {
        this.errorText = errorText;
    }

    public WizardQuestionError getError()
    {
        return error;
    }

    public void setError(WizardQuestionError error)
    {
        this.error = error;
    }

    public WizardQuestionVisibility getVisibility()
    {
        return visibility;
    }

    public void setVisibility(WizardQuestionVisibility visibility)
    {
        this.visibility = visibility;
    }
}
