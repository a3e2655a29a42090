/*
 * Holds one insured person's base record as delivered by getBasicData and getBasicDataRefresh in
 * DataInterface. Every member is a plain field with a getter and a setter, and no method reads or
 * changes any field but its own, so values never update one another. The only logic is in
 * getEinkaufSummeMax, which floors the stored amount at zero when it is read. Text fields start as
 * empty strings and flags as false, so a fresh instance reads as blank rather than null for those
 * members.
 */
package ch.alredex.android.data;

import java.util.Date;

/**
 * Mutable and unsynchronized: setters replace values in place and no field is volatile, so an
 * instance shared between threads needs outside coordination.
 */
public class BasicData {

    /**
     * The String fields from here on start as empty strings, so a getter returns null only if a
     * setter or a deserializer stored null explicitly.
     */
    private String arbeitgeber ="";
    private String email = "";
    /**
     * arbeitgeberId has no initializer, so it reads 0 until set. The same holds for landCd and for
     * every numeric field below without an initializer, which read 0.0, while the two Date fields
     * start null.
     */
    private int arbeitgeberId;
    /**
     * zivilstandCd and the zivilstand text below it are stored independently; setting the code
     * leaves the text untouched, so callers must set both to keep them consistent.
     */
    private int zivilstandCd = 0;
    private String zivilstand ="";
    private String partnerName ="";
    private String strasse ="";
    private String ort ="";
    private String arbeitgeberOrt ="";
    private String plz =""; 
    private String arbeitgeberPlz =""; 
    private String svn = "";
    private String ahv ="";
    private String name ="";
    private String vorname ="";
    private String telNr = "";
    /**
     * Explicitly 0, the same value an uninitialised double field would have. It is separate from
     * kapitalWef, and each has its own accessor pair.
     */
    private double kapitalbezugWef = 0;
    private String mobile ="";
    private String postfach ="";
    private int landCd;
    private double lohnGemeldet;
    private double lohnVersichert;
    private double lohnSpar;
    private double renteEhegatte;
    private double renteEhegatteNachPensionierung;
    private double renteIV;
    private double renteWaise;
    private double renteWaiseNachPensionierung;
    private double altersguthabenBVG;
    private String sex ="";
    private String bestandesGruppeBezeichnung ="";
    private String bestandesGruppeKurzBez ="";
    private String externId ="";
    /**
     * May hold a negative value as stored; only getEinkaufSummeMax clamps it.
     */
    private double einkaufSummeMax;
    private double altersguthaben;
    private double renteAlter;
    private double kapitalWef;
    private String bank ="";
    private String iban ="";
    private String betreuerName ="";
    private String betreuerEmail ="";
    private String betreuerTel ="";
    private double kapitalSparZins;
    private double kapitalSparAlterOhneZins;
    private double gradBeschaeftigung;
    /**
     * geburtsDat keeps the value as text and geburtsDate below it as a Date. Nothing in this class
     * converts between them, so each must be filled on its own and the two can disagree.
     */
    private String geburtsDat ="";
    private Date geburtsDate;
    /**
     * openAddressTask, emailVerified and openCivilTask all default to false until a setter or the
     * deserializer changes them.
     */
    private boolean openAddressTask = false;
    private String planAnschlussStatus ="";
    private boolean emailVerified = false;

    /**
     * The same text-and-Date pairing as geburtsDat/geburtsDate, with no conversion between the
     * two. versicherungsbeginnDat below has only the text form.
     */
    private String firmaEintrittDat ="";
    private Date firmaEintrittDate;
    private String versicherungsbeginnDat ="";
    private boolean openCivilTask = false;
    private String stiftungId ="";
    private String stiftungName ="";


    /**
     * Needed so the object can be built without arguments; all defaults come from the field
     * initializers, not from this empty body.
     */
    public BasicData() {
    }


    public String getArbeitgeber() {
        return arbeitgeber;
    }

    public void setArbeitgeber(String arbeitgeber) {
        this.arbeitgeber = arbeitgeber;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Replacing the email does not reset emailVerified; a caller that changes the address must
     * update that flag itself.
     */
    public void setEmail(String email) {
        this.email = email;
    }

    public int getArbeitgeberId() {
        return arbeitgeberId;
    }

    public void setArbeitgeberId(int arbeitgeberId) {
        this.arbeitgeberId = arbeitgeberId;
    }

    public int getZivilstandCd() {
        return zivilstandCd;
    }

    public void setZivilstandCd(int zivilstandCd) {
        // Stores only the code; getZivilstand keeps returning whatever text was set before.
        this.zivilstandCd = zivilstandCd;
    }

    public String getZivilstand() { return zivilstand; }

    public void setZivilstand(String zivilstand) {
        this.zivilstand = zivilstand;
    }

    public String getPartnerName() {return partnerName; }

    public void setPartnerName(String partnerName) {
        this.partnerName = partnerName;
    }

    public String getStrasse() { return strasse; }

    public void setStrasse(String strasse) { this.strasse = strasse; }

    public String getOrt() { return ort;}

    public void setOrt(String ort) { this.ort = ort; }

    public String getArbeitgeberOrt() {
        return arbeitgeberOrt;
    }

    public void setArbeitgeberOrt(String arbeitgeberOrt) {
        this.arbeitgeberOrt = arbeitgeberOrt;
    }

    public String getPlz() { return plz; }

    public void setPlz(String plz) { this.plz = plz; }

    public String getArbeitgeberPlz() {
        return arbeitgeberPlz;
    }

    public void setArbeitgeberPlz(String arbeitgeberPlz) {
        this.arbeitgeberPlz = arbeitgeberPlz;
    }

    public String getSvn() { return svn; }

    public void setSvn(String svn) { this.svn = svn; }

    public String getAhv() {return ahv; }

    public void setAhv(String ahv) { this.ahv = ahv; }

    public String getName() { return name; }

    public void setName(String name) {this.name = name; }

    public String getVorname() { return vorname; }

    public void setVorname(String vorname) { this.vorname = vorname; }

    public String getTelNr() { return telNr; }

    public void setTelNr(String telNr) { this.telNr = telNr; }

    public double getKapitalSparZins() {
        return kapitalSparZins;
    }

    public void setKapitalSparZins(double kapitalSparZins) {
        this.kapitalSparZins = kapitalSparZins;
    }

    public double getKapitalSparAlterOhneZins() {
        return kapitalSparAlterOhneZins;
    }

    public void setKapitalSparAlterOhneZins(double kapitalSparAlterOhneZins) {
        this.kapitalSparAlterOhneZins = kapitalSparAlterOhneZins;
    }

    public double getAltersguthaben() {
        return altersguthaben;
    }

    public void setAltersguthaben(double altersguthaben) {
        this.altersguthaben = altersguthaben;
    }

    public double getRenteAlter() {return renteAlter;}

    public void setRenteAlter(double renteAlter) {this.renteAlter = renteAlter;}

    public double getKapitalWef() { return kapitalWef;}

    public void setKapitalWef(double kapitalWef) {this.kapitalWef = kapitalWef;}

    public double getKapitalbezugWef() {return kapitalbezugWef;}

    public void setKapitalbezugWef(double kapitalbezugWef) {this.kapitalbezugWef = kapitalbezugWef;}

    /**
     * Returns the stored amount floored at zero. A stored -1500.0 reads as 0.0, and 12000.0 reads
     * as 12000.0. Because Math.max yields NaN when either argument is NaN, a stored NaN passes
     * through unchanged.
     */
    public double getEinkaufSummeMax() { return Math.max(0,einkaufSummeMax);}

    /**
     * Stores the raw value, negatives included, so the field and the getter can differ; the clamp
     * happens only on read.
     */
    public void setEinkaufSummeMax(double einkaufSummeMax) {this.einkaufSummeMax = einkaufSummeMax;}

    public String getMobile() { return mobile;}

    public void setMobile(String mobile) {this.mobile = mobile;}

    public String getPostfach(){return postfach;}

    public void setPostfach(String postfach) {this.postfach = postfach;}

    public int getLandCd() {return landCd;}

    public void setLandCd(int landCd) {this.landCd = landCd;}

    public double getLohnGemeldet() {return lohnGemeldet;}

    public void setLohnGemeldet(double lohnGemeldet) {this.lohnGemeldet = lohnGemeldet;}

    public double getLohnVersichert() {return lohnVersichert;}

    public void setLohnVersichert(double lohnVersichert) {this.lohnVersichert = lohnVersichert;}

    public double getLohnSpar() {return lohnSpar;}

    public void setLohnSpar(double lohnSpar) {this.lohnSpar = lohnSpar;}

    public double getRenteEhegatte() {return renteEhegatte;}

    public void setRenteEhegatte(double renteEhegatte) {
        this.renteEhegatte = renteEhegatte;
    }

    public double getRenteEhegatteNachPensionierung() {return renteEhegatteNachPensionierung;}

    public void setRenteEhegatteNachPensionierung(double renteEhegatteNachPensionierung) {
        this.renteEhegatteNachPensionierung = renteEhegatteNachPensionierung;
    }

    public double getRenteIV() {return renteIV;}

    public void setRenteIV(double renteIV) {
        this.renteIV = renteIV;
    }

    public double getRenteWaise() {return renteWaise;}

    public void setRenteWaise(double renteWaise) {
        this.renteWaise = renteWaise;
    }

    public double getRenteWaiseNachPensionierung() {return renteWaiseNachPensionierung;}

    public void setRenteWaiseNachPensionierung(double renteWaiseNachPensionierung) {
        this.renteWaiseNachPensionierung = renteWaiseNachPensionierung;
    }

    public double getAltersguthabenBVG() {return altersguthabenBVG;}

    public void setAltersguthabenBVG(double altersguthabenBVG) {
        this.altersguthabenBVG = altersguthabenBVG;
    }

    public String getSex() { return sex;}

    public void setSex(String sex) {this.sex = sex;}

    public String getBestandesGruppeBezeichnung() { return bestandesGruppeBezeichnung;}

    public void setBestandesGruppeBezeichnung(String bestandesGruppeBezeichnung) {this.bestandesGruppeBezeichnung = bestandesGruppeBezeichnung;}

    public String getBestandesGruppeKurzBez() {return bestandesGruppeKurzBez;}

    public void setBestandesGruppeKurzBez(String bestandesGruppeKurzBez) {this.bestandesGruppeKurzBez = bestandesGruppeKurzBez;}

    public String getExternId() { return externId;}

    public void setExternId(String externId) {this.externId = externId;}

    public String getBank() {return bank;}

    public void setBank(String bank) {this.bank = bank;}

    public String getIban() {return iban;}

    public void setIban(String iban) {this.iban = iban;}

    public String getBetreuerName() { return betreuerName;}

    public void setBetreuerName(String betreuerName) {this.betreuerName = betreuerName;}

    public String getBetreuerEmail() {return betreuerEmail;}

    public void setBetreuerEmail(String betreuerEmail) {this.betreuerEmail = betreuerEmail;}

    public String getBetreuerTel() { return betreuerTel;}

    public void setBetreuerTel(String betreuerTel) {this.betreuerTel = betreuerTel;}

    public double getGradBeschaeftigung() { return gradBeschaeftigung;}

    public void setGradBeschaeftigung(double gradBeschaeftigung) { this.gradBeschaeftigung = gradBeschaeftigung;}

    /**
     * Returns the text exactly as set; it is never derived from getGeburtsDate.
     */
    public String getGeburtsDat() { return geburtsDat;}

    public void setGeburtsDat(String geburtsDat) { this.geburtsDat = geburtsDat;}

    /**
     * Returns the stored Date object itself, not a copy, so mutating the result changes this
     * instance. It is null until set.
     */
    public Date getGeburtsDate() { return geburtsDate; }

    /**
     * Keeps the caller's Date reference, so later changes to that object show up through
     * getGeburtsDate.
     */
    public void setGeburtsDate(Date geburtsDate) { this.geburtsDate = geburtsDate; }

    public boolean isOpenAddressTask() { return openAddressTask; }

    public void setOpenAddressTask(boolean openAddressTask) { this.openAddressTask = openAddressTask; }

    public String getPlanAnschlussStatus() { return planAnschlussStatus; }

    public void setPlanAnschlussStatus(String planAnschlussStatus) { this.planAnschlussStatus = planAnschlussStatus; }

    /**
     * Only the stored flag; nothing here checks it against the current email value.
     */
    public boolean isEmailVerified() { return emailVerified; }

    public void setEmailVerified(boolean emailVerified) { this.emailVerified = emailVerified; }


    public String getFirmaEintrittDat() { return firmaEintrittDat;}

    public void setFirmaEintrittDat(String firmaEintrittDat) { this.firmaEintrittDat = firmaEintrittDat;}

    /**
     * Returns the stored Date itself, not a copy, and null until set, just like getGeburtsDate.
     */
    public Date getFirmaEintrittDate() { return firmaEintrittDate; }

    /**
     * Keeps the caller's reference, so later mutation of that Date is visible here.
     */
    public void setFirmaEintrittDate(Date firmaEintrittDate) { this.firmaEintrittDate = firmaEintrittDate; }

    public String getVersicherungsbeginnDat() { return versicherungsbeginnDat;}

    public void setVersicherungsbeginnDat(String versicherungsbeginnDat) { this.versicherungsbeginnDat = versicherungsbeginnDat;}

    public boolean isOpenCivilTask() { return openCivilTask; }

    public void setOpenCivilTask(boolean openCivilTask) { this.openCivilTask = openCivilTask; }

    public String getStiftungId() { return stiftungId;}

    public void setStiftungId(String stiftungId) { this.stiftungId = stiftungId;}

    public String getStiftungName() { return stiftungName;}

    public void setStiftungName(String stiftungName) { this.stiftungName = stiftungName;}
}
