/*
 * Filters wizard questions down to those whose visibility rule matches the answers collected so
 * far. visibleQuestions walks WizardData's questions in order and keeps each one that
 * questionVisible accepts, so the result keeps the original order. questionVisible reads the
 * answer stored under the rule's property and compares it according to the rule's value type. A
 * question with no rule, or with a rule type other than Int, Bool or Dictionnary, is shown.
 */
package ch.alredex.android.tablet.rechner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WizardQuestionHelper
{
    public static List<WizardQuestion> visibleQuestions(WizardData data, Map<String, Object> results)
    {
        List<WizardQuestion> questions = new ArrayList<>();

        for (WizardQuestion question : data.getQuestions()) {
            if (WizardQuestionHelper.questionVisible(question, results)) {
                questions.add(question);
            }
        }

        return questions;
    }

    public static boolean questionVisible(WizardQuestion question, Map<String, Object> results)
    {
        WizardQuestionVisibility visibility = question.getVisibility();

        if (visibility != null) {

            // results maps property names to answers; a missing key yields null, and each rule
            // type below treats null differently.
            Object visibilityValue = results.get(visibility.getVisibilityProperty());

            if (visibility.getVisibilityValueType().equals("Int")) {

                // A missing answer leaves an Int-conditioned question visible
                if (visibilityValue != null) {
                    try {
                        // Int rule: the answer must be a numeric String and the rule value a
                        // number (Gson reads it as Double); "3" against 3 is visible, "abc" hides it.
                        Integer variable = Integer.valueOf((String)visibilityValue);
                        Integer value = ((Number)visibility.getVisibilityValue()).intValue();

                        if (variable.intValue() != value.intValue()) {
                            return false;
                        }

                    } catch (NumberFormatException nfe) {
                        return false;
                    }
                }

            } else {

                // Bool rule: a missing answer hides the question, and the answer is compared as
                // the text "true" or "false" with the rule's Boolean. For example, answer "true"
                // with rule false hides it, while any other answer leaves it shown.
                if (visibility.getVisibilityValueType().equals("Bool")) {

                    if (visibilityValue == null) {
                        return false;
                    } else if ((visibilityValue.equals("true") && !((Boolean)visibility.getVisibilityValue()))
                            || (visibilityValue.equals("false") && ((Boolean)visibility.getVisibilityValue()))) {
                        return false;
                    }

                } else if (visibility.getVisibilityValueType().equals("Dictionnary")) {

                    // Dictionnary rule: a missing answer leaves the question shown. The answer may
                    // be a JSONObject or a Map of strings, and only the String subtype is
                    // compared.
                    if (visibilityValue != null) {

                        if (visibilityValue instanceof JSONObject) {

                            JSONObject variable = (JSONObject)visibilityValue;

                            try {
                                // A JSONException from the lookup is caught with no action, which
                                // leaves the question shown.
                                if (visibility.getVisibilityValueSubType().equals("String")) {

                                    // Hidden when the key is absent or its value differs from the
                                    // rule value; for example, rule key "k" with value "A" hides
                                    // the question for an answer of {"k":"B"}.
                                    if (!variable.has(visibility.getVisibilityValueKey()) || !variable.getString(visibility.getVisibilityValueKey()).equals(visibility.getVisibilityValue())) {
                                        return false;
                                    }


                                }
                            } catch (JSONException e) {
                            }

                        } else {

                            // Any answer that is not a JSONObject is cast to a Map of strings and
                            // given the same key-then-value test.
                            Map<String, String> variable = (Map <String, String>)visibilityValue;

                            if (visibility.getVisibilityValueSubType().equals("String")) {

                                if (!variable.containsKey(visibility.getVisibilityValueKey()) || !variable.get(visibility.getVisibilityValueKey()).equals(visibility.getVisibilityValue())) {
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }

        return true;
    }
}
