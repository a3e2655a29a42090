/*
 * Fixed set of analytics events, each tied to the string that AnalyticsLogger passes to Firebase
 * Analytics as the event name; the constant names themselves are never sent.
 */
package ch.alredex.android.helper;

public enum AnalyticsEvent {
    TermsOfUseAccept("terms_of_use_accepted"),
    TermsOfUseDecline("terms_of_use_decline"),
    /**
     * The sent name is just "login", not the constant's name; changing a string here changes the
     * event name Firebase records, while renaming a constant changes nothing that is sent.
     */
    LoginSuccess("login"),
    OverviewDisplay("overview_display"),
    ContactDisplay("contact_display"),
    FeedbackDisplay("feedback_display"),
    PensionCheckDisplay("pension_check_display"),
    BuyInCalculatorDisplay("buy_in_calculator_display"),
    BuyInCalculatorSimulation("buy_in_calculator_simulation"),
    BuyInCalculatorOpen("buy_in_calculator_open"),
    BuyInCalculatorSent("buy_in_calculator_sent"),
    RentOrCashDisplay("rent_or_cash_display"),
    ResidentialCalculatorDisplay("residential_calculator_display"),
    ResidentialCalculatorSimulation("residential_calculator_simulation"),
    ResidentialCalculatorOpen("residential_calculator_open"),
    ResidentialCalculatorSent("residential_calculator_sent"),
    VideoHowDoesWorkDisplay("video_how_does_work_display"),
    BenefitsDisplay("benefits_display"),
    RetirementDisplay("retirement_display"),
    RetirementPensionSimulation("retirement_pension_simulation"),
    RetirementWithdrawalSimulation("retirement_withdrawal_simulation"),
    RiskBenefitsDisplay("risk_benefits_display"),
    AccountDisplay("account_display"),
    AccountChangeYear("account_change_year"),
    PensionStatementDisplay("pension_statement_display"),
    /**
     * The string is singular "investment_display" although the constant is InvestmentsDisplay;
     * keep the string when renaming.
     */
    InvestmentsDisplay("investment_display"),
    DocumentsDisplay("documents_display"),
    DocumentsPersonalDocumentDisplay("documents_personal_document_display"),
    DocumentsGeneralDocumentDisplay("documents_general_document_display"),
    DocumentsShare("documents_share"),
    ToolsDisplay("tools_display"),
    TopicsDisplay("topics_display"),
    TopicsItemDisplay("topics_item_display"),
    GlossaryDisplay("glossary_display"),
    GlossaryItemDisplay("glossary_item_display"),
    ProfileDisplay("profile_display"),
    AddressChangeDisplay("address_change_display"),
    AddressChangeSent("address_change_sent"),
    BeneficiaryPartnerChangeDisplay("beneficiary_partner_change_display"),
    BeneficiaryPartnerChangeSent("beneficiary_partner_change_sent"),
    EmailChangeDisplay("email_change_display"),
    EmailChangeSent("email_change_sent");


    /**
     * Assigned only by the constructor, so each constant keeps its string for the life of the
     * process.
     */
    private String name;

    AnalyticsEvent(String name) {
        this.name = name;
    }

    /**
     * Returns the event string, which differs from the built-in Enum.name(): for LoginSuccess,
     * name() gives "LoginSuccess" while getName() gives "login".
     */
    public String getName() {
        return name;
    }
}
