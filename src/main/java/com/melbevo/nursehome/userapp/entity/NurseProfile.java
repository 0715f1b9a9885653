/*
 * Wraps one stored NurseProfile record as an AVObject subclass, bound by @AVClassName to the class
 * name held in NURSEPROFILE. Each accessor reads or writes one field of the underlying object
 * through getString, getInt, getDate, getList, getAVFile or put, keyed by the private string
 * constants. All state therefore lives in the inherited object, and nothing is cached here.
 * Setters only change the local object, and storing the changes is left to the inherited save
 * methods. getServiceLevelStr is the only derived value: it maps the stored service level to a
 * display label.
 */
package com.melbevo.nursehome.userapp.entity;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

@AVClassName(NurseProfile.NURSEPROFILE)
public class NurseProfile extends AVObject implements Serializable {
    /**
     * Public so the annotation, and any other code that names the class, can use it. The field
     * keys below are private, so callers reach fields only through these accessors.
     */
    public static final String NURSEPROFILE = "NurseProfile";
    private static final String TRUENAME = "trueName";
    private static final String BIRTHPLACE = "birthPlace";
    private static final String BIRTHDAY = "birthday";
    private static final String NATION = "nation";
    private static final String INTRODUCE = "introduce";
    private static final String IDCARD = "idCard";
    private static final String GENDER = "gender";
    private static final String STATUS = "status";
    private static final String STREET = "street";
    private static final String OFFDUTYTIMES = "offDutyTimes";
    private static final String CREDITS = "credits";
    private static final String SERVICELEVEL = "serviceLevel";
    private static final String EVALUATESCORE = "evaluateScore";
    private static final String BIYESCORE = "biyeScore";
    private static final String WORKYEAR = "workYear";
    private static final String SKILLS = "skills";
    private static final String LOCATION = "location";


    public String getTrueName() {
        return getString(TRUENAME);
    }

    public void setTrueName(String trueName) {
        put(TRUENAME, trueName);
    }

    public String getBirthPlace() {
        return getString(BIRTHPLACE);
    }

    public void setBirthPlace(String birthPlace) {
        put(BIRTHPLACE, birthPlace);
    }

    /**
     * Reads the field stored under the birthday key. The key string, not the method name, decides
     * which stored field is read and written.
     */
    public Date getBrithday() {
        return getDate(BIRTHDAY);
    }

    public void setBrithday(Date brithday) {
        put(BIRTHDAY, brithday);
    }

    public String getNation() {
        return getString(NATION);
    }

    public void setNation(String nation) {
        put(NATION, nation);
    }

    public String getIntroduce() {
        return getString(INTRODUCE);
    }

    public void setIntroduce(String introduce) {
        put(INTRODUCE, introduce);
    }

    public String getLocation() {
        return getString(LOCATION);
    }

    public void setLocation(String location) {
        put(LOCATION, location);
    }

    public String getSkills() {
        return getString(SKILLS);
    }

    public void setSkills(String skills) {
        put(SKILLS, skills);
    }

    public int getWorkYear() {
        return getInt(WORKYEAR);
    }

    public void setWorkYear(int workYear) {
        put(WORKYEAR, workYear);
    }

    public int getBiyeScore() {
        return getInt(BIYESCORE);
    }

    public void setBiyeScore(int biyeScore) {
        put(BIYESCORE, biyeScore);
    }

    public int getEvaluateScore() {
        return getInt(EVALUATESCORE);
    }

    public void setEvaluateScore(int evaluateScore) {
        put(EVALUATESCORE, evaluateScore);
    }

    public int getServiceLevel() {
        return getInt(SERVICELEVEL);
    }

    public void setServiceLevel(int serviceLevel) {
        put(SERVICELEVEL, serviceLevel);
    }

    /**
     * 获取护工等级描述：一级护工、二级护工等
     */
    public String getServiceLevelStr() {
        // Starts empty so that any level outside 1 to 4, such as 0 or 5, falls through the switch
        // and the empty string is returned.
        String levelStr = "";
        int level = getInt(SERVICELEVEL);
        // Example: a stored level of 3 matches the third case and returns its label. Each break
        // stops the switch from falling through into the next label.
        switch (level) {
            case 1:
                levelStr = "一级护工";
                break;
            case 2:
                levelStr = "二级护工";
                break;
            case 3:
                levelStr = "三级护工";
                break;
            case 4:
                levelStr = "四级护工";
                break;
        }
        return levelStr;
    }

    /**
     * Read with getAVFile, so this field is meant to hold a file object rather than a plain value.
     */
    public AVFile getCredits() {
        return getAVFile(CREDITS);
    }

    public void setCredits(AVFile credits) {
        put(CREDITS, credits);
    }

    /**
     * The returned list is not checked element by element. A stored element that is not a String
     * would fail only when a caller reads it as one.
     */
    public List<String> getOffDutyTimes() {
        return getList(OFFDUTYTIMES);
    }

    public void setOffDutyTimes(List<String> offDutyTimes) {
        put(OFFDUTYTIMES, offDutyTimes);
    }

    public String getStreet() {
        return getString(STREET);
    }

    public void setStreet(String street) {
        put(STREET, street);
    }

    public String getStatus() {
        return getString(STATUS);
    }

    public void setStatus(String status) {
        put(STATUS, status);
    }

    public String getIdCard() {
        return getString(IDCARD);
    }

    public void setIdCard(String idCard) {
        put(IDCARD, idCard);
    }

    public int getGender() {
        return getInt(GENDER);
    }

    public void setGender(int gender) {
        put(GENDER, gender);
    }
}
