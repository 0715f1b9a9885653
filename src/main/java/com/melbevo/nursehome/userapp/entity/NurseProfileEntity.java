/*
 * Serializable holder of a nurse's profile: identity, location, education and service level,
 * scores, skills, hospitals and certificate records. Most members are plain getter and setter
 * pairs. A few derive values: getAge falls back to the birth date for negative ages, getAvatar
 * appends a thumbnail query to the stored link, and getServiceLevelStr maps levels to labels.
 * getNurseInfoEntityFromMap builds an instance from a key-value map, copying each present key into
 * its field with per-key conversions.
 */
package com.melbevo.nursehome.userapp.entity;

import android.graphics.Bitmap;

import com.melbevo.nursehome.userapp.tools.Tools;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class NurseProfileEntity implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * A negative value tells getAge to compute the age from birthdayDate instead; 0, the default,
	 * is returned as it is.
	 */
	private int age;

	private String avatar;
	private String authenticates;
	private String birthplace;
	private Date birthdayDate;
	private String street;
	private int xueLi;
	private String birthday;
	private String trueName;
	private String objectId;
	private String idCard;
	private String location;
	/**
	 * Filled from the map key locationString, separately from location.
	 */
	private String locationStr;
	private int biyeScore;
	private String bankName;
	private String bankNo;
	private int certResult;
	private int serviceLevel;
	/**
	 * Reached under two names: getLevelName and setLevelName read and write this field just as the
	 * serviceLevelName pair does.
	 */
	private String serviceLevelName;
	private String offdutyTimes;
	private String hospitals;
	private String hospitalNames;
	private int evaluateScore;
	private String nation;
	private int fav;

	private String introduce;
	private String skills;
	private int status;
	private int workYear;
	private boolean nightShift;
	
	private int gender;
	/**
	 * This is the field filled from the map's gender key; the int gender is set only through
	 * setGender.
	 */
	private String genderName;
	private int nurseType;

	private Bitmap bitmap;
	List<CertFilesEntity> nurseCerts;

	
	public Date getBirthdayDate()
	{
		return birthdayDate;
	}

	public void setBirthdayDate(Date birthdayDate)
	{
		this.birthdayDate = birthdayDate;
	}

	public int getAge()
	{
		// Example: age -1 returns Tools.getAgeFromBirth(birthdayDate), while age 0 or 42 returns
		// that value unchanged.
		return age<0?Tools.getAgeFromBirth(this.getBirthdayDate()):age ;
	}

	public void setAge(int age)
	{
		this.age = age;
	}

	public Bitmap getBitmap()
	{
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}

	public List<CertFilesEntity> getNurseCerts()
	{
		return nurseCerts;
	}

	public void setNurseCerts(List<CertFilesEntity> nurseCerts)
	{
		this.nurseCerts = nurseCerts;
	}

	public String getAuthenticates()
	{
		return authenticates;
	}

	public void setAuthenticates(String authenticates)
	{
		this.authenticates = authenticates;
	}

	public String getLevelName()
	{
		return serviceLevelName;
	}

	public String getServiceLevelName()
	{
		return serviceLevelName;
	}

	public void setServiceLevelName(String serviceLevelName)
	{
		this.serviceLevelName = serviceLevelName;
	}

	public void setLevelName(String levelName)
	{
		this.serviceLevelName = levelName;
	}

	public int getFav()
	{
		return fav;
	}

	public void setFav(int fav)
	{
		this.fav = fav;
	}

	/**
	 * getId and getObjectId read the same objectId field, and setId and setObjectId both write it.
	 */
	public String getId()
	{
		return objectId;
	}

	public void setId(String id)
	{
		this.objectId = id;
	}

	public int getEvaluateScore()
	{
		return evaluateScore;
	}

	public int getXueLi()
	{
		return xueLi;
	}

	public void setXueLi(int xueLi)
	{
		this.xueLi = xueLi;
	}

	public void setEvaluateScore(int evaluateScore)
	{
		this.evaluateScore = evaluateScore;
	}

	public String getBirthday()
	{
		return birthday;
	}

	public void setBirthday(String birthday)
	{
		this.birthday = birthday;
	}

	public String getIdCard()
	{
		return idCard;
	}

	public void setIdCard(String idCard)
	{
		this.idCard = idCard;
	}

	public String getTrueName()
	{
		return trueName;
	}

	public void setTrueName(String trueName)
	{
		this.trueName = trueName;
	}

	public String getLocation()
	{
		return location;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	public String getStreet()
	{
		return street;
	}

	public void setStreet(String street)
	{
		this.street = street;
	}

	public int getBiyeScore()
	{
		return biyeScore;
	}

	public void setBiyeScore(int biyeScore)
	{
		this.biyeScore = biyeScore;
	}

	public int getServiceLevel()
	{
		return serviceLevel;
	}

	public void setServiceLevel(int serviceLevel)
	{
		this.serviceLevel = serviceLevel;
	}

	public String getAvatar()
	{
		// Appends a fixed image-processing query whose w and h parts are 120 to the stored link. A
		// null avatar gives the text null followed by that suffix.
		return avatar+"?imageView2/0/w/120/h/120/interlace/1";
	}

	public void setAvatar(String avatar)
	{
		this.avatar = avatar;
	}

	public String getBirthPlace()
	{
		return birthplace;
	}

	public void setBirthPlace(String birthplace)
	{
		this.birthplace = birthplace;
	}

	public String getNation()
	{
		return nation;
	}

	public void setNation(String nation)
	{
		this.nation = nation;
	}

	public String getServiceLevelStr()
	{
		int level = this.getServiceLevel();
		String levelStr = "";

		// Levels 1 to 5 map to labels; for example, 3 gives 三级护工, and 0 or any other value leaves
		// the empty string.
		switch (level)
		{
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
		case 5:
			levelStr = "五级护工";
			break;
		}
		return levelStr;
	}

	public int getCertResult()
	{
		return certResult;
	}

	public void setCertResult(int certResult)
	{
		this.certResult = certResult;
	}

	public String getBankNo()
	{
		return bankNo;
	}

	public void setBankNo(String bankNo)
	{
		this.bankNo = bankNo;
	}

	public String getOffdutyTimes()
	{
		return offdutyTimes;
	}

	public void setOffdutyTimes(String offdutyTimes)
	{
		this.offdutyTimes = offdutyTimes;
	}

	

	public String getIntroduce()
	{
		return introduce;
	}

	public void setIntroduce(String introduce)
	{
		this.introduce = introduce;
	}

	public String getSkills()
	{
		return skills;
	}

	public void setSkills(String skills)
	{
		this.skills = skills;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public String getObjectId()
	{
		return objectId;
	}

	public void setObjectId(String objectId)
	{
		this.objectId = objectId;
	}

	
	public int getWorkYear()
	{
		return workYear;
	}

	public void setWorkYear(int workYear)
	{
		this.workYear = workYear;
	}

	public boolean isNightShift()
	{
		return nightShift;
	}

	public void setNightShift(boolean nightShift)
	{
		this.nightShift = nightShift;
	}

	public int getGender()
	{
		return gender;
	}

	public void setGender(int gender)
	{
		this.gender = gender;
	}

	public String getGenderName()
	{
		return genderName;
	}

	public void setGenderName(String genderName)
	{
		this.genderName = genderName;
	}

	public String getBankName()
	{
		return bankName;
	}

	public void setBankName(String bankName)
	{
		this.bankName = bankName;
	}

	public String getLocationStr()
	{
		return locationStr;
	}

	public void setLocationStr(String locationStr)
	{
		this.locationStr = locationStr;
	}

	
	
	public int getNurseType()
	{
		return nurseType;
	}

	public void setNurseType(int nurseType)
	{
		this.nurseType = nurseType;
	}


	/**
	 * Reads hospitalNames, which setHospitalNames writes and the hospitalNames map key fills.
	 */
	public String getHospitalName()
	{
		return hospitalNames;
	}

	public void setHospitalNames(String hospitalName)
	{
		this.hospitalNames = hospitalName;
	}

	public String getHospitals()
	{
		return hospitals;
	}

	public void setHospitals(String hospitals)
	{
		this.hospitals = hospitals;
	}

	/**
	 * Each value is copied only when its key is present and non-null. Absent keys leave the
	 * defaults of 0, false or null, except workYear, which is set to 0 explicitly. birthdayDate,
	 * fav, status, nightShift, bitmap and nurseCerts are not read from the map.
	 */
	public static NurseProfileEntity getNurseInfoEntityFromMap(Map<String, Object> map)
	{
		NurseProfileEntity nurseInfoEntity = new NurseProfileEntity();
		
		Object objBirthday = map.get("birthday");
		if (objBirthday != null)
		{
			// The ISO time text is parsed by Tools and reformatted, so a date of 7 May 1980 is
			// stored as 1980.05.07.
			Date date = Tools.paseISOTimeStrToDate(objBirthday.toString());																						
			SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
			nurseInfoEntity.setBirthday(format.format(date));
		}

		Object objAge = map.get("age");
		if (objAge != null)
		{
			// Appending an empty string accepts an Integer or numeric text alike, so 35 or "35"
			// both give 35; non-numeric text throws NumberFormatException.
			nurseInfoEntity.setAge(Integer.valueOf(objAge + ""));
		}

		Object objId = map.get("id");
		if (objId != null)
		{
			// The map key id fills objectId.
			nurseInfoEntity.setId(objId.toString());
		}

		Object objIdCard = map.get("idCard");
		if (objIdCard != null)
		{
			nurseInfoEntity.setIdCard(objIdCard.toString());
		}
		Object objTrueName = map.get("trueName");
		if (objTrueName != null)
		{
			nurseInfoEntity.setTrueName(objTrueName.toString());
		}
		Object objlocation = map.get("location");
		if (objlocation != null)
		{
			nurseInfoEntity.setLocation(objlocation.toString());
		}
		Object objlocationString = map.get("locationString");
		if (objlocationString != null)
		{
			nurseInfoEntity.setLocationStr(objlocationString.toString());
		}
		Object objstreet = map.get("street");
		if (objstreet != null)
		{
			nurseInfoEntity.setStreet(objstreet.toString());
		}
		Object objbiyeScore = map.get("biyeScore");
		if (objbiyeScore != null)
		{
			// Cast without an instanceof check, unlike serviceLevel below, so a non-Integer value
			// throws ClassCastException.
			nurseInfoEntity.setBiyeScore((Integer) objbiyeScore);
		}
		Object objgender = map.get("gender");
		if (objgender != null)
		{
			// The gender value is kept as text in genderName; the int gender field is left unset
			// here.
			nurseInfoEntity.setGenderName(objgender.toString());
		}
		Object objserviceLevel = map.get("serviceLevel");
		// Only Integer values are taken; any other type, such as numeric text, is skipped and
		// serviceLevel stays 0.
		if (objserviceLevel != null&&objserviceLevel instanceof Integer)
		{ 
			nurseInfoEntity.setServiceLevel((Integer) objserviceLevel);
		}
		Object objavatar = map.get("avatar");
		if (objavatar != null)
		{
			nurseInfoEntity.setAvatar(objavatar.toString());
		}
		Object objbirthPlace = map.get("birthPlace");
		if (objbirthPlace != null)
		{
			nurseInfoEntity.setBirthPlace(objbirthPlace.toString());
		}
		Object objnation = map.get("nation");
		if (objnation != null)
		{
			nurseInfoEntity.setNation(objnation.toString());
		}
		Object objskills = map.get("skills");
		if (objskills != null)
		{
			nurseInfoEntity.setSkills(objskills.toString());
		}
		Object objintroduce = map.get("introduce");
		if (objintroduce != null)
		{
			nurseInfoEntity.setIntroduce(objintroduce.toString());
		}
		Object objbankName = map.get("bankName");
		if (objbankName != null)
		{
			nurseInfoEntity.setBankName(objbankName.toString());
		}

		Object objworkYear = map.get("workYear");
		if (objworkYear != null)
		{
			// Parsed from its text form in the same way as age, so an Integer or numeric text both
			// work.
			nurseInfoEntity.setWorkYear(Integer.parseInt(objworkYear + ""));
		}else
		{
			nurseInfoEntity.setWorkYear(0);
		}
		Object objXueli = map.get("xueli");
		// The key is lowercase xueli, and non-Integer values are skipped, leaving xueLi at 0.
		if (objXueli != null&&objXueli instanceof Integer)
		{
			nurseInfoEntity.setXueLi((Integer) objXueli);
		}
		Object objbankNo = map.get("bankNo");
		if (objbankNo != null)
		{
			nurseInfoEntity.setBankNo(objbankNo.toString());
		}

		Object objcertResult = map.get("certResult");
		if (objcertResult != null&&objcertResult instanceof Integer)
		{
			nurseInfoEntity.setCertResult((Integer) objcertResult);
		}
		Object objevaluateScore = map.get("evaluateScore");
		if (objevaluateScore != null&&objevaluateScore instanceof Integer)
		{
			nurseInfoEntity.setEvaluateScore((Integer) objevaluateScore);
		}
		
		Object objAuthenticateList = map.get("AuthenticateList");
		if (objAuthenticateList != null)
		{
			// The whole AuthenticateList value is stored as its toString text.
			nurseInfoEntity.setAuthenticates(objAuthenticateList.toString());
		}
		 Object objNurseType = map.get("nurseType");
			if (objNurseType != null)
			{
				// Cast without an instanceof check, so a value that is not an Integer throws
				// ClassCastException.
				nurseInfoEntity.setNurseType((Integer) objNurseType);
			}
		 
		 Object objHospNames = map.get("hospitalNames");
			if (objHospNames != null)
			{
				nurseInfoEntity.setHospitalNames(objHospNames.toString());
			}
			// The map key hospitalIds fills hospitals, while hospitalNames fills the separate
			// names field.
			Object objHospitals = map.get("hospitalIds");
			if (objHospitals != null)
			{
				nurseInfoEntity.setHospitals(objHospitals.toString());
			}
			

		return nurseInfoEntity;
	}
}
